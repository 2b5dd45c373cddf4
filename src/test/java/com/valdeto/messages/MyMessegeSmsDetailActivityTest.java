/*
 * Opens a conversation from the home list and checks it. The detail list loads in pages of 10,
 * newest first, and marks the message handed in as "notifica" as read. The user's own messages
 * align left and the contact's right. A page that failed with the server down is asked for again,
 * and a deleted cached image is downloaded again.
 */
package com.valdeto.messages;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyMessegeSmsDetailActivityTest {

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static int alignment(View row) {
		// Masks off the vertical bits so only left or right is compared.
		return ((RelativeLayout) row.findViewById(R.id.relativeLayoutMyMessageDetailSms)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	@Test
	public void theNameOpensTheConversationPagedAndAlignedApart() throws Exception {
		User me = loggedInApp("Mia");
		User ola = loggedIn("Ola");
		contacts(ola, me);
		post("sM.php", "session_id", ola.sessionId, "op", "new", "id1", me.id, "id2", selfie(ola, "sea", "a wave", "1"), "id3", "1");
		// One selfie message, eleven texts and one reply make 13 messages, more than a page of 10.
		for (int i = 1; i <= 11; i++) sendText(ola, me, "theirs " + i, "");
		sendText(me, ola, "mine", "");
		ValdeToActivity home = Robolectric.buildActivity(ValdeToActivity.class, new Intent(app(), ValdeToActivity.class)).setup().get();
		ListView inbox = home.findViewById(R.id.listViewMessage);
		// The home list stops at 10 rows here, the size of its first page.
		idleUntil(() -> inbox.getAdapter().getCount() == 10);
		row(inbox, 0).findViewById(R.id.name).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MyMessegeSmsDetailActivity.class.getName(), next.getComponent().getClassName());

		MyMessegeSmsDetailActivity activity = Robolectric.buildActivity(MyMessegeSmsDetailActivity.class, next).setup().get();
		ListView list = activity.findViewById(R.id.listViewMessage);
		idleUntil(() -> list.getAdapter().getCount() == 10);
		// The "notifica" extra holds the id of the message that opening the conversation marks
		// read.
		idleUntil(() -> find("messages", "id", next.getStringExtra("notifica")).getBoolean("read"));
		assertEquals("mine", ((TextView) row(list, 0).findViewById(R.id.messaggio)).getText().toString());
		assertEquals(Gravity.LEFT, alignment(row(list, 0)));
		assertEquals("theirs 11", ((TextView) row(list, 1).findViewById(R.id.messaggio)).getText().toString());
		assertEquals(Gravity.RIGHT, alignment(row(list, 1)));

		serverDown(true);
		try {
			list.setSelection(9);
			// The activity logs under this tag when a page fails, which proves the request really
			// failed before the server returns.
			idleUntil(() -> !ShadowLog.getLogsForTag("MyMessegeSmsDetailActivity->MyMessages").isEmpty());
		} finally {
			serverDown(false);
		}
		list.setSelection(9); // the failed page is asked again
		// 13 is every message in the conversation: the first page of 10 plus the 3 that remained.
		idleUntil(() -> list.getAdapter().getCount() == 13);
		assertEquals("theirs 1", ((TextView) row(list, 11).findViewById(R.id.messaggio)).getText().toString());
		// Row 12 is the oldest message, the selfie; its image must be downloaded again once its
		// cache file is gone.
		File cached = new File(app().getCacheDir(), "message/" + ((MessageBean) list.getAdapter().getItem(12)).getImmagine());
		cached.delete();
		row(list, 12);
		idleUntil(cached::exists);
		assertFalse(cleartext(me.sessionId));
	}
}
