package zalbetia.android.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The one session of the app: the server's session id and seed, kept in shared preferences of
 * their own, so a logout leaves the remembered e-mail, password and keys in place.
 */
public class SessionManager {

	private static final String PREFERENCES = "valdeto_session";
	private static final String IS_LOGIN = "is_login";
	private static final String KEY_SESSION_ID = "session_id";
	private static final String KEY_SEED = "seed";

	private static SessionManager instance = null;

	private Context context;
	private SharedPreferences pref;

	private SessionManager() {
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		pref = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public void createLoginSession(String sessionId, String seed) {
		pref.edit().putBoolean(IS_LOGIN, true).putString(KEY_SESSION_ID, sessionId).putString(KEY_SEED, seed).commit();
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	public String getSessionId() {
		return pref.getString(KEY_SESSION_ID, null);
	}

	/** True when logged in; otherwise starts LoginActivity and answers false. */
	public boolean checkLogin() {
		if (isLoggedIn()) {
			return true;
		}
		startLogin();
		return false;
	}

	public void logoutUser() {
		pref.edit().clear().commit();
		startLogin();
	}

	private void startLogin() {
		Intent i = new Intent(context, LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
