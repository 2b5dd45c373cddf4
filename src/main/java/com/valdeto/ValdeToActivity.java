package com.valdeto;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valdeto.categories.CategoryMySelfieActivity;
import com.valdeto.categories.CategorySelfieActivity;
import com.valdeto.chart.ChartActivity;
import com.valdeto.chess.ChessActivity;
import com.valdeto.contacts.AddContactActivity;
import com.valdeto.contacts.ContactsActivity;
import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;
import com.valdeto.messages.MyMessageAdapter;
import com.valdeto.messages.MyMessegeSmsDetailActivity;
import com.valdeto.messages.NewMessageActivity;
import com.valdeto.notifications.AlarmReceiverBackground;
import com.valdeto.notifications.AlarmReceiverRun;
import com.valdeto.page.PageActivity;
import com.valdeto.selfie.MySelfieActivity;
import com.valdeto.selfie.NewSelfieActivity;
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

/**
 * The home screen after log-in: the messages received, ten a page, and the menu to every other
 * screen. Its static getters hand the other screens a new Intent each.
 */
public class ValdeToActivity extends Activity {

	private static final String TAG = "ValdeToActivity->";
	private static final String SERVER_MESSAGES = "https://www.app-host.example/sM.php";
	private static final String SERVER_CONTACTS = "https://www.photo-service.example/sCo.php";

	private ListView listView;
	private ProgressDialog progressDialog;
	private SessionManager session;
	private MyMessageAdapter arrayAdapter = null;
	private ArrayList<MessageBean> messageItem;
	private boolean isLoading = false;
	private int currentPage = 1;
	private int totalElement = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymessage_detail);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.dismiss();

		messageItem = new ArrayList<MessageBean>();
		arrayAdapter = new MyMessageAdapter(this, R.layout.adapter_mymessage_item, messageItem);
		listView = (ListView) findViewById(R.id.listViewMessage);
		listView.setAdapter(arrayAdapter);
		// At the end of the list load the next page of 10 while more messages remain
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !isLoading
						&& currentPage * 10 < totalElement) {
					isLoading = true;
					currentPage++;
					new MyMessages().execute(SERVER_MESSAGES, session.getSessionId(), "mypager", "" + currentPage, "10");
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		AlexoTools.setMySharedPreferences(getApplicationContext(), "background_session", "0");
		if (AlexoTools.isNetworkAvailable(getApplicationContext())) {
			session = SessionManager.getInstance();
			session.init(getApplicationContext());
			if (session.checkLogin()) {
				progressDialog.show();
				messageItem.clear();
				new MyMessages().execute(SERVER_MESSAGES, session.getSessionId(), "mypager", "1", "10");
				currentPage = 1;
				sendContactsOffline();
				AlarmReceiverRun.setAlarmRun(getApplicationContext());
			} else {
				finish();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		AlarmReceiverRun.cancelAlarmRun(getApplicationContext());
		AlarmReceiverBackground.setAlarmBackground(getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_valdeto_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.newSelfie:
			i = new Intent(this, NewSelfieActivity.class);
			break;
		case R.id.mySelfie:
			i = getiMySelfieActivity();
			break;
		case R.id.newMessage:
			i = getiNewMessageActivity();
			break;
		case R.id.contacts:
			i = getiContactActivity();
			break;
		case R.id.addContact:
			i = new Intent(this, AddContactActivity.class);
			break;
		case R.id.weilaContact:
			i = getiContactActivity();
			i.putExtra("id_type_object", "3");
			break;
		case R.id.chart:
			i = new Intent(this, ChartActivity.class);
			break;
		case R.id.myPage:
			i = getiPageActivity();
			i.putExtra("codeCliente", AlexoTools.getMySharedPreferences(getApplicationContext(), "weila_link_code"));
			break;
		case R.id.chess:
			i = new Intent(this, ChessActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(i);
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		return true;
	}

	/** Sends the contact codes scanned offline; each one the server takes leaves the queue. */
	private void sendContactsOffline() {
		ArrayList<SelfieBean> contacts = new ArrayList<SelfieBean>();
		new MyDatabase(getApplicationContext()).getContactOffline(contacts);
		for (SelfieBean contact : contacts) {
			new NewContactOffline(contact.getId()).execute(SERVER_CONTACTS, session.getSessionId(), "new", contact.getCodeCliente());
		}
	}

	public static byte[] getArrayBuffer() {
		return new byte[8192];
	}

	private static Intent newIntent(Class<?> cls) {
		return new Intent().setClassName(R.class.getPackage().getName(), cls.getName());
	}

	public static Intent getiSendSmsActivity() {
		return newIntent(ContactsActivity.class);
	}

	public static Intent getiContactActivity() {
		return newIntent(ContactsActivity.class);
	}

	public static Intent getiNewMessageActivity() {
		return newIntent(NewMessageActivity.class);
	}

	public static Intent getiCategorySelfieActivity() {
		return newIntent(CategorySelfieActivity.class);
	}

	public static Intent getiCategoryMySelfieActivity() {
		return newIntent(CategoryMySelfieActivity.class);
	}

	public static Intent getiMySelfieActivity() {
		return newIntent(MySelfieActivity.class);
	}

	public static Intent getiMyMessegeSmsDetailActivity() {
		return newIntent(MyMessegeSmsDetailActivity.class);
	}

	public static Intent getiPageActivity() {
		return newIntent(PageActivity.class);
	}

	public static Intent getiMyMessageActivity() {
		return newIntent(ValdeToActivity.class);
	}

	public static Intent getiImageTouchActivity() {
		return newIntent(ImageTouchMySelfieActivity.class);
	}

	/** Posts the form and returns the reply's text, or an exception's message. */
	public static String post(String url, String... fields) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost method = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (int i = 0; i + 1 < fields.length; i += 2) {
				nameValuePairs.add(new BasicNameValuePair(fields[i], fields[i + 1]));
			}
			method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(method);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			return sb.toString();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	private class MyMessages extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return post(params[0], "session_id", params[1], "op", params[2], "page", params[3], "rp", params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session")) {
					if (json_data.getBoolean("success")) {
						try {
							totalElement = Integer.parseInt(json_data.getString("total"));
						} catch (JSONException e) {
							Log.d(TAG + "MyMessages", e.getMessage());
						}
						messageItem = MessageBean.getMessageItem(messageItem, result);
						arrayAdapter.notifyDataSetChanged();
						isLoading = false;
					}
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
				Log.d(TAG + "MyMessages", result + " " + e.getMessage());
			}
			if (isLoading) {
				// the page did not come: the next scroll asks for it again
				isLoading = false;
				currentPage--;
			}
			progressDialog.dismiss();
		}
	}

	private class NewContactOffline extends AsyncTask<String, String, String> {
		private String idOffline;

		public NewContactOffline(String idOffline) {
			this.idOffline = idOffline;
		}

		@Override
		protected String doInBackground(String... params) {
			return post(params[0], "session_id", params[1], "op", params[2], "id", params[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getBoolean("session") && json_data.getBoolean("success")) {
					MyDatabase db = new MyDatabase(getApplicationContext());
					db.open();
					db.delContactOffline(idOffline);
					db.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
