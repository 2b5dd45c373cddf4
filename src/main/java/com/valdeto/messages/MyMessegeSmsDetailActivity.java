/*
 * Shows a paged message thread for one contact. onCreate reads the intent extras and binds
 * messageItem to a ListView through MyMessageDetailAdapter. It then starts a MyMessages request
 * for page 1 with 10 rows. MyMessages posts the form in the background; back on the UI thread it
 * stores the server total, appends rows through updateMessages, and clears isLoading and the
 * progress dialog. The scroll listener uses currentPage, totalElement, isLoading and isFirstPage
 * to fetch later pages or to restart from page 1. SetNotifications fires once when a notifica
 * extra is present, and Weila's constructor reads selfiePreviewBean, so Selfie must have filled it
 * first.
 */
package com.valdeto.messages;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.valdeto.R;
import com.valdeto.selfie.SelfiePreviewBean;

import java.io.BufferedReader;
import java.io.File;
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

public class MyMessegeSmsDetailActivity extends Activity {

	private static final String TAG = "MyMessegeSmsDetailActivity->";
	private static final String SERVER_WS = "https://www.app-host.example/sN.php";
	private static final String SERVER_DETAIL_SMS = "https://www.app-host.example/sM.php";
	private ActionBar actionBar;
	private SelfiePreviewBean selfiePreviewBean;
	private ArrayList<MessageBean> messageItem;
	private ProgressDialog progressDialog;
	private SessionManager session;
	private String dirImagePath = "";
	private ListView listView;
	private MyMessageDetailAdapter arrayAdapter = null;
	/**
	 * These ids keep their "0" or empty defaults whenever the matching intent extra is missing.
	 */
	private String idSelfie = "0";
	private String idContatto = "0";
	private String codeCliente = "0";
	private String idNomeContatto = "";
	private String cat = "";
	/**
	 * isLoading is true while a MyMessages request is in flight, so the scroll listener, which
	 * fires repeatedly, does not start a second one.
	 */
	private boolean isLoading=false;
	/**
	 * isFirstPage becomes true only after the user scrolls past the second row, which arms the
	 * reload-from-top branch.
	 */
	private boolean isFirstPage=false;
	/**
	 * currentPage is 1-based and is sent as the "page" field; totalElement is the server's "total"
	 * count of messages for this contact.
	 */
	private int currentPage=1;
	private int totalElement=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymessage_detail);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		session = SessionManager.getInstance();
		dirImagePath = getCacheDir().getAbsolutePath() + File.separator;

		// Each extra is read only when it is non-null, so absent keys leave the field defaults in
		// place.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("cat") != null)
				cat = getIntent().getExtras().getString("cat");
			if (getIntent().getExtras().getString("msg") != null) {
				String msg = getIntent().getExtras().getString("msg");
			}

			if (getIntent().getExtras().getString("id") != null) {
				idSelfie = getIntent().getExtras().getString("id");
			}

			if (getIntent().getExtras().getString("notifica") != null) {
				String idMessaggio = getIntent().getExtras().getString(
						"notifica");
				// Arguments are URL, session id, op, and id, in that order; doInBackground sends
				// the last three as session_id, op and id.
				new SetNotifications()
						.execute(SERVER_WS, session.getSessionId(), "edit",idMessaggio);
			}

			if (getIntent().getExtras().getString("id_contatto") != null) {
				idContatto = getIntent().getExtras().getString("id_contatto");
			}
			if (getIntent().getExtras().getString("codeCliente") != null) {
				codeCliente = getIntent().getExtras().getString("codeCliente");
			}
			if (getIntent().getExtras().getString("id_name_contatto") != null) {
				idNomeContatto = getIntent().getExtras().getString(
						"id_name_contatto");
				// The title changes only when a contact name is supplied; otherwise the layout's
				// default title stays.
				setTitle(getString(R.string.activity_name_mymessage_sms_detail) + " with " + idNomeContatto);
			}
		}

		// The dialog is shown just before each load and dismissed at the end of
		// MyMessages.onPostExecute.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();
		// This list instance is the one the adapter is built with, so later notifyDataSetChanged
		// calls refresh the rows held in it.
		messageItem = new ArrayList<MessageBean>();
		arrayAdapter = new MyMessageDetailAdapter(
				MyMessegeSmsDetailActivity.this, R.layout.adapter_mymessage_item,
				messageItem);
		listView = (ListView) findViewById(R.id.listViewMessage);
		listView.setAdapter(arrayAdapter);
		// At the end of the list: load the next page, or reload from page 1 once scrolled back to the top
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		    }
		    @Override
		    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		        // Trace with 10 rows per page and totalElement 25: page 1 reaches bottom, 10<25,
		        // page 2 requested; then 20<25, page 3; then 30<25 fails, so no further requests.
		        if (totalItemCount > 0) {
		            final int lastInScreen = firstVisibleItem + visibleItemCount;
		            if (lastInScreen == totalItemCount && !isLoading) {
		            	if( currentPage * 10 < totalElement){
		            		currentPage++;
		            		new MyMessages().execute(SERVER_DETAIL_SMS,session.getSessionId(), "mypagerC",""+currentPage,"10",idContatto);
		            		arrayAdapter.notifyDataSetChanged();
		            		isLoading=true;
		            	}
		            	// Scrolling down past index 1 arms isFirstPage. Scrolling back to index 0
		            	// while the last row is also on screen then takes the reload branch below.
		            	if (firstVisibleItem >1 && !isLoading) isFirstPage=true;
		            	if (firstVisibleItem==0 && !isLoading && isFirstPage){
		            		progressDialog.show();
		            		
		            		// A fresh list and adapter replace the old ones, so the reload starts
		            		// empty; currentPage is reset to 1 to match the page requested.
		            		messageItem = new ArrayList<MessageBean>();
		            		arrayAdapter = new MyMessageDetailAdapter(
		            				MyMessegeSmsDetailActivity.this, R.layout.adapter_mymessage_item,
		            				messageItem);
		            		listView.setAdapter(arrayAdapter);
		            		new MyMessages().execute(SERVER_DETAIL_SMS,session.getSessionId(), "mypagerC","1","10",idContatto);
		            		currentPage=1;
		            		isLoading=true;
		            		isFirstPage=false;
		            	}
		            }
		        }
		    }
		});
		listView = (ListView) findViewById(R.id.listViewMessage);
		listView.setTextFilterEnabled(true);
		registerForContextMenu(listView);
		
		
		
		// Without network nothing is loaded and the activity stays open; with network but no login
		// the activity closes.
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			if (session.checkLogin()) {
				progressDialog.show();
				messageItem.clear();
				// Arguments map to session_id, op, page, rp (rows per page) and id, with id
				// carrying the contact id.
				new MyMessages().execute(SERVER_DETAIL_SMS,session.getSessionId(), "mypagerC","1","10",idContatto);
				currentPage=1;
			} else {
				finish();
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The login check repeats each time the activity becomes visible, but only when a network
		// is available.
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			if (session.checkLogin()) {

			} else {
				finish();
			}
		}
	}

	

	/**
	 * On a parse failure the error is logged and selfiePreviewBean keeps whatever value it had
	 * before.
	 */
	private void updateSelfie(String result) {
		try {
			selfiePreviewBean = SelfiePreviewBean.getSelfieItem(result);
		} catch (Exception e) {
			Log.d(TAG + "updateSelfie", e.getMessage());
		}
	}

	/**
	 * Only "0" and "1" are handled, each with its own background colour and label; any other value
	 * leaves the button unchanged.
	 */
	private void updateWeilaState(Button viewHolder, String selfieWeila) {

		if (selfieWeila.equalsIgnoreCase("0")) {
			viewHolder.setBackgroundColor(0xFFCACACA);
			viewHolder.setText("Weila");
		} else if (selfieWeila.equalsIgnoreCase("1")) {
			viewHolder.setBackgroundColor(0xFFFF8627);
			viewHolder.setText("No weila");
		}
	}
	

	/**
	 * If parsing throws, isLoading stays true here, but MyMessages.onPostExecute clears it right
	 * after this call returns.
	 */
	private void updateMessages(String result) {

		try {
			messageItem = MessageBean.getMessageItem(messageItem, result);
			arrayAdapter.notifyDataSetChanged();
			isLoading=false;
			
		} catch (Exception e) {
			Log.d(TAG + "updateSelfie", e.getMessage());
		}
	}
	
	/**
	 * Takes URL, session id, op, page, rows per page and contact id as params[0] to params[5].
	 */
	class MyMessages extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// result may be an exception message returned by doInBackground; it is not JSON,
				// so it lands in the outer catch.
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {
						// page and total are read in their own try, so a missing key only skips
						// the count and updateMessages still runs.
						try {
							String page = json_data.getString("page");
							String total = json_data.getString("total");
							// A non-numeric total throws NumberFormatException, which this inner
							// catch does not handle. The outer catch then takes it, skipping
							// updateMessages and stepping the page back.
							totalElement = Integer.parseInt(total);
				        	Log.d(TAG + "getSelfieItem", page + " " + total);
				        } catch (JSONException e) {
				        	Log.d(TAG + "getSelfieItem", e.getMessage());
				        }
						updateMessages(result);
					} else {
						Log.d(TAG + "MyMessages", result);
						if (currentPage > 1) currentPage--; // ask for the same page again
					}
				} else {
					// A false "session" flag ends the login; no rows are added and currentPage is
					// not changed.
					session.logoutUser();
				}
			} catch (Exception e) {
				Log.d(TAG + "MyMessages", "" + result);
				if (currentPage > 1) currentPage--; // ask for the same page again
			}
			// These run on every path, so a failed page leaves the listener free to retry on the
			// next scroll.
			isLoading=false;
			progressDialog.dismiss();

		}

		@Override
		protected String doInBackground(String... params) {
			// Any failure before the response stream is obtained returns the exception message as
			// the result string.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs;

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("page", params[3]));
				nameValuePairs.add(new BasicNameValuePair("rp", params[4]));
				nameValuePairs.add(new BasicNameValuePair("id", params[5]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				// The connection manager is shut down here because the finally below only covers
				// the reading step.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();

			}

			// The body is decoded as ISO-8859-1 and each line is re-joined with "\n", so the
			// result ends with a newline.
			try {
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
	 * Takes URL, session id, op and id as params[0] to params[3]. Any failure, including a false
	 * session flag, is silently ignored.
	 */
	private class Selfie extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {

						updateSelfie(result);
					}
				} 
			} catch (Exception e) {
			}

		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs;

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id", params[3]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();

			}

			try {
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
	 * Takes the same four params as Selfie. On a parsed response, the only action taken is a
	 * logout when "session" is false.
	 */
	private class SetNotifications extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {
					json_data.getBoolean("success");
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
			}

		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs;

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",
						params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id", params[3]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();

			}

			try {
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
	 * op and id are captured from selfiePreviewBean when the task is constructed, so it must be
	 * non-null then. The request uses the state as it was at that moment.
	 */
	private class Weila extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;
		View viewHolder;
		String url;
		String sessionId;
		String op;
		String id;

		public Weila(View viewHolder, String url, String sessionId) {
			this.viewHolder = viewHolder;
			this.url = url;
			this.sessionId = sessionId;
			op = selfiePreviewBean.getWeila();
			id = selfiePreviewBean.getId();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);

				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {
						// Both lines parse the old value before setWeila runs, so the button and
						// the bean get the same flipped value: "0" becomes "1" and "1" becomes
						// "0".
						updateWeilaState(((Button) viewHolder),
								""
										+ ((Integer.parseInt(selfiePreviewBean
												.getWeila())+1)%2));
						selfiePreviewBean
								.setWeila(""
										+ ((Integer.parseInt(selfiePreviewBean
												.getWeila())+1)%2));

					} else {
						Log.d(TAG + "Weila", result);
					}
				} else {
					Log.d(TAG + "session", result);
				}
			} catch (Exception e) {
			}

			// The button is re-enabled whatever the outcome, including a parse failure or a false
			// flag.
			viewHolder.setEnabled(true);
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(url);
				List<NameValuePair> nameValuePairs;

				nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id",
						sessionId));
				// "0" sends op "weila" and "1" sends "weilaOff"; any other value sends no op
				// field.
				if (op.equalsIgnoreCase("0")) {
					nameValuePairs.add(new BasicNameValuePair("op", "weila"));
				} else if (op.equalsIgnoreCase("1")) {
					nameValuePairs.add(new BasicNameValuePair("op", "weilaOff"));
				}
				nameValuePairs.add(new BasicNameValuePair("id", id));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();

			}

			try {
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
}
