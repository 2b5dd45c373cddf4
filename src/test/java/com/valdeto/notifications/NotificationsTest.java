/*
 * Covers the two alarm receivers and MyNotification. The home screen schedules one
 * AlarmReceiverRun alarm every _1_MINUTO and swaps it for AlarmReceiverBackground when stopped.
 * Each unread message gets a notification whose tap opens the screen for its type, and a dismissed
 * but unread message is not notified again by either receiver. A dead session logs out or asks for
 * login. The background interval follows the age of messages within 15 to 60 minutes, reached
 * through reflection on the receiver's private members.
 */
package com.valdeto.notifications;

import static com.valdeto.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdeto.ValdeToActivity;
import com.valdeto.chess.ChessActivity;
import com.valdeto.messages.MessageBean;
import com.valdeto.messages.MyMessegeSmsDetailActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import zalbetia.android.image.ImageTouchMySelfieActivity;
import zalbetia.android.login.LoginActivity;
import zalbetia.android.login.SessionManager;
import zalbetia.android.util.AlexoTools;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<Notification> shade() {
		return shadowOf(notifications()).getAllNotifications();
	}

	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The intent a tap on the notification starts. */
	private static Intent tap(Notification n) {
		// contentIntent is a PendingIntent; its shadow returns the intent it would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** A message of that type (1 selfie, 2 text, 3 weila) from a contact, as the app sends it. */
	private static void send(User from, User to, String type, String object) throws Exception {
		// id2 is the object and id3 the type; requiring success makes a refused send fail here
		// rather than in a later wait.
		assertTrue(post("sM.php", "session_id", from.sessionId, "op", "new", "id1", to.id, "id2", object, "id3", type,
				"msg", "Hi", "pri", "0", "cat", "Chat").getBoolean("success"));
	}

	/** Fires the receiver as its alarm does and waits for the shade to hold that many notifications. */
	private static void fire(BroadcastReceiver receiver, int notifications) throws Exception {
		receiver.onReceive(app(), new Intent(app(), receiver.getClass()));
		// Uses >= so that notifications already in the shade do not keep the wait from ending.
		idleUntil(() -> shade().size() >= notifications);
	}

	private static String started() {
		// Receivers start screens from the application, so the started activity is read from its
		// shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	private static String newestUnread(User u) throws Exception {
		// Returns the idm of the first row of the unread list, compared against the notification's
		// "notifica" extra.
		return post("sM.php", "session_id", u.sessionId, "op", "mypagerN").getJSONArray("rows").getJSONObject(0).getString("idm");
	}

	@After
	public void resetBackgroundInterval() throws Exception {
		// alarmInterval is static and intervalAfter changes it, so it is reset to _1_MINUTO times
		// _15_MINUTI after each test.
		interval().setLong(null, AlexoTools._1_MINUTO * AlexoTools._15_MINUTI);
	}

	@Test
	public void homeSchedulesTheAlarmsAndEachNewMessageGetsANotificationOpeningItsScreen() throws Exception {
		User me = loggedInApp("Nora");
		User friend = loggedIn("Fred");
		contacts(friend, me);
		send(friend, me, "1", selfie(friend, "Sea", "Waves", "0"));
		send(friend, me, "2", "0");
		send(friend, me, "3", "0");

		ActivityController<ValdeToActivity> home = Robolectric.buildActivity(ValdeToActivity.class).setup();
		assertEquals(1, alarms().size());
		// A single repeating alarm that fires every _1_MINUTO.
		assertEquals(AlexoTools._1_MINUTO, alarms().get(0).interval);
		Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals(AlarmReceiverRun.class.getName(), alarm.getComponent().getClassName());

		new AlarmReceiverRun().onReceive(app(), alarm);
		// A selfie, a text and a weila give three notifications.
		idleUntil(() -> shade().size() == 3);
		Set<String> screens = new TreeSet<>();
		// A TreeSet ignores order: the selfie opens ImageTouchMySelfieActivity, the text the
		// conversation, and the weila SetNotificationActivity.
		for (Notification n : shade()) screens.add(tap(n).getComponent().getClassName());
		assertEquals(new TreeSet<>(List.of(ImageTouchMySelfieActivity.class.getName(),
				MyMessegeSmsDetailActivity.class.getName(), SetNotificationActivity.class.getName())), screens);

		home.stop();
		// Stopping home replaces the run alarm instead of adding one, so the count stays 1.
		assertEquals(1, alarms().size());
		assertEquals(AlarmReceiverBackground.class.getName(),
				shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anUnreadMessageIsNotifiedOnlyOnceByEitherReceiver() throws Exception {
		User me = loggedInApp("Olga");
		User friend = loggedIn("Pit");
		contacts(friend, me);
		send(friend, me, "3", "0");
		fire(new AlarmReceiverRun(), 1);

		// cancelAll clears the shade without marking anything read, so the receiver itself must
		// remember which ids it has shown.
		notifications().cancelAll(); // dismissed, still unread
		send(friend, me, "2", "0");
		fire(new AlarmReceiverRun(), 1);
		// Only the new text shows; the old weila, though still unread, is not notified again.
		assertEquals(1, shade().size());
		assertEquals(newestUnread(me), tap(shade().get(0)).getStringExtra("notifica"));

		notifications().cancelAll(); // dismissed, still unread
		send(friend, me, "3", "0");
		fire(new AlarmReceiverBackground(), 1);
		assertEquals(1, shade().size());
		assertEquals(newestUnread(me), tap(shade().get(0)).getStringExtra("notifica"));
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void deadSessionLogsOutOnRunAndAsksForLoginInBackground() throws Exception {
		loggedInApp("Rita");
		// A session id made unique with nanoTime is one the server does not know, so the next
		// fetch finds the session dead.
		SessionManager.getInstance().createLoginSession("dead" + System.nanoTime(), "seed");
		new AlarmReceiverRun().onReceive(app(), new Intent(app(), AlarmReceiverRun.class));
		idleUntil(() -> !SessionManager.getInstance().isLoggedIn());
		assertEquals(LoginActivity.class.getName(), started());

		AlexoTools.setMySharedPreferences(app(), "background_session", "0"); // as a screen in front leaves it
		new AlarmReceiverBackground().onReceive(app(), new Intent(app(), AlarmReceiverBackground.class));
		// The background receiver sets the flag back to "1" as it sends the user to login.
		assertEquals("1", AlexoTools.getMySharedPreferences(app(), "background_session"));
		assertEquals(LoginActivity.class.getName(), started());
	}

	private static Field interval() throws Exception {
		Field f = AlarmReceiverBackground.class.getDeclaredField("alarmInterval");
		f.setAccessible(true);
		return f;
	}

	/**
	 * Ids start high and grow across calls, so each built row counts as a new message.
	 */
	private int nextId = 900000;

	/**
	 * Minutes between the background alarms that AlarmReceiverBackground schedules after receiving messages
	 * that many minutes old. The stand-in dates every message "now", so the reply is built here and handed
	 * to the receiver's private updateMessages, as its fetch does.
	 */
	private long intervalAfter(int... minutesAgo) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long now = System.currentTimeMillis();
		JSONArray rows = new JSONArray();
		for (int m : minutesAgo) {
			// Each row is a type "3" message dated m minutes before now in the server's date
			// format.
			rows.put(new JSONObject().put("id", "0").put("cat", "").put("msg", "").put("img", "").put("pri", "0")
					.put("idm", "" + nextId++).put("nam", "Fred").put("dat", format.format(new Date(now - m * AlexoTools._1_MINUTO)))
					.put("idc", "1").put("typ", "3").put("code", "c"));
		}
		AlarmReceiverBackground receiver = new AlarmReceiverBackground();
		Field context = AlarmReceiverBackground.class.getDeclaredField("context");
		context.setAccessible(true);
		// updateMessages runs here without onReceive, so the receiver's context field is filled by
		// hand.
		context.set(receiver, app());
		Method update = AlarmReceiverBackground.class.getDeclaredMethod("updateMessages", String.class);
		update.setAccessible(true);
		update.invoke(receiver, new JSONObject().put("rows", rows).toString());
		// Schedules with the interval just computed, which is read back and divided into whole
		// minutes.
		AlarmReceiverBackground.setAlarmBackground(app());
		return alarms().get(0).interval / AlexoTools._1_MINUTO;
	}

	@Test
	public void backgroundIntervalStaysWithin15And60Minutes() throws Exception {
		// each case changes the interval left by the one before, so a skipped update shows
		assertEquals(60, intervalAfter());
		// Ages 0, 1 and 2 give 2/3 of a minute, below the floor, so 15.
		assertEquals(15, intervalAfter(0, 1, 2));
		assertEquals(20, intervalAfter(0, 30, 60)); // the gaps' sum over the count
		// Gaps of 300 and 300 give 600/3 = 200, capped at 60.
		assertEquals(60, intervalAfter(0, 300, 600));
	}

	@Test
	public void weilaNotificationMarksItReadAndOpensHome() throws Exception {
		User me = loggedInApp("Tina");
		User friend = loggedIn("Ugo");
		contacts(friend, me);
		send(friend, me, "3", "0");
		fire(new AlarmReceiverRun(), 1);
		Intent tap = tap(shade().get(0));
		SetNotificationActivity activity = Robolectric.buildActivity(SetNotificationActivity.class, tap).setup().get();
		assertEquals(ValdeToActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// Opening the weila notification marks its message read on the server.
		idleUntil(() -> find("messages", "id", tap.getStringExtra("notifica")).getBoolean("read"));
		assertFalse(cleartext(me.sessionId));
	}

	@Test
	public void chessNotificationOpensChess() throws Exception {
		loggedInApp("Vera");
		// chess moves come from the game server, not the stand-in: the receiver's reply is built here
		String reply = new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("id", "0").put("cat", "")
				.put("msg", "e2-e4").put("img", "").put("pri", "0").put("idm", "990001").put("nam", "Walt")
				.put("dat", "2024-05-01 10:00:00").put("idc", "1").put("typ", "4").put("code", "c"))).toString();
		// Changing the type from "4" to "5" gives a message type with no screen.
		MyNotification.runNotification(app(), MessageBean.getMessageItem(reply.replace("\"4\"", "\"5\"")).get(0));
		assertTrue(shade().isEmpty()); // a type without a screen: no notification
		MyNotification.runNotification(app(), MessageBean.getMessageItem(reply).get(0));
		// A type "4" message opens ChessActivity through SetNotificationActivity.
		SetNotificationActivity activity = Robolectric.buildActivity(SetNotificationActivity.class, tap(shade().get(0))).setup().get();
		assertEquals(ChessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
