/*
 * Logs a user in against one server through three chained background requests, each of which posts
 * a form and returns the response body as text for its onPostExecute to parse as JSON. When
 * onStart finds no logged-in session, GetKeyAuthentication fetches the hex key and IV into the
 * shared key and iv fields. It then logs in with remembered credentials if that is enabled, or
 * else waits for the button. GetSessionAuthentication then opens a session and hands a seed-salted
 * password hash and the AES-encrypted email to Authentication, which stores the decrypted code and
 * name, opens the next activity and finishes. A "background_session" preference other than "0"
 * makes the activity run with no layout, and every step that touches views or navigates is guarded
 * by that check.
 */
package zalbetia.android.login;

import zalbetia.android.crypto.AlexoCrypto;
import zalbetia.android.nfc.NFCTools;
import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdeto.R;
import com.valdeto.RecoveryPasswordActivity;
import com.valdeto.SignUpActivity;
import com.valdeto.ValdeToActivity;
import com.valdeto.ValdeToOfflineActivity;
import com.valdeto.WeilaTrace;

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
import org.json.JSONObject;

public class LoginActivity extends Activity {
	/**
	 * Hex string from the server's "k1", set only by GetKeyAuthentication; the login button sends
	 * nothing while this or iv is null.
	 */
	private String key = null;
	/**
	 * Hex string from the server's "k2", used as the AES IV next to key.
	 */
	private String iv = null;
	private EditText editTextEmail;
	private EditText editTextPassword;
	private CheckBox checkBoxCookie;
	private TextView textViewNewUser;
	private TextView textRecoveryPassword;
	private Button buttonLogin;
	/**
	 * Exists only in foreground mode; shown by the login button and closed by giveLoginBack.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so shared by all instances: onStart adds one, onStop removes one, and foreground
	 * onCreate resets it to 0.
	 */
	private static int countInstance = 0;
	/**
	 * Assigned in onStart only when the network is available; GetSessionAuthentication writes the
	 * new session into it.
	 */
	private SessionManager session;
	private String TAG = "LoginActivity->";
	
