/*
 * Robolectric tests that drive LoginActivity through its own views and check where it goes next.
 * Most tests fill the fields with logIn and click the login button, then check several things:
 * which activity it starts next, whether it finishes, what AlexoTools stored in the shared
 * preferences, and the login state of the SessionManager singleton. Other tests skip logIn and
 * start the activity in a prepared state: a live session, remembered credentials, a background
 * start, or no network. The singleton and the preferences are shared by the whole process, so a
 * test can see state left by earlier ones, which is why one test resets countInstance by
 * reflection.
 */
package zalbetia.android.login;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.ValdeToOfflineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Tests that click the login button call this first; the condition it hands to idleUntil
	 * checks that preference "k1" is stored, so the click comes only after that condition holds.
	 */
	private LoginActivity startWithKeys() throws Exception {
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idleUntil(() -> AlexoTools.getMySharedPreferences(app(), "k1") != null);
		return activity;
	}

	/**
	 * Only types and clicks and does not wait; each caller follows with idleUntil or idleFor
	 * before asserting.
	 */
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
		// The activity finishing is the sign that the login is done and the next screen was
		// started.
		idleUntil(() -> activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ValdeToActivity.class.getName(), next.getComponent().getClassName());
		// The stored code must equal the code signUp returned for this user, not just be
		// non-empty.
		assertEquals(user.code, AlexoTools.getMySharedPreferences(app(), "weila_link_code"));
		assertEquals("Ann", AlexoTools.getMySharedPreferences(app(), "name"));
		assertTrue(SessionManager.getInstance().isLoggedIn());
		// cleartext from TestSupport must answer false for the live session id.
		assertFalse(cleartext(SessionManager.getInstance().getSessionId()));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		User user = signUp("Bob");
		final LoginActivity activity = startWithKeys();
		// The "not-" prefix makes the password differ from the real one, whatever it is.
		logIn(activity, user.email, "not-" + user.password);
		idleUntil(() -> alertMessage() != null);
		assertEquals("Wrong e-mail or password", alertMessage());
		// After a refusal the button must be usable again and the screen must stay open.
		assertTrue(((Button) activity.findViewById(R.id.buttonLogin)).isEnabled());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void blankFieldSendsNothingAndEnablesTheButtonAgain() throws Exception {
		User user = signUp("Cid");
		final LoginActivity activity = startWithKeys();
		// A password of only spaces counts as blank, so no alert or finish ever comes to wait on;
		// the fixed idleFor gives any request time to show before the absence checks.
		logIn(activity, user.email, "   ");
		idleFor(1500);
		assertTrue(((Button) activity.findViewById(R.id.buttonLogin)).isEnabled());
		assertNull(alertMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rememberedAccountLogsInByItselfOnTheNextStart() throws Exception {
		User user = signUp("Dee");
		final LoginActivity first = startWithKeys();
		// Ticks the checkbox that makes the account remembered for the next start.
		first.findViewById(R.id.checkBoxCookie).performClick();
		logIn(first, user.email, user.password);
		idleUntil(() -> first.isFinishing());
		// The remembered password is stored as its SHA-256, not as typed.
		assertEquals(AlexoTools.sha256(user.password), AlexoTools.getMySharedPreferences(app(), "user_password"));
		// Consuming the home intent here makes the next getNextStartedActivity return the one
		// logoutUser starts.
		shadowOf(first).getNextStartedActivity(); // the home
		SessionManager.getInstance().logoutUser(); // drops the session, keeps the remembered account
		Intent restart = shadowOf(first).getNextStartedActivity();
		// The second activity is built from that restart intent, so its own start has to log in
		// with the remembered account.
		final LoginActivity second = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
		idleUntil(() -> second.isFinishing());
		assertEquals(ValdeToActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(SessionManager.getInstance().isLoggedIn());
		assertEquals(user.code, AlexoTools.getMySharedPreferences(app(), "weila_link_code"));
		assertEquals(AlexoTools.sha256(user.password), AlexoTools.getMySharedPreferences(app(), "user_password"));
	}

	@Test
	public void refusedOrOfflineLogInGivesTheButtonBack() throws Exception {
		User user = signUp("Gus");
		final LoginActivity activity = startWithKeys();
		final Button button = (Button) activity.findViewById(R.id.buttonLogin);
		// The finally block turns the server back on even when idleUntil fails, so later tests are
		// not left with it down.
		serverDown(true);
		try {
			logIn(activity, user.email, user.password);
			idleUntil(button::isEnabled);
		} finally {
			serverDown(false);
		}
		// The toast text is also the failure message, so a wrong text is shown in the report.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With no active network the second click is checked at once, without idling, so the
		// button must never be disabled and no dialog must be shown.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logIn(activity, user.email, user.password);
		assertTrue(button.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void liveSessionGoesStraightToHome() throws Exception {
		loggedInApp("Eve");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No idling is needed: a live session makes the activity finish during setup.
		assertTrue(activity.isFinishing());
		assertEquals(ValdeToActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundStartLogsInAgainWithoutAnyScreen() throws Exception {
		User user = signUp("Fay");
		// These preferences imitate a remembered account plus a background session flag before any
		// activity runs.
		AlexoTools.setMySharedPreferences(app(), "checkbox_cookie", true);
		AlexoTools.setMySharedPreferences(app(), "user_email", user.email);
		AlexoTools.setMySharedPreferences(app(), "user_password", user.password);
		AlexoTools.setMySharedPreferences(app(), "background_session", "1");
		java.lang.reflect.Field count = LoginActivity.class.getDeclaredField("countInstance");
		count.setAccessible(true);
		count.setInt(null, 0); // left over by earlier tests' activities
		SessionManager session = SessionManager.getInstance();
		session.init(app());
		assertFalse(session.checkLogin()); // as AlarmReceiverBackground asks
		// checkLogin started the login screen through the application, so the intent is read from
		// its shadow.
		Intent start = shadowOf((android.app.Application) app()).getNextStartedActivity();
		final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		idleUntil(() -> activity.isFinishing());
		assertTrue(session.isLoggedIn());
		assertEquals(user.code, AlexoTools.getMySharedPreferences(app(), "weila_link_code"));
		// A null button shows that no layout was set, and the null next activity shows that no
		// home screen was opened.
		assertNull(activity.findViewById(R.id.buttonLogin));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noNetworkOpensTheOfflineHome() throws Exception {
		// Without an active network the activity finishes during setup and opens the offline home
		// instead of logging in.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(ValdeToOfflineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
