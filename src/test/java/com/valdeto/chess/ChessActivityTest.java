/*
 * Follows the home menu's chess item into ChessActivity. The test checks that its web view loads
 * the game page with the current session id as the s parameter and that the close item finishes
 * the screen.
 */
package com.valdeto.chess;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ChessActivityTest {

	@Test
	public void chessMenuLoadsThisSessionsGameAndCloseFinishes() throws Exception {
		User me = loggedInApp("Xena");
		ValdeToActivity home = Robolectric.buildActivity(ValdeToActivity.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.chess));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ChessActivity.class.getName(), next.getComponent().getClassName());

		ChessActivity chess = Robolectric.buildActivity(ChessActivity.class, next).setup().get();
		WebView page = chess.findViewById(R.id.webViewPromo);
		// The session id appended here is the logged-in user's, so a page loaded for any other
		// session fails the comparison.
		assertEquals("https://www.photo-service.example/s.php?p=mychess&s=" + me.sessionId, shadowOf(page).getLastLoadedUrl());
		shadowOf(chess).clickMenuItem(R.id.close);
		assertTrue(chess.isFinishing());
	}
}
