/*
 * Robolectric tests for the page screen. Each test stores a user and selfies through the
 * TestSupport helpers, opens PageActivity with the owner's code in the codeCliente extra, waits in
 * openPage until the list and title have loaded, and then checks rows, weila, title editing or
 * paging. openPage sets the activity and list fields that text and id read, so it must run first
 * in every test.
 */
package com.valdeto.page;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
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
		// setup() runs the activity through its start-up callbacks, so the views exist before the
		// list is looked up.
		activity = Robolectric.buildActivity(PageActivity.class, ValdeToActivity.getiPageActivity().putExtra("codeCliente", owner.code)).setup().get();
		list = (ListView) activity.findViewById(R.id.listViewSelfie);
		// Loading is asynchronous, so this waits for both the row count and the title; waiting on
		// only one of them could read a half-loaded screen.
		idleUntil(() -> list.getAdapter().getCount() == rows && title.equals(text(R.id.pageTitle)));
		// The window title holds the owner's name, while the pageTitle view holds the page title,
		// so the two are checked separately.
		assertEquals(owner.name, activity.getTitle().toString());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String id(int position) {
		// Rows are SelfieBean items, and their ids are compared with the ids that selfie()
		// returned.
		return ((SelfieBean) list.getAdapter().getItem(position)).getId();
	}

	@Test
	public void myPageShowsAllMySelfiesAndSavesItsTitle() throws Exception {
		User me = loggedInApp("Hal");
		// The last argument is stored as pri. Both a "0" and a "1" selfie appear on the owner's
		// own page, while the third test shows a "0" one left off someone else's page.
		String hidden = selfie(me, "a", "", "0");
		String shown = selfie(me, "b", "hello", "1");
		openPage(me, 2, "My page");
		// The selfie stored second is row 0, so rows come in reverse order of storing.
		assertEquals(shown, id(0));
		assertEquals(hidden, id(1));
		// The category view prefixes the cat with #, so b shows as #b.
		assertEquals("#b", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.categoria)).getText().toString());
		// A one-element array lets the anonymous observer bump a counter that the lambda below
		// reads.
		final int[] changes = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		list.getAdapter().getView(1, null, list);
		View weila = list.getAdapter().getView(0, null, list).findViewById(R.id.buttonWeila);
		assertEquals(0, changes[0]); // binding a private and a public row asks for no redraw
		// The weila click must go to the server and then notify the adapter's observers, which the
		// counter records.
		weila.performClick();
		idleUntil(() -> changes[0] > 0);
		assertEquals("1", ((SelfieBean) list.getAdapter().getItem(0)).getWeila());
		// The server keeps the clicking user's id as the first entry of the selfie's weilas.
		assertEquals(me.id, find("selfies", "id", shown).getJSONArray("weilas").getString(0));

		// The title row gets a click listener only after the ownership answer, so clicking it
		// earlier would do nothing.
		View title = activity.findViewById(R.id.linearLayoutPageTitle);
		idleUntil(title::hasOnClickListeners); // after op=isMyCode answers true
		title.performClick();
		EditText edit = (EditText) activity.findViewById(R.id.pageTitleEdit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// Edit mode shows the EditText and turns on the save menu item.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_save_pageTitle).isVisible());
		edit.setText("Hal's lake");
		shadowOf(activity).clickMenuItem(R.id.menu_save_pageTitle);
		// This waits on the title stored on the server before checking that the view shows it and
		// the editor is hidden.
		idleUntil(() -> "Hal's lake".equals(find("users", "id", me.id).getString("pageTitle")));
		assertEquals("Hal's lake", text(R.id.pageTitle));
		assertEquals(View.GONE, edit.getVisibility());
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void aPageThatFailsIsAskedAgainOnTheNextScroll() throws Exception {
		User me = loggedInApp("Kay");
		// Eleven selfies with a first load of ten rows leave one row for the next chunk, which the
		// shared helper makes fail once and then asks for again.
		for (int i = 0; i < 11; i++) selfie(me, "k", "", "1");
		openPage(me, 10, "My page");
		nextPageAfterFailedLoad(list, "PageActivity->PageSelfie");
	}

	@Test
	public void someoneElsesPageShowsTheirTitleAndPublicSelfiesOnlyAndIsNotEditable() throws Exception {
		loggedInApp("Ida");
		User other = loggedIn("Jo");
		// Jo's title is set on the server with Jo's own session before the page opens.
		post("sC.php", "session_id", other.sessionId, "op", "editPageTitle", "m", "Jo's corner");
		String shown = selfie(other, "c", "", "1");
		// This pri 0 selfie must stay off Jo's page, because openPage waits for exactly one row.
		selfie(other, "d", "", "0");
		openPage(other, 1, "Jo's corner");
		assertEquals(shown, id(0));
		// A second's wait lets the ownership check answer, so a missing listener means the answer
		// was no and not that it is still pending.
		idleFor(1000);
		assertFalse(activity.findViewById(R.id.linearLayoutPageTitle).hasOnClickListeners());
	}
}
