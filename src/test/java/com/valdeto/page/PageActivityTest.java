package com.valdeto.page;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;
import com.valdeto.selfie.SelfieBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageActivityTest {

	private PageActivity activity;
	private ListView list;

	/** The page as the home menu (own code) or the viewer's owner name opens it, once title and selfies are in. */
	private void openPage(User owner, int rows, String title) throws Exception {
		activity = Robolectric.buildActivity(PageActivity.class, ValdeToActivity.getiPageActivity().putExtra("codeCliente", owner.code)).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() == rows && title.equals(text(R.id.pageTitle)));
		assertEquals(owner.name, activity.getTitle().toString());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String id(int position) {
		return ((SelfieBean) list.getAdapter().getItem(position)).getId();
	}

	@Test
	public void myPageShowsAllMySelfiesAndSavesItsTitle() throws Exception {
		User me = loggedInApp("Hal");
		String hidden = selfie(me, "a", "", "0");
		String shown = selfie(me, "b", "hello", "1");
		openPage(me, 2, "My page");
		assertEquals(shown, id(0));
		assertEquals(hidden, id(1));
		assertEquals("#b", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.categoria)).getText().toString());

		View title = activity.findViewById(R.id.linearLayoutPageTitle);
		idleUntil(title::hasOnClickListeners); // after op=isMyCode answers true
		title.performClick();
		EditText edit = (EditText) activity.findViewById(R.id.pageTitleEdit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_save_pageTitle).isVisible());
		edit.setText("Hal's lake");
		shadowOf(activity).clickMenuItem(R.id.menu_save_pageTitle);
		idleUntil(() -> "Hal's lake".equals(find("users", "id", me.id).getString("pageTitle")));
		assertEquals("Hal's lake", text(R.id.pageTitle));
		assertEquals(View.GONE, edit.getVisibility());
	}

	@Test
	public void someoneElsesPageShowsTheirTitleAndPublicSelfiesOnlyAndIsNotEditable() throws Exception {
		loggedInApp("Ida");
		User other = loggedIn("Jo");
		post("sC.php", "session_id", other.sessionId, "op", "editPageTitle", "m", "Jo's corner");
		String shown = selfie(other, "c", "", "1");
		selfie(other, "d", "", "0");
		openPage(other, 1, "Jo's corner");
		assertEquals(shown, id(0));
		idleFor(1000);
		assertFalse(activity.findViewById(R.id.linearLayoutPageTitle).hasOnClickListeners());
	}
}
