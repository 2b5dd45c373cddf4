/*
 * Checks the chart screen end to end. The test seeds enough public selfies to fill more than one
 * page, then gives one selfie more weilas than any other. It then checks that this selfie heads a
 * list sorted by weila count and that its button toggles the user's own weila on the server. It
 * also checks that a recycled row keeps its cached image and that a failed next page is asked for
 * again.
 */
package com.valdeto.chart;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.selfie.SelfieBean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

	@Test
	public void publicSelfiesByWeilaCountWithToggle() throws Exception {
		User me = loggedInApp("Gus");
		// top starts at 1 and ends one above the largest weila count already stored; for example,
		// if the busiest selfie has 4 weilas, top becomes 5, so the seeded selfie outranks it.
		int top = 1;
		JSONArray all = state().getJSONArray("selfies");
		int shown = 0;
		for (int i = 0; i < all.length(); i++) {
			top = Math.max(top, all.getJSONObject(i).getJSONArray("weilas").length() + 1);
			if ("1".equals(all.getJSONObject(i).getString("pri"))) shown++;
		}
		// Only selfies with pri "1" count as public, so this tops them up to 11; with the best one
		// that makes at least 12, more than the 10 rows a page holds in the pager request below.
		for (; shown < 11; shown++) selfie(me, "chart", "", "1");
		String best = selfie(me, "chart", "best", "1");
		for (int i = 0; i < top; i++) {
			// One weila post per iteration from a second user, so the best row is expected to show
			// top as its count.
			post("sSelf.php", "session_id", loggedIn("Fan").sessionId, "op", "weila", "id", best);
		}

		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(best, ((SelfieBean) list.getAdapter().getItem(0)).getId());
		final boolean[] changed = { false };
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		// The observer catches a getView that notifies the adapter of a change, which would make
		// the list rebind without end.
		assertFalse(changed[0]); // binding a row does not ask for another bind
		assertEquals("" + top, ((TextView) row.findViewById(R.id.numWeila)).getText().toString());
		// Each adjacent pair is compared after parsing, so a count of 10 must rank above 9, which
		// a plain string comparison would not require.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertTrue(Integer.parseInt(((SelfieBean) list.getAdapter().getItem(i - 1)).getNumWeila())
					>= Integer.parseInt(((SelfieBean) list.getAdapter().getItem(i)).getNumWeila()));
		}

		row.findViewById(R.id.buttonWeila).performClick();
		// The click must first add the current user's id to the selfie's weilas on the server;
		// only then is the button's label expected to flip to "No weila".
		idleUntil(() -> find("selfies", "id", best).getJSONArray("weilas").toString().contains("\"" + me.id + "\""));
		idleUntil(() -> "No weila".equals(((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.buttonWeila)).getText().toString()));

		// a recycled row that shows a cached image ignores the pending download of its former item
		File cache = new File(activity.getCacheDir(), "home");
		// a and b are the cached file names of the images of rows 0 and 1.
		String a = ((SelfieBean) list.getAdapter().getItem(0)).getImmagine(), b = ((SelfieBean) list.getAdapter().getItem(1)).getImmagine();
		list.getAdapter().getView(1, null, list);
		idleUntil(() -> new File(cache, b).isFile());
		// Deleting a's file makes a row bound to item 0 start a download; that row is then reused
		// for item 1, whose file is cached, and after a second of idling its drawable must still
		// be the cached one.
		new File(cache, a).delete();
		ImageView image = (ImageView) list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).findViewById(R.id.immagine);
		Object cached = image.getDrawable();
		idleFor(1000);
		assertSame(cached, image.getDrawable());

		// a next page whose load failed is asked again on the next scroll
		nextPageAfterFailedLoad(list, "ChartActivity->Chart");
		String page2 = post("sCh.php", "session_id", me.sessionId, "op", "pager", "page", "2", "rp", "10").getJSONArray("rows").toString();
		// With 10 rows a page, the adapter's index 10 is the first item of page 2, so the server's
		// page 2 must contain that id.
		assertTrue(page2.contains("\"id\":\"" + ((SelfieBean) list.getAdapter().getItem(10)).getId() + "\""));
		assertFalse(cleartext(me.sessionId));
	}
}
