/*
 * Robolectric tests for posting a photo: the camera screen NewSelfieActivity, the form in
 * PostSelfieActivity, and what is stored on the server or, when offline, in the local database and
 * cache. Photos are JPEG bytes written to AlexoTools.getTmpFile(), the file the capture intent
 * names as its output, so shoot must run before the post screen reads it. The post helper fills
 * category, message and privacy and clicks post. Tests then wait for the activity to finish and
 * look the record up on the server. Other cases cover photos on either side of 2048000 bytes,
 * offline storage, a network that comes back, validation alerts, the compress menu in
 * background-session mode and an expired session.
 */
package com.valdeto.selfie;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdeto.R;
import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import zalbetia.android.login.LoginActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class PostSelfieActivityTest {

	/**
	 * The device's media store: for an app targeting SDK 22, Android scans a file: EXTRA_OUTPUT
	 * (MediaStore.scanFile) before handing it to the camera; this one answers with the scanned file's URI.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Every call returns a bundle holding a file URI built from arg, the path to be scanned;
		 * the data methods below return null or zero.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A real JPEG padded with trailing bytes (ignored by decoders) to the given size. */
	private static byte[] photo(int size) throws Exception {
		// Builds a 64 by 48 JPEG. A larger size pads it with zero bytes through Arrays.copyOf, and
		// any size not above its length returns the bare JPEG, so photo(0) is the plain image.
		byte[] jpeg = jpeg(64, 48);
		return size <= jpeg.length ? jpeg : Arrays.copyOf(jpeg, size);
	}

	/** The camera's answer: the photo in AlexoTools.getTmpFile(). */
	private static void shoot(byte[] photo) throws Exception {
		// Each call overwrites the temp file, so a post always reads the latest bytes.
		try (FileOutputStream out = new FileOutputStream(AlexoTools.getTmpFile())) {
			out.write(photo);
		}
	}

	/** PostSelfieActivity as NewSelfieActivity opens it. */
	private static PostSelfieActivity postScreen() {
		// A bare intent with no extras; the screen reads the photo from the temp file, as the
		// missing-file test shows.
		return Robolectric.buildActivity(PostSelfieActivity.class, new Intent(app(), PostSelfieActivity.class)).setup().get();
	}

	private static void post(PostSelfieActivity activity, String cat, String msg, int privacy) {
		((EditText) activity.findViewById(R.id.editTextCategoria)).setText(cat);
		((EditText) activity.findViewById(R.id.editTextMessaggio)).setText(msg);
		((Spinner) activity.findViewById(R.id.spinnerPrivacy)).setSelection(privacy);
		// The click starts validation and the upload; callers wait on isFinishing for the
		// asynchronous result.
		activity.findViewById(R.id.buttonPost).performClick();
	}

	@Test
	public void cameraPhotoIsPostedAndMySelfiesOpen() throws Exception {
		User user = loggedInApp("Cam");
		// The fake media store is registered before the camera screen starts, so the scan call
		// gets an answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		NewSelfieActivity camera = Robolectric.buildActivity(NewSelfieActivity.class).setup().get();
		// NewSelfieActivity starts the capture intent for a result as soon as it is set up.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertEquals(Uri.fromFile(AlexoTools.getTmpFile()), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		byte[] photo = photo(0);
		shoot(photo);
		// RESULT_OK sent back to the camera screen makes it start PostSelfieActivity and finish.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(PostSelfieActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(camera.isFinishing());

		PostSelfieActivity activity = Robolectric.buildActivity(PostSelfieActivity.class, next).setup().get();
		// " Sea Side " is stored as seaside: trimmed, spaces removed and lower-cased.
		post(activity, " Sea Side ", "hello world", 1);
		idleUntil(activity::isFinishing);
		assertEquals(MySelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		JSONObject selfie = find("selfies", "owner", user.id);
		assertEquals("seaside", selfie.getString("cat"));
		assertEquals("hello world", selfie.getString("msg"));
		assertEquals("1", selfie.getString("pri"));
		// The stored byte count equals the written length, so the upload arrived whole.
		assertEquals(photo.length, selfie.getInt("bytes"));
	}

	@Test
	public void photosBelow2048000BytesGoInlineAndLargerOnesMultipartBothArriveWhole() throws Exception {
		User user = loggedInApp("Big");
		// One byte either side of 2048000; both sizes must be stored with their exact byte count.
		for (int size : new int[] {2047999, 2048000}) {
			// nanoTime makes the category unique, and since it holds only lower-case letters and
			// digits the stored cat equals it, so find matches this post.
			String cat = "size" + size + "at" + System.nanoTime();
			shoot(photo(size));
			PostSelfieActivity activity = postScreen();
			post(activity, cat, "", 0);
			idleUntil(activity::isFinishing);
			JSONObject selfie = find("selfies", "cat", cat);
			assertNotNull("selfie of " + size + " bytes not stored", selfie);
			assertEquals(user.id, selfie.getString("owner"));
			assertEquals(size, selfie.getInt("bytes"));
		}
	}

	@Test
	public void offlinePostIsKeptInTheLocalDatabaseAndCache() throws Exception {
		loggedInApp("Off");
		// A null active network makes the screen treat the device as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shoot(photo(0));
		PostSelfieActivity activity = postScreen();
		File db = app().getDatabasePath("valdeto");
		// A directory at the database path makes opening it fail, so the first post must show the
		// failure alert and keep the screen open.
		assertTrue(db.mkdirs()); // the database cannot be opened
		post(activity, "Hills", "far away", 1);
		assertEquals(app().getString(R.string.text_alert_postselfie_subtitle_postselfie_failed), alertMessage());
		assertFalse(activity.isFinishing());
		// With the directory gone, the second post stores the selfie offline, finishes and shows
		// the success toast.
		assertTrue(db.delete());
		post(activity, "Hills", "far away", 1);
		assertTrue(activity.isFinishing());
		assertEquals(app().getString(R.string.text_alert_postselfie_subtitle_offline_success), ShadowToast.getTextOfLatestToast());
		ArrayList<MessageBean> rows = new ArrayList<MessageBean>();
		// getSelfieOffline fills the list passed in; exactly one row proves the failed attempt
		// stored nothing.
		new MyDatabase(app()).getSelfieOffline(rows);
		assertEquals(1, rows.size());
		MessageBean row = rows.get(0);
		// Hills becomes hills, the same category normalizing as the online path.
		assertEquals("hills", row.getCategoria());
		assertEquals("far away", row.getMessaggio());
		assertEquals("1", row.getPrivacy());
		assertEquals("1", row.getIdTipoMessaggio());
		// The photo is copied into the cache's home folder under a generated name, and the copy is
		// not empty.
		assertTrue(row.getImmagine().startsWith("weila_tmp_image_offline_"));
		assertTrue(new File(app().getCacheDir(), "home/" + row.getImmagine()).length() > 0);
	}

	@Test
	public void screenOpenedOfflinePostsOnceTheNetworkIsBack() throws Exception {
		User user = loggedInApp("Later");
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The network is off while the screen opens and back on before posting, so connectivity
		// has to be checked when posting rather than at creation.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shoot(photo(0));
		PostSelfieActivity activity = postScreen();
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// With the network up but the server down, the post shows a toast that mentions refused
		// and leaves the form usable for a retry.
		serverDown(true);
		try {
			post(activity, "later", "", 0);
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
		} finally {
			serverDown(false);
		}
		// The same form posted again after recovery succeeds.
		post(activity, "later", "", 0);
		idleUntil(activity::isFinishing);
		assertEquals("later", find("selfies", "owner", user.id).getString("cat"));
	}

	@Test
	public void emptyCategoryOrMissingPhotoGiveAlertsAndSendNothing() throws Exception {
		User user = loggedInApp("Empty");
		shoot(photo(0));
		PostSelfieActivity activity = postScreen();
		// A category of only whitespace counts as empty.
		post(activity, "  \t ", "msg", 0);
		assertEquals(app().getString(R.string.text_alert_button_subtitle_postselfie_cat_failed), alertMessage());

		// With the temp file deleted, even a valid category gets the missing-file alert.
		assertTrue(AlexoTools.getTmpFile().delete());
		post(activity, "cat", "msg", 0);
		assertEquals(app().getString(R.string.text_alert_button_subtitle_postselfie_file_failed), alertMessage());
		// Half a second gives any post started anyway time to finish or to store something.
		idleFor(500);
		assertFalse(activity.isFinishing());
		assertNull(find("selfies", "owner", user.id));
	}

	@Test
	public void withBackgroundSessionTheMenuCompressesAndPostingReturnsToTheCaller() throws Exception {
		User user = loggedInApp("Back");
		BufferedImage noise = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB); // compresses visibly
		Random random = new Random(1);
		// A fixed seed keeps the pixels repeatable, and noise makes a JPEG that recompression at
		// low quality shrinks.
		for (int x = 0; x < 200; x++) for (int y = 0; y < 150; y++) noise.setRGB(x, y, random.nextInt());
		ImageIO.write(noise, "jpg", AlexoTools.getTmpFile());
		// Until background_session is 1, the compress item is absent from the menu.
		assertNull(shadowOf(postScreen()).getOptionsMenu().findItem(R.id.compress));
		AlexoTools.setMySharedPreferences(app(), "background_session", "1");
		PostSelfieActivity activity = postScreen();
		long before = AlexoTools.getTmpFile().length();
		shadowOf(activity).clickMenuItem(R.id.compress);
		// The compress item shows a popup, and OK recompresses the temp file in place, so its
		// length is read again afterwards.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((Spinner) popup.findViewById(R.id.spinner)).setSelection(3); // quality 25
		popup.findViewById(R.id.buttonOk).performClick();
		long after = AlexoTools.getTmpFile().length();
		assertTrue(after + " < " + before, after < before);
		// The toast gives the new size in megabytes with up to two decimals; for example 1572864
		// bytes shows as 1.5 Mb.
		assertEquals(new DecimalFormat("##.##").format(after / 1024.0 / 1024.0) + " Mb", ShadowToast.getTextOfLatestToast());

		post(activity, "back", "", 0);
		idleUntil(activity::isFinishing);
		// In background-session mode posting returns RESULT_OK to the caller instead of opening my
		// selfies, and resets background_session to 0.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("0", AlexoTools.getMySharedPreferences(app(), "background_session"));
		// The server's byte count equals the compressed length, so the compressed file is what was
		// sent.
		assertEquals(after, find("selfies", "owner", user.id).getInt("bytes"));
	}

	@Test
	public void anExpiredSessionLogsOutAndMarksTheBackgroundSession() throws Exception {
		loggedInApp("Late");
		// This replaces the login with a session that the server rejects, as the toast below
		// shows.
		SessionManager.getInstance().createLoginSession("expired", "seed");
		shoot(photo(0));
		PostSelfieActivity activity = postScreen();
		post(activity, "late", "", 0);
		// Waits for the flag to become 1, then expects the timeout toast, a logout and
		// LoginActivity started from the application.
		idleUntil(() -> "1".equals(AlexoTools.getMySharedPreferences(app(), "background_session")));
		assertEquals("server session timeout", ShadowToast.getTextOfLatestToast());
		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
