/*
 * Exercises the offline home screen with no active network and two selfies stored locally, each as
 * a database row plus a JPEG under cacheDir/home. The tests cover rows bound from the cache,
 * privacy changes and deletes in the database, menu items, and the offline viewer editing category
 * and message. The last test then brings the network back with no session set up and expects the
 * viewer to send the user to LoginActivity. The @Before method builds the activity and its list,
 * which every test then uses through the fields.
 */
package com.valdeto;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.contacts.AddContactActivity;
import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;
import com.valdeto.selfie.NewSelfieActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import zalbetia.android.image.ImageTouchMySelfieOfflineActivity;
import zalbetia.android.login.LoginActivity;
import zalbetia.android.login.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class ValdeToOfflineActivityTest {

	private ValdeToOfflineActivity activity;
	private ListView list;

	/** Offline, with two selfies kept as PostSelfieActivity keeps them: a database row and a file in cacheDir/home. */
	@Before
	public void twoOfflineSelfies() throws Exception {
		// A null active network is how the app is made to see no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MyDatabase db = new MyDatabase(app());
		db.open();
		// Rows keep insertion order: sea is at position 0 and in rows().get(0), hill is at 1, and
		// the tests index by that order.
		db.insertSelfie("sea", "wave", "a.jpg", "0", "1");
		db.insertSelfie("hill", "", "b.jpg", "1", "1");
		db.close();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			// mkdirs does nothing when the folder already exists, so calling it for each file is
			// harmless.
			new File(app().getCacheDir(), "home").mkdirs();
			try (FileOutputStream out = new FileOutputStream(file(name))) {
				out.write(jpeg(40, 30));
			}
		}
		activity = Robolectric.buildActivity(ValdeToOfflineActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		assertEquals(2, list.getAdapter().getCount());
	}

	private static File file(String name) {
		return new File(app().getCacheDir(), "home/" + name);
	}

	/**
	 * Reads the database directly, so the tests check what was stored rather than what the adapter
	 * shows.
	 */
	private static ArrayList<MessageBean> rows() {
		ArrayList<MessageBean> rows = new ArrayList<MessageBean>();
		new MyDatabase(app()).getSelfieOffline(rows);
		return rows;
	}

	/**
	 * A fresh row each time, inflated with no recycled view.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Takes the started intent off the queue, so each check sees only the latest start.
	 */
	private String next() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aRecycledRowKeepsItsCachedImageAndBindingAsksForNoRebind() throws Exception {
		// A logged-in session is needed here because the missing b.jpg has to be fetched from the
		// server.
		User me = loggedInApp("Off");
		final boolean[] changed = {false};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override public void onChanged() { changed[0] = true; }
		});
		assertTrue(file("b.jpg").delete());
		View view = row(1); // b.jpg is downloaded again
		// Row 1's view is reused for position 0 while b.jpg is still being fetched into it.
		ImageView image = (ImageView) list.getAdapter().getView(0, view, list).findViewById(R.id.immagine);
		Drawable cached = image.getDrawable(); // a.jpg, from the cache
		assertFalse("binding a row asks for a rebind", changed[0]);
		// 1.5 s lets the fetch of b.jpg finish; the recycled view must still show a.jpg
		// afterwards.
		idleFor(1500);
		assertSame(cached, image.getDrawable());
		// The fetch did not send the session over plain http.
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void listChangesPrivacyDeletesAndOpensScreens() throws Exception {
		// The category is shown with a leading "#"; the stored value has none.
		assertEquals("#sea", ((TextView) row(0).findViewById(R.id.categoria)).getText().toString());
		assertEquals("wave", ((TextView) row(0).findViewById(R.id.messaggio)).getText().toString());

		// Spinner entry 1 stores privacy "1" for the sea row, and the screen restarts itself.
		choosePrivacy(row(0), 1);
		assertEquals("1", rows().get(0).getPrivacy());
		assertEquals(ValdeToOfflineActivity.class.getName(), next());

		// Deletes the hill row and confirms it in the alert.
		row(1).findViewById(R.id.buttonDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rows().size() == 1);
		assertEquals("sea", rows().get(0).getCategoria());
		// Only the deleted row's file is removed from cacheDir/home.
		assertFalse(file("b.jpg").exists());
		assertTrue(file("a.jpg").exists());
		assertEquals(ValdeToOfflineActivity.class.getName(), next());

		// These menu items still open their screens while offline.
		shadowOf(activity).clickMenuItem(R.id.newSelfie);
		assertEquals(NewSelfieActivity.class.getName(), next());
		shadowOf(activity).clickMenuItem(R.id.addContact);
		assertEquals(AddContactActivity.class.getName(), next());
	}

	@Test
	public void viewerEditsCategoryAndMessageInTheDatabase() throws Exception {
		// The viewer is given the cached file's name in the "url" extra.
		row(0).findViewById(R.id.immagine).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("a.jpg", intent.getStringExtra("url"));
		ImageTouchMySelfieOfflineActivity viewer = Robolectric.buildActivity(ImageTouchMySelfieOfflineActivity.class, intent).setup().get();
		TextView categoria = (TextView) viewer.findViewById(R.id.categoria);
		TextView messaggio = (TextView) viewer.findViewById(R.id.messaggio);
		assertEquals("#sea", categoria.getText().toString());
		assertEquals("wave", messaggio.getText().toString());

		// Each edit button is pressed before typing and again after it, as a user opens the field
		// and then confirms.
		viewer.findViewById(R.id.buttonEditCategoria).performClick();
		((EditText) viewer.findViewById(R.id.categoriaEdit)).setText("ocean");
		viewer.findViewById(R.id.buttonEditCategoria).performClick();
		viewer.findViewById(R.id.buttonEdit).performClick();
		((EditText) viewer.findViewById(R.id.messaggioEdit)).setText("big wave");
		viewer.findViewById(R.id.buttonEdit).performClick();
		assertEquals("#ocean", categoria.getText().toString());
		assertEquals("big wave", messaggio.getText().toString());
		// The edits reach the database, and the hill row, untouched, shows that only the viewed
		// row changed.
		assertEquals("ocean", rows().get(0).getCategoria());
		assertEquals("big wave", rows().get(0).getMessaggio());
		assertEquals("hill", rows().get(1).getCategoria());

		// the network is back in a process started offline, where nothing has set up the session yet
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Clearing the SessionManager singleton by reflection makes the process look freshly
		// started.
		java.lang.reflect.Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Robolectric.buildActivity(ImageTouchMySelfieOfflineActivity.class, intent).setup();
		// The redirect is read from the application, since the second viewer instance is not kept.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
