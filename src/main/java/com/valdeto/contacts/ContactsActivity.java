/*
 * Shows the signed-in user's contacts, fetched ten per page from a remote service, and sends an
 * object or a text message to one chosen contact or to all of them. onCreate reads the intent
 * extras, and some combinations send at once without waiting for a tap: a public message, or a
 * contact already named in the extras. onStart checks network and login, clears the list and loads
 * page one; the scroll listener asks for later pages while currentPage and totalElement say more
 * remain, and isLoading stops overlapping requests. Each AsyncTask posts form fields, reads the
 * reply body as text and parses JSON "session" and "success" flags on the UI thread. A false
 * "session" logs the user out.
 */
package com.valdeto.contacts;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.valdeto.R;
import com.valdeto.ValdeToActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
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

public class ContactsActivity extends Activity {
	private static Intent iNewSelfieActivity = null;

	private ActionBar actionBar;

	private ListView listView;

	private ProgressDialog progressDialog;

	private SessionManager session;

	private ContactsAdapter arrayAdapter = null;
	private String TAG = "SendSelfieActivity->";

	/**
	 * Backing list handed to the adapter in onCreate. onStart clears it before reloading page one,
	 * and updateContacts replaces it with whatever ContactBean.getContactItem returns.
	 */
	private ArrayList<ContactBean> contactItem; 
	
	// variabili invio
	private String idObject = "0";

	/**
	 * Kind of item to send, taken from the "id_type_object" extra. "1" and "3" go through Send and
	 * "2" is a text message through SendSms. "0" means nothing was given, and it disables the
	 * send-all menu entry.
	 */
	private String idTypeObject = "0";
	
	// variabili inivio messaggio 
	private String sendMsgSms = "";
	
	/**
	 * Taken from the "pri" extra for messages. "1" makes onCreate send the message at once and
	 * close, with no contact to pick.
	 */
	private String privacy = "";
	/**
	 * Category from the "cat" extra, posted by SendSms and passed on to the message detail screen.
	 */
	private String categoria = "";

	/**
	 * True while a further page request is in flight. It is cleared by updateContacts, by
	 * MyContacts on success and by MyContacts on failure.
	 */
	private boolean isLoading = false;

	/**
	 * One-based number of the last page requested. MyContacts decrements it on failure so the next
	 * scroll to the bottom asks for the same page again.
	 */
	private int currentPage = 1;

