/*
 * Checks the main screen of a logged-in user. The message list shows ten messages first, newest on
 * top, and fetches the rest when scrolled to the end, even after an attempt made while offline.
 * Each menu item starts its own screen with the right extras. Accounts, contacts and messages are
 * made directly on the server through TestSupport before the activity is built.
 */
package com.valdeto;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.chart.ChartActivity;
import com.valdeto.chess.ChessActivity;
import com.valdeto.contacts.AddContactActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.messages.NewMessageActivity;
import com.valdeto.page.PageActivity;
import com.valdeto.selfie.MySelfieActivity;
import com.valdeto.selfie.NewSelfieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ValdeToActivityTest {

	/**
	 * getView with a null view inflates a fresh row, so no recycled view can mix in another row's
	 * text.
	 */
	private static String rowText(ListView list, int position, int view) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	@Test
	public void listsMyMessagesAndLoadsTheSecondPageAtTheEnd() throws Exception {
		User me = loggedInApp("Mia");
		User other = loggedIn("Ola");
		// Other adds me as a contact first, as the app requires before sending.
		contacts(other, me);
		// Twelve messages: ten fill the first page and two are left for the next.
		for (int i = 1; i <= 12; i++) sendText(other, me, "text " + i, "");
		ValdeToActivity activity = Robolectric.buildActivity(ValdeToActivity.class,
				new Intent(app(), ValdeToActivity.class)).setup().get();
		ListView list = activity.findViewById(R.id.listViewMessage);
		// Waiting for ten and then idling another 300 ms shows the first load stops at ten and
		// does not fetch page two by itself.
		idleUntil(() -> list.getAdapter().getCount() >= 10);
		idleFor(300);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Ola", rowText(list, 0, R.id.name));
		// Message 12 was sent last, so it is on top.
		assertEquals("text 12", rowText(list, 0, R.id.messaggio));

		nextPageAfterFailedLoad(list, "ValdeToActivity->MyMessages");
		// 10 + 2 = 12; the oldest message, text 1, ends up in the last row.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("text 1", rowText(list, 11, R.id.messaggio));
		// The server never received this session id over plain http.
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void eachMenuItemOpensItsScreen() throws Exception {
		User me = loggedInApp("Max");
		ValdeToActivity activity = Robolectric.buildActivity(ValdeToActivity.class,
				new Intent(app(), ValdeToActivity.class)).setup().get();
		// Pairs of menu id and expected screen; contacts and weilaContact both open
		// ContactsActivity and differ only by the id_type_object extra.
		Object[][] items = { { R.id.newSelfie, NewSelfieActivity.class }, { R.id.mySelfie, MySelfieActivity.class },
				{ R.id.newMessage, NewMessageActivity.class }, { R.id.contacts, ContactsActivity.class },
				{ R.id.addContact, AddContactActivity.class }, { R.id.weilaContact, ContactsActivity.class },
				{ R.id.chart, ChartActivity.class }, { R.id.myPage, PageActivity.class }, { R.id.chess, ChessActivity.class } };
		for (Object[] item : items) {
			assertTrue(shadowOf(activity).clickMenuItem((Integer) item[0]));
			// getNextStartedActivity removes the intent it returns, so each pass through the loop
			// sees only its own click.
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
			if ((Integer) item[0] == R.id.weilaContact) assertEquals("3", next.getStringExtra("id_type_object"));
			// My page is opened with the user's own code.
			if ((Integer) item[0] == R.id.myPage) assertEquals(me.code, next.getStringExtra("codeCliente"));
		}
	}
}
