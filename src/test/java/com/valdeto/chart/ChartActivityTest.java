package com.valdeto.chart;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valdeto.R;
import com.valdeto.selfie.SelfieBean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

	@Test
	public void publicSelfiesByWeilaCountWithToggle() throws Exception {
		User me = loggedInApp("Gus");
		int top = 1;
		JSONArray all = state().getJSONArray("selfies");
		for (int i = 0; i < all.length(); i++) top = Math.max(top, all.getJSONObject(i).getJSONArray("weilas").length() + 1);
		String best = selfie(me, "chart", "best", "1");
		for (int i = 0; i < top; i++) {
			post("sSelf.php", "session_id", loggedIn("Fan").sessionId, "op", "weila", "id", best);
		}

		ChartActivity activity = Robolectric.buildActivity(ChartActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.listViewSelfie);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals(best, ((SelfieBean) list.getAdapter().getItem(0)).getId());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("" + top, ((TextView) row.findViewById(R.id.numWeila)).getText().toString());
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertTrue(Integer.parseInt(((SelfieBean) list.getAdapter().getItem(i - 1)).getNumWeila())
					>= Integer.parseInt(((SelfieBean) list.getAdapter().getItem(i)).getNumWeila()));
		}

		row.findViewById(R.id.buttonWeila).performClick();
		idleUntil(() -> find("selfies", "id", best).getJSONArray("weilas").toString().contains("\"" + me.id + "\""));
		idleUntil(() -> "No weila".equals(((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.buttonWeila)).getText().toString()));
	}
}
