/*
 * Opens sign-up through the login screen's "new user" link and checks both outcomes of the form. A
 * complete form creates the account on the server, and the same LoginActivity instance then logs
 * in with it, starts ValdeToActivity and stores the name. Forms that are wrong in one field after
 * another each raise that field's alert, and none of them creates a user. openSignUp keeps the
 * login screen in a field so that the first test can return to it after sign-up finishes.
 */
package com.valdeto;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalbetia.android.login.LoginActivity;
import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

	/**
	 * Set by openSignUp; JUnit makes a new instance for each test, so this is never shared between
	 * tests.
	 */
	private LoginActivity login;

	/** The launcher, once it has the keys, then its "new user" link, as a user goes. */
	private SignUpActivity openSignUp() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idleUntil(() -> AlexoTools.getMySharedPreferences(app(), "k1") != null);
		login.findViewById(R.id.textViewNewUser).performClick();
		return Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/**
	 * Sets all four fields before pressing the button, so each call fully replaces the previous
	 * form.
	 */
	private static void fill(Activity a, String name, String email, String confirm, String password) {
		((EditText) a.findViewById(R.id.editTextNome)).setText(name);
		((EditText) a.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) a.findViewById(R.id.editTextEmailConfirm)).setText(confirm);
		((EditText) a.findViewById(R.id.editTextPassword)).setText(password);
		a.findViewById(R.id.buttonSignup).performClick();
	}

	@Test
	public void newAccountIsMadeAndCanLogIn() throws Exception {
		final SignUpActivity activity = openSignUp();
		// nanoTime keeps the address unused across runs, because the server keeps its users.
		String email = "gil" + System.nanoTime() + "@example.com";
		fill(activity, "Gil", email, email, "pass-Gil");
		// The screen finishing is the sign of success; the toast and the server's users row
		// confirm it.
		idleUntil(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Gil", find("users", "email", email).getString("name"));

		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("pass-Gil");
		// Pressing login on the launcher shows that the new account works with the same encrypted
		// e-mail and hashed password.
		login.findViewById(R.id.buttonLogin).performClick();
		idleUntil(() -> login.isFinishing());
		assertEquals(ValdeToActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Gil", AlexoTools.getMySharedPreferences(app(), "name"));
	}

	/**
	 * Each fill corrects the field that the previous one failed on, so exactly one new check trips
	 * each time.
	 */
	@Test
	public void fieldsAreCheckedInOrderEachWithItsAlert() throws Exception {
		SignUpActivity activity = openSignUp();
		// A name of one space is rejected like an empty one.
		fill(activity, " ", "", "", "");
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_name_failed), alertMessage());
		fill(activity, "Hal", "not-an-email", "", "");
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_email_failed), alertMessage());
		fill(activity, "Hal", "hal@example.com", "", "");
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_emailConfirm_failed), alertMessage());
		fill(activity, "Hal", "hal@example.com", "hal@example.org", "");
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_emailEquals_failed), alertMessage());
		// The confirmation differs only in letter case and passes, so the alert comes from the
		// blank password.
		fill(activity, "Hal", "hal@example.com", "HAL@example.com", "  ");
		assertEquals(activity.getString(R.string.text_alert_subtitle_signup_password_failed), alertMessage());
		// Waiting 500 ms gives any delayed request time to run before the test checks that nothing
		// was created.
		idleFor(500);
		assertFalse(activity.isFinishing());
		assertNull(find("users", "email", "hal@example.com"));
	}
}
