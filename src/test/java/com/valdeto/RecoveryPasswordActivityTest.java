/*
 * Walks through password recovery the way a user reaches it, from the login screen's link, and
 * checks three outcomes on one activity instance. An unknown address gives the failure toast and
 * leaves the screen open. An unreachable server gives a toast about the refused connection. A
 * known address gives the success toast and finishes the screen.
 */
package com.valdeto;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zalbetia.android.login.LoginActivity;
import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class RecoveryPasswordActivityTest {

	/**
	 * Only fills the address and presses the button; callers wait for the answer with idleUntil.
	 */
	private static void recover(RecoveryPasswordActivity activity, String email) {
		((EditText) activity.findViewById(R.id.editTextEmail)).setText(email);
		activity.findViewById(R.id.buttonRecovery).performClick();
	}

	@Test
	public void unknownEmailFailsThenKnownOneSucceeds() throws Exception {
		User user = signUp("Ida");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The recovery link is followed only once the login screen has stored k1 in the
		// preferences.
		idleUntil(() -> AlexoTools.getMySharedPreferences(app(), "k1") != null);
		login.findViewById(R.id.textRecoveryPassword).performClick();
		// The activity is built from the intent the login screen really started, so it carries
		// that intent's extras.
		final RecoveryPasswordActivity activity = Robolectric.buildActivity(RecoveryPasswordActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		String failed = activity.getString(R.string.text_alert_subtitle_recoverypassword_failed);

		// nanoTime makes the address unique, so no account on the server can have it.
		recover(activity, "nobody" + System.nanoTime() + "@example.com");
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed));
		assertFalse(activity.isFinishing());

		serverDown(true);
		try {
			recover(activity, user.email);
			// The latest toast still starts with the failure text, so this waits for a newer,
			// different toast.
			idleUntil(() -> !ShadowToast.getTextOfLatestToast().startsWith(failed));
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
		} finally {
			// Restoring the hosts file in finally keeps later steps and later tests from running
			// offline.
			serverDown(false);
		}

		// The same address now succeeds, which shows the refused request left the screen usable.
		recover(activity, user.email);
		idleUntil(() -> activity.isFinishing());
		assertEquals(activity.getString(R.string.text_alert_subtitle_recoverypassword_success), ShadowToast.getTextOfLatestToast());
	}
}
