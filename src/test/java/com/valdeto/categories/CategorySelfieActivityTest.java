/*
 * Tests the public and own category selfie lists, each opened with the intent ValdeToActivity
 * provides plus a "cat" extra that is unique to the test instance, so selfies from other tests or
 * runs never show up. The public list shows public selfies from every user; the own list shows
 * both private and public selfies of the user only. The tests also cover the weila, send and
 * viewer buttons, a privacy change that fails and is then retried, deleting, and loading the next
 * page after a failed load. open sets the list field that row, id and the paging helper read.
 */
package com.valdeto.categories;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.selfie.MySelfieActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zalbetia.android.image.ImageTouchMySelfieActivity;

@RunWith(RobolectricTestRunner.class)
public class CategorySelfieActivityTest {

	/**
	 * nanoTime is taken per instance, and JUnit makes a new instance for each test.
	 */
	private final String cat = "cat" + System.nanoTime();
	private ListView list;

	/** A category list as ChartAdapter, PageAdapter and MySelfieAdapter open it, once its rows are loaded. */
	private <T extends Activity> T open(Class<T> screen, Intent intent, int rows) throws Exception {
		// Waits for exactly the expected count, so a list with extra rows would time out here.
		T activity = Robolectric.buildActivity(screen, intent.putExtra("cat", cat)).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() == rows);
		assertEquals("#" + cat, activity.getTitle().toString());
		return activity;
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String id(int position) {
		// The adapter's items are SelfieBean objects; the id is compared with the ids the server
		// returned.
		return ((com.valdeto.selfie.SelfieBean) list.getAdapter().getItem(position)).getId();
	}

	@Test
	public void publicListShowsEveryonesPublicSelfiesOfTheCategory() throws Exception {
		User me = loggedInApp("Cleo");
		// Privacy "0" keeps this one out of the public list, which leaves two rows.
		selfie(me, cat, "mine, hidden", "0");
		String mine = selfie(me, cat, "mine, shown", "1");
		String theirs = selfie(loggedIn("Dan"), cat, "", "1");
		CategorySelfieActivity activity = open(CategorySelfieActivity.class, ValdeToActivity.getiCategorySelfieActivity(), 2);
		// Newest first: Dan's selfie, made last, is at position 0.
		assertEquals(theirs, id(0));
		assertEquals(mine, id(1));

		row(0).findViewById(R.id.buttonWeila).performClick();
		// The button reads "No weila" once the server has recorded the weila.
		idleUntil(() -> "No weila".equals(((Button) row(0).findViewById(R.id.buttonWeila)).getText().toString()));
		// Quotes are removed so the id matches whether the server stores it as a string or a
		// number.
		assertEquals("[" + me.id + "]", find("selfies", "id", theirs).getJSONArray("weilas").toString().replace("\"", ""));

		row(0).findViewById(R.id.buttonSend).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(theirs, send.getStringExtra("id_object"));
		// Type "1" together with the selfie id tells ContactsActivity what to send.
		assertEquals("1", send.getStringExtra("id_type_object"));

		row(0).findViewById(R.id.immagine).performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageTouchMySelfieActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(theirs, viewer.getStringExtra("id"));
		// The viewer gets the image path the server stored for the selfie.
		assertEquals(find("selfies", "id", theirs).getString("img"), viewer.getStringExtra("url"));
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void myListChangesPrivacyAndDeletes() throws Exception {
		User me = loggedInApp("Dora");
		String hidden = selfie(me, cat, "", "0");
		String shown = selfie(me, cat, "hi", "1");
		selfie(loggedIn("Eve"), cat, "", "1");
		// Eve's public selfie is not in my own list, which leaves two rows.
		CategoryMySelfieActivity activity = open(CategoryMySelfieActivity.class, ValdeToActivity.getiCategoryMySelfieActivity(), 2);
		// The newer, public selfie comes first, then the private one.
		assertEquals(shown, id(0));
		assertEquals(hidden, id(1));
		// binding a public and a private row does not ask for another bind
		final boolean[] changed = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		});
		row(0);
		row(1);
		assertFalse(changed[0]);

		serverDown(true);
		try {
			// Entry 1 is public; with the server unreachable the change fails.
			PopupWindow failing = choosePrivacy(row(1), 1);
			idleUntil(() -> !failing.isShowing()); // a failed change closes the popup too
		} finally {
			serverDown(false);
		}
		// Retried with the server back, the change succeeds, the server stores pri "1", and
		// MySelfieActivity starts.
		choosePrivacy(row(1), 1);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MySelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", find("selfies", "id", hidden).getString("pri"));

		// Deletes the public selfie and confirms it in the alert; the server's selfies array must
		// lose it.
		row(0).findViewById(R.id.buttonDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> find("selfies", "id", shown) == null);
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void nextPageIsAskedAgainAfterAFailedLoad() throws Exception {
		User me = loggedInApp("Fay");
		// Eleven public selfies: ten on page one and one left for page two.
		for (int i = 0; i < 11; i++) selfie(me, cat, "", "1");
		open(CategorySelfieActivity.class, ValdeToActivity.getiCategorySelfieActivity(), 10);
		nextPageAfterFailedLoad(list, "CategorySelfieActivity->CategorySelfie");
		// open replaces the list field, so the helper then scrolls the own list.
		open(CategoryMySelfieActivity.class, ValdeToActivity.getiCategoryMySelfieActivity(), 10);
		nextPageAfterFailedLoad(list, "CategoryMySelfieActivity->CategorySelfie");
	}
}
