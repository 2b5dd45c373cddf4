/*
 * Shows a paged list of selfie entries fetched from the server by form POST, ten rows per page.
 * onStart checks the network and login, clears the list and asks for page 1; the scroll listener
 * asks for the next page once the last row is on screen and the server total says more rows exist.
 * Each request runs in Chart, whose onPostExecute reads the JSON reply, stores the total and
 * merges the rows through updateSelfie. isLoading and currentPage are shared by the listener and
 * the task so only one page load runs at a time and a failed page can be retried.
 */
package com.valdeto.chart;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdeto.R;
import com.valdeto.selfie.SelfieBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends Activity {
	private ActionBar actionBar;
	private ListView listView;
	private ChartAdapter arrayAdapter = null;
	private ArrayList<SelfieBean> selfieItem;
	private ProgressDialog progressDialog;
	private SessionManager session;
	/**
	 * Prefix for log tags; each log call appends the method or task name.
	 */
	private String TAG = "ChartActivity->";
	/**
	 * True while a scroll-triggered page load is in flight; blocks further page requests until the
	 * reply is handled.
	 */
	private boolean isLoading = false;
	/**
	 * 1-based index of the last page requested; pages hold 10 rows each.
	 */
	private int currentPage = 1;
	/**
	 * Row count reported by the server in "total"; stays 0 until the first reply arrives, so no
	 * extra page is requested before then.
	 */
	private int totalElement = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myselfie);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		selfieItem = new ArrayList<SelfieBean>();
		arrayAdapter = new ChartAdapter(ChartActivity.this,
				R.layout.adapter_chart_selfie_item, selfieItem);

		listView = (ListView) findViewById(R.id.listViewSelfie);
		listView.setAdapter(arrayAdapter);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int first, int visible,
					int total) {
				if (total > 0) {
					int lastInScreen = first + visible;
					// load the next page when the end of the list is reached
					if (lastInScreen == total) {
						// With totalElement 25: page 1 gives 10 < 25 and loads page 2, page 2
						// gives 20 < 25 and loads page 3, page 3 gives 30 < 25 and stops.
						if (!isLoading
								&& (currentPage * 10 < totalElement)) {
							currentPage = currentPage + 1;
							// Params are url, session id, op, page number and rows per page, in
							// the order doInBackground reads them.
							new Chart().execute(new String[] {
											"https://www.app-server.example/sCh.php",
											session.getSessionId(),
											"pager",
											"" + currentPage,
											"10" });
							arrayAdapter.notifyDataSetChanged();
							isLoading = true;
						}
					}

				}
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();

		listView = (ListView) findViewById(R.id.listViewSelfie);
		listView.setTextFilterEnabled(true);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a network nothing is requested and session stays unset.
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			session = SessionManager.getInstance();
			session.init(getApplicationContext());
			// A logged-out user leaves the screen instead of loading data.
			if (session.checkLogin()) {

				progressDialog.show();
				// Each start reloads from page 1, so rows from an earlier visit are dropped first.
				selfieItem.clear();
				new Chart().execute(new String[] { "https://www.app-server.example/sCh.php",
						session.getSessionId(), "pager", "1",
						"10" });
				currentPage = 1;

			} else {
				finish();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// newSelfie and mySelfie are consumed without doing anything; other items go to the
		// default handler.
		switch (item.getItemId()) {
		case R.id.newSelfie:
		case R.id.mySelfie:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	class Chart extends AsyncTask<String, String, String> {

		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);

				// A false "session" logs the user out; a false "success" skips the rows and leaves
				// isLoading set, which the block below turns into a retry.
				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {
						try {
							// The page value is read but not kept; if "page" or "total" is missing
							// the exception skips the total and the rows are still merged.
							json_data.getString("page");
							String total = json_data.getString("total");
							totalElement = Integer.parseInt(total);

						} catch (JSONException exception) {
							Log.d(TAG + "getSelfieItem", exception.getMessage());
						}

						updateSelfie(result);
						isLoading = false;
					}
				} else {
					session.logoutUser();
				}

			} catch (Exception e) {
				Log.d(TAG + "Chart", result + " || " + e.getMessage());
			}
			// isLoading can only still be true here if a scroll load failed: the success path
			// clears it. Example: page 2 fails, currentPage goes back to 1 and the next scroll
			// asks for page 2 again. A failed first load from onStart leaves isLoading false, so
			// nothing is rolled back.
			if (isLoading) {
				// the page failed: ask for it again on the next scroll
				currentPage = currentPage - 1;
				isLoading = false;
			}
			progressDialog.dismiss();

		}

		@Override
		protected String doInBackground(String... params) {

			// Returns the raw reply body, or the exception message on failure; either way
			// onPostExecute tries to parse it as JSON and logs the text if that fails.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("page", params[3]));
				nameValuePairs.add(new BasicNameValuePair("rp", params[4]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}
			// convert response to string
			try {
				// The body is decoded as ISO-8859-1 and each line gets a trailing newline.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
	}

	/**
	 * Merges the parsed rows into selfieItem via SelfieBean.getSelfieItem and refreshes the list;
	 * a parse failure is only logged.
	 */
	private void updateSelfie(String result) {
		
		try {
			selfieItem = SelfieBean.getSelfieItem(selfieItem, result);
			arrayAdapter.notifyDataSetChanged();
			isLoading = false;
		} catch (Exception e) {
			Log.d(TAG + "updateSelfie", e.getMessage());
		}
	}

}
