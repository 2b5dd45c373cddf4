package com.valdeto.notifications;

import zalbetia.android.login.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valdeto.ValdeToActivity;
import com.valdeto.chess.ChessActivity;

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

/**
 * Opened from a weila or chess notification: marks it read and opens its screen.
 */
public class SetNotificationActivity extends Activity {

	private static final String SERVER_WS = "https://www.app-host.example/sN.php";
	private SessionManager session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = SessionManager.getInstance();
		session.init(getApplicationContext());

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getString("notifica") != null) {
				new SetNotifications().execute(SERVER_WS, session.getSessionId(), "edit", getIntent().getExtras().getString("notifica"));
			}
			String type = getIntent().getExtras().getString("id_type_object");
			if ("4".equals(type)) {
				startActivity(new Intent(this, ChessActivity.class));
			} else if ("3".equals(type)) {
				startActivity(ValdeToActivity.getiMyMessageActivity());
			}
		}
		finish();
	}

	private class SetNotifications extends AsyncTask<String, String, String> {
		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (!new JSONObject(result).getBoolean("session")) {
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
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("session_id", params[1]));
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
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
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