	/**
	 * Posts op=k to the URL passed as params[0]; on success stores the key pair and may start the
	 * automatic login.
	 */
	private class GetKeyAuthentication extends AsyncTask<String, String, String>{
		private String result = null;
		private String line = null;
		private InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// If result is an exception message rather than JSON, this throws into the catch
				// below, and key and iv keep their previous values.
				JSONObject json_data = new JSONObject(result);
				if( json_data != null ) {
					if (json_data.getBoolean("success")) {
						key = json_data.getString("k1");
						iv = json_data.getString("k2");
						AlexoTools.setMySharedPreferences(getApplicationContext(), "k1", key);
						AlexoTools.setMySharedPreferences(getApplicationContext(), "k2", iv);
						// With remember enabled, the stored email and password hash log the user
						// in with no button press and no waiting dialog.
						boolean isCheckedCookie = AlexoTools.getBooleanMySharedPreferences(getApplicationContext(), "checkbox_cookie");

						if (isCheckedCookie) {
							String username = AlexoTools.getMySharedPreferences(getApplicationContext(), "user_email");
							String password = AlexoTools.getMySharedPreferences(getApplicationContext(), "user_password");

							// Both stored values must be non-blank after trimming, so a stored "
							// " skips the automatic login.
							if (username != null && password != null && username.trim().length() > 0 	&& password.trim().length() > 0) {
								if ( key != null && iv != null) {
									// Enviamos datos para autenticar el usuario.
									if(AlexoTools.isNetworkAvailable(getApplicationContext())){
										// The stored password is already a 64-character hash equal
										// to the stored value, so sha256Password passes it on
										// unchanged instead of hashing it twice.
										new GetSessionAuthentication("https://www.auth-server.example/sA.php", key, iv, username, sha256Password(password)).execute();
									}
								}
							}
						}
					}else {
						Toast.makeText(getApplicationContext(), "GetKeyAuthentication server error: "+result, Toast.LENGTH_LONG).show();
					}
				} 
			}
			catch(Exception e) {
				// The exception text goes only into this local variable; nothing is shown to the
				// user.
				result = result + " " + e.getMessage(); 
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			// A new client per request; its connection manager is shut down on every exit path.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("op", "k"));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e) {
				// This block lies outside the finally below, so it shuts down here; the returned
				// message then fails JSON parsing in onPostExecute.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				// ISO-8859-1 maps each byte to one char. Lines are rejoined with "\n", leaving
				// trailing whitespace that JSON parsing tolerates.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				is.close();
				result=stringBuilder.toString();
			}
			catch(Exception e) {
				result = e.getMessage();
			}
			finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
	}
	
	/**
	 * Copies key, iv, email and password hash at construction, so later edits to the fields do not
	 * change a request already under way.
	 */
	private class GetSessionAuthentication extends AsyncTask<String, String, String>{
		private String result = null;
		private String line = null;
		private InputStream is = null;
		private String url;
		private String key;
		private String iv;
		private String email;
		private String passwordSha256;
		
		public GetSessionAuthentication(String url, String key, String iv, String email, String passwordSha256) {
			this.url = url;
			this.key = key;
			this.iv = iv;
			this.email = email;
			this.passwordSha256 = passwordSha256;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				JSONObject json_data = new JSONObject(result);
				if( json_data != null ) {
					if (json_data.getBoolean("success")) {
						// The session id and seed from this reply are what Authentication and the
						// password salting below rely on.
						session.createLoginSession(json_data.getString("session_id"), json_data.getString("seed"));
						
						// The email's UTF-8 bytes are encrypted with the hex-decoded key and IV.
						// The String this returns is then UTF-8 encoded and Base64-encoded again
						// before sending.
						String encryptedEmail = AlexoCrypto.encryptAES(NFCTools.hexStringToByteArray(key), NFCTools.hexStringToByteArray(iv), email.getBytes("UTF-8"));
						String encryptedText = new String(Base64.encode(encryptedEmail.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
						
						// What is sent is sha256(seed + password hash). With seed "s1" and hash H,
						// the server receives sha256("s1" + H), never H itself.
						String password = AlexoTools.sha256(json_data.getString("seed") + passwordSha256);

						// The argument order must match Authentication.doInBackground: URL,
						// session_id, op, e, p.
						new Authentication().execute("https://www.auth-server.example/sA.php", json_data.getString("session_id"), "auth", encryptedText, password);
					}
					else if( json_data.getString("msg") != null ) {
						giveLoginBack();
						AlexoTools.showAlertDialog(LoginActivity.this, getString(R.string.text_alert_title_login), json_data.getString("msg"), false);
					}
					else {
						giveLoginBack();
						AlexoTools.showAlertDialog(LoginActivity.this, getString(R.string.text_alert_title_login), getString(R.string.text_alert_subtitle_login_failed), false);
					}
				} 
			}
			catch(Exception e) {
				// Any parse, crypto or encoding failure shows the text and re-enables the button.
				result = result + " " + e.getMessage(); 
				Toast.makeText(getApplicationContext(), "GetSessionAuthentication server error: "+result, Toast.LENGTH_LONG).show();
				giveLoginBack();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Posts a form with no fields to url and returns the body text, or the exception message
		 * on failure.
		 */
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(url);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				is.close();
				result = stringBuilder.toString();
			}
			catch(Exception e) {
				result = e.getMessage();
			}
			finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
	}
	
	/**
	 * Sends session_id, op, e and p from params[1] to params[4] to the URL in params[0], then
	 * finishes the login on success.
	 */
	private class Authentication extends AsyncTask<String, String, String>{
		private String result = null;
		private String line = null;
		private InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(TAG+"Authentication", result);
			try {
				JSONObject json_data = new JSONObject(result);
				if( json_data != null ) {
					if (json_data.getBoolean("success")) {
						// An unset "background_session" counts as "0", meaning foreground.
						String backgroundActivity = "0";
						if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session") != null)
							backgroundActivity = AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session");
						if(backgroundActivity.equalsIgnoreCase("0")) {
							// Remembering happens only in foreground mode with the box checked,
							// and it stores the email and the password hash, never the typed text.
							if(checkBoxCookie.isChecked()){
								AlexoTools.setMySharedPreferences(getApplicationContext(), "user_email", editTextEmail.getText().toString());
								// sha256Password keeps the stored value stable when the field
								// already shows the remembered hash.
								AlexoTools.setMySharedPreferences(getApplicationContext(), "user_password", sha256Password(editTextPassword.getText().toString()));
							}
						}

						  
						// "code" is Base64-decoded, then decrypted with the outer key and iv; the
						// bytes are turned into text with the platform default charset.
						byte[] decryptCode = AlexoCrypto.decryptAES(NFCTools.hexStringToByteArray(key), NFCTools.hexStringToByteArray(iv), Base64.decode( json_data.getString("code").getBytes("UTF-8"), Base64.DEFAULT));
						String name = json_data.getString("n");
						
						AlexoTools.setMySharedPreferences(getApplicationContext(), "weila_link_code", new String(decryptCode));
						AlexoTools.setMySharedPreferences(getApplicationContext(), "name", name);
						
						
						
						// Navigation happens only in foreground mode, while finish() below runs in
						// both modes.
						if(backgroundActivity.equalsIgnoreCase("0")) {
							Intent i = new Intent(getApplicationContext(), ValdeToActivity.class);
							startActivity(i);
							overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

							WeilaTrace.write(TAG+"Authentication-> background: "+backgroundActivity);
						}
						finish();
					}else {
						String backgroundActivity = "0";
						if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session") != null)
							backgroundActivity = AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session");
						// buttonLogin exists only in foreground mode, hence the guard.
						if(backgroundActivity.equalsIgnoreCase("0"))
							buttonLogin.setEnabled(true);
						// As in GetSessionAuthentication, a missing "msg" throws into the catch
						// instead of reaching the else.
						if( json_data.getString("msg") != null ) {
							AlexoTools.showAlertDialog(LoginActivity.this, getString(R.string.text_alert_title_login), ""+json_data.getString("msg"), false);
						}else {
							AlexoTools.showAlertDialog(LoginActivity.this, getString(R.string.text_alert_title_login), getString(R.string.text_alert_subtitle_login_failed), false);
						}
					}
				} 
			}
			catch(Exception e) {
				result = result +" "+ e.getMessage(); 
				Toast.makeText(getApplicationContext(), "Authentication server error: "+result, Toast.LENGTH_LONG).show();
			}
			// Runs after success, failure and exception alike, so in foreground mode the waiting
			// dialog is closed on every outcome.
			giveLoginBack();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Same request and read pattern as the other two tasks, with four form fields.
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(params[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
				nameValuePairs.add(new BasicNameValuePair("op", params[2]));
				nameValuePairs.add(new BasicNameValuePair("e", params[3]));
				nameValuePairs.add(new BasicNameValuePair("p", params[4]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e) {
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder stringBuilder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				is.close();
				result = stringBuilder.toString();
			}
			catch(Exception e) {
				result = e.getMessage();
			}
			finally {
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
	}

	/**
	 * In background mode nothing below runs, so the views, the dialog and buttonLogin stay null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get preferences.
		String backgroundActivity = "0";
		// Read twice: once to test for null, once to take the value.
		if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session") != null)
			backgroundActivity = AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session");
		WeilaTrace.write(TAG+"onCreate-> background: "+backgroundActivity);

		
		if(backgroundActivity.equalsIgnoreCase("0")) {
			setContentView(R.layout.activity_login);
			if(getActionBar() != null) {
				getActionBar().hide();
			}

			// ValdeTo LOGO
			final TextView tv = (TextView)findViewById(R.id.textViewValdeTo);
			Typeface face = Typeface.createFromAsset(getAssets(), "fonts/LeagueSpartan-Bold.otf");
			tv.setTypeface(face);

			// Foreground creation resets the shared counter before onStart adds this instance.
			countInstance = 0;			

			// Progress dialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Waiting...");
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog is built hidden; only the login button shows it.
			progressDialog.dismiss();

			// Get preferences.
			editTextEmail = (EditText)findViewById(R.id.editTextEmail);
			editTextPassword = (EditText)findViewById(R.id.editTextPassword);
			checkBoxCookie = (CheckBox)findViewById(R.id.checkBoxCookie);
			textViewNewUser = (TextView)findViewById(R.id.textViewNewUser);
			textRecoveryPassword = (TextView)findViewById(R.id.textRecoveryPassword);

			// With remember on, the password field receives the stored 64-character hash, which
			// sha256Password later passes through unchanged.
			boolean isCheckedCookie = AlexoTools.getBooleanMySharedPreferences(getApplicationContext(), "checkbox_cookie");
			if(isCheckedCookie){
				checkBoxCookie.setChecked(true);
				editTextEmail.setText(AlexoTools.getMySharedPreferences(getApplicationContext(), "user_email"));
				editTextPassword.setText(AlexoTools.getMySharedPreferences(getApplicationContext(), "user_password"));
			}
			else {
				checkBoxCookie.setChecked(false);
				// Even with remember off, values stored during an earlier checked login are still
				// filled in.
				if(AlexoTools.getMySharedPreferences(getApplicationContext(), "user_email") != null && AlexoTools.getMySharedPreferences(getApplicationContext(), "user_password") != null) {
					editTextEmail.setText(AlexoTools.getMySharedPreferences(getApplicationContext(), "user_email"));
					editTextPassword.setText(AlexoTools.getMySharedPreferences(getApplicationContext(), "user_password"));
				}
				else {
					editTextEmail.setText("");
					editTextPassword.setText("");
				}
			}

			// The checkbox state is saved on every click, whatever the outcome of the login.
			checkBoxCookie.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					boolean isCheckedCookie = checkBoxCookie.isChecked();
					AlexoTools.setMySharedPreferences(getApplicationContext(), "checkbox_cookie", isCheckedCookie);
				}
			});

			textViewNewUser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
					startActivity(i);
				}
			});

			textRecoveryPassword.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(getApplicationContext(), RecoveryPasswordActivity.class);
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
					startActivity(i);
				}
			});

			// Login button.
			buttonLogin = (Button)findViewById(R.id.buttonLogin);
			buttonLogin.setEnabled(true);
			buttonLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					progressDialog.show();
					// Stays disabled until one of the branches below or giveLoginBack re-enables
					// it.
					buttonLogin.setEnabled(false);

					String username = editTextEmail.getText().toString();
					String password = editTextPassword.getText().toString();

					// key and iv come from GetKeyAuthentication. For example, email "a@b" and
					// password "x" pressed before that reply arrives just close the dialog and
					// give the button back.
					if (username.trim().length() > 0 && password.trim().length() > 0 && key != null && iv != null) {
						// Enviamos datos para autenticar el usuario.
						if(AlexoTools.isNetworkAvailable(getApplicationContext())){
							new GetSessionAuthentication("https://www.auth-server.example/sA.php", key, iv, username, sha256Password(password)).execute();
						}else {
							progressDialog.dismiss();
							buttonLogin.setEnabled(true);
						}
					}else {
						progressDialog.dismiss();
						buttonLogin.setEnabled(true);
					}
				}
			});

			// No present connection
			if (!AlexoTools.isNetworkAvailable(getApplicationContext())) {
				Intent iValdeToOfflineActivity = new Intent(this, ValdeToOfflineActivity.class);
				iValdeToOfflineActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(iValdeToOfflineActivity);
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);	
				finish();
			}
		}
	}
	
	/**
	 * Either forwards a logged-in user, or starts the key request that the rest of the login
	 * depends on.
	 */
	public void onStart() {
		super.onStart();
		WeilaTrace.write(TAG+"onStart-> ");

		// This is checked before this instance counts itself, so it is true only when the counter
		// is already non-zero. finish() does not return, so the rest of onStart still runs.
		if(isRunning(getApplicationContext()))
			finish();

		// Balanced by the decrement in onStop.
		countInstance++;
		
		// Is network available?
		if(AlexoTools.isNetworkAvailable(getApplicationContext())) {
			// Session Manager
			session = SessionManager.getInstance();
			session.init(getApplicationContext());

			// Check if user is already logged in or not
			if(session.isLoggedIn()) {
				String backgroundActivity = "0";
				if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session") != null)
					backgroundActivity = AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session");
				
				if(backgroundActivity.equalsIgnoreCase("0")) {
					// User is already logged in. Take him to main activity
					Intent i = new Intent(getApplicationContext(), ValdeToActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
					finish();
				}
			}else {
				// Both the automatic and the button login wait on the key and IV this request
				// brings back.
				new GetKeyAuthentication().execute("https://www.auth-server.example/sA.php"); // get key and iv from server
				Log.d(TAG+"onStart->"+"isLoggedIn", "false");
			}
		}
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onStop() {
		super.onStop();
		// Paired with the increment in onStart, so a stopped activity no longer counts for
		// isRunning.
		countInstance--;
	}

	public void onResume() {
		super.onResume();
	}
	
	// In the foreground: gives the log-in button back and closes the waiting dialog.
	private void giveLoginBack() {
		// buttonLogin and progressDialog exist only in foreground mode, so they are touched only
		// when the flag is "0".
		String backgroundActivity = "0";
		if(AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session") != null)
			backgroundActivity = AlexoTools.getMySharedPreferences(getApplicationContext(), "background_session");
		if(backgroundActivity.equalsIgnoreCase("0")) {
			buttonLogin.setEnabled(true);
			progressDialog.dismiss();
		}
	}

	/**
	 * True while any started instance has not yet stopped.
	 */
	public static boolean isRunning(Context ctx) {
		return countInstance != 0;
	}

	// The sha256 of the password, which is all that log-in needs and all that "remember" stores. A
	// field still holding the remembered sha256 gives it as it is; a plain password remembered by an
	// older version is hashed like a typed one.
	private String sha256Password(String password) {
		// With no stored value, equals returns false, so the input is hashed.
		String remembered = AlexoTools.getMySharedPreferences(getApplicationContext(), "user_password");
		// A field holding the stored 64-character hash comes back as is. A typed "secret" does not
		// equal it, so sha256("secret") is returned.
		return password.equals(remembered) && password.length() == 64 ? password : AlexoTools.sha256(password);
	}
}
