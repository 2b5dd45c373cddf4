/*
 * Robolectric tests for the screen that lists the logged-in user's own selfies. The first test
 * stores two selfies, opens MySelfieActivity and works each row control in turn: weila, send,
 * category, image viewer, privacy and delete, then the new-selfie menu item. It checks both the
 * started intents and the records on the server. The second test stores more than one chunk of
 * selfies, makes the next-chunk request fail while the server is down, and checks that a later
 * scroll loads the remaining row. Each test sets the activity and list fields before row and open
 * use them.
 */
package com.valdeto.selfie;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.categories.CategoryMySelfieActivity;
import com.valdeto.contacts.ContactsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import zalbetia.android.image.ImageTouchMySelfieActivity;

@RunWith(RobolectricTestRunner.class)
public class MySelfieActivityTest {

	private MySelfieActivity activity;
	private ListView list;

	private View row(int position) {
		// Each call builds a fresh row with no recycled view, so a view taken before a click never
		// shows the state after it; tests ask for the row again.
		return list.getAdapter().getView(position, null, list);
	}

	/** Clicks a view of a row and returns the screen it opens. */
	private Intent open(int position, int id, Class<?> screen) {
		row(position).findViewById(id).performClick();
		// Robolectric records started activities instead of launching them, so the next started
		// intent is the one this click produced.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void rowsShowMySelfiesAndActOnThem() throws Exception {
		User me = loggedInApp("Mia");
		final String open = selfie(me, "park", "sunny", "1");
		final String hidden = selfie(me, "home", "", "0");
		activity = Robolectric.buildActivity(MySelfieActivity.class, ValdeToActivity.getiMySelfieActivity()).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		// Row 0 is the selfie stored last, so home comes before park.
		assertEquals("#home", ((TextView) row(0).findViewById(R.id.categoria)).getText().toString());
		assertEquals("sunny", ((TextView) row(1).findViewById(R.id.messaggio)).getText().toString());
		// Weila is hidden on the pri 0 row, and the pri 1 row's button is clicked below.
		assertEquals(View.GONE, row(0).findViewById(R.id.buttonWeila).getVisibility());
		final boolean[] changed = {false};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { changed[0] = true; }
		});
		row(0);
		row(1);
		// Building row views must not notify observers; only the weila result below may do so.
		assertFalse("binding a row asks for a rebind", changed[0]);

		row(1).findViewById(R.id.buttonWeila).performClick();
		// After a weila the label becomes No weila, read from a freshly built row.
		idleUntil(() -> "No weila".equals(((Button) row(1).findViewById(R.id.buttonWeila)).getText().toString()));
		assertTrue(changed[0]);
		// Quotes are stripped so the JSON array compares with a bracketed id; for example ["42"]
		// becomes [42].
		assertEquals("[" + me.id + "]", find("selfies", "id", open).getJSONArray("weilas").toString().replace("\"", ""));

		Intent send = open(0, R.id.buttonSend, ContactsActivity.class);
		assertEquals(hidden, send.getStringExtra("id_object"));
		// The send intent carries the row's id and a type value of 1, the same pair the viewer
		// test expects.
		assertEquals("1", send.getStringExtra("id_type_object"));
		assertEquals("home", open(0, R.id.categoria, CategoryMySelfieActivity.class).getStringExtra("cat"));
		Intent viewer = open(0, R.id.immagine, ImageTouchMySelfieActivity.class);
		assertEquals(hidden, viewer.getStringExtra("id"));
		// The viewer gets the stored img name as url and the row's pri, here 0.
		assertEquals(find("selfies", "id", hidden).getString("img"), viewer.getStringExtra("url"));
		assertEquals("0", viewer.getStringExtra("pri"));

		// choosePrivacy picks spinner entry 1. The server then stores pri 1, and the screen starts
		// a new MySelfieActivity.
		choosePrivacy(row(0), 1);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MySelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", find("selfies", "id", hidden).getString("pri"));

		// Delete first asks for confirmation. Only the positive button removes the selfie, after
		// which the screen starts itself again.
		row(1).findViewById(R.id.buttonDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.text_adapter_myselfie_delete), alertMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MySelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(find("selfies", "id", open));

		shadowOf(activity).clickMenuItem(R.id.newSelfie);
		// The menu item opens NewSelfieActivity at once, with nothing to wait for.
		assertEquals(NewSelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void aNextPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
		User me = loggedInApp("Pages");
		for (int i = 0; i < 11; i++) selfie(me, "cat" + i, "", "0");
		activity = Robolectric.buildActivity(MySelfieActivity.class, ValdeToActivity.getiMySelfieActivity()).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() == 10);
		// The finally block turns the server back on, so a failing assertion cannot leave it down
		// for the steps after it.
		serverDown(true);
		try {
			// Reports rows 0 to 9 of 10 as visible, which is the end of the list, so the listener
			// asks for the next chunk.
			shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
			// A log line under the screen's tag that mentions refused proves the request was made
			// and failed.
			idleUntil(() -> ShadowLog.getLogsForTag("ValdeToActivity->MySelfie").stream().anyMatch(l -> l.msg.contains("refused")));
			// Deleting row 0's cached image forces a new load, which with the server down must end
			// on the fallback image.
			new java.io.File(app().getCacheDir(), "home/" + ((SelfieBean) list.getAdapter().getItem(0)).getImmagine()).delete();
			ImageView image = row(0).findViewById(R.id.immagine);
			idleUntil(() -> image.getScaleType() == ImageView.ScaleType.CENTER_CROP); // the logo, not the loading image
		} finally {
			serverDown(false);
		}
		// The same scroll after recovery must ask again, so the failed chunk was not counted as
		// loaded; 11 rows prove it.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 10, 10);
		idleUntil(() -> list.getAdapter().getCount() == 11);
	}
}
