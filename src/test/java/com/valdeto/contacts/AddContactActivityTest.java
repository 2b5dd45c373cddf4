/*
 * Exercises the add-contact screen. Its QR image must decode, through the zxing reader, to the
 * user's own code. A scanned code of 64 characters is sent to the server and adds the contact for
 * both users, while other lengths are dropped without an alert. With no network, a valid code is
 * queued in MyDatabase until the home screen starts online and sends it.
 */
package com.valdeto.contacts;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.database.MyDatabase;
import com.valdeto.selfie.SelfieBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddContactActivityTest {

	private static AddContactActivity open() {
		return Robolectric.buildActivity(AddContactActivity.class, new Intent(app(), AddContactActivity.class)).setup().get();
	}

	private static void scan(AddContactActivity activity, String code) {
		// Calls onActivityResult directly with request code 0 and a SCAN_RESULT extra, skipping
		// the scanner round trip used in the first test.
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	private static String contactsOf(User u) throws Exception {
		// Returns the total of the user's first contacts page as a string, so "1" means one
		// contact.
		return post("sCo.php", "session_id", u.sessionId, "op", "mypager", "page", "1", "rp", "10").getString("total");
	}

	private static ArrayList<SelfieBean> queue() {
		ArrayList<SelfieBean> queued = new ArrayList<>();
		// Reads the pending offline contacts from the local database into a fresh list.
		new MyDatabase(app()).getContactOffline(queued);
		return queued;
	}

	@Test
	public void showsMyCodeAndAddsTheScannedContact() throws Exception {
		User me = loggedInApp("Mia");
		User ugo = loggedIn("Ugo");
		AddContactActivity activity = open();

		Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		// getPixels fills ARGB ints row by row, the layout RGBLuminanceSource expects; the hybrid
		// binarizer turns them into the black and white bits QRCodeReader decodes.
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(me.code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		activity.findViewById(R.id.buttonAddContact).performClick();
		IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
		// The result is delivered against the scanner's own intent, as the scanner app would
		// return it.
		shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ugo.code));
		idleUntil(() -> alertMessage() != null);
		assertEquals("Contact added", alertMessage());
		// Both users now have one contact, so adding works in both directions.
		assertEquals("1", contactsOf(me));
		assertEquals("1", contactsOf(ugo));
		// A code of the accepted length still goes to the server; here the server's refusal must
		// surface as the failure alert.
		scan(activity, "0".repeat(64));
		idleUntil(() -> "Adding the contact failed".equals(alertMessage()));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.contacts));
		assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onlySixtyFourCharactersCountAndOfflineCodesWaitForTheHomeScreen() throws Exception {
		User me = loggedInApp("Mia");
		User ugo = loggedIn("Ugo");
		AddContactActivity activity = open();
		// One character short (63) and one character long (65); neither may alert or reach the
		// server.
		scan(activity, ugo.code.substring(1));
		scan(activity, ugo.code + "0");
		idleFor(500);
		assertNull(alertMessage());
		assertEquals("0", contactsOf(me));

		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The current network info is kept so it can be restored; a null active network makes the
		// app treat itself as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		scan(activity, ugo.code.substring(1));
		assertNull(alertMessage());
		// A code of the wrong length is not queued offline either.
		assertTrue(queue().isEmpty());
		scan(activity, ugo.code);
		// Offline, the same success alert shows, but the code only sits in the queue and the
		// server count stays 0.
		assertEquals("Contact added", alertMessage());
		assertEquals(ugo.code, queue().get(0).getCodeCliente());
		assertEquals("0", contactsOf(me));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Starting the home screen with the network back sends the queued code; the queue empties
		// and both users then have a contact.
		Robolectric.buildActivity(ValdeToActivity.class, new Intent(app(), ValdeToActivity.class)).setup();
		idleUntil(() -> queue().isEmpty());
		assertEquals("1", contactsOf(me));
		assertEquals("1", contactsOf(ugo));
	}
}
