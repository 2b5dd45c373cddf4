/*
 * Robolectric tests for the full-screen viewer of one selfie. openMyPublicSelfie stores a pri 1
 * selfie for a new user and opens ImageTouchMySelfieActivity with id, url, cat, msg, wei and
 * codeCliente extras. It waits until the owner's name and an image are shown, which also leaves a
 * preview file in the cache, and sets the fields the other helpers read. Tests then check weila,
 * the links to page, category, contacts and share, message editing, weila ignored before details
 * arrive or without a network, and how touch gestures move and scale the image matrix.
 */
package zalbetia.android.image;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.categories.CategoryMySelfieActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.page.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageTouchMySelfieActivityTest {

	private User me;
	private String id;
	private File preview;
	private ImageTouchMySelfieActivity activity;

	/** My public selfie opened as CategorySelfieAdapter and PageAdapter open public ones. */
	private void openMyPublicSelfie() throws Exception {
		me = loggedInApp("Vic");
		id = selfie(me, "lake", "calm", "1");
		String img = find("selfies", "id", id).getString("img");
		// The viewer caches the preview under preview/ by the stored img name; it is checked after
		// loading and again after the HD reload.
		preview = new File(app().getCacheDir(), "preview/" + img);
		Intent i = ValdeToActivity.getiImageTouchActivity().putExtra("id", id).putExtra("url", img).putExtra("cat", "lake")
				.putExtra("msg", "calm").putExtra("wei", "0").putExtra("codeCliente", me.code);
		activity = Robolectric.buildActivity(ImageTouchMySelfieActivity.class, i).setup().get();
		// Waits for both the name, which comes with the details, and a drawable, so later clicks
		// act on a fully loaded screen.
		idleUntil(() -> me.name.equals(text(R.id.name)) && image().getDrawable() != null);
		assertTrue(preview.isFile());
	}

	private ImageView image() {
		return (ImageView) activity.findViewById(R.id.imageView);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent click(int id) {
		activity.findViewById(id).performClick();
		// Returns the intent the click started, or null if none, since Robolectric records it
		// instead of launching it.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A touch event with one or two fingers at (x, y) pairs. */
	private void touch(int action, float... xy) {
		// Two floats per pointer, so four values make two fingers with ids 0 and 1.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int p = 0; p < props.length; p++) {
			props[p] = new MotionEvent.PointerProperties();
			props[p].id = p;
			coords[p] = new MotionEvent.PointerCoords();
			coords[p].x = xy[2 * p];
			coords[p].y = xy[2 * p + 1];
		}
		// The activity's touch handler is called directly with the image view; both event times
		// are 0.
		activity.onTouch(image(), MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private float matrix(int index) {
		float[] values = new float[9];
		// Reads one of the nine matrix values, indexed by Matrix constants such as MTRANS_X.
		image().getImageMatrix().getValues(values);
		return values[index];
	}

	@Test
	public void showsDetailsWeilasEditsAndLeadsOn() throws Exception {
		openMyPublicSelfie();
		// The wei extra was 0, and the count shows it.
		assertEquals("0", text(R.id.weilaCount));

		activity.findViewById(R.id.buttonWeila).performClick();
		idleUntil(() -> "1".equals(text(R.id.weilaCount)));
		assertEquals("No weila", text(R.id.buttonWeila));
		// Quotes are stripped as in the list test, so the array compares with a bracketed id.
		assertEquals("[" + me.id + "]", find("selfies", "id", id).getJSONArray("weilas").toString().replace("\"", ""));

		Intent page = click(R.id.name);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(me.code, page.getStringExtra("codeCliente"));
		Intent category = click(R.id.categoria);
		// Only the class prefix is checked here; after the edit below, the category click leads to
		// CategoryMySelfieActivity.
		assertTrue(category.getComponent().getClassName().startsWith("com.valdeto.categories.Category"));
		assertEquals("lake", category.getStringExtra("cat"));
		Intent send = click(R.id.buttonSend);
		assertEquals(ContactsActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(id, send.getStringExtra("id_object"));
		assertEquals("1", send.getStringExtra("id_type_object"));

		// The edit button toggles: the first click opens the editor filled with the message, and
		// the second sends the new text.
		activity.findViewById(R.id.buttonEdit).performClick();
		EditText edit = (EditText) activity.findViewById(R.id.messaggioEdit);
		assertEquals("calm", edit.getText().toString());
		edit.setText("stormy");
		activity.findViewById(R.id.buttonEdit).performClick();
		idleUntil(() -> "stormy".equals(text(R.id.messaggio)));
		assertEquals("stormy", find("selfies", "id", id).getString("msg"));
		// Saving leaves the name, weila count and button label as they were.
		assertEquals(me.name, text(R.id.name));
		assertEquals("1", text(R.id.weilaCount));
		assertEquals("No weila", text(R.id.buttonWeila));
		assertEquals(CategoryMySelfieActivity.class.getName(), click(R.id.categoria).getComponent().getClassName());
		assertEquals(Intent.ACTION_CHOOSER, click(R.id.buttonShared).getAction());
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void weilaBeforeTheDetailsCameOrWithoutNetworkDoesNothing() throws Exception {
		loggedInApp("Early");
		// With the server down the details never arrive, so weila must do nothing and leave the
		// button enabled.
		serverDown(true);
		try {
			activity = Robolectric.buildActivity(ImageTouchMySelfieActivity.class,
					ValdeToActivity.getiImageTouchActivity().putExtra("id", "1").putExtra("url", "1.jpg").putExtra("msg", "")).setup().get();
			activity.findViewById(R.id.buttonWeila).performClick();
			assertTrue(activity.findViewById(R.id.buttonWeila).isEnabled());
		} finally {
			serverDown(false);
		}

		openMyPublicSelfie();
		// Now offline after a full load, weila again leaves the button enabled.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.buttonWeila).performClick();
		assertTrue(activity.findViewById(R.id.buttonWeila).isEnabled());
	}

	@Test
	public void gesturesMoveAndZoomHdReloadsAndShareOffersTheImage() throws Exception {
		openMyPublicSelfie();
		// Dragging from (10,10) to (40,30) translates the matrix by 30 and 20.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 40, 30);
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertEquals(30f, matrix(Matrix.MTRANS_X), 0.01);
		assertEquals(20f, matrix(Matrix.MTRANS_Y), 0.01);
		touch(MotionEvent.ACTION_DOWN, 40, 30); // second tap within 300 ms: zoom 1.5x
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertEquals(1.5f, matrix(Matrix.MSCALE_X), 0.01);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The second finger, at index 1, goes down 100 px to the right, so the starting spread is
		// 100.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100); // fingers twice as far apart
		// A spread of 100 growing to 200 doubles the 1.5 scale to 3.
		assertEquals(3f, matrix(Matrix.MSCALE_X), 0.01);

		// With the preview deleted, HD must load a new drawable and write the preview again.
		assertTrue(preview.delete());
		Drawable shown = image().getDrawable();
		activity.findViewById(R.id.buttonHd).performClick();
		idleUntil(() -> image().getDrawable() != shown);
		assertTrue(preview.isFile());

		Intent chooser = click(R.id.buttonShared);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