	/**
	 * Total contact count from the server's "total" field. Paging goes on while currentPage * 10
	 * is below it: with 25, pages 2 and 3 are requested, then 30 < 25 fails and loading stops.
	 */
	private int totalElement = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sendselfie);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		
		
		// Set up the action bar.
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		// Buat sebuah progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Waiting...");
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// The dialog is only prepared here. It is shown just before a send and dismissed in that
		// task's onPostExecute.
		progressDialog.dismiss();

		// la sessione serve gia' qui per gli invii immediati
		session = SessionManager.getInstance();
		// Initialised before the extras are read because the immediate sends below need
		// getSessionId().
		session.init(getApplicationContext());
		
		if ((getIntent().getExtras() != null)) {
			if ((getIntent().getExtras().getString("id_object") != null)) {
				idObject = getIntent().getExtras().getString("id_object");
			}
			if ((getIntent().getExtras().getString("id_type_object") != null)) {
				idTypeObject = getIntent().getExtras().getString("id_type_object");
				
				// Message path. All message fields are read here, so the contact branch below can
				// reuse them when it sends through SendSms.
				if(idTypeObject.equalsIgnoreCase("2")) { // mess
					if ((getIntent().getExtras().getString("msg") != null)) {
						sendMsgSms = getIntent().getExtras().getString("msg");
						privacy = getIntent().getExtras().getString("pri");
						// category
						categoria = getIntent().getExtras().getString("cat");
						// se publico esegue l'invio del payload qui, se privato vai giu per continuare la selezione del contatto
						if(privacy.equalsIgnoreCase("1")) {
							// invio messaggio
							new SendSms().execute("https://www.service.example/sM.php", session.getSessionId(), "new", "1", "1", idTypeObject, sendMsgSms, "al mondo", privacy, categoria, "");

							// finish() does not return, so the rest of onCreate still runs. The
							// screen closes while the SendSms task completes in the background.
							finish();
						}
					}
				}
			}
			
			// A contact named in the extras means the send happens at once, without a tap. Type
			// "1" uses Send. Type "2" uses SendSms with codeCliente, and a non-empty codeCliente
			// makes that task open the message detail screen afterwards.
			if (getIntent().getExtras().getString("id_contatto") != null && getIntent().getExtras().getString("id_name_contatto") != null) {
				String idContatto = getIntent().getExtras().getString("id_contatto");
				String idNomeContatto = getIntent().getExtras().getString("id_name_contatto");
				
				String codeCliente = getIntent().getExtras().getString("codeCliente");
				
				// effettua l'invio
				if(idTypeObject.equalsIgnoreCase("1")) {
					// Send expects, in order: url, session id, op, contact id (id1), object id
					// (id2), type (id3) and the contact name used in the result messages.
					new Send().execute("https://www.service.example/sM.php", session.getSessionId(), "new", idContatto, idObject, idTypeObject, idNomeContatto);
				} else if(idTypeObject.equalsIgnoreCase("2")) { // mess
					// For messages id2 is fixed at "1", and the eleventh argument is the
					// codeCliente that SendSms checks after a successful send.
					new SendSms().execute("https://www.service.example/sM.php", session.getSessionId(), "new", idContatto, "1", idTypeObject, sendMsgSms, idNomeContatto, privacy, categoria, codeCliente);
				}
			}

			Log.d(TAG + "onCreate ", " " + getIntent().getExtras().getString("id_contatto") + " " + getIntent().getExtras().getString("id_name_contatto") + " " + idObject + " " + idTypeObject);
		}

		contactItem = new ArrayList<ContactBean>();
		arrayAdapter = new ContactsAdapter(this, R.layout.adapter_contacts_item, contactItem);
		
		// creo la lista
		listView = (ListView) findViewById(R.id.listViewContacts);

		listView.setAdapter(arrayAdapter);

		// listview scroll listener
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Fires on every scroll. A new page is requested only when the last visible row is the
			// last item and no request is pending.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if ((lastInScreen == totalItemCount) && isLoading == false) {
						// Each page holds ten rows, matching the "10" passed as rp. With
						// totalElement 15 and currentPage 1, 10 < 15 so page 2 is requested. After
						// that, 20 < 15 fails.
						if (((currentPage) * 10) < totalElement) {
							currentPage++;
							// call service
							new MyContacts().execute("https://www.service.example/sCo.php", session.getSessionId(), "mypager",
									currentPage + "", "10");

							arrayAdapter.notifyDataSetChanged();
							// Setting the flag after execute is enough, because onPostExecute can
							// only run later on this same UI thread.
							isLoading = true;
						}
					}
				}
			}
		});

		listView.setTextFilterEnabled(true);

		// apriamo un menu (del tipo quello PopUp) premendo a lungo sull'item
		registerForContextMenu(listView);

		// A tap sends the current item to the tapped contact. Types "3" and "1" post the same Send
		// request. Type "2" goes through SendSms with an empty codeCliente, so no detail screen
		// follows, and any other type does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String idContatto = ((ContactBean) listView.getItemAtPosition(position)).getId();
				String nameContatto = ((ContactBean) listView.getItemAtPosition(position)).getNome();
				
				// effettua l'invio
				if(idTypeObject.equalsIgnoreCase("3")) {
					progressDialog.show();
					new Send().execute("https://www.service.example/sM.php", session.getSessionId(), "new", idContatto, idObject, idTypeObject, nameContatto);
				} else if(idTypeObject.equalsIgnoreCase("1")) {
					progressDialog.show();
					new Send().execute("https://www.service.example/sM.php", session.getSessionId(), "new", idContatto, idObject, idTypeObject, nameContatto);
				} else if(idTypeObject.equalsIgnoreCase("2")) { // mess
					progressDialog.show();
					new SendSms().execute("https://www.service.example/sM.php", session.getSessionId(), "new", idContatto, "1", idTypeObject, sendMsgSms, nameContatto, privacy, categoria, "");
				}
			}
		});

	}

	/**
	 * Runs each time the screen becomes visible, so the list is reloaded from page one on every
	 * return. With no network nothing is loaded and the screen stays open; without a login it
	 * closes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// check network
		if (AlexoTools.isNetworkAvailable(getApplicationContext()) == true) {
			session = SessionManager.getInstance();
			session.init(getApplicationContext());
			if (session.checkLogin()) {
				// qui devo chiamare il service MyContacts
				contactItem.clear();

				new MyContacts().execute("https://www.service.example/sCo.php", session.getSessionId(), "mypager", "1", "10");

				// Reset after execute is safe for the same reason: the task's result is delivered
				// later on the UI thread.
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

	/*
	 * Create menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_contacts_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Send-all runs only when both an object id and a type arrived in the extras, i.e. neither is
	 * still "0". Any other item falls through to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.sendAll:
			if (idObject.equalsIgnoreCase("0") == false && idTypeObject.equalsIgnoreCase("0") == false) {
				progressDialog.show();
				new SendAll().execute("https://www.service.example/sM.php", session.getSessionId(), "sendAll", idObject, idTypeObject);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	// the screen closes once the user has seen the alert
	private void showAlertAndFinish(String title, String message) {
		// The dismiss listener is attached to the dialog that AlexoTools.showAlertDialog returns.
		AlexoTools.showAlertDialog(this, title, message, false).setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Merges the JSON reply into the list and refreshes the adapter. Any exception is only logged.
	 */
	private void updateContacts(String resultJson) {
		try {
			contactItem = ContactBean.getContactItem(contactItem, resultJson);
			arrayAdapter.notifyDataSetChanged();
			isLoading = false;
		} catch (Exception e) {
			Log.d(TAG + "updateContacts", e.getMessage());
		}
	}

	// AsyncTask
	private class MyContacts extends AsyncTask<String, String, String> {
		String result = null;

		String line = null;

		InputStream is = null;

		/**
		 * result is either the reply body or, after a network or read failure, an exception
		 * message. An exception message fails to parse as JSON and lands in the catch below.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);
				boolean stateReq = json_data.getBoolean("session");

				if (stateReq) {
					if (json_data.getBoolean("success")) {
						// prendo il numero di pagine
						try {
							json_data.getString("page");
							String total = json_data.getString("total");

							// A non-numeric total throws NumberFormatException, which the inner
							// catch does not take. It therefore reaches the outer catch, and the
							// page is rolled back.
							totalElement = Integer.parseInt(total);
						} catch (JSONException e) {
							Log.d(TAG + "getSelfieItem", e.getMessage());
						}

						updateContacts(result);
						isLoading = false;
					}
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
				// a failed page is asked again on the next scroll
				Log.d(TAG + "MyContacts", "" + e.getMessage());
				currentPage--;
				isLoading = false;
			}
		}

		/**
		 * Params: url, session id, op, page number and rows per page. These are posted as
		 * session_id, op, page and rp.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("page", params[3]));
				nameValuePairs.add(new BasicNameValuePair("rp", params[4]));

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				// On a request failure the exception message is returned in place of a body.
				// onPostExecute treats it as an unparsable reply.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				// The body is decoded as ISO-8859-1, and a newline is appended after each line
				// read.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				this.result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}
	}

	// AsyncTask
	private class Send extends AsyncTask<String, String, String> {
		String result = null;

		String line = null;

		InputStream is = null;
		
		/**
		 * Set in doInBackground from params[6] and read in onPostExecute. AsyncTask makes the
		 * background writes visible there.
		 */
		String nameContact = "";

		/**
		 * Both success and failure show a toast plus an alert that closes the screen when
		 * dismissed. A false session only logs out. An unparsable reply shows nothing.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);
				boolean stateReq = json_data.getBoolean("session");

				if (stateReq) {
					if (json_data.getBoolean("success")) {
						Toast.makeText(getApplicationContext(), getString(R.string.text_alert_contacts_subtitle_send_success) + " " + nameContact, Toast.LENGTH_LONG).show();
						showAlertAndFinish(getString(R.string.text_alert_title_send), getString(R.string.text_alert_contacts_subtitle_send_success) + " " + nameContact);
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.text_alert_contacts_subtitle_send_failed), Toast.LENGTH_LONG).show();
						showAlertAndFinish(getString(R.string.text_alert_title_send), getString(R.string.text_alert_contacts_subtitle_send_failed));
					}
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
				
			}
			// Runs on every path, so the dialog shown before the send is always closed.
			progressDialog.dismiss();
		}

		/**
		 * Params: url, session id, op, then id1 contact, id2 object and id3 type, followed by the
		 * contact name, which is not posted.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id1", params[3]));
				nameValuePairs.add(new BasicNameValuePair("id2", params[4]));
				nameValuePairs.add(new BasicNameValuePair("id3", params[5]));
				nameContact = params[6];
				
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				this.result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}
	}

	// AsyncTask
	private class SendAll extends AsyncTask<String, String, String> {
		String result = null;

		String line = null;

		InputStream is = null;

		/**
		 * Unlike Send, the alert here leaves the screen open. A reply without "total" leaves an
		 * empty count in the success text.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);
				boolean stateReq = json_data.getBoolean("session");

				if (stateReq) {
					if (json_data.getBoolean("success")) {
						String total = "";
						try {
							total = json_data.getString("total");
						} catch (JSONException ex) {	}
												
						AlexoTools.showAlertDialog(ContactsActivity.this, getString(R.string.text_alert_title_send), getString(R.string.text_alert_contacts_subtitle_send_all_success) + " " + total + " " + getString(R.string.text_alert_contacts_subtitle_send_all_success_2), false);
					} else {
						AlexoTools.showAlertDialog(ContactsActivity.this, getString(R.string.text_alert_title_send), getString(R.string.text_alert_contacts_subtitle_send_failed), false);
					}
				} else {
					session.logoutUser();
				}
			} catch (Exception e) {
				
			}
			progressDialog.dismiss();
		}

		/**
		 * Params: url, session id, op, id1 object id and id2 type. No contact is posted, since
		 * every contact is the target.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id1", params[3]));
				nameValuePairs.add(new BasicNameValuePair("id2", params[4]));
				
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				this.result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}
	}


	// AsyncTask
	private class SendSms extends AsyncTask<String, String, String> {
		String result = null;

		String line = null;

		InputStream is = null;
		
		String nameContact = "";
		String idContatto = "";
		/**
		 * Stays null unless the eleventh argument is non-empty. It decides whether a successful
		 * send opens the message detail screen.
		 */
		String codeCliente = null;

		/**
		 * On success the screen always closes, after first opening the detail screen when
		 * codeCliente is set. On failure it closes once the alert is dismissed, and after a logout
		 * it closes at once.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);
				boolean stateReq = json_data.getBoolean("session");

				if (stateReq) {
					if (json_data.getBoolean("success")) {
						Toast.makeText(getApplicationContext(), getString(R.string.text_alert_contacts_subtitle_send_success) + " " + nameContact, Toast.LENGTH_LONG).show();						
						
						// vai alla pagina dei Miei messaggi sms
						if(codeCliente != null) {
							// The Intent comes from a static getter on ValdeToActivity and is
							// filled with the fields this send used.
							Intent i = ValdeToActivity.getiMyMessegeSmsDetailActivity();
							i.putExtra("id", idObject);
							i.putExtra("cat", categoria);
							i.putExtra("id_contatto", idContatto);
							i.putExtra("notifica", idTypeObject);
							i.putExtra("codeCliente", codeCliente);
							i.putExtra("id_name_contatto", nameContact);
							
							overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
							startActivity(i);
						}
						finish();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.text_alert_contacts_subtitle_send_failed), Toast.LENGTH_LONG).show();
						showAlertAndFinish(getString(R.string.text_alert_title_send), getString(R.string.text_alert_contacts_subtitle_send_failed));
					}
				} else {
					session.logoutUser();
					finish();
				}
			} catch (Exception e) {
				// An unparsable reply shows the raw result alongside the exception message.
				Toast.makeText(getApplicationContext(), "error: " + result + " || " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			progressDialog.dismiss();
		}

		/**
		 * Params 0 to 10: url, session id, op, contact id, object id, type, message text, contact
		 * name, privacy, category and codeCliente. Name and codeCliente are kept for
		 * onPostExecute, not posted.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("id1", params[3]));
				nameValuePairs.add(new BasicNameValuePair("id2", params[4]));
				nameValuePairs.add(new BasicNameValuePair("id3", params[5]));
				// A non-empty message is URL-encoded as UTF-8 before it goes into the form, and
				// the form entity then encodes the whole body. A null or empty message posts an
				// empty msg.
				if (params[6] != null && !params[6].equalsIgnoreCase("")) {
					nameValuePairs.add(new BasicNameValuePair("msg", URLEncoder.encode(params[6], "UTF-8")));
				} else {
					nameValuePairs.add(new BasicNameValuePair("msg", ""));
				}
				nameContact = params[7];
				// Kept so the detail screen can be opened for this same contact.
				idContatto = params[3];
				// Privacy is posted as given. Category, below, follows the same encode-or-empty
				// rule as msg.
				nameValuePairs.add(new BasicNameValuePair("pri", params[8]));
				if (params[9] != null && !params[9].equalsIgnoreCase("")) {
					nameValuePairs.add(new BasicNameValuePair("cat", URLEncoder.encode(params[9], "UTF-8")));
				} else {
					nameValuePairs.add(new BasicNameValuePair("cat", ""));
				}
				
				if (params[10] != null && !params[10].equalsIgnoreCase("")) {
					codeCliente = params[10];
				}
				
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				this.result = e.getMessage();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}
	}
	
}
