/*
 * Checks the home screen's message rows: a later text at row 0 and a selfie message at row 1. Taps
 * on the image, category, send and name views open the selfie viewer, the category screen, a new
 * reply and the conversation, each with its ids. Delete first asks for confirmation: cancelling
 * keeps the message and a server failure shows a toast. A confirmed delete removes the message and
 * restarts home with CLEAR_TOP.
 */
package com.valdeto.messages;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.categories.CategorySelfieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import zalbetia.android.image.ImageTouchMySelfieActivity;

@RunWith(RobolectricTestRunner.class)
public class MyMessageAdapterTest {

	/**
	 * Set by the test before any click, since click reads both its list and the activities it
	 * starts.
	 */
	private ValdeToActivity home;

	/** Clicks the view of the home list's row and returns the screen it starts. */
	private Intent click(int position, int view) {
		ListView list = home.findViewById(R.id.listViewMessage);
		// A fresh row is built for each click, so its listeners belong to the item now at that
		// position.
		list.getAdapter().getView(position, null, list).findViewById(view).performClick();
		// Returns null when the click started nothing, which is how the first delete tap is shown
		// to wait for confirmation.
		return shadowOf(home).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void rowsOpenTheirScreensAndDeleteAfterConfirm() throws Exception {
		User me = loggedInApp("Mia");
		User ola = loggedIn("Ola");
		contacts(ola, me);
		String selfie = selfie(ola, "sea", "a wave", "1");
		// A type "1" message whose object is the contact's selfie, so its row has an image and a
		// category.
		post("sM.php", "session_id", ola.sessionId, "op", "new", "id1", me.id, "id2", selfie, "id3", "1");
		sendText(ola, me, "hello", "");
		home = Robolectric.buildActivity(ValdeToActivity.class, new Intent(app(), ValdeToActivity.class)).setup().get();
		ListView list = home.findViewById(R.id.listViewMessage);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		File cached = new File(app().getCacheDir(), "message/" + ((MessageBean) list.getAdapter().getItem(1)).getImmagine());
		idleUntil(cached::exists);
		cached.delete();
		// With the cached file deleted and the server down, the row's image download fails; the
		// finally block brings the server back even if the wait times out.
		serverDown(true);
		try {
			ImageView image = list.getAdapter().getView(1, null, list).findViewById(R.id.immagine);
			idleUntil(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP); // the logo, not the loading image
		} finally {
			serverDown(false);
		}

		Intent image = click(1, R.id.immagine);
		assertOpens(ImageTouchMySelfieActivity.class, image);
		assertEquals(selfie, image.getStringExtra("id"));
		Intent category = click(1, R.id.categoria);
		assertOpens(CategorySelfieActivity.class, category);
		assertEquals("sea", category.getStringExtra("cat"));
		Intent reply = click(0, R.id.buttonSend);
		assertOpens(NewMessageActivity.class, reply);
		assertEquals(ola.id, reply.getStringExtra("id_contatto"));
		// The reply carries the contact's code as well as the contact's id.
		assertEquals(ola.code, reply.getStringExtra("codeCliente"));
		Intent conversation = click(0, R.id.name);
		assertOpens(MyMessegeSmsDetailActivity.class, conversation);
		assertEquals(ola.id, conversation.getStringExtra("id_contatto"));

		String hello = ((MessageBean) list.getAdapter().getItem(0)).getIdMessaggio();
		assertNull(click(0, R.id.buttonDelete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this message?", shadowOf(confirm).getMessage().toString());
		// The negative button cancels, so after the wait the message must still be on the server.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(300);
		assertNotNull(find("messages", "id", hello));

		serverDown(true);
		try {
			click(0, R.id.buttonDelete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		} finally {
			serverDown(false);
		}
		click(0, R.id.buttonDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful delete reloads home, so the test waits for a started activity before
		// reading it.
		idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent reload = shadowOf(home).getNextStartedActivity();
		assertOpens(ValdeToActivity.class, reload);
		assertTrue((reload.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(find("messages", "id", hello));
		assertFalse(cleartext(me.sessionId));
	}
}
