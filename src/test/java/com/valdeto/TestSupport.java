package com.valdeto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import zalbetia.android.crypto.AlexoCrypto;
import zalbetia.android.login.SessionManager;
import zalbetia.android.nfc.NFCTools;
import zalbetia.android.util.AlexoTools;

/**
 * Shared by the tests: waits for the stand-in server that the build starts, drives the main looper
 * until the app's AsyncTasks have answered, and makes users on the server the way the app does.
 */
public final class TestSupport {

	public static final String AUTH = "https://www.auth-server.example/sA.php";
	public static final String SERVER = "https://www.service.example/";
	private static final AtomicInteger COUNTER = new AtomicInteger();

	/** A user of the stand-in server. */
	public static final class User {
		public String name, email, password, id, code, sessionId, seed;
	}

	static {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				break;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("stand-in server not running", e);
				try { Thread.sleep(200); } catch (InterruptedException ie) { throw new RuntimeException(ie); }
			}
		}
	}

	private TestSupport() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("condition not reached in time");
			Thread.sleep(20);
		}
	}

	/** Idles the main looper for a while, for checks that nothing happens. */
	public static void idleFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the last alert shown (progress dialogs aside), or null. */
	public static String alertMessage() {
		java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof android.app.AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)) {
				return String.valueOf(shadowOf((android.app.AlertDialog) shown.get(i)).getMessage());
			}
		}
		return null;
	}

	/** A form POST to a script of the stand-in; "script" like "sM.php". */
	public static JSONObject post(String script, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(script.startsWith("http") ? script : SERVER + script).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return new JSONObject(read(c.getInputStream()));
	}

	/** The stand-in's whole state. */
	public static JSONObject state() throws Exception {
		return new JSONObject(read(new URL(SERVER + "state").openStream()));
	}

	/**
	 * Takes the stand-in off the network for the app (every host then resolves to 127.0.0.2, where
	 * nothing listens, so each request is refused) or puts it back; the build's copy of stubs/hosts
	 * is the JVM's hosts file and is read anew at each lookup. The new file replaces the old in one
	 * move: a lookup that read it half written would fail, and the JVM keeps that failure 10 s.
	 */
	public static void serverDown(boolean down) throws Exception {
		String hosts = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/hosts")), "UTF-8");
		java.nio.file.Path next = java.nio.file.Files.write(java.nio.file.Paths.get("target/hosts.next"),
				(down ? hosts.replace("127.0.0.1 www.", "127.0.0.2 www.") : hosts).getBytes("UTF-8"));
		java.nio.file.Files.move(next, java.nio.file.Paths.get("target/hosts"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Scrolls the list to its end with the stand-in off the network and waits until the screen has
	 * logged the failure under the tag; then scrolls again with the stand-in back: the page that
	 * failed must come now.
	 */
	public static void nextPageAfterFailedLoad(android.widget.ListView list, String logTag) throws Exception {
		android.widget.AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		int shown = list.getAdapter().getCount();
		serverDown(true);
		try {
			scroll.onScroll(list, 0, shown, shown);
			idleUntil(() -> !org.robolectric.shadows.ShadowLog.getLogsForTag(logTag).isEmpty());
		} finally {
			serverDown(false);
		}
		scroll.onScroll(list, 0, shown, shown);
		idleUntil(() -> list.getAdapter().getCount() > shown);
	}

	/** Opens the row's privacy popup, picks the entry and presses OK, as a user does; returns the popup. */
	public static android.widget.PopupWindow choosePrivacy(android.view.View row, int entry) {
		row.findViewById(R.id.buttonPrivacy).performClick();
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((android.widget.Spinner) popup.getContentView().findViewById(R.id.spinner)).setSelection(entry);
		popup.getContentView().findViewById(R.id.buttonOk).performClick();
		return popup;
	}

	/** Whether the stand-in saw this session id over plain http. */
	public static boolean cleartext(String sessionId) throws Exception {
		return state().getJSONArray("cleartext").toString().contains('"' + sessionId + '"');
	}

	/** The object of an array in state() whose field has the value, or null. */
	public static JSONObject find(String array, String field, String value) throws Exception {
		JSONArray rows = state().getJSONArray(array);
		for (int i = 0; i < rows.length(); i++) {
			if (value.equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i);
		}
		return null;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		in.close();
		return out.toString("ISO-8859-1");
	}

	/** Encrypted and encoded as SignUpActivity sends e-mail and password. */
	public static String encrypt(String clear) throws Exception {
		JSONObject keys = post(AUTH, "op", "k");
		String text = AlexoCrypto.encryptAES(NFCTools.hexStringToByteArray(keys.getString("k1")),
				NFCTools.hexStringToByteArray(keys.getString("k2")), clear.getBytes("UTF-8"));
		return new String(Base64.encode(text.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
	}

	/** A new account on the server, as SignUpActivity makes it. */
	public static User signUp(String name) throws Exception {
		User u = new User();
		u.name = name;
		u.email = name.toLowerCase() + COUNTER.incrementAndGet() + "." + System.nanoTime() + "@example.com";
		u.password = "secret-" + name;
		if (!post("https://www.photoservice.example/sC.php", "op", "new", "name", name, "email", encrypt(u.email),
				"password", encrypt(AlexoTools.sha256(u.password)), "tel", "").getBoolean("success")) {
			fail("sign-up refused");
		}
		JSONObject row = find("users", "email", u.email);
		u.id = row.getString("id");
		u.code = row.getString("code");
		return u;
	}

	/** A new account with a live session of its own, outside the app. */
	public static User loggedIn(String name) throws Exception {
		User u = signUp(name);
		JSONObject session = post(AUTH);
		u.sessionId = session.getString("session_id");
		u.seed = session.getString("seed");
		if (!post(AUTH, "op", "auth", "session_id", u.sessionId, "e", encrypt(u.email),
				"p", AlexoTools.sha256(u.seed + AlexoTools.sha256(u.password))).getBoolean("success")) {
			fail("log-in refused");
		}
		return u;
	}

	/** A new account logged in on the app: the session and the preferences that LoginActivity stores. */
	public static User loggedInApp(String name) throws Exception {
		User u = loggedIn(name);
		JSONObject keys = post(AUTH, "op", "k");
		AlexoTools.setMySharedPreferences(app(), "k1", keys.getString("k1"));
		AlexoTools.setMySharedPreferences(app(), "k2", keys.getString("k2"));
		AlexoTools.setMySharedPreferences(app(), "weila_link_code", u.code);
		AlexoTools.setMySharedPreferences(app(), "name", u.name);
		AlexoTools.setMySharedPreferences(app(), "background_session", "0");
		SessionManager session = SessionManager.getInstance();
		session.init(app());
		session.createLoginSession(u.sessionId, u.seed);
		return u;
	}

	/** Makes the two users contacts of each other, as AddContactActivity does. */
	public static void contacts(User a, User b) throws Exception {
		if (!post("sCo.php", "session_id", a.sessionId, "op", "new", "id", b.code).getBoolean("success")) {
			fail("contact refused");
		}
	}

	/** Sends a text message (type 2) from one user to a contact, as ContactsActivity does. */
	public static void sendText(User from, User to, String text, String cat) throws Exception {
		post("sM.php", "session_id", from.sessionId, "op", "new", "id1", to.id, "id2", "0", "id3", "2",
				"msg", URLEncoder.encode(text, "UTF-8"), "pri", "0", "cat", URLEncoder.encode(cat, "UTF-8"));
	}

	/** Stores a selfie of the user on the server, as PostSelfieActivity does; returns its id. */
	public static String selfie(User u, String cat, String msg, String pri) throws Exception {
		post("sSelf.php", "session_id", u.sessionId, "op", "new", "cat", URLEncoder.encode(cat, "UTF-8"),
				"msg", URLEncoder.encode(msg, "UTF-8"), "pic", Base64.encodeToString(jpeg(40, 30), Base64.DEFAULT),
				"ext", ".jpg", "pri", pri);
		JSONArray rows = post("sSelf.php", "session_id", u.sessionId, "op", "mypager", "page", "1", "rp", "1").getJSONArray("rows");
		return rows.getJSONObject(0).getString("id");
	}

	/** A real JPEG image of that size, as a camera writes it. */
	public static byte[] jpeg(int width, int height) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
