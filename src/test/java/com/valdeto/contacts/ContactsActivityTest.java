/*
 * Drives ContactsActivity as a picker. Opened with an object id and type, a tap on a contact sends
 * that object as a message and shows an alert naming the contact, while the sendAll menu sends it
 * to every contact. A selfie the sender does not own is refused. Paging retry and the adapter's
 * handling of cached pictures in recycled rows are checked as well. open waits for the first page,
 * so later taps hit bound rows.
 */
package com.valdeto.contacts;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/** ContactsActivity with the intent built by the app, once its first page has the given rows. */
	private ContactsActivity open(Intent intent, int rows) throws Exception {
		ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.listViewContacts);
		// Waits for exactly that many rows, so a caller expecting 10 also proves the first page
		// stops at 10.
		idleUntil(() -> list.getAdapter().getCount() == rows);
		return activity;
	}

	private static void pick(ContactsActivity activity, int position) {
		ListView list = activity.findViewById(R.id.listViewContacts);
		// Passing position as both position and id fires the activity's item click listener the
		// way a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** As MySelfieAdapter's send button builds it. */
	private static Intent sendSelfie(String selfieId) {
		// id_type_object "1" marks the object as a selfie; the weila test uses "3".
		return new Intent(app(), ContactsActivity.class).putExtra("id_object", selfieId).putExtra("id_type_object", "1");
	}

	@Test
	public void pickingAContactSendsTheSelfie() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea");
		contacts(me, bea);
		String selfie = selfie(me, "sea", "", "0");
		ContactsActivity activity = open(sendSelfie(selfie), 1);
		ListView list = activity.findViewById(R.id.listViewContacts);
		assertEquals("Bea", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nome)).getText().toString());

		pick(activity, 0);
		idleUntil(() -> alertMessage() != null);
		assertEquals("Sent to Bea", alertMessage());
		JSONObject sent = find("messages", "to", bea.id);
		assertEquals(me.id, sent.getString("from"));
		assertEquals("1", sent.getString("type"));
		assertEquals(selfie, sent.getString("object"));
		// The screen stays open while the alert shows; only the positive button finishes it, and
		// idleFor(0) runs the queued main-looper work first.
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(activity.isFinishing());
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void aSelfieTheServerRefusesTellsTheFailure() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea");
		contacts(me, bea);
		// The selfie belongs to the contact, not the sender, so the server refuses it and no
		// message from the sender is stored.
		String theirs = selfie(bea, "home", "", "0");
		ContactsActivity activity = open(sendSelfie(theirs), 1);
		pick(activity, 0);
		idleUntil(() -> alertMessage() != null);
		assertEquals("Sending failed", alertMessage());
		assertNull(find("messages", "from", me.id));
	}

	@Test
	public void weilaFromTheHomeMenuGoesToThePickedContact() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea");
		contacts(me, bea);
		// The home menu's intent with type "3" and no object id sends a weila.
		ContactsActivity activity = open(ValdeToActivity.getiContactActivity().putExtra("id_type_object", "3"), 1);
		pick(activity, 0);
		idleUntil(() -> alertMessage() != null);
		assertEquals("Sent to Bea", alertMessage());
		JSONObject sent = find("messages", "to", bea.id);
		assertEquals(me.id, sent.getString("from"));
		assertEquals("3", sent.getString("type"));
	}

	@Test
	public void sendAllSendsTheSelfieToEveryContactAndTellsTheCount() throws Exception {
		User me = loggedInApp("Mia");
		User bea = loggedIn("Bea"), cas = loggedIn("Cas");
		contacts(me, bea);
		// Here the contact is made from the other side, yet it still lists for the sender, giving
		// 2 rows.
		contacts(cas, me);
		String selfie = selfie(me, "sea", "", "0");
		ContactsActivity activity = open(sendSelfie(selfie), 2);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.sendAll));
		idleUntil(() -> alertMessage() != null);
		assertEquals("Sent to 2 contacts", alertMessage());
		assertEquals(selfie, find("messages", "to", bea.id).getString("object"));
		assertEquals(selfie, find("messages", "to", cas.id).getString("object"));
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void aNextPageThatFailedIsAskedAgainOnTheNextScroll() throws Exception {
		User me = loggedInApp("Mia");
		// Eleven contacts make a first page of 10 and a second page that can fail and be asked for
		// again.
		for (int i = 0; i < 11; i++) contacts(me, loggedIn("C" + i));
		ContactsActivity activity = open(ValdeToActivity.getiContactActivity(), 10);
		ListView list = activity.findViewById(R.id.listViewContacts);
		// The tag names the log entry the activity writes when the page load fails.
		nextPageAfterFailedLoad(list, "SendSelfieActivity->MyContacts");
	}

	@Test
	public void aRecycledRowKeepsItsCachedPicture() throws Exception {
		loggedInApp("Mia");
		File dir = new File(app().getCacheDir(), "contacts");
		dir.mkdirs();
		// Only the second row's picture is cached; the first row's file is absent, so binding row
		// 0 starts a download.
		Files.write(new File(dir, "cas.jpg").toPath(), jpeg(8, 8));
		ArrayList<ContactBean> rows = new ArrayList<>();
		rows.add(new ContactBean("1", "Bea", "bea.jpg"));
		rows.add(new ContactBean("2", "Cas", "cas.jpg"));
		ContactsAdapter adapter = new ContactsAdapter(app(), R.layout.adapter_contacts_item, rows);
		ListView list = new ListView(app());
		View recycled = adapter.getView(0, null, list);
		// A row bound to item 0, with its download pending, is reused for item 1, whose picture
		// comes from the cache; the later download must not overwrite it.
		ImageView picture = adapter.getView(1, recycled, list).findViewById(R.id.immagine);
		Object cached = picture.getDrawable();
		ImageView other = adapter.getView(0, null, list).findViewById(R.id.immagine);
		// downloads run one after another, so the recycled row's one has ended too
		idleUntil(() -> other.getScaleType() == ImageView.ScaleType.CENTER_CROP);
		assertSame(cached, picture.getDrawable());
	}
}
