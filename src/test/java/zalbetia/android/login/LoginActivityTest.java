package zalbetia.android.login;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity startWithKeys() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idleUntil(() -> AlexoTools.getMySharedPreferences(app(), "k1") != null);
		return activity;
	}

	private void logIn(LoginActivity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
		activity.findViewById(R.id.buttonLogin).performClick();
	}

	@Test
	public void logInOpensHomeAndStoresCodeAndName() throws Exception {
		User user = signUp("Ann");
		final LoginActivity activity = startWithKeys();
		logIn(activity, user.email, user.password);
		idleUntil(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ValdeToActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user.code, AlexoTools.getMySharedPreferences(app(), "weila_link_code"));
		assertEquals("Ann", AlexoTools.getMySharedPreferences(app(), "name"));
		assertTrue(SessionManager.getInstance().isLoggedIn());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		User user = signUp("Bob");
		final LoginActivity activity = startWithKeys();
		logIn(activity, user.email, "not-" + user.password);
		idleUntil(() -> alertMessage() != null);
		assertEquals("Wrong e-mail or password", alertMessage());
		assertTrue(((Button) activity.findViewById(R.id.buttonLogin)).isEnabled());
		assertFalse(activity.isFinishing());
	}
}
