/*
 * Periodic receiver: when the device has a network and a stored session is logged in, it posts the
 * session id to the message server on a background task, records and notifies each returned
 * message not yet in the local database, and derives a new polling interval from how far apart the
 * messages were. setAlarmBackground schedules the repeating broadcast. onReceive starts
 * MyMessages, whose onPostExecute checks the response's session and success flags and calls
 * updateMessages, which calls updateAlarmInterval. The interval is a static field, so a value
 * computed here is only used when setAlarmBackground next schedules the alarm.
 */
package com.valdeto.notifications;

import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.valdeto.database.MyDatabase;
import com.valdeto.messages.MessageBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class AlarmReceiverBackground extends BroadcastReceiver {

	/**
	 * Shared by all instances; overwritten by setAlarmBackground when offline and by
	 * updateMessages after each successful fetch.
	 */
	private static long alarmInterval = AlexoTools._1_MINUTO * AlexoTools._15_MINUTI;

	/**
	 * Kept from onReceive so the inner task's later callbacks can reach the database, preferences
	 * and notification service.
	 */
	private Context context;
	private ArrayList<MessageBean> messagesItem;
	private SessionManager session;
	private String TAG = "AlarmReceiverBackground->";

	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, "Weila is running", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "Weila is running (" + (alarmInterval / 1000) + ")");
		this.context = context;

		if (AlexoTools.isNetworkAvailable(this.context)) {

			// Set before the request; onPostExecute puts it back to "0" only when the server
			// reports a valid session.
			AlexoTools.setMySharedPreferences(this.context, "background_session", "1");

			session = SessionManager.getInstance();
			session.init(this.context);

			if (session.checkLogin()) {
				// The three strings arrive in doInBackground as param[0] URL, param[1] session id
				// and param[2] op value.
				new MyMessages().execute("https://www.messages-server.example/sM.php", session.getSessionId(),
						"mypagerN");
			}
		}
	}

	public static void setAlarmBackground(Context context) {
		Intent alarmIntent = new Intent(context, AlarmReceiverBackground.class);
		// Request code 0 and no flags, so every call yields a matching PendingIntent and
		// setRepeating replaces the earlier alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (AlexoTools.isNetworkAvailable(context)) {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), alarmInterval, pendingIntent);
		} else {
			// The shorter interval stays in the static field until updateMessages replaces it.
			alarmInterval = AlexoTools._1_MINUTO;
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), alarmInterval, pendingIntent);
		}
	}

	private void updateMessages(String result) {
		MyDatabase db = new MyDatabase(context);
		try {
			messagesItem = MessageBean.getMessageItem(result);

			// lastTime holds the previous message's time in milliseconds; media accumulates the
			// gaps between consecutive messages.
			long lastTime = 0, media = 0;
			db.open();

			for (int i = 0; i < messagesItem.size(); i++) {

				// salvo e notifico solo i messaggi non ancora ricevuti
				if (!db.isPresentMessage("" + messagesItem.get(i).getIdMessaggio())) {
					// The id is stored before notifying, so if runNotification throws, the outer
					// catch ends the loop with this id already recorded.
					db.insertMessage(messagesItem.get(i).getIdMessaggio());

					// run notitfication
					MyNotification.runNotification(context, messagesItem.get(i));
				}

				// calculate time interval messages
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// A ParseException here ends the batch in the outer catch, leaving later messages
				// and the interval update undone.
				Date rd = formatter.parse(messagesItem.get(i)
						.getDataInserimento());

				// Example: times t0, t1, t2 in list order add (t0 - t1) + (t1 - t2) = t0 - t2 to
				// media, positive only when the list runs newest first.
				if (lastTime != 0) {
					media += lastTime - rd.getTime();
					lastTime = rd.getTime();
				} else
					lastTime = rd.getTime();
			}

			// adapt the alarm interval to the message frequency
			try {
				// Divides by the message count, not the gap count: three messages spanning 30
				// units give 10. An empty list divides by zero and the ArithmeticException lands
				// in the catch below.
				alarmInterval = updateAlarmInterval(media / messagesItem.size());
			} catch (Exception e) {
				alarmInterval = AlexoTools._1_MINUTO * AlexoTools._60_MINUTI;
			}

			Log.d(TAG + "alarmInterval", "" + alarmInterval);

		} catch (Exception e) {
			Log.d(TAG + "updateMessages", e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * Zero, negative, or at least _1_MINUTO * _60_MINUTI gives that hour value; values in between
	 * are raised to at least _1_MINUTO * _15_MINUTI. Example: twice the 15-step value returns
	 * unchanged.
	 */
	private long updateAlarmInterval(long media) {
		long newTimeInterval = AlexoTools._1_MINUTO * AlexoTools._60_MINUTI;

		if (media > 0 && media < (AlexoTools._1_MINUTO * AlexoTools._60_MINUTI)) {
			if (media > (AlexoTools._1_MINUTO * AlexoTools._15_MINUTI))
				newTimeInterval = media;
			else
				newTimeInterval = AlexoTools._1_MINUTO * AlexoTools._15_MINUTI;
		}

		Log.d(TAG, "updateAlarmInterval->" + newTimeInterval);

		return newTimeInterval;
	}

	/*
	 * ASINCRONO TASK
	 */
	private class MyMessages extends AsyncTask<String, String, String> {

		String result = null;
		String line = null;
		InputStream is = null;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				// A body that isn't JSON, such as an exception message from doInBackground, throws
				// here and the empty catch drops it, leaving preferences untouched.
				JSONObject json_data = new JSONObject(result);

				// controllo la sessione
				if (json_data.getBoolean("session")) {

					if (json_data.getBoolean("success"))
						updateMessages(result);

					AlexoTools.setMySharedPreferences(context,
							"background_session", "0");
				} else {
					AlexoTools.setMySharedPreferences(context,
							"background_session", "1");
					// The flag goes back to "1" and checkLogin runs again; its result is not used.
					session.checkLogin();
				}
			} catch (Exception e) { }
		}

		@Override
		protected String doInBackground(String... param) {

			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost method = new HttpPost(param[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// A null session id is left out of the form body.
				if (param[1] != null)
					nameValuePairs.add(new BasicNameValuePair("session_id", param[1]));

				nameValuePairs.add(new BasicNameValuePair("op", param[2]));

				method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(method);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				// On request failure the connections are released here and the exception message
				// is returned as the body.
				httpclient.getConnectionManager().shutdown();
				return e.getMessage();
			}

			try {
				// Decodes ISO-8859-1 line by line with an 8-char buffer, appending a newline after
				// each line.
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
				// Releases connections whether the read succeeded or failed.
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}
	}
}
