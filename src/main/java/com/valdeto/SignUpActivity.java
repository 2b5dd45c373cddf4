/*
 * Registers a new customer with the server from a sign-up form of name, email, email confirmation,
 * password and phone. The click handler checks the fields in a fixed order and stops at the first
 * failure with an alert for that field. Once all pass, it needs a network connection and the
 * stored keys k1 and k2. It encrypts the email and a SHA-256 hash of the password with them,
 * Base64-encodes both and passes everything to NewCustomer. NewCustomer posts the form off the UI
 * thread, and its JSON reply decides between closing the activity and a toast, with the progress
 * dialog spanning the request.
 */
package com.valdeto;

import zalbetia.android.crypto.AlexoCrypto;
import zalbetia.android.nfc.NFCTools;
import zalbetia.android.util.AlexoTools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

public class SignUpActivity extends Activity {
	
	private Button buttonSignup;
	private EditText editTextNome, editTextEmail, editTextEmailConfirm, editTextPassword, editTextPhone;
	
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		
		// Inizializzo il ProgressDialog
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Waiting...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.dismiss();
		
		editTextNome = (EditText) findViewById(R.id.editTextNome);
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextEmailConfirm = (EditText) findViewById(R.id.editTextEmailConfirm);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextPhone = (EditText) findViewById(R.id.editTextPhone);
		
		buttonSignup = (Button) findViewById(R.id.buttonSignup);
		
		buttonSignup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
								
				// Prendo la dimensione del campo e del contenuto
				String eStringNome = editTextNome.getText().toString();
				String eStringEmail = editTextEmail.getText().toString();
				String eStringEmailConfirm = editTextEmailConfirm.getText().toString();
				String eStringPassword = editTextPassword.getText().toString();
				String eStringPhone = editTextPhone.getText().toString();
				
				// The order of the nested checks is the order of the alerts. With a blank name and
				// a bad email, only the name alert appears, because the email is never reached.
				// Each checked text field must have a trimmed length of 1 to 199.
				if(eStringNome.trim().length()>0 && eStringNome.trim().length()<200)
				{
					if(eStringEmail.trim().length()>0 && eStringEmail.trim().length()<200)
					{
						// Controllo che l'email sia valida
						// Validity is tested on the untrimmed text, not the trimmed text used for
						// the length check.
						if(AlexoTools.isValidEmailId(eStringEmail))
						{
							// A confirmation that is blank, too long or not a valid address gets
							// the same emailConfirm alert, through either of its two else
							// branches.
							if(eStringEmailConfirm.trim().length()>0 && eStringEmailConfirm.trim().length()<200)
							{
								// Controllo che l'email sia valida
								if(AlexoTools.isValidEmailId(eStringEmailConfirm))
								{
									if(eStringEmail.equalsIgnoreCase(eStringEmailConfirm))
									{
										// The phone field is never checked and is sent as typed,
										// even when empty.
										if(eStringPassword.trim().length()>0 && eStringPassword.trim().length()<200)
										{
											// Controllo se sono online oppure offline...
											if(AlexoTools.isNetworkAvailable(getApplicationContext()))
											{
												// Recupero le chiavi K1 e K2 per la cifratura dalle SharedPreferences
												String k1 = AlexoTools.getMySharedPreferences(getApplicationContext(), "k1");
												String k2 = AlexoTools.getMySharedPreferences(getApplicationContext(), "k2");
												// Unlike the field checks, being offline or missing
												// either key ends the click with no alert.
												if(k1!=null && k2!=null)
												{
													try {
														// 1. Encryptare l'email
														String enStringEmail = AlexoCrypto.encryptAES(NFCTools.hexStringToByteArray(k1), NFCTools.hexStringToByteArray(k2), eStringEmail.getBytes("UTF-8"));
														// 2. Encodo in base64 l'email
														String eeStringEmail = new String(Base64.encode(enStringEmail.getBytes("UTF-8"),Base64.DEFAULT),"UTF-8");
														
														// The password is hashed before encryption, so the
														// server receives the encrypted, Base64-encoded hash
														// rather than the typed text. It uses the same two
														// keys as the email.
														String enStringPassword = AlexoCrypto.encryptAES(NFCTools.hexStringToByteArray(k1), NFCTools.hexStringToByteArray(k2), AlexoTools.sha256(eStringPassword).getBytes("UTF-8"));
														// 2. Encodo in base64 la password
														String eeStringPassword = new String(Base64.encode(enStringPassword.getBytes("UTF-8"),Base64.DEFAULT),"UTF-8");
														
														progressDialog.show();
														// 3. Effettuare l'operazione di "new"
														// Spedisco i dati del cliente al server
														new NewCustomer().execute("https://www.photoservice.example/sC.php", "new", eStringNome, eeStringEmail, eeStringPassword, eStringPhone);
													} catch (UnsupportedEncodingException e) {
														e.printStackTrace();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
										else
										{
											AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_password_failed), false);
										}
									}
									else
									{
										AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_emailEquals_failed), false);
									}
								}
								else
								{
									AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_emailConfirm_failed), false);
								}
							}
							else
							{
								AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_emailConfirm_failed), false);
							}
						}
						else
						{
							AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_email_failed), false);
						}
					}
					else
					{
						AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_email_failed), false);
					}
				}
				else
				{
					AlexoTools.showAlertDialog(SignUpActivity.this, getString(R.string.text_alert_title_signup), getString(R.string.text_alert_subtitle_signup_name_failed), false);
				}
			}
		});
	}
	
	/**
	 * Posts the last five of its six strings as form fields op, name, email, password and tel to
	 * the URL in the first. It returns the response body or, when the request or read fails, the
	 * exception message, which may be null.
	 */
	class NewCustomer extends AsyncTask<String, String, String> {

		String result = null;
		String line = null;
		InputStream is = null;
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Salvo il risultato della query
				JSONObject job = new JSONObject(result);
				// A non-JSON or null result, or one lacking a boolean success, throws and ends in
				// the catch toast that shows the raw result.
				if(job.getBoolean("success"))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.text_alert_subtitle_signup_success), Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					// The raw reply is appended to the failure text, so the user sees what the
					// server returned.
					Toast.makeText(getApplicationContext(), getString(R.string.text_alert_subtitle_signup_failed)+ " " + result, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "error: "+result + " || " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Runs on every path, even after finish(), since the catch covers all exceptions.
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// If the request fails, its message is the result; the client is shut down either way.
			HttpClient httpclient = new DefaultHttpClient();
			try{
				HttpPost method = new HttpPost(params[0]);//Collegamento
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("op", params[1]));
				nameValuePairs.add(new BasicNameValuePair("name", params[2]));
				nameValuePairs.add(new BasicNameValuePair("email", params[3]));
				nameValuePairs.add(new BasicNameValuePair("password", params[4]));
				nameValuePairs.add(new BasicNameValuePair("tel", params[5]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			}catch(Exception e){
				// There is no body to read, so the client is shut down here and the exception
				// message goes to onPostExecute in place of a reply.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try{
				// Uses ISO-8859-1 decoding and an 8-character buffer. Each line is re-joined with
				// a trailing newline, so a one-line reply ends in a newline, which JSONObject
				// tolerates.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);

				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");              
				}
				is.close();
				result=sb.toString();
			}catch(Exception e){
				result = e.getMessage();
			}finally{
				// closes the connection, and so the stream, also when the read fails
				httpclient.getConnectionManager().shutdown();
			}
			return result;
		}
		
	}
}
