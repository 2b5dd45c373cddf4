/*
 * Lets a user ask the server to recover a password for an email address. A tap on the button
 * checks the entered address, needs a network connection and the stored keys k1 and k2, encrypts
 * the address with them, Base64-encodes the result and hands it to RecoveryPassword, which posts
 * it off the UI thread. The reply is read as JSON: a true success flag closes the activity. The
 * progress dialog is shown before the post and dismissed when the post completes.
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

public class RecoveryPasswordActivity extends Activity {
	
	private Button buttonRecovery;
	private EditText editTextEmail;
	
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recoverypassword);
		
		// Inizializzo il ProgressDialog
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Waiting...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.dismiss();
		
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		
		
		buttonRecovery = (Button) findViewById(R.id.buttonRecovery);
		
		buttonRecovery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Prendo la dimensione del campo e del contenuto
				String email = editTextEmail.getText().toString();
				// The trimmed length must be 1 to 199. Blank input, or any later failed check
				// (invalid address, no network, a missing key), ends the click with no message to
				// the user.
				if(email.trim().length()>0 && email.trim().length()<200)
				{
					// Controllo che l'email sia valida
					if(AlexoTools.isValidEmailId(email))
					{
						// Controllo se sono online oppure offline...
						if(AlexoTools.isNetworkAvailable(getApplicationContext()))
						{
							// Recupero le chiavi K1 e K2 per la cifratura dalle SharedPreferences
							String k1 = AlexoTools.getMySharedPreferences(getApplicationContext(), "k1");
							String k2 = AlexoTools.getMySharedPreferences(getApplicationContext(), "k2");
							if(k1!=null && k2!=null)
							{
								try {
									// 1. Encryptare l'email
									String enStringEmail = AlexoCrypto.encryptAES(NFCTools.hexStringToByteArray(k1), NFCTools.hexStringToByteArray(k2), email.getBytes("UTF-8"));
									// 2. Encodo in base64 l'email
									String eeStringEmail = new String(Base64.encode(enStringEmail.getBytes("UTF-8"),Base64.DEFAULT),"UTF-8");
									
									// The dialog is shown only after both encodings succeed, so an
									// encoding exception leaves no dialog open; onPostExecute
									// dismisses it.
									progressDialog.show();
									// 3. Effettuare l'operazione di "recPass"
									// Spedisco l'email al server
									new RecoveryPassword().execute("https://www.photoservice.example/sC.php", "recPass", eeStringEmail);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Takes three strings: the URL, the op value and the encoded address, which are sent as form
	 * fields op and e. It returns the response body, or an exception message if the request or the
	 * read fails.
	 */
	class RecoveryPassword extends AsyncTask<String, String, String> {
		
		String result = null;
		String line = null;
		InputStream is = null;
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Salvo il risultato della query
				JSONObject job = new JSONObject(result);
				// The result may be an error message or null rather than JSON; then the
				// constructor or getBoolean throws, and the catch shows that raw text.
				if(job.getBoolean("success"))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.text_alert_subtitle_recoverypassword_success), Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.text_alert_subtitle_recoverypassword_failed)+ " " + result, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "error: "+result+ " || " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Reached on every path, including after finish(), because all exceptions above are
			// caught.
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
				nameValuePairs.add(new BasicNameValuePair("e", params[2]));
				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			}catch(Exception e){
				// With no body to read, the exception message reaches onPostExecute in place of a
				// reply.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try{
				// The body is decoded as ISO-8859-1 and each line gets a newline back, so a body
				// {"success":true} comes out as that text plus a trailing newline, which
				// JSONObject accepts.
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
