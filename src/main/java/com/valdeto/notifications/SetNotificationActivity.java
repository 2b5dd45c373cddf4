package com.valdeto.notifications;

import zalbetia.android.login.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valdeto.ValdeToActivity;
import com.valdeto.chess.ChessActivity;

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
			return ValdeToActivity.post(params[0], "session_id", params[1], "op", params[2], "id", params[3]);
		}
	}
}
