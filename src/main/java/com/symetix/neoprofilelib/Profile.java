/*
 * Keeps the signed-in user's session, the current expo's local SQLite databases and their
 * synchronisation with the server and an optional local router, all as static state of one class.
 * A login runs in UserLoginTask. It fetches zones or pings the server and, on success, opens the
 * expo's leads database through setCurrentExpoId, then starts the Syncher and MessageSyncher
 * loops. Each Syncher pass walks one chain of calls: base download, rules, export columns,
 * participant list, lead downloads and lead uploads, then reschedules itself after 20 seconds.
 * MessageSyncher does the same for dialogs every 15 seconds. Most database work runs while holding
 * leadsDbHelperSynchLocker, and several steps read settings without a null check, so context and
 * setSharedPreferences must be set first.
 */
package com.symetix.neoprofilelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.CookiesHolder;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
	private static final String TAG = "Profile";
	public static boolean			HIDE_BASE_ON_SEARCH = true;
	/**
	 * When true, upsertLead inserts a new lead row for every scan instead of updating a matching
	 * one, and the server upload adds the only_mark and phone_id parameters.
	 */
	public static boolean			ONLY_MARK_ENTRANCE = false;
	public static boolean			BOXAPI_CLIENT = false;
	/**
	 * Chooses the cookie-login follow-up: false fetches zones through getZones, true calls
	 * pingNexpo instead. It also turns on the boxapi/getconf download of model settings in
	 * downloadBaseRules, and lets Syncher run the rules step while logged out.
	 */
	public static boolean			WITH_FULL_SETTINGS = false;
	/**
	 * With a full base, a synch pass starts from the registration base download, the lead download
	 * asks for the short request form, and both uploads send no_need_data. Without it the pass
	 * skips downloadBase and goes straight to the participant list.
	 */
	public static boolean			WITH_FULL_BASE = true;
	/**
	 * Only decides whether markLeadsSynchDownloaded adds downloaded lead codes to its photo list.
	 * downloadBase fetches a photo for every code that saveDataArray returns, whatever this flag
	 * says.
	 */
	public static boolean			WITH_PHOTOS = false;
	/**
	 * When false, every synch pass starts with offlineTests set to true, so all local-router
	 * requests are skipped. It also gates the local-router login fallback in UserLoginTask.
	 */
	public static boolean			WITH_LOCAL_ROUTER = false;
	/**
	 * When true, the first zone of the login reply sets the current expo. Otherwise a zone is used
	 * only if its uid equals the expo id that is already set, and with no match the login fails.
	 */
	public static boolean			GET_EXPOUID_FROM_ZONE = true;
	public static String			LEADS_NO_LOC_UID = "LEADSNOLOC";

	/**
	 * Application context used for asset access, database helpers and string resources. It must be
	 * assigned before setSharedPreferences or setCurrentExpoId runs.
	 */
	public static Context			context = null;

	/**
	 * Sent as phone_id with the server lead upload when ONLY_MARK_ENTRANCE is on.
	 */
	public static String			phoneid;
	/**
	 * Running scan counter for the open leads database. setCurrentExpoId loads the highest scan_id
	 * into it, and each new lead row increments it first and stores the new value as its scan_id.
	 */
	public static int				lastScanNum = 0;

	/**
	 * Optional helper updated by markSynchUploaded after a server upload. It may stay null, which
	 * skips that update.
	 */
	public static BarcodeDatabaseHelper barcodeDbHelper = null;
	/**
	 * Leads database of the current expo. setCurrentExpoId replaces it while holding
	 * leadsDbHelperSynchLocker, and most synch steps use it without a null check.
	 */
	public static DataBaseSupporter leadsDbHelper = null;
	/**
	 * Settings database that does not depend on the expo, opened by setSharedPreferences.
	 * downloadBaseRules checks it for null before use.
	 */
	public static DataBaseSupporter settingsDbHelper = null;

	private static BarcodeDatabaseHelper profBarcodeDbHelper = null;
	/**
	 * Database that favorites and notes are read from. Every write to it is repeated on
	 * BarcodeDatabaseHelper.dbHelper, so the two stay in step.
	 */
	public  static DataBaseSupporter myDbHelper = null;

	/**
	 * Preference keys under which the user's profile is saved after a member login and read back
	 * during a cookie login.
	 */
	public static String			NAME_MEM_SETTINGS="name_mem";
	public static String			SURNAME_MEM_SETTINGS="surname_mem";
	public static String			PATRONYMIC_MEM_SETTINGS="patronymic_mem";
	public static String			COMPANY_MEM_SETTINGS="company_mem";
	public static String			POSITION_MEM_SETTINGS="position_mem";
	public static String			USER_UID_MEM_SETTINGS="user_uid_mem";

	/**
	 * Preference keys for the last login name, written after a zones or auth/check request, and
	 * the member code, written after a member login.
	 */
	public static String			LOGIN_NAME_SETTINGS="login_name";
	public static String			LOGIN_CODE_SETTINGS="login_code";
	public static final String 		PREFS_NAME = "ProfilePrefs";
	/**
	 * Preferences that hold synch timestamps per expo, the saved credential cookies and the
	 * profile. Many readers treat a null value here as nothing stored.
	 */
	private static SharedPreferences settings = null;

	/**
	 * Current login state. Each change goes through setLoggingIn, setNotLoggedIn or setLoggedIn,
	 * which return early on a repeat, so listeners hear each transition once.
	 */
	private static LoggedInState	loggedIn = LoggedInState.NOT_LOGGED_IN;
	private static LoginErrors		loginError = null;
	/**
	 * Passed as both timeout arguments of the login, zones, auth/check and messaging requests.
	 */
	public static int				LOGIN_TIMEOUT = 15000;
	/**
	 * Credentials kept after a local-router login. While email and password are non-null, every
	 * synch pass starts the server login again with them. getZonesFromJSONArray clears both after
	 * a server zone login succeeds.
	 */
	private static String			loggingInEmail = null;
	private static String			loggingInPassword = null;
	private static boolean			loggingInRememberCred = false;
	private static boolean			loggingInWithZones = false;
	/**
	 * Set once a local-router zone login succeeds. A later connection failure during login then
	 * calls setLoggedIn instead of reporting NO_CONNECTION.
	 */
	private static boolean			locallyLoggedIn = false;
	/**
	 * URL prefix for which getCookies writes the credential cookies to preferences. getZones and
	 * pingNexpo set it just before their request, when credentials are to be remembered, and reset
	 * it to null once the request returns.
	 */
	private static String			saveCredCookies = null;
	/**
	 * Timers holding the next Syncher and MessageSyncher run. setNotLoggedIn cancels them, which
	 * drops the runs still pending.
	 */
	private static Timer			resynchTimer = null;
	private static Timer			resynchMsgTimer = null;
	private static DialogSynchListener dialogListener = null;
	private static boolean			stopSynching = false;
	/**
	 * Uid of the expo whose leads database is open. It is the suffix of most synch preference
	 * keys, for example "lastBaseSynch_" plus this id.
	 */
	private static String			currentExpoId = null;
	private static String			currentOrgId = null;
	/**
	 * Point-of-interest and configuration ids for the model settings. A value of -1 leaves them
	 * out of the getconf request but is still written into the ModelSettings and LastSynchs keys.
	 */
	private static long				currentPoiId = -1;
	private static long				currentConfId = -1;
	private static boolean			with_zones = false;

	/**
	 * Notified inside leadsDbHelperSynchLocker after each login state change.
	 */
	private static List<LoginListener> loginListeners = new ArrayList<LoginListener>();
	// Listeners are added and removed on the UI thread while the synch threads go through them.
	private static List<SynchListener> synchListeners = new CopyOnWriteArrayList<SynchListener>();

	// Current User Data
	private static String			userName = "";
	private static String			userSurname = "";
	private static String			userPatronymic = "";
	private static String			userCompany = "";
	private static String			userPosition = "";
	/**
	 * Unique id of the signed-in person, used as the sender for messaging. setNotLoggedIn resets
	 * it to null, which makes refreshDialogs, refreshDialog and sendMessage return without doing
	 * anything.
	 */
	private static String			userUID = null;

	/**
	 * Zones from the last login reply, in server order. The first one supplies the default zone
	 * for new leads through getZone.
	 */
	private static List<Zone>		currentZones = new ArrayList<Zone>();
	/**
	 * Manager of the chosen zone whose pseudonym equals the login id, or null when none matched.
	 */
	private static Manager			currentManager = null;
	/**
	 * Id of the zone chosen at login. Downloaded leads are inserted into this zone and matched
	 * within it.
	 */
	private static long				activeScanZone = 0;

	/**
	 * Stores the preferences, opens settings.sqlite in the locations path (creating it when
	 * absent) and makes sure each settings table exists. CREATE TABLE IF NOT EXISTS leaves a table
	 * that already exists with fewer columns unchanged, so the isFieldExist checks add the
	 * synched, rules and script columns with ALTER TABLE. context must be set first.
	 */
	public static void setSharedPreferences(SharedPreferences settings) {
		Profile.settings = settings;
		settingsDbHelper = new DataBaseSupporter(context, DataSettings.getLocationsPath(), "settings.sqlite");
		if (settingsDbHelper.checkDataBase()) {
			settingsDbHelper.openDataBase();
		} else {
			settingsDbHelper.openOrCreateDataBase();
			settingsDbHelper.openDataBase();
		}

		settingsDbHelper.exec("CREATE TABLE IF NOT EXISTS QAnswers (qid TEXT PRIMARY KEY, answers TEXT, synched INTEGER)");
		settingsDbHelper.exec("CREATE TABLE IF NOT EXISTS States (vid TEXT PRIMARY KEY, state TEXT, synched INTEGER)");
		if (!settingsDbHelper.isFieldExist("QAnswers", "synched")) {
			Log.d(TAG, "ALTER TABLE QAnswers SYNCHED");
			settingsDbHelper.exec("ALTER TABLE QAnswers ADD synched INTEGER");
		}
		if (!settingsDbHelper.isFieldExist("States", "synched")) {
			Log.d(TAG, "ALTER TABLE States SYNCHED");
			settingsDbHelper.exec("ALTER TABLE States ADD synched INTEGER");
		}

		settingsDbHelper.exec("CREATE TABLE IF NOT EXISTS LeadColumnRules (uid TEXT PRIMARY KEY, z INTEGER, rules_last_t INTEGER, rules TEXT)");
		settingsDbHelper.exec("CREATE TABLE IF NOT EXISTS LastSynchs (uid TEXT PRIMARY KEY, poiid INTEGER, confid INTEGER, settingsT INTEGER)");
		settingsDbHelper.exec("CREATE TABLE IF NOT EXISTS ModelSettings (uid TEXT PRIMARY KEY, poiid INTEGER, confid INTEGER, jval TEXT, jv_str TEXT, vars TEXT, conf TEXT, cats TEXT, script TEXT)");

		// Only logs the column ids and names of LastSynchs. The cursor is not used afterwards.
		SQLiteCursor results = settingsDbHelper.select("pragma table_info(LastSynchs)");
		if (results.moveToFirst()){
			do {
				Log.d(TAG, "pragma table_info: " + results.getString(0) + "|" + results.getString(1));
			} while (results.moveToNext());
		}		

		if (!settingsDbHelper.isFieldExist("LeadColumnRules", "rules")) {
			Log.d(TAG, "ALTER TABLE LeadColumnRules SYNCHED");
			settingsDbHelper.exec("ALTER TABLE LeadColumnRules ADD rules TEXT");
		}
		if (!settingsDbHelper.isFieldExist("ModelSettings", "script")) {
			Log.d(TAG, "ALTER TABLE ModelSettings SYNCHED");
			settingsDbHelper.exec("ALTER TABLE ModelSettings ADD script TEXT");
		}
	}

	/**
	 * Runs a raw statement on the settings database. setSharedPreferences must have opened it
	 * first; before that settingsDbHelper is null.
	 */
	public static void execSettings(String query) {
		Log.d("PROFILE", "execSettings: " + query);
		settingsDbHelper.exec(query);
	}

	public static SQLiteCursor selectSettings(String query) {
		return settingsDbHelper.select(query);
	}

	/**
	 * Both login getters return null when no preferences are set or nothing was stored under the
	 * key.
	 */
	public static String getLoginName() {
		String result = null;
		if (settings != null) {
			result = settings.getString(LOGIN_NAME_SETTINGS, null);
		}
		return result;
	}

	public static String getLoginCode() {
		String result = null;
		if (settings != null) {
			result = settings.getString(LOGIN_CODE_SETTINGS, null);
		}
		return result;
	}

	/**
	 * When DataSettings.getSelectedLanguage() == "ru" holds, the order is surname, name,
	 * patronymic; otherwise it is name, patronymic, surname. Example with name N, empty patronymic
	 * and surname S: the second form gives "N  S", with two spaces, because empty parts are not
	 * dropped.
	 */
	public static String getFullName() {
		String result = "";
		if (DataSettings.getSelectedLanguage() == "ru") {
			result = String.format("%s %s %s", userSurname, userName, userPatronymic);
		} else {
			result = String.format("%s %s %s", userName, userPatronymic, userSurname);
		}
		return result;
	}

	public static String getUserUID() {
		return userUID;
	}

	public static String getCompany() {
		return userCompany;
	}

	public static String getPosition() {
		return userPosition;
	}

	/**
	 * Returns the id of the first login zone, or 0 when no zones are loaded. upsertLead uses it
	 * both as the default target zone and as the zone it searches.
	 */
	public static long getZone() {
		if (currentZones.size() > 0) {
			return currentZones.get(0).id;
		}
		return 0;
	}
	
	public static Manager getManager() {
		return currentManager;
	}

	/**
	 * Returns -1 when there is no manager. upsertLead stores that value as the manager of new
	 * leads whose enterType is -1.
	 */
	public static long getManagerId() {
		Manager m = getManager();
		Log.d(TAG, "getManagerId: " + m);
		if (m != null) {
			return m.id;
		}
		return -1;
	}

	/**
	 * Skips a listener equal to one already registered, so adding the same listener twice leaves
	 * one entry and one notification.
	 */
	public static void addLoginListener(LoginListener listener) {
		for (LoginListener dl : loginListeners) {
			if (dl.equals(listener)) {
				return;
			}
		}
		loginListeners.add(listener);
	}

	public static void removeLoginListener(LoginListener listener) {
		loginListeners.remove(listener);
	}

	/**
	 * Same dedupe for synch listeners. The copy-on-write list lets synch threads iterate it while
	 * this adds.
	 */
	public static void addSynchListener(SynchListener listener) {
		for (SynchListener dl : synchListeners) {
			if (dl.equals(listener)) {
				return;
			}
		}
		synchListeners.add(listener);
	}

	public static void removeSynchListener(SynchListener listener) {
		synchListeners.remove(listener);
	}

	public static void setDialogSynchListener(DialogSynchListener listener) {
		dialogListener = listener;
	}

	/**
	 * Clears the dialog listener only when the given instance is the current one, so a listener
	 * that was already replaced cannot detach its successor.
	 */
	public static boolean removeDialogSynchListener(DialogSynchListener listener) {
		if (listener == dialogListener) {
			dialogListener = null;
			return true;
		}
		return false;
	}

	/**
	 * Marks a login as in progress. While the state is LOGGING_IN, new login calls and
	 * downloadBaseRules return early.
	 */
	private static void setLoggingIn() {
		Log.d(TAG, "SET LOGGING IN");
		synchronized (Profile.leadsDbHelperSynchLocker) {
			if (loggedIn == LoggedInState.LOGGING_IN) return;
			loggedIn = LoggedInState.LOGGING_IN;
			for (LoginListener dl : loginListeners) {
				dl.updateLoginState();
			}
		}
	}

	/**
	 * userUID is cleared even when the state is already NOT_LOGGED_IN. Only a real transition
	 * records the error, notifies listeners, drops saved cookies on INVALID_CREDENTIALS and
	 * cancels both resynch timers. Cancelling discards the pending Syncher and MessageSyncher
	 * runs, so periodic synchronisation stops until a login restarts it.
	 */
	private static void setNotLoggedIn(LoginErrors error) {
		Log.d(TAG, "NOT LOGGED IN: " + error + " : " + loggedIn);
		synchronized (Profile.leadsDbHelperSynchLocker) {
			userUID = null;
			if (loggedIn == LoggedInState.NOT_LOGGED_IN) return;
			loggedIn = LoggedInState.NOT_LOGGED_IN;
			loginError = error;
			Log.d(TAG, "SHOULD UPDATE LOGIN STATE1: " + loginListeners.size());
			for (LoginListener dl : loginListeners) {
				Log.d(TAG, "SHOULD UPDATE LOGIN STATE");
				dl.updateLoginState();
			}
			// Only an INVALID_CREDENTIALS error erases the stored credential cookies. A connection
			// or response error keeps them for the next cookie login.
			if (error == LoginErrors.INVALID_CREDENTIALS) forgetCookies();
			if (resynchTimer != null) {
				resynchTimer.cancel();
			}
			if (resynchMsgTimer != null) {
				resynchMsgTimer.cancel();
			}
		}
	}

	/**
	 * On the transition to LOGGED_IN, the cookies whose names start with ak-triple are removed
	 * from the in-memory store for the host, and then the listeners are notified. The copies in
	 * preferences are left untouched.
	 */
	private static void setLoggedIn() {
		Log.d(TAG, "SET LOGGED IN: " + loggedIn);
		synchronized (Profile.leadsDbHelperSynchLocker) {
			if (loggedIn == LoggedInState.LOGGED_IN) return;
			loggedIn = LoggedInState.LOGGED_IN;
			try {
				URI uri = new URI(DataSettings.getSecureHost().substring(8));
				for (HttpCookie cookie : msCookieManager.getCookieStore().get(uri)) {
					String name = cookie.getName();
					if (name.startsWith("ak-triple")) {
						Log.d(TAG, "REMOVE COOKIE: " + cookie);
						msCookieManager.getCookieStore().remove(uri, cookie);
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "CALL loginListeners: " + loginListeners.size());
			for (LoginListener dl : loginListeners) {
				dl.updateLoginState();
			}
		}
	}

	public static LoggedInState getLoggedInState() {
		return loggedIn;
	}

	/**
	 * Reads the preference named exactly "lastParticipantsSynch_", with no expo suffix, and
	 * reports true only for a positive value. A missing preference or null settings gives false.
	 */
	public static boolean areParticipantsLoaded() {
		if (settings != null) {
			if (settings.getLong("lastParticipantsSynch_", -1) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static LoginErrors getLoginError() {
		return loginError;
	}

	/**
	 * Maps the last login error to a string resource. It returns null when there is no error or
	 * the error has no mapped message.
	 */
	public static String getLoginErrorString(boolean withName) {
		if (loginError != null) {
			if (loginError == LoginErrors.INVALID_CREDENTIALS) {
				if (withName) {
					return context.getString(R.string.profile_invalid_credentials);
				} else {
					return context.getString(R.string.profile_invalid_credentials);
				}
			} else if (loginError == LoginErrors.INVALID_RESPONSE) {
				return context.getString(R.string.profile_invalid_response);
			} else if (loginError == LoginErrors.RETRY) {
				return context.getString(R.string.profile_retry_login);
			} else if (loginError == LoginErrors.NO_CONNECTION) {
				return context.getString(R.string.profile_no_connection);
			}
		}
		return null;
	}

	/**
	 * Adapter that lets the HTTP helpers reach the static cookie methods. Both of them synchronize
	 * on the Profile class, so cookie reads and writes never overlap.
	 */
	public static CookiesHolder getCookiesHolder() {
		 return new CookiesHolder() {
			 @Override
			 public void getCookies(HttpURLConnection conn) {
				 Profile.getCookies(conn);
			 }

			 @Override
			 public void setCookies(HttpURLConnection conn) {
				 Profile.setCookies(conn);
			 }
		 };
	}

	/**
	 * Cookie store shared by all requests. It is created lazily by whichever of setCookies,
	 * getCookies or the cookie login runs first.
	 */
	private static CookieManager msCookieManager = null;
	private static final String COOKIES_HEADER = "Set-Cookie";

	/**
	 * Copies the cookies stored for the secure host into the request's Cookie header. Nothing is
	 * set when the store has none for that host.
	 */
	public synchronized static void setCookies(HttpURLConnection conn) {
		Log.d(TAG, "SET COOKIES");
		if (msCookieManager == null) {
			msCookieManager = new CookieManager();
		}
		try {
			String host = DataSettings.getSecureHost();
			if (host.startsWith("http://")) {
				host = host.substring(7);
			}
			if (host.startsWith("https://")) {
				host = host.substring(8);
			}
			Log.d(TAG, "COOKIES HOST: " + host + " : " + msCookieManager);
			if (msCookieManager.getCookieStore().get(new URI(host)).size() > 0) {
				Log.d(TAG, "HAS COOKIES");
				Iterator<HttpCookie> cc = msCookieManager.getCookieStore().get(new URI(host)).iterator();
				List<String> cookies = new ArrayList<String>();
				while (cc.hasNext()) {
					HttpCookie cookie = cc.next();
					cookies.add(String.format("%s=%s", cookie.getName(), cookie.getValue()));
				}
				Log.d(TAG, "COOKIES COUNT: " + cookies.size());
				// Each cookie becomes name=value, joined with ";". Example: a store holding a=1
				// and b=2 gives the header "a=1;b=2".
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every Set-Cookie header of a finished connection into the shared store under the
	 * secure host without its scheme. When the connection's URL starts with saveCredCookies and
	 * preferences exist, the three credential cookies are also written to preferences, so a later
	 * cookie login can rebuild them.
	 */
	public synchronized static  void getCookies(HttpURLConnection conn){
		if (msCookieManager == null) {
			msCookieManager = new CookieManager();
		}
		List<String> cookiesHeader = conn.getHeaderFields().get(COOKIES_HEADER);
    	Log.d(TAG, "CookiesHeader: " + cookiesHeader);
        if(cookiesHeader != null){
        	// True only while getZones or pingNexpo are remembering credentials and this response
        	// comes from the URL they set.
        	boolean isMemberLogin = saveCredCookies != null && conn.getURL().toString().startsWith(saveCredCookies);
        	Log.d(TAG, "GETTING COOKIES: " + isMemberLogin + " " + saveCredCookies);
        	SharedPreferences.Editor cookieEditor = null;
        	if (settings != null) {
        		cookieEditor = settings.edit();
        	}
			try
			{
		        for (String cookie : cookiesHeader){
		        	// HttpCookie.parse may yield several cookies for one header; only the first
		        	// one is kept.
		        	HttpCookie coo = HttpCookie.parse(cookie).get(0);
		        	Log.d(TAG, coo.getName());
		        	Log.d(TAG, coo.getComment() + " " + coo.getCommentURL());
		        	Log.d(TAG, coo.getDomain() + " " + coo.getPath());
		        	Log.d(TAG, coo.getPortlist() + " " + coo.getDiscard() + " " + coo.getMaxAge());
		        	Log.d(TAG, "");
		        	Log.d(TAG, "");
					String host = DataSettings.getSecureHost();
					if (host.startsWith("http://")) {
						host = host.substring(7);
					}
					if (host.startsWith("https://")) {
						host = host.substring(8);
					}
					Log.d(TAG, "COOKIES HOST: " + host);
					msCookieManager.getCookieStore().add(new URI(host), coo);

					String name = coo.getName();
			        if (isMemberLogin && cookieEditor != null) {
				        // Only these three credential cookies are persisted. Each value goes under
				        // its name and its max age under the name plus "__maxAge", the keys
				        // UserLoginTask and forgetCookies use.
				        if (name.equals("ak-triple-cred-serial") || name.equals("ak-triple-cred-email") || name.equals("ak-triple-cred-token")) {
				        	cookieEditor.putString(name, coo.getValue());
				        	Log.d(TAG, "COOKIE PUT: " + name);
				        	cookieEditor.putLong(name + "__maxAge", coo.getMaxAge());
				        	Log.d(TAG, "Added new cookie");
				        }
			        }
		        }
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
        	// Commits once after the loop, so the values of all headers are written together.
        	if (isMemberLogin && cookieEditor != null) {
    			cookieEditor.commit();
    		}
        }
	}

	/**
	 * Switches the open expo and returns whether a leads database is now set up for it. A null or
	 * blank id closes the current database. Otherwise the leads file and templates are unpacked
	 * from the assets when their version calls for it, stale preferences are cleared, and the
	 * leads database is reopened and migrated. It also resets lastScanNum. getZonesFromJSONArray
	 * treats false as a failed login.
	 */
	public static boolean setCurrentExpoId(String expoId) {
		Log.d(TAG, "SET CURRENT EXPO UID: " + expoId);
		// Passing the current id object again returns false and changes nothing.
		if (currentExpoId == expoId) {
			return false;
		} else {
			currentExpoId = expoId;
		}
		// A null or blank id closes the leads database and returns false. leadsDbHelper keeps
		// pointing at the closed helper.
		if (currentExpoId == null || currentExpoId.trim().isEmpty()) {
			synchronized (Profile.leadsDbHelperSynchLocker) {
				if (leadsDbHelper != null) {
					leadsDbHelper.close();
				}
			}
			return false;
		}
		rememberNexpoLogin();
		Log.d(TAG, "UNPACK LEADS: " + DataSettings.getLocationsPath() + currentExpoId);
		// Copies leads.sqlite from the assets into the expo folder according to leads.version. The
		// value of the returned pair is read as a Long and used below as the database version that
		// decides the migrations.
		Pair leadsV = PackUtils.copyVersionedFromAssets(context.getAssets(), "leads.sqlite", "leads.version", DataSettings.getLocationsPath() + currentExpoId, false, -1);
		int db_version = ((Long) leadsV.value).intValue();
		// When the pair's key and value are not the same object, every preference whose name ends
		// with the expo id is removed. That sends the synch timestamps for this expo back to their
		// defaults.
		if (leadsV.key != leadsV.value) {
			Log.d(TAG, "LEADS WAS CLEANED");
			SharedPreferences.Editor editor = settings.edit();
			Map<String,?> sets = settings.getAll();
			for (String st : sets.keySet()) {
				if (st.endsWith(String.format(currentExpoId))) {
					editor.remove(st);
				}
			}
			editor.commit();
		}
		Log.d(TAG, "UNPACK LEADS: " + leadsV.key + " : " + leadsV.value);
		Log.d(TAG, "UNPACK BASE: " + DataSettings.getMainDir() + "/leads");
		// Unpacks the lead templates from leads.zip into the shared leads folder according to
		// leadtemplates.version.
		Pair leadtemplatesV = PackUtils.copyVersionedFromAssets(context.getAssets(), "leads.zip", "leadtemplates.version", DataSettings.getMainDir() + "/leads", true, -1);
		if (leadtemplatesV.key != leadtemplatesV.value) {
			// Templates changed: reset all synch timestamps for this expo
			SharedPreferences.Editor editor = settings.edit();
			Map<String,?> sets = settings.getAll();
			for (String st : sets.keySet()) {
				if (st.startsWith("last")) {
					if (st.endsWith(String.format("Synch_%s", currentExpoId))) {
						editor.putLong(st, 0);
					}
				}
			}
			editor.commit();
		}

		// The database is opened only if the unpacked file exists. Otherwise the method still
		// returns true and the previous helper, if any, stays open.
		File file = new File(DataSettings.getLocationsPath() + currentExpoId, "leads.sqlite");
		if (file.exists()) {
			synchronized (leadsDbHelperSynchLocker) {
				if (leadsDbHelper != null) {
					leadsDbHelper.close();
				}
				Log.d(TAG, "DATA BASE PATH: " + DataSettings.getLocationsPath() + currentExpoId);
				leadsDbHelper = new DataBaseSupporter(context, DataSettings.getLocationsPath() + currentExpoId, "leads.sqlite");
				leadsDbHelper.openDataBase();
				Log.d(TAG, "DB VERSION: " + db_version);
				// Each migration step runs for every version below its threshold, so a file at
				// version 11 gets the 12, 13 and 14 steps in that order. Most steps guard against
				// repeats with IF NOT EXISTS or isFieldExist.
				if (db_version < 10) {
					Log.d(TAG, "FIX columns");
					if (!leadsDbHelper.isFieldExist("leads", "router_synched")) {
						Log.d(TAG, "ALTER TABLE QAnswers SYNCHED");
						leadsDbHelper.exec("ALTER TABLE leads ADD COLUMN router_synched BOOL");
					}
				}
				if (db_version < 11) {
					Log.d(TAG, "FIX add participants");
					leadsDbHelper.exec("CREATE VIRTUAL TABLE IF NOT EXISTS participants using fts3(uid, name, surname, patronymic, c_name, position, barcode, text, visited)");
				}
				if (db_version < 12) {
					Log.d(TAG, "FIX add messages");
					leadsDbHelper.exec("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, slug TEXT, fromU TEXT, toU TEXT, msg TEXT, status INTEGER, time INTEGER, dir INTEGER)");
					leadsDbHelper.exec("create index if not exists messages_slug_ind ON messages (fromU, slug)");
					leadsDbHelper.exec("create index if not exists messages_dial_ind ON messages (fromU, toU)");
					leadsDbHelper.exec("create index if not exists messages_time_ind ON messages (fromU, time)");
					leadsDbHelper.exec("CREATE TABLE IF NOT EXISTS dialogs (oid TEXT, fromU TEXT, who TEXT, msg TEXT, status INTEGER, time INTEGER, dir INTEGER)");
					leadsDbHelper.exec("create index if not exists dialogs_oid_ind ON dialogs (oid)");
					leadsDbHelper.exec("create index if not exists dialogs_time_ind ON dialogs (fromU, time)");
				}
				if (db_version < 13) {
					if (!leadsDbHelper.isFieldExist("leads", "entrence_type")) {
						leadsDbHelper.exec("ALTER TABLE leads ADD COLUMN entrence_type INTEGER");
					}
					if (!leadsDbHelper.isFieldExist("leads", "scan_id")) {
						leadsDbHelper.exec("ALTER TABLE leads ADD COLUMN scan_id INTEGER");
					}
				}
				// Version 14 drops the participants table and recreates it with a category column,
				// so existing participant rows are discarded.
				if (db_version < 14) {
					Log.d(TAG, "DROP DBC");
					leadsDbHelper.exec("DROP TABLE IF EXISTS participants");
					leadsDbHelper.exec("CREATE VIRTUAL TABLE IF NOT EXISTS participants using fts3(uid, name, surname, patronymic, c_name, position, category, barcode, text, visited)");
				}

				// The highest scan_id sets lastScanNum. With no leads at all it starts at 1.
				SQLiteCursor lastScan = leadsDbHelper.select("SELECT scan_id FROM leads ORDER BY scan_id DESC LIMIT 1");
				lastScanNum = 1;
				if (lastScan.moveToFirst()) {
					lastScanNum = lastScan.getInt(0);
				}
			}
		}
		return true;
	}

	public static String getCurrentExpoId() {
		return currentExpoId;
	}

	public static void setCurrentOrgId(String orgId) {
		currentOrgId = orgId;
	}

	public static String getCurrentOrgId() {
		return currentOrgId;
	}

	private static void rememberNexpoLogin() {
		if (!BOXAPI_CLIENT) {
		}
	}

	/**
	 * Starts a login with the saved credential cookies unless a login is already in progress.
	 * Unlike the credentials variant, this one is synchronized on the class.
	 */
	public static synchronized void loginToServer() {
		if (loggedIn == LoggedInState.LOGGING_IN) return;
		Log.d(TAG, "LOGIN WITH COOKIES");
		AppUtils.execute(new UserLoginTask(), "");
	}

	/**
	 * Starts a login with explicit credentials in the background. memberId is used only when email
	 * or password is empty and an expo is set.
	 */
	public static void loginToServer(String email, String password, String memberId, boolean rememberCredentials, boolean withZones) {
		Log.d(TAG, "CALL loginToServer");
		if (loggedIn == LoggedInState.LOGGING_IN) return;
		Log.d(TAG, "CALL loginToServer 2");
		AppUtils.execute(new UserLoginTask(email, password, memberId, rememberCredentials, withZones), "");
	}

	/**
	 * Requests the user's zones from the zones endpoint and hands them to getZonesFromJSONArray,
	 * which decides whether the login succeeded. Connection and JSON errors are handled here as
	 * NO_CONNECTION and INVALID_RESPONSE, so they never reach the local-router fallback in
	 * UserLoginTask.
	 */
	private static void getZones(String token, String username, String userId, boolean rememberCredentials) {
		try {
			List<Pair> nvPairs = new ArrayList<Pair>();
			if (token != null) {
				nvPairs.add(new Pair("ak-fivesec-token", token));
			}
			if (username != null) {
				nvPairs.add(new Pair("ak-fivesec-token-email", username));
			}
			nvPairs.add(new Pair("uid", Profile.getCurrentExpoId()));
			nvPairs.add(new Pair("org_uid", Profile.getCurrentOrgId()));
			nvPairs.add(new Pair("ak-fivesec-token-remember-credentials", "" + rememberCredentials));
			Log.d(TAG, "Logging in rememberCredentials: " + rememberCredentials);
			// Marks the zones URL so that getCookies persists the credential cookies from this
			// response.
			if (rememberCredentials) {
				saveCredCookies = DataSettings.getServerZones();
			}
			// The cast expects a JSON array. A reply of another type throws ClassCastException,
			// which reaches UserLoginTask's catch-all and sets INVALID_RESPONSE.
			JSONArray zones = (JSONArray) JSONGetter.getJSON(DataSettings.getServerZones(), HttpReqType.GET, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true).key;
			saveCredCookies = null;
			if (settings != null) {
				if (username != null) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(LOGIN_NAME_SETTINGS, username);
					editor.commit();
				}
			}
			// userId is matched against manager pseudonyms to choose currentManager.
			getZonesFromJSONArray(zones, userId, false);
		} catch (IOException e) {
			setNotLoggedIn(LoginErrors.NO_CONNECTION);
			e.printStackTrace();
		} catch (JSONException e) {
			setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
			e.printStackTrace();
		}
	}

	/**
	 * Fallback login against the local router with email and password and 4000 ms timeouts. An
	 * array reply is treated as zones and, once that reaches LOGGED_IN, locallyLoggedIn is set. An
	 * object whose status is "invalid_cred" means INVALID_CREDENTIALS, and any other reply is
	 * INVALID_RESPONSE.
	 */
	private static void getZonesLocal(String username, String password) {
		try {
			List<Pair> nvPairs = new ArrayList<Pair>();
			nvPairs.add(new Pair("email", username));
			nvPairs.add(new Pair("pass", password));
			nvPairs.add(new Pair("org_uid", Profile.getCurrentOrgId()));

			Object loginObj = JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "locallogin/getzones", HttpReqType.POST, nvPairs, 4000, 4000, true).key;
			if (loginObj instanceof JSONArray) {
				JSONArray zones = (JSONArray) loginObj;
				getZonesFromJSONArray(zones, username, true);
				if (loggedIn == LoggedInState.LOGGED_IN) {
					locallyLoggedIn = true;
				}
			} else if (loginObj instanceof JSONObject) {
				JSONObject loginRespObj = (JSONObject) loginObj;
				if (loginRespObj.has("status") && loginRespObj.getString("status").equals("invalid_cred")) {
					setNotLoggedIn(LoginErrors.INVALID_CREDENTIALS);
				} else {
					setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
				}
			} else {
				setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
			}
		} catch (IOException e) {
			setNotLoggedIn(LoginErrors.NO_CONNECTION);
			e.printStackTrace();
		} catch (JSONException e) {
			setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds currentZones from the reply, picks one zone, opens its expo through
	 * setCurrentExpoId and selects the manager whose pseudonym equals userId. Success moves to
	 * LOGGED_IN and starts both synch loops; any failure becomes INVALID_RESPONSE. The zone list
	 * is replaced while holding leadsDbHelperSynchLocker, so a synch pass never sees it half
	 * built.
	 */
	private static void getZonesFromJSONArray(JSONArray zones, String userId, boolean fromLocal) throws JSONException {
		boolean logged = false;
		synchronized (leadsDbHelperSynchLocker) {
			currentZones.clear();
			for (int z = 0; z < zones.length(); z++) {
				JSONObject zone = zones.getJSONObject(z);
				// Zones missing id, uid or managers are skipped silently.
				if (!zone.has("id")) continue;
				if (!zone.has("uid")) continue;
				if (!zone.has("managers")) continue;
				JSONArray managers = zone.getJSONArray("managers");
				// The array keeps the reply's length. A manager entry missing id or pseudonym is
				// skipped, and its slot stays null.
				Manager mm[] = new Manager[managers.length()];
				for (int zz = 0; zz < managers.length(); zz++) {
					JSONObject manager = managers.getJSONObject(zz);
					if (!manager.has("id")) continue;
					if (!manager.has("pseudonym")) continue;
					String name = "";
					if (manager.has("name")) {
						name = manager.getString("name");
					}
					mm[zz] = new Manager(manager.getLong("id"), manager.getString("pseudonym"), name);
				}
				String name = "";
				if (zone.has("name")) {
					name = zone.getString("name");
				}
				currentZones.add(new Zone(zone.getLong("id"), mm, name, zone.getString("uid")));
			}
			Log.d(TAG, "CURRENT ZONES SIZE: " + currentZones.size());
			if (currentZones.size() > 0) {
				int idx = -1;
				// Example with GET_EXPOUID_FROM_ZONE false, zones A, B and C, and a current expo
				// id equal to B's uid: idx becomes 1. With no match idx stays -1, and the login
				// fails as INVALID_RESPONSE.
				if (GET_EXPOUID_FROM_ZONE) {
					idx = 0;
				} else {
					if (getCurrentExpoId() != null) {
						for (int j = 0; j < currentZones.size(); j++) {
							if (currentZones.get(j).uid.equals(getCurrentExpoId())) {
								idx = j;
								break;
							}
						}
					}
				}
				if (idx > -1) {
					boolean inited = false;
					if (currentZones.get(idx).uid != null) {
						inited = setCurrentExpoId(currentZones.get(idx).uid);
					}
					// The scan zone and manager change only when setCurrentExpoId returned true.
					// Otherwise logged stays false.
					if (inited) {
						activeScanZone = currentZones.get(idx).id;
						currentManager = null;
						for (int z = 0; z < currentZones.get(idx).managers.length; z++) {
							Manager mm = currentZones.get(idx).managers[z];
							if (userId.equals(mm.pseudonym)) {
								currentManager = mm;
								break;
							}
						}
					}
					logged = inited;
				}
			}
		}
		// A successful server login clears the stored retry credentials, while a local login keeps
		// them so each synch pass retries the server. Then the state becomes LOGGED_IN and both
		// synch loops are restarted.
		if (logged == false) {
			setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
		} else {
			Log.d(TAG, "DB WAS INITED");
			if (!fromLocal) {
				loggingInEmail = null;
				loggingInPassword = null;
			}
			setLoggedIn();
			restartSynch();
			restartMessageSynch(null, null);
		}
		if (currentExpoId != null) {
			rememberNexpoLogin();
		}
		with_zones = true;
	}

	/**
	 * Checks the session at auth/check instead of loading zones. A reply with loggedin true moves
	 * to LOGGED_IN and starts both synch loops. Errors are only printed, and a false or missing
	 * loggedin leaves the login state as it was. The login name is written even when username is
	 * null.
	 */
	private static void pingNexpo(String token, String username, String userId, boolean rememberCredentials) {
		try {
			List<Pair> nvPairs = new ArrayList<Pair>();
			if (token != null) {
				nvPairs.add(new Pair("ak-fivesec-token", token));
			}
			if (username != null) {
				nvPairs.add(new Pair("ak-fivesec-token-email", username));
			}
			nvPairs.add(new Pair("ak-fivesec-token-remember-credentials", "" + rememberCredentials));
			// As in getZones, marks the auth/check URL so that getCookies persists the credential
			// cookies from this response.
			if (rememberCredentials) {
				saveCredCookies = DataSettings.getSecureHost() + "auth/check";
			}
			Pair authPair = JSONGetter.getJSON(DataSettings.getSecureHost() + "auth/check", HttpReqType.GET, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true);
			JSONObject result = (JSONObject) authPair.key;
			Log.d(TAG, "auth/check: " + result.toString());
			saveCredCookies = null;
			if (result.has("loggedin")) {
				boolean loggedIn = result.getBoolean("loggedin");
				if (loggedIn) {
					setLoggedIn();
					restartSynch();
					restartMessageSynch(null, null);
				}
			}
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(LOGIN_NAME_SETTINGS, username);
				editor.commit();
			}

			with_zones = false;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs LogoutTask in the background. destroySession forces the logout even when not logged in.
	 */
	public static void logout(boolean destroySession) {
		AppUtils.execute(new LogoutTask(destroySession), "");
	}

	/**
	 * Erases the three credential cookies and their max ages from preferences, then removes any
	 * in-memory cookies with the same names. The removal loop walks a copy of the cookie list
	 * while it deletes from the store.
	 */
	public static synchronized void forgetCookies() {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("ak-triple-cred-serial");
			editor.remove("ak-triple-cred-serial__maxAge");
			editor.remove("ak-triple-cred-email");
			editor.remove("ak-triple-cred-email__maxAge");
			editor.remove("ak-triple-cred-token");
			editor.remove("ak-triple-cred-token__maxAge");
			editor.commit();
		}
		if (msCookieManager != null) {
			for (HttpCookie cookie : new ArrayList<>(msCookieManager.getCookieStore().getCookies())) {
				String name = cookie.getName();
				if (name.equals("ak-triple-cred-serial") || name.equals("ak-triple-cred-email") || name.equals("ak-triple-cred-token")) {
					msCookieManager.getCookieStore().remove(null, cookie);
				}
			}
		}
	}

	/**
	 * Single thread that runs the first Syncher or MessageSyncher after a restart. Later runs are
	 * scheduled on new java.util.Timer instances.
	 */
	public static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Token of the Syncher allowed to run next. restartSynch and LogoutTask set it to -1, so a
	 * pending run with another token returns without doing anything.
	 */
	public static AtomicInteger synchId = new AtomicInteger(-1);
	/**
	 * Set while a pass runs, so an overlapping Syncher returns at once and restartSynch does not
	 * schedule another one.
	 */
	public static AtomicBoolean synchRunning = new AtomicBoolean(false);
	/**
	 * Token and running flag for the message loop, used like synchId and synchRunning.
	 */
	public static AtomicInteger msgSynchId = new AtomicInteger(-1);
	public static AtomicBoolean msgSynchRunning = new AtomicBoolean(false);
	private static final Random rand = new Random();

	public static long getActiveScanZone() {
		return activeScanZone;
	}

	/**
	 * Starts a new synch loop at once unless a pass is running. Resetting the token to -1 makes
	 * any pending timer run from the old loop fail its token check.
	 */
	public static synchronized void restartSynch() {
		Log.d(TAG, "restartingsynch: " + synchRunning.get());
		if (synchRunning.get() == false) {
			Log.d(TAG, "restartingsynch");
			synchId.set(-1);
			scheduler.schedule(new Syncher(-1), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * First step of a full-base pass. It pages registration records from the local router's
	 * tracked endpoint with 2000 ms timeouts. While a page comes back full, it calls itself with
	 * the newest stored timestamp; then it goes on to downloadBaseRules. A connection failure sets
	 * offlineTests, so the later steps also skip the router, and any other exception still moves
	 * on.
	 */
	private static void downloadBaseLocal(final int limit, final int pageSize, final long lastBaseSynch, final boolean dbchanged, boolean offlineTests) {
		Boolean changed = dbchanged;
		List<Pair> nvPairs = new ArrayList<Pair>();
		nvPairs.add(new Pair("from_time", "" + lastBaseSynch));
		nvPairs.add(new Pair("limit", "" + pageSize));
		nvPairs.add(new Pair("eid", currentExpoId));

		try {
			if (!offlineTests) {
				try {
					JSONObject getResult = (JSONObject) JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "tracked", HttpReqType.POST, nvPairs, 2000, 2000, true).key;
					Log.d(TAG, "LOCAL BASE DOWNLOAD");
					Pair<Boolean, Pair<Boolean, List<String>>> myResultP = saveDataArray(getResult, dbchanged, pageSize, lastBaseSynch, "lastLocalBaseSynch_");
					changed = myResultP.key;
					// More pages follow only when the last page was full. The next request starts
					// from the timestamp that saveDataArray just stored.
					if (myResultP.value.key) {
						long ret = 0;
						ret = settings.getLong("lastLocalBaseSynch_" + currentExpoId, 0);
						downloadBaseLocal(limit, pageSize, ret, changed, offlineTests);
					} else {
						downloadBaseRules(limit, pageSize, changed, offlineTests);
					}
				} catch (IOException e) {
					Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					offlineTests = true;
					downloadBaseRules(limit, pageSize, changed, offlineTests);
				}
			} else {
				downloadBaseRules(limit, pageSize, changed, offlineTests);
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadBaseRules(limit, pageSize, changed, offlineTests);
		}
	}

	/**
	 * Server counterpart of downloadBaseLocal. It pages records from tracked/UniRegUser into the
	 * data and u_fulltext tables, downloads a photo for each returned code, and recurses while
	 * pages are full. Afterwards it notifies the listeners if anything changed and continues with
	 * downloadUserList.
	 */
	private static void downloadBase(final int limit, final int pageSize, final long lastBaseSynch, final boolean dbchanged, boolean offlineTests) {
		Boolean changed = dbchanged;
		List<Pair> nvPairs = new ArrayList<Pair>();
		nvPairs.add(new Pair("from_time", "" + lastBaseSynch));
		nvPairs.add(new Pair("limit", "" + pageSize));
		// The request names the expo's "_reg_track_request" form and passes the expo id as
		// extraId.
		nvPairs.add(new Pair("json", currentExpoId + "_reg_track_request"));
		nvPairs.add(new Pair("extraId", currentExpoId));

		try {
			Log.d(TAG, "BASE DOWNLOAD");
			Object baseObj = JSONGetter.getJSON(DataSettings.getSecureHost() + "tracked/UniRegUser", HttpReqType.POST, nvPairs, -1, -1, true).key;
			Pair<Boolean, Pair<Boolean, List<String>>> myResultP = saveDataArray(baseObj, changed, pageSize, lastBaseSynch, "lastBaseSynch_");
			// Photos are saved as <code>.png under the expo's photos folder. Each download has its
			// own try, so one failing photo does not stop the rest, and a response other than HTTP
			// 200 stores nothing.
			if (!myResultP.value.value.isEmpty()) {
				Log.d(TAG, "DOWNLOAD PHOTOS: " + myResultP.value.value.size());
				String dir = DataSettings.getLocationsPath() + currentExpoId + "/photos";
				File dirF = new File(dir);
				if (!dirF.exists()) {
					dirF.mkdirs();
				}
				for (int l = 0; l < myResultP.value.value.size(); l++) {
					try {
						String uid = myResultP.value.value.get(l);

						Log.d(TAG, "DOWNLOAD PHOTO: " + uid);
						List<Pair> photoPPairs = new ArrayList<Pair>();
						photoPPairs.add(new Pair("userid", uid));
						photoPPairs.add(new Pair("eid", currentExpoId));
						Pair photoP = HttpGetter.getStream(DataSettings.getSecureHost() + "boxapi/loadphoto", HttpReqType.GET, photoPPairs, -1, -1, true);
						if (((HttpURLConnection) photoP.value).getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream photoStream = (InputStream) photoP.key;
							Log.d(TAG, "DOWNLOADED PHOTO: " + uid + " : " + photoStream);
							File photo = new File(dir + "/" + uid + ".png");
							FileOutputStream photoOut = new FileOutputStream(photo);
							IOUtils.copy(photoStream, photoOut);
							photoStream.close();
							photoOut.close();
						} else {
							Log.d(TAG, "NO PHOTO");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d(TAG, "DOWNLOADED ALL PHOTOS");
			}
			changed = myResultP.key;
			// Example with a page size of 100: a page of 100 records fetches again from the stored
			// lastBaseSynch_ time, and a page of 37 ends the paging.
			if (myResultP.value.key) {
				long ret = 0;
				ret = settings.getLong("lastBaseSynch_" + currentExpoId, 0);
				downloadBase(limit, pageSize, ret, changed, offlineTests);
			} else {
				if (changed) {
					for (SynchListener dl : synchListeners) {
						dl.refresh();
					}
				}
				downloadUserList(limit, pageSize, settings.getLong("lastUserListSynch_" + currentExpoId, 0), changed, offlineTests);
			}
		} catch (IOException e) {
			// A connection failure still moves on to the participant list. Any other exception
			// ends the pass here after refreshing the listeners if data changed.
			downloadUserList(limit, pageSize, settings.getLong("lastUserListSynch_" + currentExpoId, 0), changed, offlineTests);
		} catch (Exception e) {
			e.printStackTrace();
			if (changed) {
				for (SynchListener dl : synchListeners) {
					dl.refresh();
				}
			}
		}
	}

	/**
	 * Saves each entry of the reply's "arr" through saveData and stores the largest "ts" under
	 * settingName plus the expo id. It returns the changed flag and then a pair of a more-pages
	 * flag and the saved codes. The changed flag turns true as soon as one entry is processed. A
	 * reply that is not an object, or has no "arr", returns more false with no codes.
	 */
	private static Pair<Boolean, Pair<Boolean, List<String>>> saveDataArray(Object baseObj, boolean dbchanged, long limit, long ret, String settingName) throws JSONException {
		Log.d(TAG, "PROFILE ScanUserRef: " + baseObj);
		Log.d(TAG, "PROFILE activeScanZone: " + activeScanZone + " " + currentExpoId);
		List<String> arr_uuid = new ArrayList<String>();
		if (baseObj instanceof JSONObject) {
			JSONObject getResult = (JSONObject) baseObj;
			if (getResult.has("arr")) {
				JSONArray data = getResult.getJSONArray("arr");
				long lastMaxT = ret;
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = null;
					try {
						obj = data.getJSONObject(i).getJSONObject("obj");
					} catch (JSONException e) {
						// An "obj" that is not a JSON object is taken as a JSON string and parsed.
						String base = data.getJSONObject(i).getString("obj");
						obj = new JSONObject(base);
					}
					long lastSynch = data.getJSONObject(i).getLong("ts");
					if (lastSynch > lastMaxT) {
						lastMaxT = lastSynch;
					}
					if (data.getJSONObject(i).has("obj_ts")) {
						data.getJSONObject(i).getLong("obj_ts");
					}
					Pair<Boolean, String> mRet = saveData(lastSynch, obj);
					dbchanged = true;
					if (mRet.value != null && !mRet.value.isEmpty()) {
						arr_uuid.add(mRet.value);
					}
				}
				// The preference is written only when the newest ts moved past the starting value,
				// so a page of older records does not rewind it.
				if (lastMaxT != ret) {
					if (settings != null) {
						SharedPreferences.Editor editor = settings.edit();
						Log.d(TAG, "UPDATE LOCAL BASE SYNCH: " + settingName + currentExpoId);
						editor.putLong(settingName + currentExpoId, lastMaxT);
						editor.commit();
					}
				}
				// "limit" here is the page size. Fewer entries than that means the last page was
				// reached.
				if (data.length() < limit) {
					Log.d(TAG, "Finish downloading base");
					return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(false, arr_uuid));
				} else {
					return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(true, arr_uuid));
				}
			}
		}
		return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(false, arr_uuid));
	}

	/**
	 * Upserts one registration record into data and u_fulltext, keyed by its short code, and
	 * returns that code as the pair's value, or null when the record has no uniqueId. Text values
	 * are single-quote-doubled because they are spliced into SQL literals. Records without a
	 * uniqueId are not stored.
	 */
	private static Pair<Boolean, String> saveData(long lastSynch, JSONObject obj) throws JSONException {
		Log.d(TAG, "TRY SAVE DATA");
		String code = null;
		int category = -1;
		if (obj.has("category")) {
			category = obj.getInt("category");
		}
		String barcode = "";
		if (obj.has("subscribtion")) {
			JSONObject subscription = obj.getJSONObject("subscribtion");
			if (subscription.has("jvrel_prop")) {
				JSONObject jvrel_prop = subscription.getJSONObject("jvrel_prop");
				if (jvrel_prop.has("barcode")) {
					barcode = jvrel_prop.getString("barcode");
					barcode = barcode.replaceAll("'", "''");
				}	
				// A replaced_barcode takes precedence over barcode when both are present.
				if (jvrel_prop.has("replaced_barcode")) {
					barcode = jvrel_prop.getString("replaced_barcode");
					barcode = barcode.replaceAll("'", "''");
				}	
			}
		}
		String name = "";
		String lastName = "";
		String email = null;
		String companyName = null;
		if (obj.has("personalData")) {
			Log.d(TAG, "HAS PERSONAL DATA");
			JSONObject personalData = (JSONObject) obj.get("personalData");
			
			if (personalData.has("name")) {
				name = personalData.getString("name");
				name = name.replaceAll("'", "''");
			}
			if (personalData.has("surname")) {
				lastName = personalData.getString("surname");
				lastName = lastName.replaceAll("'", "''");
			}
			// Only the first email is considered, and only when it is marked primary.
			if (personalData.has("emails")) {
				JSONArray emails = personalData.getJSONArray("emails");
				if (emails.length() > 0) {
					JSONObject firstEmail = emails.getJSONObject(0);
					if (checkPrimary(firstEmail)) {
						if (firstEmail.has("email")) {
							email = firstEmail.getString("email");
							email = email.replaceAll("'", "''");
						}
					}
				}
			}
			// Without a primary personal email, the first primary company is searched: its first
			// primary address, then that address's first primary email. The company's "ru" name is
			// read here too, so companyName stays null whenever a personal email was found.
			if (email == null) {
				if (personalData.has("companies")) {
					JSONArray companies = personalData.getJSONArray("companies");
					for (int i = 0; i < companies.length(); i++) {
						JSONObject primCompany = companies.getJSONObject(i);
						if (!checkPrimary(primCompany)) continue;
						if (primCompany.has("addresses")) {
							JSONArray adresses = primCompany.getJSONArray("addresses");
							for (int j = 0; j < adresses.length(); j++) {
								JSONObject address = adresses.getJSONObject(j);
								if (checkPrimary(address)) {
									if (address.has("emails")) {
										JSONArray emails = address.getJSONArray("emails");
										for (int e = 0; e < emails.length(); e++) {
											JSONObject emailD = emails.getJSONObject(e);
											if (checkPrimary(emailD)) {
												if (emailD.has("email")) {
													email = emailD.getString("email");
													email = email.replaceAll("'", "''");
												}
												break;
											}
										}
									}
									break;
								}
							}
						}
						if (primCompany.has("name")) {
							companyName = getLocaledString(primCompany.getJSONObject("name"), "ru");
							if (companyName != null) {
								companyName = companyName.replaceAll("'", "''");
							}
						}
						break;
					}
				}
			}
		}
		String uid = null;
		if (obj.has("uniqueId")) {
			uid = obj.getString("uniqueId");
			uid = uid.replaceAll("'", "''");
		}
		// The code is the text after the last underscore of uniqueId. Example: "E1_1234567" gives
		// "1234567". With no underscore, a random seven-digit ticket is drawn and uniqueId becomes
		// the expo id, an underscore and that ticket, written back into the record before it is
		// stored.
		if (uid != null) {
			int lastId = uid.lastIndexOf("_");
			if (lastId > -1) {
				code = uid.substring(lastId + 1);
			} else {
				code = getRandTicket();
				uid = currentExpoId + "_" + code;
				obj.put("uniqueId", uid);
				uid = uid.replaceAll("'", "''");
			}
		}
		String data = obj.toString();
		data = data.replaceAll("'", "''");
		if (code != null) {
			Log.d(TAG, "INSERT INTO DATA: " + code);
			Log.d(TAG, data);

			// Looks up the existing row for this short code to choose between update and insert.
			SQLiteCursor results = leadsDbHelper.select("SELECT time FROM data WHERE shortcode = '" + code + "'");

			boolean hasData = false;
			int synched = 0;
			// A positive server timestamp marks the row as synched (1). A missing or zero one
			// stamps the current time and leaves synched at 0.
			if (lastSynch <= 0) {
				lastSynch = System.currentTimeMillis();
				synched = 0;
			} else {
				synched = 1;
			}
			if (email == null) {
				email = "";
			}
			if (companyName == null) {
				companyName = "";
			}
			if (results.getCount() > 0) {
				hasData = true;
			}
			if (hasData) {
				results.moveToFirst();
				long curSynch = Long.parseLong(results.getString(0));
				// An existing row is replaced only when the incoming time is newer. Equal or older
				// records are skipped, so replaying a page is harmless.
				if (curSynch < lastSynch) {
					Log.d(TAG, "UPDATE DB RECORD");
					leadsDbHelper.exec("UPDATE data SET synched=" + synched + ", data='" + data + "', time=" + lastSynch + ", barcode='" + barcode + "', synch_skipped = 0 WHERE shortcode = '" + code + "'");
					leadsDbHelper.exec("UPDATE u_fulltext SET email='" + email.toLowerCase() + "', name='" + name.toUpperCase() + "', surname='" + lastName.toUpperCase() + "', c_name='" + companyName.toUpperCase() + "', category=" + category + " WHERE uid = '" + code + "'");
				} else {
					Log.d(TAG, "SKIP DB RECORD");
				}
			} else {
				leadsDbHelper.exec("INSERT INTO data(shortcode, time, data, synched, barcode, synch_skipped) VALUES ('" + code + "', " + lastSynch + ", '" + data + "', " + synched + ", '" + barcode + "', 0)");
				leadsDbHelper.exec("INSERT INTO u_fulltext(uid, email, name, surname, c_name, category) VALUES ('" + code + "', '" + email.toLowerCase() + "', '" + name.toUpperCase() + "', '" + lastName.toUpperCase() + "', '" + companyName.toUpperCase() + "', " + category + ")");
			}
			results.close();
		}
		// The Boolean half is false in every case; callers use only the code.
		return new Pair<Boolean, String>(false, code);
	}

	/**
	 * True only when the object has jvrel_prop.primary set to true. A missing property counts as
	 * not primary.
	 */
	private static boolean checkPrimary(JSONObject obj) throws JSONException {
		if (obj.has("jvrel_prop")) {
			JSONObject jvrel_prop = obj.getJSONObject("jvrel_prop");
			if (jvrel_prop.has("primary")) {
				boolean isPrimary = jvrel_prop.getBoolean("primary");
				if (isPrimary) {
					return true;
				}
			}
		}
		return false;
	}

	private static SecureRandom _slowRandom = new SecureRandom();
	/**
	 * Returns a seven-digit decimal string from 1000000 to 9999999: nextInt(9000000) yields 0 to
	 * 8999999 and 1000000 is added. Access to the SecureRandom is serialized.
	 */
	public static String getRandTicket() {
		synchronized (_slowRandom) {
			return "" + (1000000 + _slowRandom.nextInt(9000000));
		}
	}

	/**
	 * Returns localeObject[role].str, or null when either level is missing.
	 */
	private static String getLocaledString(JSONObject localeObject, String role) throws JSONException {
		if (localeObject.has(role)) {
			JSONObject name = localeObject.getJSONObject(role);
			if (name.has("str")) {
				return name.getString("str");
			}
		}
		return null;
	}

	/**
	 * Rules step of the pass. It returns at once while a login is in progress. It collects for
	 * each zone the last rules time from LeadColumnRules and the newest lead time. With
	 * WITH_FULL_SETTINGS it also refreshes ModelSettings from boxapi/getconf, and every path then
	 * continues with downloadExportCols.
	 */
	private static void downloadBaseRules(final int limit, final int pageSize, final boolean changed, boolean offlineTests) {
		if (loggedIn == LoggedInState.LOGGING_IN) return;
		List<Pair<Long, Long>> lastRulesSynchs = new ArrayList<Pair<Long, Long>>();
		List<Pair<Long, Long>> lastLeadsSynchs = new ArrayList<Pair<Long, Long>>();
		// -1 stands for no rules row or no lead in that zone. Rules times are collected only when
		// the settings database is open.
		for (int i = 0; i < currentZones.size(); i++) {
			long z_id = currentZones.get(i).id;
			long last_synch_for_zone = -1;
			if (Profile.settingsDbHelper != null) {
				SQLiteCursor last_rules_synch_result = Profile.settingsDbHelper.select("SELECT rules_last_t FROM LeadColumnRules WHERE uid = '" + currentExpoId + "' AND z = " + z_id);
				if (last_rules_synch_result.moveToFirst()) {
					last_synch_for_zone = last_rules_synch_result.getLong(0);
				}
				lastRulesSynchs.add(new Pair<Long, Long>(z_id, last_synch_for_zone));
			}
			SQLiteCursor last_leads_synch_result = leadsDbHelper.select("SELECT time FROM leads WHERE zone = '" + z_id + "' ORDER BY time DESC, id LIMIT 1");
			last_synch_for_zone = -1;
			if (last_leads_synch_result.moveToFirst()) {
				last_synch_for_zone = last_leads_synch_result.getLong(0);
			}
			lastLeadsSynchs.add(new Pair<Long, Long>(z_id, last_synch_for_zone));
		}
		Log.d(TAG, "DOWNLOAD BASE RULES: " + WITH_FULL_SETTINGS);
		if (WITH_FULL_SETTINGS) {
			if (Profile.settingsDbHelper != null) {
				long last_synch = -1;
				try {
					// last_synch stays -1 when LastSynchs has no row for this expo, poi and
					// configuration, or when the read fails.
					SQLiteCursor last_rules_synch_result = Profile.settingsDbHelper.select("SELECT settingsT FROM LastSynchs WHERE uid = '" + currentExpoId + "' AND poiid = " + currentPoiId + " AND confid = " + currentConfId);
					if (last_rules_synch_result.moveToFirst()) {
						last_synch = last_rules_synch_result.getLong(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					last_synch = -1;
				}
				List<Pair> nvPairs = new ArrayList<Pair>();
				nvPairs.add(new Pair("eid", currentExpoId));
				nvPairs.add(new Pair("last_synch", "" + last_synch));
				if (currentPoiId > -1) {
					nvPairs.add(new Pair("poi_id", "" + currentPoiId));
				}
				if (currentConfId > -1) {
					nvPairs.add(new Pair("conf_id", "" + currentConfId));
				}
				try {
					// Timeouts of 20000 and 2000 are passed. Only a reply whose status equals "ok"
					// is stored.
					JSONObject get_result = (JSONObject) JSONGetter.getJSON(DataSettings.getSecureHost() + "boxapi/getconf", HttpReqType.POST, nvPairs, 20000, 2000, true).key;
					Log.d(TAG, "DOWNLOAD BASE RULES last_synch: " + last_synch);
					Log.d(TAG, "DOWNLOAD BASE RULES results: " + get_result);
					if (get_result.get("status").equals("ok")) {
						Iterator<String> keys = get_result.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							Log.d(TAG, "DOWNLOAD BASE RULES keys: " + key);
						}
						String jval = get_result.getString("jval");
						String jv_str = get_result.getString("jv_str");
						String vars = get_result.getString("vars");
						String conf = get_result.getString("conf");
						String cats = get_result.getString("cats");
						String script = get_result.getString("script");
						long t = get_result.getLong("last_synch");
						if (jval != null && jv_str != null && vars != null && conf != null && cats != null) {
							boolean exists = false;
							// Upserts the single ModelSettings row for this expo, poi and
							// configuration. Every text is single-quote-doubled before it is
							// spliced in.
							SQLiteCursor rulesSupT = Profile.settingsDbHelper.select("SELECT jval FROM ModelSettings WHERE uid = '" + currentExpoId + "' AND poiid = " + currentPoiId + " AND confid = " + currentConfId);
							if (rulesSupT.moveToFirst()) {
								exists = true;
							}
							if (exists) {
								Profile.settingsDbHelper.exec("UPDATE ModelSettings SET jval = '" + jval.replaceAll("'", "''") + "',jv_str = '" + jv_str.replaceAll("'", "''") + "',vars = '" + vars.replaceAll("'", "''") + "',conf = '" + conf.replaceAll("'", "''") + "',cats = '" + cats.replaceAll("'", "''") + "',script = '" + script.replaceAll("'", "''") + "' WHERE uid = '" + currentExpoId + "' AND poiid = " + currentPoiId + " AND confid = " + currentConfId);
							} else {
								Profile.settingsDbHelper.exec("INSERT INTO ModelSettings (uid, poiid, confid, jval, jv_str, vars, conf, cats, script) VALUES ('" + currentExpoId + "', " + currentPoiId + ", " + currentConfId + ", '" + jval.replaceAll("'", "''") + "', '" + jv_str.replaceAll("'", "''") + "', '" + vars.replaceAll("'", "''") + "', '" + conf.replaceAll("'", "''") + "', '" + cats.replaceAll("'", "''") + "', '" + script.replaceAll("'", "''") + "')");
							}
							// -1 means no LastSynchs row was read, so the new server time is
							// inserted; otherwise the existing row is updated.
							if (last_synch < 0) {
								Profile.settingsDbHelper.exec("INSERT INTO LastSynchs (uid, poiid, confid, settingsT) VALUES ('" + currentExpoId + "', " + currentPoiId + ", " + currentConfId + ", " + t + ")");
							} else {
								Profile.settingsDbHelper.exec("UPDATE LastSynchs SET settingsT = " + t + " WHERE uid = '" + currentExpoId + "' AND poiid = " + currentPoiId + " AND confid = " + currentConfId);
							}
						}
					}
					// Every branch, including failures, continues the chain with the stored
					// lastBaseSynch_ time.
					downloadExportCols(limit, pageSize, settings.getLong("lastBaseSynch_" + currentExpoId, 0), lastRulesSynchs, lastLeadsSynchs, changed, offlineTests);
				} catch (Exception e) {
					e.printStackTrace();
					downloadExportCols(limit, pageSize, settings.getLong("lastBaseSynch_" + currentExpoId, 0), lastRulesSynchs, lastLeadsSynchs, changed, offlineTests);
				}
			} else {
				Log.d(TAG, "downloadExportCols: " + lastRulesSynchs.size());
				downloadExportCols(limit, pageSize, settings.getLong("lastBaseSynch_" + currentExpoId, 0), lastRulesSynchs, lastLeadsSynchs, changed, offlineTests);
			}
		} else {
			Log.d(TAG, "downloadExportCols: " + lastRulesSynchs.size());
			downloadExportCols(limit, pageSize, settings.getLong("lastBaseSynch_" + currentExpoId, 0), lastRulesSynchs, lastLeadsSynchs, changed, offlineTests);
		}
	}

	/**
	 * Sends the per-zone rules times to get-export-cols when there is at least one zone. Then, but
	 * only while still LOGGED_IN, it starts any pending credential login and continues with
	 * downloadBase or downloadUserList. In any other state the pass ends here, so a logged-out
	 * rules-only pass stops after this request.
	 */
	private static void downloadExportCols(final int limit, final int pageSize, final long lastBaseSynch, List<Pair<Long, Long>> lastRulesSynchs, List<Pair<Long, Long>> lastLeadsSynchs, final boolean dbchanged, boolean offlineTests) {
		Log.d(TAG, "downloadExportCols: " + lastRulesSynchs.size());
		if (lastRulesSynchs.size() > 0) {
			try {
				List<Pair> nvPairs = new ArrayList<Pair>();
				nvPairs.add(new Pair("eid", currentExpoId));
				String zones = "";
				for (int l = 0; l < lastRulesSynchs.size(); l++) {
					// Example with zones 3 and 7 and times -1 and 500: the parameters are
					// last_time3=-1, last_time7=500 and zones="3,7".
					nvPairs.add(new Pair(String.format("last_time%d", lastRulesSynchs.get(l).key), String.format("%d", lastRulesSynchs.get(l).value)));
					if (zones.length() > 0) {
						zones = String.format("%s,%d", zones, lastRulesSynchs.get(l).key);
					} else {
						zones = String.format("%d", lastRulesSynchs.get(l).key);
					}
				}
				nvPairs.add(new Pair("zones", zones));
				JSONObject get_result = (JSONObject) JSONGetter.getJSON(DataSettings.getSecureHost() + "leadgenapi/get-export-cols", HttpReqType.POST, nvPairs, 20000, 2000, true).key;
				get_result.getString("columns");
			} catch (Exception e) {
			}
		}
		if (loggedIn == LoggedInState.LOGGED_IN) {
			// While credentials from a local-router login are kept, each pass starts another
			// server login with them in the background.
			if (loggingInEmail != null && loggingInPassword != null) {
				loginToServer(loggingInEmail, loggingInPassword, null, loggingInRememberCred, loggingInWithZones);
			}
			if (WITH_FULL_BASE) {
				downloadBase(limit, pageSize, lastBaseSynch, dbchanged, offlineTests);
			} else {
				downloadUserList(limit, pageSize, settings.getLong("lastUserListSynch_" + currentExpoId, 0), dbchanged, offlineTests);
			}
		}
	}

	/**
	 * Pages the expo's participant list from reg_messaging starting at lastParticipantsSynch_.
	 * Each participant is upserted into the participants table and the largest s_date is stored
	 * back. It recurses while a page returned participants, then moves to the lead download, the
	 * local router version first unless offline. With no zones it goes straight to uploadSynch.
	 */
	private static void downloadUserList(final int limit, final int pageSize, final long lastUserListSynch, final boolean dbchanged, boolean offlineTests) {
		Boolean changed = dbchanged;
		// The paging cursor comes from the preference on every call, so each recursion starts
		// after the s_date stored by the call before it.
		long maxSynch = settings.getLong("lastParticipantsSynch_" + currentExpoId, 0);
		List<Pair> nvPairs = new ArrayList<Pair>();
		nvPairs.add(new Pair("from_t", String.format("%d", maxSynch)));
		int participantCount = 0;
		try {
			JSONObject getU = (JSONObject) JSONGetter.getJSON(DataSettings.getSecureHost() + "reg_messaging/users/" + currentExpoId + "/load", HttpReqType.GET, nvPairs, 20000, 2000, true).key;
			if (getU != null) {
				// A reply without participants ends the paging, and its error, if present, is
				// logged.
				if (getU.isNull("participants")) {
					if (!getU.isNull("error")) {
						Log.d(TAG, getU.get("error").toString());
					}
				} else {
					JSONArray participantArray = (JSONArray) getU.get("participants");
					participantCount = participantArray.length();
					for (int i = 0; i < participantArray.length(); i++) {
						JSONObject participant = (JSONObject) participantArray.get(i);
						String uid = participant.get("unique_id").toString();
						uid = uid.replaceAll("'", "''");
						long lastSynchThis = participant.getLong("s_date");
						if (lastSynchThis > maxSynch) {
							maxSynch = lastSynchThis;
						}
						String name = "";
						if (!participant.isNull("f_personalData_name")) {
							name = participant.getString("f_personalData_name").trim().toLowerCase();
							name = name.replaceAll("'", "''");
						}
						String lastName = "";
						if (!participant.isNull("f_personalData_surname")) {
							lastName = participant.getString("f_personalData_surname").trim().toLowerCase();
							lastName = lastName.replaceAll("'", "''");
						}
						String patronymic = "";
						if (!participant.isNull("f_personalData_patronymic")) {
							patronymic = participant.getString("f_personalData_patronymic").trim().toLowerCase();
							patronymic = patronymic.replaceAll("'", "''");
						}
						String companyName = "";
						if (!participant.isNull("f_personalData_companies_name")) {
							companyName = participant.getString("f_personalData_companies_name").trim().toUpperCase();
							companyName = companyName.replaceAll("'", "''");
						}
						String companyPosition = "";
						if (!participant.isNull("f_personalData_companies_position_other")) {
							companyPosition = participant.getString("f_personalData_companies_position_other").trim();
							companyPosition = companyPosition.replaceAll("'", "''");
						}
						long category = -1;
						if (!participant.isNull("f_category")) {
							category = participant.getLong("f_category");
						}
						// Barcodes are trimmed and upper-cased, and repl_barcode overrides
						// barcode. getParticipantCategoryByBC compares against this stored form.
						String bc = "";
						if (!participant.isNull("barcode")) {
							bc = participant.getString("barcode").trim().toUpperCase();
							bc = bc.replaceAll("'", "''");
						} 
						if (!participant.isNull("repl_barcode")) {
							bc = participant.getString("repl_barcode").trim().toUpperCase();
							bc = bc.replaceAll("'", "''");
						}
						int visited = 0;
						if (!participant.isNull("visited")) {
							visited = participant.getBoolean("visited") ? 1 : 0;
						}

						// Upserts by uid. The category is stored as a quoted text value in both
						// statements.
						SQLiteCursor results = leadsDbHelper.select("SELECT uid FROM participants WHERE uid = '" + uid + "'");
						if (results.moveToFirst()) {
							leadsDbHelper.exec("UPDATE participants SET name = '" + name + "', surname = '" + lastName + "', patronymic = '" + patronymic + "', c_name = '" + companyName + "', position = '" + companyPosition + "', category = '" + category + "', text = '',barcode = '" + bc + "', visited = " + visited + " WHERE uid = '" + uid + "'");
						} else {
							leadsDbHelper.exec("INSERT INTO participants (uid, name, surname, patronymic, c_name, position, category, text, visited, barcode) VALUES ('" + uid + "', '" + name + "', '" + lastName + "', '" + patronymic + "', '" + companyName + "', '" + companyPosition + "', '" + category + "', '', " + visited + ", '" + bc + "')");
							Log.d(TAG, "AFTER INSERT: " + leadsDbHelper.select("SELECT barcode FROM participants").moveToFirst());
						}
					}
				}
				// The stored time only grows, since maxSynch starts from the preference.
				if (settings != null) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("lastParticipantsSynch_" + currentExpoId, maxSynch);
					editor.commit();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "downloadUserList: " + participantCount + " : " + currentZones.size() + " skipLocal: " + offlineTests);
		// A failed request leaves participantCount at 0, so errors end the paging and go on to the
		// lead download or upload.
		if (participantCount > 0) {
			downloadUserList(limit, pageSize, lastUserListSynch, changed, offlineTests);
		} else if (currentZones.size() > 0) {
			if (offlineTests == false) {
				downloadSynchLocal(limit, activeScanZone, changed, offlineTests);
			} else {
				downloadSynch(limit, activeScanZone, changed, offlineTests);
			}
		} else {
			uploadSynch(0, limit, changed, offlineTests);
		}
	}

	/**
	 * Scans every participant row and returns the category of the first whose barcode equals bc
	 * exactly, or null when none does. Because downloadUserList stores barcodes trimmed and
	 * upper-cased, bc must be in that form to match.
	 */
	public static String getParticipantCategoryByBC(String bc) {
		SQLiteCursor results = leadsDbHelper.select("SELECT barcode, category FROM participants");
		if (results.moveToFirst()) {
			Log.d(TAG, "HAS INSERTED");
			do {
				if (results.getString(0).equals(bc)) {
					return results.getString(1);
				}
			} while (results.moveToNext());
		}
		Log.d(TAG, "NO BC");
		return null;
	}

	/**
	 * Pulls leads from the local router's leadgen/download since lastDownLeadLocalSynch_ and
	 * applies them through markLeadsSynchDownloaded. It recurses while that reports more, and then
	 * hands over to downloadSynch. A connection failure sets skipLocal for the rest of the pass.
	 */
	private static void downloadSynchLocal(final int limit, final long curZone, final boolean dbchanged, boolean skipLocal) {
		Boolean changed = dbchanged;
		long lastLocalSynchL = settings.getLong("lastDownLeadLocalSynch_" + currentExpoId, 0);
		try {
			if (skipLocal == false) {
				try {
					List<Pair> getPairs = new ArrayList<Pair>();
					getPairs.add(new Pair("from_time", "" + lastLocalSynchL));
					getPairs.add(new Pair("expoId", currentExpoId));
					JSONObject getLocalResult = (JSONObject) JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "leadgen/download", HttpReqType.POST, getPairs, 2000, 2000, true).key;
					Log.d(TAG, "LOCAL DOWNLOAD");
					Pair<Boolean, Pair<Boolean, List<String>>> downResultPair = markLeadsSynchDownloaded(getLocalResult, "users", lastLocalSynchL, "lastDownLeadLocalSynch_", changed);
					changed = downResultPair.key;
					// markLeadsSynchDownloaded reports more for any non-empty page. The recursion
					// rereads the preference, so paging ends only when the router returns an empty
					// list.
					if (downResultPair.value.key) {
						downloadSynchLocal(limit, curZone, changed, skipLocal);
					} else {
						downloadSynch(limit, curZone, changed, skipLocal);
					}
				} catch (IOException e) {
					Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					skipLocal = true;
					downloadSynch(limit, curZone, changed, skipLocal);
				}
			} else {
				downloadSynch(limit, curZone, changed, skipLocal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			downloadSynch(limit, curZone, changed, skipLocal);
		}
	}

	/**
	 * Applies one page of downloaded leads, read from the array under "way", to the leads table of
	 * activeScanZone. Each lead is matched by short code or barcode, inserted when new, and
	 * updated when the incoming time is newer. The newest updated_at is stored under settingName
	 * plus the expo id. Returns the changed flag, then a more flag that is true for any non-empty
	 * page, together with the collected photo codes.
	 */
	private static Pair<Boolean, Pair<Boolean, List<String>>> markLeadsSynchDownloaded(Object baseObj, String way, long lastLocalSynch, String settingName, boolean dbchanged) throws Exception {
		List<String> arr_uuid = new ArrayList<String>();
		if (baseObj instanceof JSONObject) {
			JSONObject getResult = (JSONObject) baseObj;
			if (getResult.has(way)) {
				JSONArray data = getResult.getJSONArray(way);
				boolean hasData = false;
				// An empty page returns more as false, which is the only way the callers' paging
				// stops.
				if (data.length() == 0) {
					return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(false, arr_uuid));
				}
				long lastMaxT = lastLocalSynch;
				for (int i = 0; i < data.length(); i++) {
					long synch = -1;
					Log.d(TAG, "STEP1");
					JSONObject uu_ref = data.getJSONObject(i);
					if (uu_ref.has("obj")) {
						uu_ref = uu_ref.getJSONObject("obj");
					}
					String barcode = "";
					if (uu_ref.has("barcode")) {
						barcode = uu_ref.getString("barcode");
					}
					String comment = "";
					if (uu_ref.has("comment")) {
						comment = uu_ref.getString("comment");
						if (comment == null || comment == "null") {
							comment = "";
						}
					}
					// Entries without a manager are ignored entirely. Those with a manager but no
					// updated_at are skipped too.
					if (uu_ref.has("manager")) {
						if (!uu_ref.has("updated_at")) {
							continue;
						}
						long manager = uu_ref.getLong("manager");
						synch = uu_ref.getLong("updated_at");
						// The preference is written only when some entry is newer than the
						// starting time.
						if (synch > lastMaxT) {
							lastMaxT = synch;
							hasData = true;
						}
						Log.d(TAG, "synch data debug: " + uu_ref);
						JSONObject uu = null;
						String uu_s = null;
						String code = null;
						// The short code comes from the text after the last underscore of
						// uu.uniqueId, or from a plain "code" field when there is no uu.
						if (uu_ref.has("uu")) {
							try {
								uu = uu_ref.getJSONObject("uu");
								uu_s = uu.toString();
								Log.d(TAG, "synch data: " + uu_s);
								if (uu.has("uniqueId")) {
									String uid = uu.getString("uniqueId");
									int lastId = uid.lastIndexOf("_");
									if (lastId > -1) {
										code = uid.substring(lastId + 1);
									}
								}
							} catch (JSONException e) {
								Log.d(TAG, "Ignore error");
							}
						} else {
							if (uu_ref.has("code")) {
								code = uu_ref.getString("code");
							}
						}
						if (WITH_PHOTOS) {
							if (code != null) {
								if (!code.isEmpty()) {
									arr_uuid.add(code);
								}
							}
						}
						// Without a full base, only entries carrying a uu record are applied. The
						// record itself is also saved into data through saveData.
						if (uu_s != null || WITH_FULL_BASE) {
							Log.d(TAG, "leads downloaded: " + uu_s);
							Log.d(TAG, "leads downloaded: " + manager + " " + synch + " " + barcode);
							if (uu != null) {
								saveData(synch, uu);
							}
							// A manager of -1 or below is written as SQL NULL on insert and left
							// unchanged on update.
							String _man = "";
							String manString = "NULL";
							if (manager > -1) {
								manString = "" + manager;
								_man = "manager=" + manager + ",";
							}
							String c = "NULL";
							if (code != null) {
								c = code.replaceAll("'", "''");
							}
							// Example with code "123" and barcode "ABC": the condition becomes
							// "shortcode = '123' OR barcode = 'ABC'", and "AND zone = " plus
							// activeScanZone is appended in the queries below.
							String where = null;
							if (code != null) {
								where = "shortcode = '" + code.replaceAll("'", "''") + "'";
							}
							if (barcode.length() > 0) {
								String _where = "";
								if (where != null) {
									_where = where + " OR ";
								}
								where = _where + "barcode = '" + barcode.replaceAll("'", "''") + "'";
							}
							
							if (where != null) {
								SQLiteCursor dummy = leadsDbHelper.select("SELECT id, time FROM leads WHERE " + where + " AND zone = " + activeScanZone);
								if (dummy.getCount() == 0) {
									lastScanNum++;
									// Rows from the local router get synched=0 and
									// router_synched=1, so they are still uploaded to the server.
									// Rows from the server get synched=1 and router_synched=0, so
									// they are still uploaded to the router. New rows take the
									// next lastScanNum.
									if (settingName.equals("lastDownLeadLocalSynch_")) {
										leadsDbHelper.exec("INSERT INTO leads (synched, router_synched, time, comment, manager, shortcode, barcode, entrence_type, scan_id, zone, cellId)" + " VALUES (0, 1, " + synch + ", '" + comment.replaceAll("'", "''") + "', " + manString + ", '" + c + "', '" + barcode.replaceAll("'", "''") + "', -1, " + lastScanNum + ", " + activeScanZone + ", 'SynchedCell')");
									} else {
										leadsDbHelper.exec("INSERT INTO leads (synched, router_synched, time, comment, manager, shortcode, barcode, entrence_type, scan_id, zone, cellId)" + " VALUES (1, 0, " + synch + ", '" + comment.replaceAll("'", "''") + "', " + manString + ", '" + c + "', '" + barcode.replaceAll("'", "''") + "', -1, " + lastScanNum + ", " + activeScanZone + ", 'SynchedCell')");
									}
									dbchanged = true;
								} else {
									dummy.moveToFirst();
									Log.d(TAG, "LEADS C TIME: " + dummy.getString(1));
									// An existing row changes only when the downloaded time is
									// newer, and only the flag matching the source is set.
									if (synch > dummy.getLong(1)) {
										if (settingName.equals("lastDownLeadLocalSynch_")) {
											leadsDbHelper.exec("UPDATE leads SET router_synched=1, time=" + synch + ", " + _man + " comment='" + comment.replaceAll("'", "''") + "', cellId='SynchedCell' WHERE " + where + " AND zone = " + activeScanZone);
										} else {
											leadsDbHelper.exec("UPDATE leads SET synched=1, time=" + synch + ", " + _man + " comment='" + comment.replaceAll("'", "''") + "', cellId='SynchedCell' WHERE " + where + " AND zone = " + activeScanZone);
										}
										dbchanged = true;
									}
								}
							}
						}
					}
				}
				Log.d(TAG, "UPDATE LAST SYNCH: " + hasData + " " + lastMaxT + " " + settingName);
				if (hasData) {
					if (settings != null) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong(settingName + currentExpoId, lastMaxT);
						editor.commit();
					}
				}
				return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(true, arr_uuid));
			}
			return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(false, arr_uuid));
		}
		return new Pair<Boolean, Pair<Boolean, List<String>>>(dbchanged, new Pair<Boolean, List<String>>(false, arr_uuid));
	}

	/**
	 * Pages leads of the active zone from tracked/ScanUserRef since lastDownLeadSynch_ and
	 * recurses until an empty page. It then refreshes the listeners if anything changed and ends
	 * with uploadSynch. A connection failure skips straight to uploadSynch, and any other
	 * exception ends the pass.
	 */
	private static void downloadSynch(final int limit, final long curZone, final boolean dbchanged, boolean offlineTests) {
		long lastSynchL = settings.getLong("lastDownLeadSynch_" + currentExpoId, 0);
		Log.d(TAG, "DOWNLOAD SYNCH: " + dbchanged + " " + lastSynchL);
		Boolean changed = dbchanged;
		List<Pair> nvPairs = new ArrayList<Pair>();
		nvPairs.add(new Pair("from_time", "" + lastSynchL));
		// With a full base the short request form is asked for, because the records are already in
		// the data table.
		if (WITH_FULL_BASE) {
			nvPairs.add(new Pair("json", currentExpoId + "_regscan_track_request_short"));
		} else {
			nvPairs.add(new Pair("json", currentExpoId + "_regscan_track_request"));
		}
		nvPairs.add(new Pair("extraId", "zone_" + curZone));
		try {
			Object baseObj = JSONGetter.getJSON(DataSettings.getSecureHost() + "tracked/ScanUserRef", HttpReqType.POST, nvPairs, -1, -1, true).key;
			Log.d(TAG, "DOWNLOADED SYNCH: " + baseObj.toString());
			Pair<Boolean, Pair<Boolean, List<String>>> downResultPair = markLeadsSynchDownloaded(baseObj, "arr", lastSynchL, "lastDownLeadSynch_", changed);
			changed = downResultPair.key;
			Log.d(TAG, "DOWNLOADED SYNCH: " + changed);
			if (downResultPair.value.key) {
				downloadSynch(limit, curZone, changed, offlineTests);
			} else {
				if (changed) {
					for (SynchListener dl : synchListeners) {
						dl.refresh();
					}
				}
				// The listeners were just refreshed, so uploadSynch starts with changed false and
				// refreshes again only for its own changes.
				uploadSynch(0, limit, false, offlineTests);
			}
		} catch (IOException e) {
			uploadSynch(0, limit, changed, offlineTests);
		} catch (Exception e) {
			e.printStackTrace();
			if (changed) {
				for (SynchListener dl : synchListeners) {
					dl.refresh();
				}
			}
		}
	}

	/**
	 * Escapes a value for a double-quoted JSON string built by hand: backslash, double quote, tab,
	 * newline and carriage return. Example: He said "hi" becomes He said \"hi\". Null passes
	 * through.
	 */
	private static String clearSqlString(String orig){
		if(orig==null)
		{
			return orig;
		}
		return orig.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\t", "\\\\t").replaceAll("\n", "\\\\n").replace("\r", "\\r");
	}

	/**
	 * Uploads unsent leads in two batches of at most limit rows, newest first, starting at offset:
	 * rows with router_synched not 1 go to the local router, and rows with synched not 1 go to the
	 * server. Each row becomes a JSON object built by hand, and markSynchUploaded writes the
	 * replies back. Listeners are refreshed at the end if anything changed, including changes
	 * passed in.
	 */
	private static void uploadSynch(int offset, int limit, boolean dbchanged, boolean offlineTests) {
		Boolean changed = dbchanged;
		Log.d(TAG, "TO UPLOAD SYNCH");
		SQLiteCursor synchCurs = leadsDbHelper.select("SELECT shortcode, barcode, comment, manager, zone, entrence_type, scan_id, time FROM leads WHERE router_synched <> 1 ORDER BY time DESC, id LIMIT " + limit + " OFFSET " + offset);
		String vals = "";
		int curs = 0;
		if (synchCurs.moveToFirst()) {
			do {
				String shortcode = clearSqlString(synchCurs.getString(0));
				String barcode = clearSqlString(synchCurs.getString(1));
				String comment = clearSqlString(synchCurs.getString(2));
				String man = synchCurs.getString(3);
				int cZone = synchCurs.getInt(4);
				String entr_type = synchCurs.getString(5);
				String scan_id = synchCurs.getString(6);
				String time = synchCurs.getString(7);
				String value = "";
				if (shortcode != null) {
					// Example row: shortcode 123, barcode ABC, empty comment, manager 5, scan 3,
					// time 5000 and zone 12 give {"shortcode":"123", "barcode":"ABC",
					// "comment":"", "manager": 5, "scid": 3, "time": 5000, "zone": 12}. Null
					// columns and the value -1 are left out.
					value = String.format("%s%s\"shortcode\":\"%s\"", value, value.isEmpty() ? "" : "", shortcode);
				}
				if (barcode != null) {
					value = String.format("%s%s\"barcode\":\"%s\"", value, value.isEmpty() ? "" : ", ", barcode);
				}
				if (comment != null) {
					value = String.format("%s%s\"comment\":\"%s\"", value, value.isEmpty() ? "" : ", ", comment);
				}
				// A manager that is not a number is left out of the object.
				if (man != null) {
					try {
						long manInt = Long.parseLong(man);
						value = String.format("%s%s\"manager\": %d", value, value.isEmpty() ? "" : ", ", manInt);
					} catch (NumberFormatException e) {
					}
				}
				if (entr_type != null && !entr_type.equals("-1")) {
					int ent = Integer.parseInt(entr_type);
					value = String.format("%s%s\"et\": %d", value, value.isEmpty() ? "" : ", ", ent);
				}
				if (scan_id != null && !scan_id.equals("-1")) {
					long scanInt = Long.parseLong(scan_id);
					value = String.format("%s%s\"scid\": %d", value, value.isEmpty() ? "" : ", ", scanInt);
				}
				if (time != null && !time.equals("-1")) {
					try {
						long timeInt = Long.parseLong(time);
						value = String.format("%s%s\"time\": %d", value, value.isEmpty() ? "" : ", ", timeInt);
					} catch (NumberFormatException e) {
					}
				}
				value = String.format("{%s%s\"zone\": %d}", value, value.isEmpty() ? "" : ", ", cZone);
				if (!vals.isEmpty()) {
					vals += "," + value;
				} else {
					vals = value;
				}
				curs++;
			} while (synchCurs.moveToNext());
		}
		Log.d(TAG, "TO UPLOAD SYNCH: " + vals);
		if (curs > 0) {
			try {
				vals = "[" + vals + "]";
				List<Pair> nvPairs = new ArrayList<Pair>();
				if (WITH_FULL_BASE) {
					nvPairs.add(new Pair("no_need_data", "true"));
				}
				nvPairs.add(new Pair("vals", vals));
				// The local upload runs only when the router was not given up on. Its connection
				// failures are only logged.
				if (offlineTests == false) {
					try {
						nvPairs.add(new Pair("expoId", currentExpoId));
						JSONObject resultObj = (JSONObject) JSONGetter.getJSON(DataSettings.getLocalRouterHost() + "leadgen/upload", HttpReqType.POST, nvPairs, 2000, 2000, true).key;
						Log.d(TAG, "LOCAL UPLOAD");
						if (markSynchUploaded(resultObj, true)) {
							changed = true;
						}
					} catch (IOException e) {
						Log.d(TAG, "LOCAL UPLOAD SKIPPED");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The server batch is read independently of the router one, so a row can go to both in the
		// same pass.
		SQLiteCursor synchCurs2 = leadsDbHelper.select("SELECT shortcode, barcode, comment, manager, zone, entrence_type, scan_id, time FROM leads WHERE synched <> 1 ORDER BY time DESC, id LIMIT " + limit + " OFFSET " + offset);
		int curs2 = 0;
		String vals2 = "";
		if (synchCurs2.moveToFirst()) {
			Log.d(TAG, "MOVE TO FIRST");
			do {
				String shortcode = clearSqlString(synchCurs2.getString(0));
				String barcode = clearSqlString(synchCurs2.getString(1));
				String comment = clearSqlString(synchCurs2.getString(2));
				String man = synchCurs2.getString(3);
				int cZone = synchCurs2.getInt(4);
				String entr_type = synchCurs2.getString(5);
				String scan_id = synchCurs2.getString(6);
				String time = synchCurs2.getString(7);
				String value = "";
				if (shortcode != null) {
					value = String.format("%s%s\"shortcode\":\"%s\"", value, value.isEmpty() ? "" : "", shortcode);
				}
				if (barcode != null) {
					value = String.format("%s%s\"barcode\":\"%s\"", value, value.isEmpty() ? "" : ", ", barcode);
				}
				if (comment != null) {
					value = String.format("%s%s\"comment\":\"%s\"", value, value.isEmpty() ? "" : ", ", comment);
				}
				if (man != null) {
					try {
						long manInt = Long.parseLong(man);
						value = String.format("%s%s\"manager\": %d", value, value.isEmpty() ? "" : ", ", manInt);
					} catch (NumberFormatException e) {
					}
				}
				if (entr_type != null && !entr_type.equals("-1")) {
					try {
						int ent = Integer.parseInt(entr_type);
						value = String.format("%s%s\"et\": %d", value, value.isEmpty() ? "" : ", ", ent);
					} catch (NumberFormatException e) {
					}
				}
				if (scan_id != null && !scan_id.equals("-1")) {
					try {
						long scanInt = Long.parseLong(scan_id);
						value = String.format("%s%s\"scid\": %d", value, value.isEmpty() ? "" : ", ", scanInt);
					} catch (NumberFormatException e) {
					}
				}
				if (time != null && !time.equals("-1")) {
					try {
						long timeInt = Long.parseLong(time);
						value = String.format("%s%s\"time\": %d", value, value.isEmpty() ? "" : ", ", timeInt);
					} catch (NumberFormatException e) {
					}
				}
				value = String.format("{%s%s\"zone\": %d}", value, value.isEmpty() ? "" : ", ", cZone);
				if (!vals2.isEmpty()) {
					vals2 += "," + value;
				} else {
					vals2 = value;
				}
				curs2++;
			} while (synchCurs2.moveToNext());
		}
		Log.d(TAG, "TO UPLOAD SYNCH: " + vals2);
		if (curs2 > 0) {
			try {
				JSONObject resultObj;
				vals2 = "[" + vals2 + "]";
				List<Pair> nvPairs = new ArrayList<Pair>();
				// no_need_data is sent with a full base or in entrance-only mode, and only_mark
				// with phone_id in entrance-only mode.
				if (WITH_FULL_BASE || ONLY_MARK_ENTRANCE) {
					nvPairs.add(new Pair("no_need_data", "true"));
				}
				if (ONLY_MARK_ENTRANCE) {
					nvPairs.add(new Pair("only_mark", "true"));
					nvPairs.add(new Pair("phone_id", phoneid));
				}
				nvPairs.add(new Pair("vals", vals2));
				resultObj = (JSONObject) JSONGetter.getJSON(DataSettings.getSecureHost() + "leadgenapi/upload", HttpReqType.POST, nvPairs, -1, -1, true).key;
				if (markSynchUploaded(resultObj, false)) {
					changed = true;
				}
				try {
					Log.d(TAG, "PROFILE SCAN USER UPLOADED: " + resultObj);
					if (resultObj instanceof JSONObject) {
						Log.d(TAG, "PROFILE SCAN USER UPLOADED RESULT: " + resultObj);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "AFTER UPLOAD SYNCH: " + changed);
		if (changed) {
			for (SynchListener dl : synchListeners) {
				dl.refresh();
			}
		}
	}

	/**
	 * Writes an upload reply back into the leads table. For each returned user with synched above
	 * 0, it sets router_synched (router upload) or synched (server upload) to 1, updates time and
	 * data, and marks the row SynchedCell. Returns true if at least one user was marked.
	 */
	private static boolean markSynchUploaded(JSONObject resultObj, boolean usersLoalComment) throws JSONException {
		boolean hasData = false;
		if (resultObj.has("users")) {
			JSONArray data = resultObj.getJSONArray("users");
			for (int i = 0; i < data.length(); i++) {
				JSONObject uu = data.getJSONObject(i);
				// Users the server did not accept are skipped and stay queued for the next pass.
				boolean synched = uu.getInt("synched") > 0;
				if (!synched) {
					continue;
				}
				hasData = true;
				String barcode = null;
				if (uu.has("barcode")) {
					barcode = uu.getString("barcode");
				}
				String userData = null;
				if (uu.has("user_data")) {
					userData = uu.getString("user_data");
				}
				long time = uu.getLong("time");
				long cZone = uu.getLong("zone");
				String code = null;
				String dat = "";
				String person = null;
				// Returned user_data is saved into the data table as well, and its uniqueId suffix
				// becomes the short code.
				if (userData != null) {
					dat = userData.replaceAll("'", "''");
					JSONObject userDatJ = new JSONObject(userData);
					person = userDatJ.optString("personalData", null);
					saveData(time, userDatJ);
					if (userDatJ.has("uniqueId")) {
						String uniqueId = (String) userDatJ.get("uniqueId");
						int lastId = uniqueId.lastIndexOf("_");
						if (lastId > 0) {
							code = uniqueId.substring(lastId + 1);
						}
					}
				}
				// An explicit shortcode field overrides the code taken from user_data.
				if (uu.has("shortcode")) {
					code = uu.getString("shortcode");
				}
				// Example with barcode "ABC" and code "123": the condition becomes "barcode =
				// 'ABC' OR  shortcode = '123'", and the statement appends " AND zone = " plus the
				// returned zone.
				String where = null;
				if (barcode != null && barcode.trim().length() > 0) {
					where = "barcode = '" + barcode.replaceAll("'", "''") + "'";
				}
				if (code != null && code.trim().length() > 0) {
					String _where = "";
					if (where != null && where.length() > 0) {
						_where = String.format("%s OR ", where);
					}
					where = String.format("%s shortcode = '" + code.replaceAll("'", "''") + "'", _where);
				}
				String c = "";
				if (code != null) {
					c = ", shortcode='" + code.replaceAll("'", "''") + "'";
				}
				// The flag picks which upload is acknowledged. Only the server path also touches
				// the barcode helper.
				if (usersLoalComment) {
					leadsDbHelper.exec("UPDATE leads SET router_synched=1, time=" + time + c + ", data='" + dat + "', cellId='SynchedCell' WHERE " + where + " AND zone = " + cZone);
				} else {
					leadsDbHelper.exec("UPDATE leads SET synched=1, time=" + time + c + ", data='" + dat + "', cellId='SynchedCell' WHERE " + where + " AND zone = " + cZone);
					// the lead screens read db_locals: its row of this barcode gets the person and the mark
					Barcode lead = barcodeDbHelper == null ? null : barcodeDbHelper.getByBarcode(barcode, cZone);
					if (lead != null) {
						lead.setData(person);
						barcodeDbHelper.update(lead, true);
					}
				}
			}
		}
		return hasData;
	}

	/**
	 * Maps a favorite type to its id column and table. An unmatched type gives two empty strings.
	 */
	public static Pair<String, String> favSqlNames(FavoriteType type) {
		switch (type) {
		case SPEAKER:
			return new Pair<String, String>("sp_id", "sp_fav");
		case EVENT:
			return new Pair<String, String>("ev_id", "ev_fav");
		case COMPANY:
			return new Pair<String, String>("comp_id", "comp_fav");
		}
		return new Pair<String, String>("","");
	}

	/**
	 * Same mapping for the notes tables.
	 */
	public static Pair<String, String> noteSqlNames(FavoriteType type) {
		switch (type) {
		case SPEAKER:
			return new Pair<String, String>("sp_id", "sp_notes");
		case EVENT:
			return new Pair<String, String>("ev_id", "ev_notes");
		case COMPANY:
			return new Pair<String, String>("comp_id", "comp_notes");
		}
		return new Pair<String, String>("","");
	}

	/**
	 * Inserts into both databases only when myDbHelper has no row yet, so repeated calls add
	 * nothing.
	 */
	public static void addToFavorites(long key, FavoriteType type) {
		Pair<String, String> sqlvars = favSqlNames(type);
		if (!isFavorite(key, type)) {
			myDbHelper.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ") VALUES (" + key + ")");
			BarcodeDatabaseHelper.dbHelper.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ") VALUES (" + key + ")");
		}
	}

	/**
	 * Deletes from both databases. A missing row is not an error.
	 */
	public static void removeFromFavorites(long key, FavoriteType type) {
		Pair<String, String> sqlvars = favSqlNames(type);
		myDbHelper.exec("DELETE FROM " + sqlvars.value + " WHERE " + sqlvars.key + "=" + key);
		BarcodeDatabaseHelper.dbHelper.exec("DELETE FROM " + sqlvars.value + " WHERE " + sqlvars.key + "=" + key);
	}

	/**
	 * Reads only myDbHelper. Any row with the key counts, and the cursor is closed on both paths.
	 */
	public static boolean isFavorite(long key, FavoriteType type) {
		Pair<String, String> sqlvars = favSqlNames(type);
		SQLiteCursor results = myDbHelper.select("SELECT " + sqlvars.key + " FROM " + sqlvars.value+ " WHERE " + sqlvars.key + "=" + key);
		if (results != null && results.getCount() > 0) {
			results.close();
			return true;
		}
		if (results != null) {
			results.close();
		}
		return false;
	}
	
	/**
	 * A null or blank note deletes the entry. An existing note is updated, and otherwise a new one
	 * is inserted. Each change is applied to both myDbHelper and BarcodeDatabaseHelper.dbHelper.
	 */
	public static void addToNotes(long key, FavoriteType type, String note) {
		Log.d("PROFILE", "add note: " + key + " " + type + " " + note);
		Pair<String, String> sqlvars = noteSqlNames(type);
		if (note == null || note.trim().isEmpty()) {
			myDbHelper.exec("DELETE FROM " + sqlvars.value + " WHERE " + sqlvars.key + "=" + key);
			BarcodeDatabaseHelper.dbHelper.exec("DELETE FROM " + sqlvars.value + " WHERE " + sqlvars.key + "=" + key);
		} else if (getNote(key, type) != null) {
			Log.d("MY", "edit existing note");
			Log.d("MY", "UPDATE " + sqlvars.value + " SET note = '" + note + "'");
			myDbHelper.exec("UPDATE " + sqlvars.value + " SET note = '" + note.replaceAll("'", "''") + "' WHERE " + sqlvars.key + "=" + key);
			BarcodeDatabaseHelper.dbHelper.exec("UPDATE " + sqlvars.value + " SET note = '" + note.replaceAll("'", "''") + "' WHERE " + sqlvars.key + "=" + key);
		} else {
			Log.d("MY", "Create new note");
			Log.d("MY", "INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ", note) VALUES (" + key + ", '" + note + "')");
			myDbHelper.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ", note) VALUES (" + key + ", '" + note.replaceAll("'", "''") + "')");
			BarcodeDatabaseHelper.dbHelper.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ", note) VALUES (" + key + ", '" + note.replaceAll("'", "''") + "')");
		}
	}

	/**
	 * Returns the first stored note for the key from myDbHelper, or null when none exists.
	 */
	public static String getNote(long key, FavoriteType type) {
		Pair<String, String> sqlvars = noteSqlNames(type);
		SQLiteCursor results = myDbHelper.select("SELECT note FROM " + sqlvars.value+ " WHERE " + sqlvars.key + "=" + key);
		if (results != null && results.moveToFirst()) {
			Log.d("MY", "GETTING NOTE: " + results.getString(0));
			return results.getString(0);
		}
		Log.d("MY", "NO NOTE");
		return null;
	}

	/**
	 * Compares only the row counts of every notes and favorites table between two databases.
	 * Example: three speaker favorites in db1 and two in db2 give false. A table that fails to
	 * query is skipped instead of counted as a difference.
	 */
	public static boolean isSameTables(DataBaseSupporter db1, DataBaseSupporter db2) {
		for (FavoriteType type : FavoriteType.values()) {
			try {
				Pair<String, String> sqlvars = noteSqlNames(type);
				SQLiteCursor results = db1.select("SELECT " + sqlvars.key + ", note FROM " + sqlvars.value);
				SQLiteCursor results2 = db2.select("SELECT " + sqlvars.key + ", note FROM " + sqlvars.value);
				if (results != null && results2 != null) {
					boolean has_note = results.moveToFirst();
					boolean has_note2 = results2.moveToFirst();
					// Counts rows by stepping the cursor: the first move gives 1 when a row
					// exists, and each further move adds 1.
					int num = has_note ? 1 : 0;
					while (results.moveToNext()) {
						num++;
					}
					int num2 = has_note2 ? 1 : 0;
					while (results2.moveToNext()) {
						num2++;
					}
					Log.d("MY", "SAME SIZES INFO: " + type + " : notes : " + num + " : " + num2);
					if (num != num2) {
						return false;
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			try {
				Pair<String, String> sqlvars = favSqlNames(type);
				SQLiteCursor results = db1.select("SELECT " + sqlvars.key + " FROM " + sqlvars.value);
				SQLiteCursor results2 = db2.select("SELECT " + sqlvars.key + " FROM " + sqlvars.value);
				if (results != null && results2 != null) {
					boolean has_note = results.moveToFirst();
					boolean has_note2 = results2.moveToFirst();
					int num = has_note ? 1 : 0;
					while (results.moveToNext()) {
						num++;
					}
					int num2 = has_note2 ? 1 : 0;
					while (results2.moveToNext()) {
						num2++;
					}
					Log.d("MY", "SAME SIZES INFO: " + type + " : favs : " + num + " : " + num2);
					if (num != num2) {
						return false;
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Makes every notes and favorites table of to a copy of the one in from. The target table is
	 * emptied first, so if reading the source then fails, the SQLiteException is swallowed and the
	 * target stays empty.
	 */
	public static void cloneFavorites(DataBaseSupporter from, DataBaseSupporter to) {
		for (FavoriteType type : FavoriteType.values()) {
			try {
				Pair<String, String> sqlvars = noteSqlNames(type);
				to.exec("DELETE FROM " + sqlvars.value);
				SQLiteCursor results = from.select("SELECT " + sqlvars.key + ", note FROM " + sqlvars.value);
				if (results != null && results.moveToFirst()) {
					do {
						long key = results.getLong(0);
						String note = results.getString(1);
						Log.d("MY", "cloneNotes insert " + type);
						to.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ", note) VALUES (" + key + ", '" + (note != null ? note.replaceAll("'", "''") : note) + "')");
					} while (results.moveToNext());
				}
			} catch (SQLiteException e) {
			}

			try {
				Pair<String, String> sqlvars = favSqlNames(type);
				to.exec("DELETE FROM " + sqlvars.value);
				SQLiteCursor results = from.select("SELECT " + sqlvars.key + " FROM " + sqlvars.value);
				if (results != null && results.moveToFirst()) {
					do {
						long key = results.getLong(0);
						Log.d("MY", "cloneFavorites insert " + type);
						to.exec("INSERT INTO " + sqlvars.value + " (" + sqlvars.key + ") VALUES (" + key + ")");
					} while (results.moveToNext());
				}
			} catch (SQLiteException e) {
			}
		}
	}

	/**
	 * Records a scan with no entrance type in the first zone.
	 */
	public static boolean upsertLead(String uid, String code, String comment) {
		return upsertLead(uid, code, comment, -1, getZone());
	}

	/**
	 * Inserts or updates a lead under leadsDbHelperSynchLocker and restarts the synch loop so it
	 * gets uploaded. Rows are matched by short code when one is given, otherwise by barcode.
	 * Returns false only when both are null.
	 */
	public static boolean upsertLead(String uid, String code, String comment, int enterType, long addToZone) {
		synchronized (leadsDbHelperSynchLocker) {
			boolean ret = true;
			String where = null;
			if (code != null) {
				where = "shortcode = '" + code.replaceAll("'", "''") + "'";
			} else if (uid != null) {
				where = "barcode = '" + uid.replaceAll("'", "''") + "'";
			}
			if (comment == null) {
				comment = "";
			}
			if (where != null) {
				boolean addnewData = true;
				// The existing-row check searches getZone(), not addToZone. In entrance-only mode
				// the check is skipped and every call inserts.
				if (ONLY_MARK_ENTRANCE || leadsDbHelper.select("SELECT barcode FROM leads" +
						" WHERE " + where + " AND zone = " + getZone()).getCount() == 0) {
					addnewData = true;
				} else {
					addnewData = false;
				}
				if (addnewData) {
					Log.d(TAG, "INSERT NEW DATA");
					String codeS = (code != null) ? String.format("'%s'", code.replaceAll("'", "''")) : "NULL";
					String bcodeS = (uid != null) ? String.format("'%s'", uid.replaceAll("'", "''")) : "NULL";
					long man = -1;
					// Only scans with an entrance type record the current manager. Otherwise -1 is
					// stored.
					if (enterType > -1) {
						man = getManagerId();
					}
					Profile.lastScanNum++;
					// synched and router_synched start at 2 so that both upload queries, which
					// select values other than 1, pick the row up.
					leadsDbHelper.exec("INSERT INTO leads (shortcode, barcode, comment, manager, zone, entrence_type, scan_id, synched, router_synched, time)" + 
					" VALUES (" + codeS + ", " + bcodeS + ", '" + comment.replaceAll("'", "''") + "', " + man + ", " + addToZone + ", " + enterType + ", " + Profile.lastScanNum + ", 2, 2, " + System.currentTimeMillis() + ")");
					restartSynch();
					Log.d(TAG, "COMMENT WAS ADDED");
				} else {
					Log.d(TAG, "HAS THIS DATA");
					// An update also resets both flags to 2 and stamps the current time and
					// manager, so the changed comment is uploaded again.
					leadsDbHelper.exec("UPDATE leads SET synched = 2, router_synched = 2, comment='" + comment.replaceAll("'", "''") +
					"', manager = " + getManagerId() + ", time = " + System.currentTimeMillis() + " WHERE " + where + " AND zone = " + getZone());
					restartSynch();
					Log.d(TAG, "COMMENT WAS UPDATED");
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Builds a fixed JSON array of five column rules (surname, name, patronymic, company name,
	 * position), each with ru and en labels and a path into personalData.
	 */
	public static String getLeadFieldRulesForZone(long currentZoneId) {
		String result = "[";
		result += "{\"report_variants\":true,\"showinleadgen\":true,\"id\":\"personalData_surname\",\"cells_num\":1,\"ru\":\"Фамилия\",\"tree\":false,\"type\":\"string\",\"path\":[\"personalData\",\"surname\"],\"en\":\"Surname\",\"show_tree\":true},";
		result += "{\"report_variants\":true,\"showinleadgen\":true,\"id\":\"personalData_name\",\"cells_num\":1,\"ru\":\"Имя\",\"tree\":false,\"type\":\"string\",\"path\":[\"personalData\",\"name\"],\"en\":\"Name\",\"show_tree\":true},";
		result += "{\"report_variants\":true,\"showinleadgen\":true,\"id\":\"personalData_patronymic\",\"cells_num\":1,\"ru\":\"Отчество\",\"tree\":false,\"type\":\"string\",\"path\":[\"personalData\",\"patronymic\"],\"en\":\"second name\",\"show_tree\":true},";
		result += "{\"report_variants\":true,\"showinleadgen\":true,\"id\":\"personalData_companies_name\",\"cells_num\":1,\"ru\":\"Название компании\",\"tree\":false,\"tip\":{},\"type\":\"ml_string\",\"path\":[\"personalData\",\"companies\",\"name\"],\"en\":\"Company name\",\"show_tree\":true},";
		result += "{\"report_variants\":true,\"showinleadgen\":true,\"id\":\"personalData_companies_position_other\",\"cells_num\":1,\"ru\":\"Должность\",\"tree\":false,\"type\":\"string\",\"path\":[\"personalData\",\"companies\",\"position\",\"other\"],\"en\":\"Position\",\"show_tree\":true}";
		result += "]";
		return result;
	}
	

	/**
	 * A null uid only uploads pending messages through refreshDialogs(). A given uid also
	 * downloads that peer's dialog through refreshDialog.
	 */
	private static void refreshDialogs(String uid){
		Log.d(TAG, "refreshDialogs to: " + uid);
		if (uid == null) {
			refreshDialogs();
		} else {
			refreshDialog(uid);
		}
	}
	
	/**
	 * Requires a signed-in userUID. It then only uploads queued messages and downloads nothing.
	 */
	private static void refreshDialogs() {
		synchronized(leadsDbHelperSynchLocker) {
			if (userUID == null) return;
			settings.getLong("lastDialogsSynch_" + currentExpoId + "_" + userUID, 0);
			Log.d(TAG, "refreshDialogs from");
			uploadDialogs(null);
		}
	}

	/**
	 * Downloads the dialogs of the signed-in user, or only those with uid, and upserts each dialog
	 * by oid and each message by slug. It then uploads queued messages. Everything runs while
	 * holding leadsDbHelperSynchLocker and returns early without a user or database.
	 */
	private static void refreshDialog(String uid) {
		synchronized(leadsDbHelperSynchLocker) {
			if (userUID == null) return;
			if (leadsDbHelper == null) return;
			String forUser = "";
			if (uid != null) {
				forUser = " AND toU = '" + uid.replaceAll("'", "''") + "'";
			}
			String fromU = userUID.replaceAll("'", "''");
			SQLiteCursor results = leadsDbHelper.select("SELECT time FROM messages WHERE status <> -1 AND fromU = '" + fromU + "'" + forUser + " ORDER BY time DESC LIMIT 1");
			long api_max = 0;
			if (results.moveToFirst()) {
				api_max = results.getLong(0);
			}
			List<Pair> nvPairs = new ArrayList<Pair>();
			nvPairs.add(new Pair("fromUid", userUID));
			if (uid != null) {
				nvPairs.add(new Pair("toUid", uid));
			}
			// fromT is sent as 0, so every call requests the full history and relies on the slug
			// lookups below to avoid duplicate rows.
			nvPairs.add(new Pair("fromT", String.format("%d", 0)));
			try {
				JSONArray getDialogs = (JSONArray) JSONGetter.getJSON(DataSettings.getSecureHost() + "reg_messaging/load/" + currentExpoId, HttpReqType.GET, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true).key;
				Log.d(TAG, "refreshDialog RESPONSE: " + getDialogs.toString());
				long maxT = 0;
				for (int i = 0; i < getDialogs.length(); i++) {
					JSONObject dialog = (JSONObject) getDialogs.get(i);
					String msgRoom = dialog.getString("discId").replaceAll("'", "''");
					long updT = dialog.getLong("t");
					JSONArray msgs = dialog.getJSONArray("msgs");
					// The first message of each dialog gives the dialog's preview text. Its "in"
					// flag maps to dir 0 for incoming and 1 for outgoing.
					JSONObject last_msg = (JSONObject) msgs.get(0);
					String last_msg_Text = last_msg.getString("msg");
					boolean in = last_msg.getBoolean("in");
					int dir = in ? 0 : 1;
					if (updT > maxT) {
						maxT = updT;
					}
					String toUid = dialog.getString("user_uid").replaceAll("'", "''");
					Log.d(TAG, "load messages toUid: " + toUid + " : " + userUID + " : " + uid);
					// An existing dialog gets new time, text and status 0. who and dir are kept
					// from the first insert.
					SQLiteCursor exists = leadsDbHelper.select("SELECT oid FROM dialogs WHERE oid = '" + msgRoom + "'");
					if (exists.moveToFirst()) {
						leadsDbHelper.exec("UPDATE dialogs SET time = " + updT + ", status = 0, msg = '" + last_msg_Text.replaceAll("'", "''")+ "' WHERE oid = '" + msgRoom + "'");
					} else {
						leadsDbHelper.exec("INSERT INTO dialogs (oid, fromU, who, msg, status, time, dir) VALUES ('" + msgRoom + "', '" + fromU + "', '" + toUid + "', '" + last_msg_Text.replaceAll("'", "''") + "', 0, " + updT + ", " + dir + ")");
					}
					Log.d(TAG, "dialog updated");
					for (int j = 0; j < msgs.length(); j++) {
						JSONObject msg = (JSONObject) msgs.get(j);
						String msgText = msg.getString("msg");
						String slug = msg.getString("slug").replaceAll("'", "''");
						long ts = msg.getLong("t");
						boolean in1 = msg.getBoolean("in");
						int dir1 = in1 ? 0 : 1;
						// Messages are deduplicated by sender and slug. A message sent from this
						// device gets its slug from uploadDialogs, so the server's copy later
						// updates that row instead of adding a second one.
						SQLiteCursor exists1 = leadsDbHelper.select("SELECT slug FROM messages WHERE fromU = '" + fromU + "' AND slug = '" + slug + "'");
						if (exists1.moveToFirst()) {
							leadsDbHelper.exec("UPDATE messages SET time = " + ts + ", dir = " + dir1 + ", msg = '" + msgText.replaceAll("'", "''") + "' WHERE fromU = '" + fromU + "' AND slug = '" + slug + "'");
						} else {
							leadsDbHelper.exec("INSERT INTO messages (slug, fromU, toU, msg, status, time, dir) VALUES ('" + slug + "', '" + fromU + "', '" + toUid + "', '" + msgText.replaceAll("'", "''") + "',0, " + ts + "," + dir1 + ")");
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			uploadDialogs(uid);
		}
	}

	/**
	 * Sends every queued message (status -1) of the signed-in user, or only those to uid, one
	 * request each. When the reply carries a slug, the row gets that slug and status 0, which
	 * takes it out of the queue. Rows with failed sends stay queued for the next cycle.
	 */
	private static void uploadDialogs(String uid){
		String forUser = "";
		if (uid != null) {
			forUser = " AND toU = '" + uid.replaceAll("'", "''") + "'";
		}
		try {
			SQLiteCursor results = leadsDbHelper.select("SELECT msg, toU, id FROM messages WHERE status = -1 AND fromU = '" + userUID.replaceAll("'", "''") + "'" + forUser);
			if (results.moveToFirst()) {
				do {
					String message = results.getString(0);
					String toUid = results.getString(1);
					Long id = results.getLong(2);
					Log.d(TAG, "SEND MESSAGES: " + results.getString(0) + " : " + results.getString(1) + " : " + results.getString(2));
					List<Pair> nvPairs = new ArrayList<Pair>();
					nvPairs.add(new Pair("fromUid", userUID));
					nvPairs.add(new Pair("toUid", toUid));
					nvPairs.add(new Pair("message", message));
					try {
						JSONObject sendMsg = (JSONObject) JSONGetter.getJSON(DataSettings.getSecureHost() + "reg_messaging/send/" + currentExpoId, HttpReqType.GET, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true).key;
						if (!sendMsg.isNull("slug")) {
							String slug = sendMsg.getString("slug");
							leadsDbHelper.exec("UPDATE messages SET slug = '" + slug.replaceAll("'", "''") + "', status = 0 WHERE id = " + id);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} while (results.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues a trimmed message with status -1 and dir 1, then asks for an upload-only message
	 * synch to that peer. Blank messages, a missing user or a closed database store nothing. If a
	 * message synch is already running, the restart is ignored and the message waits for the next
	 * periodic upload.
	 */
	public static void sendMessage(String uid, String message) {
		String trimmed = message.trim();
		if (trimmed.isEmpty()) {
			return;
		}
		synchronized(leadsDbHelperSynchLocker) {
			if (userUID == null) return;
			if (leadsDbHelper == null) return;
			leadsDbHelper.exec("INSERT INTO messages (fromU, toU, msg, status, time, dir) VALUES ('" + userUID.replaceAll("'", "''") + "', '" + (uid != null ? uid.replaceAll("'", "''") : uid) + "', '" + trimmed.replaceAll("'", "''") + "', -1, " + System.currentTimeMillis() + ", 1)");
			restartMessageSynch("uploadDialogs", uid);
		}
	}

	public static void refreshMessaging() {
		restartMessageSynch(null, null);
	}

	public static void refreshMessagingFor(String uid) {
		restartMessageSynch(null, uid);
	}

	/**
	 * Starts a message synch now unless one is running, with startState "uploadDialogs" meaning
	 * upload only. Resetting the token to -1 makes a pending run from the old loop fail its token
	 * check.
	 */
	public static synchronized void restartMessageSynch(String startState, String uid) {
		Log.d(TAG, "restartingsynch messages: " + msgSynchRunning.get());
		if (msgSynchRunning.get() == false) {
			Log.d(TAG, "restartingsynch messages");
			msgSynchId.set(-1);
			scheduler.schedule(new MessageSyncher(-1, startState, uid), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * One pass of the lead synch loop. It runs only if its token matches synchId and no other pass
	 * is running. It then picks a new token and, while holding leadsDbHelperSynchLocker, walks the
	 * download and upload chain. Finally it clears the running flag and schedules the next run
	 * with the new token after 20000 ms on a fresh Timer.
	 */
	static class Syncher extends TimerTask {
		private final int synch_id;
		public Syncher(int synch_id) {
			this.synch_id = synch_id;
		}
		@Override
		public void run() {
			Log.d(TAG, "RESTART SYNCH " + synch_id + " " + synchId.get() + " " + synchRunning.get());
			// A run scheduled by an older loop, or after a logout or restart reset the token,
			// stops here.
			if (synch_id != synchId.get()) return;
			if (synchRunning.getAndSet(true) == true) return;
			for (SynchListener dl : synchListeners) {
				dl.startedSynch();
			}
			Log.d(TAG, "RUNNING SYNCH expoid: " + currentExpoId + " : " + leadsDbHelper);
			// The next token is a random value from 0 to 999 that differs from this run's. It is
			// never -1, so only restartSynch or LogoutTask brings -1 back.
			int next_id = rand.nextInt(1000);
			while (next_id == synch_id) {
				next_id = rand.nextInt(1000);
			}
			synchId.set(next_id);
			Log.d(TAG, "before leadsDbHelperSynchLocker");
			try {
			synchronized(leadsDbHelperSynchLocker) {
				Log.d(TAG, "in leadsDbHelperSynchLocker: " + leadsDbHelper + " : " + currentExpoId + " : " + loggedIn);
				Log.d(TAG, "in leadsDbHelperSynchLocker: " + leadsDbHelper + " : " + currentExpoId + " : " + WITH_FULL_SETTINGS);
				// A full pass needs an open leads database, LOGGED_IN, and either zones or a full
				// base with an expo id.
				if (leadsDbHelper != null && loggedIn == LoggedInState.LOGGED_IN && (currentZones.size() > 0 || WITH_FULL_BASE && currentExpoId != null)) {
					Log.d(TAG, "in IF");
					if (WITH_FULL_BASE && settings != null) {
						Log.d(TAG, "RETRY LOGIN: " + loggingInEmail);
						if (loggingInEmail != null && loggingInPassword != null) {
							loginToServer(loggingInEmail, loggingInPassword, null, loggingInRememberCred, loggingInWithZones);
						}
						// A full-base pass starts at the base download, with a page size of 100
						// and an upload limit of 20, and is offline toward the router unless
						// WITH_LOCAL_ROUTER is set.
						downloadBaseLocal(20, 100, settings.getLong("lastLocalBaseSynch_" + currentExpoId, 0), false, !WITH_LOCAL_ROUTER);
					} else {
						Log.d(TAG, "currentZone: " + currentZones.get(0).id);
						if (loggingInEmail != null && loggingInPassword != null) {
							loginToServer(loggingInEmail, loggingInPassword, null, loggingInRememberCred, loggingInWithZones);
						}
						// Otherwise the pass starts at the rules step with the same sizes.
						downloadBaseRules(20, 100, false, WITH_LOCAL_ROUTER ? false : true);
					}
				} else if (leadsDbHelper != null && currentExpoId != null && (WITH_FULL_SETTINGS)) {
					// Without a login, only the rules step runs, and only when full settings are
					// enabled. downloadExportCols then stops the chain because the state is not
					// LOGGED_IN.
					downloadBaseRules(20, 100, false, WITH_LOCAL_ROUTER ? false : true);
				}
				Log.d(TAG, "out IF");
			}
			} catch (RuntimeException e) {
				// A runtime failure anywhere in the chain is only printed, so the running flag is
				// still cleared and the next run is still scheduled.
				e.printStackTrace();
			}
			Log.d(TAG, "Network synching finished: " + loggedIn + " " + synchListeners.size());
			synchRunning.set(false);
			for (SynchListener dl : synchListeners) {
				dl.finishedSynch();
			}
			Log.d(TAG, "NEXT STEP");
			// Each run creates a new Timer for the next one. setNotLoggedIn cancels the latest
			// Timer, which ends the loop.
			resynchTimer = new Timer();
			resynchTimer.schedule(new Syncher(next_id), 20000);
		}
	}

	/**
	 * Message counterpart of Syncher with the same token and running-flag rules and a 15000 ms
	 * period. Only the first run carries the start state and the peer; every rescheduled run
	 * passes null for both and so only uploads queued messages.
	 */
	static class MessageSyncher extends TimerTask {
		private final int synch_id;
		private final String state;
		private final String to;
		public MessageSyncher(int synch_id, String state, String to) {
			this.synch_id = synch_id;
			this.state = state;
			this.to = to;
		}
		@Override
		public void run() {
			Log.d(TAG, "RESTART MESSAGE SYNCH " + synch_id + " " + msgSynchId.get() + " " + msgSynchRunning.get());
			if (synch_id != msgSynchId.get()) return;
			if (msgSynchRunning.getAndSet(true) == true) return;
			if (dialogListener != null) {
				dialogListener.dStartedSynch();
			}
			Log.d(TAG, "RUNNING MESSAGE SYNCH expoid: " + currentExpoId + " : " + to);
			int next_id = rand.nextInt(1000);
			while (next_id == synch_id) {
				next_id = rand.nextInt(1000);
			}
			msgSynchId.set(next_id);
			Log.d(TAG, "before messaging leadsDbHelperSynchLocker");
			try {
			synchronized(leadsDbHelperSynchLocker) {
				Log.d(TAG, "in messaging leadsDbHelperSynchLocker: " + leadsDbHelper + " : " + currentExpoId + " : " + loggedIn);
				if (leadsDbHelper != null && loggedIn == LoggedInState.LOGGED_IN) {
					Log.d(TAG, "out leadsDbHelper");
					// "uploadDialogs" sends queued messages without a download. Any other state
					// goes through refreshDialogs, which downloads only when a peer is given.
					if ("uploadDialogs".equals(state)) {
						Log.d(TAG, "call uploadDialogs: " + to);
						uploadDialogs(to);
					} else {
						Log.d(TAG, "call refreshDialogs: " + to);
						refreshDialogs(to);
					}
				}
				Log.d(TAG, "out messaging IF");
			}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "messaging synching finished: " + loggedIn + " " + synchListeners.size());
			msgSynchRunning.set(false);
			if (dialogListener != null) {
				dialogListener.dRefresh();	
				dialogListener.dFinishedSynch();
			}
			Log.d(TAG, "NEXT STEP");
			// Rescheduled with a null state and peer, so follow-up runs only upload.
			resynchMsgTimer = new Timer();
			resynchMsgTimer.schedule(new MessageSyncher(next_id, null, null), 15000);
		}
	}

	/**
	 * Monitor guarding the leads database, the zone list and the login transitions. Synch passes
	 * hold it for their whole network chain, so upsertLead and sendMessage wait until a pass ends.
	 * Java monitors are reentrant, so methods called inside a pass can take it again.
	 */
	public static Long leadsDbHelperSynchLocker = new Long(0);

	/**
	 * Background logout. It clears the local session, posts auth/logout, refreshes the synch
	 * listeners, moves to NOT_LOGGED_IN and stops the synch loop. It returns -1 without doing
	 * anything when not logged in and not forced.
	 */
	private static class LogoutTask extends AsyncTask<String, Integer, Integer> {
		private boolean force = false;

		public LogoutTask(boolean force) {
			this.force = force;
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (loggedIn != LoggedInState.LOGGED_IN && !force) {
				return -1;
			}
			// Local state is cleared before the request, so a failed logout request still ends the
			// session on the device.
			locallyLoggedIn = false;
			forgetCookies();
			loginError = null;
			activeScanZone = 0;
			currentZones.clear();
			try {
				Object result = JSONGetter.getJSON(DataSettings.getSecureHost() + "auth/logout", HttpReqType.POST, new ArrayList<Pair>(), -1, -1, true).key;
				Log.d("LOGOUT", "LOGOUT PRESSED: " + result + " " + synchListeners.size());
				if (result instanceof JSONObject) {
					Log.d("LOGOUT", "LOGOUT PRESSED: " + (JSONObject) result);
				}
				for (SynchListener dl : synchListeners) {
					Log.d("LOGOUT", "LOGOUT REFRESH: " + dl);
					dl.refresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Moves to NOT_LOGGED_IN with no error, which also cancels both resynch timers.
			// Cookies are cleared a second time after the request.
			setNotLoggedIn(null);
			forgetCookies();
			// Setting the token to -1 also makes any Syncher run already in flight fail its check,
			// so the loop cannot restart itself.
			synchId.set(-1);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Background login in one of two modes: restoring the saved credential cookies, or sending
	 * email and password (or a member id) to the server. Success is decided by getZones or
	 * pingNexpo through the shared login state, and every failure path ends in setNotLoggedIn with
	 * an error.
	 */
	private static class UserLoginTask extends AsyncTask<String, Boolean, Boolean> {
		private final String email;
		private final String password;
		private final boolean rememberCredentials;
		private final boolean loginWithCookies;
		private final String memberId;
		private final boolean with_zones;

		/**
		 * Cookie-login mode: no credentials, remember set, and no zones flag.
		 */
		UserLoginTask() {
			email = null;
			password = null;
			memberId = null;
			rememberCredentials = true;
			with_zones = false;
			loginWithCookies = true;
		}

		/**
		 * Credential-login mode with the given values.
		 */
		UserLoginTask(String email, String password, String memberId, boolean rememberCredentials, boolean with_zones) {
			this.email = email;
			this.password = password;
			this.memberId = memberId;
			this.rememberCredentials = rememberCredentials;
			this.with_zones = with_zones;
			loginWithCookies = false;
		}

		/**
		 * Runs before doInBackground and moves the state to LOGGING_IN, notifying the listeners.
		 */
		@Override
		protected void onPreExecute() {
			setLoggingIn();
			Log.d(TAG, "UserLoginTask start");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Rebuilds the three credential cookies from preferences, under the secure host
				// without its scheme, with their saved max ages. The cookie login goes on only
				// when all three values exist; otherwise it fails with no error.
				if (loginWithCookies) {
					boolean logged_in = false;
					String cred_email = null;
					if (settings != null) {
						String serialCookie = settings.getString("ak-triple-cred-serial", null);
						long serialCookieMax = settings.getLong("ak-triple-cred-serial__maxAge", 0);
						String emailCookie = settings.getString("ak-triple-cred-email", null);
						long emailCookieMax = settings.getLong("ak-triple-cred-email__maxAge", 0);
						String tokenCookie = settings.getString("ak-triple-cred-token", null);
						long tokenCookieMax = settings.getLong("ak-triple-cred-token__maxAge", 0);
						if (serialCookie != null && emailCookie != null && tokenCookie != null) {
							Log.d(TAG, "msCookieManager: " + msCookieManager);
							if (msCookieManager == null) {
								msCookieManager = new CookieManager();
							}
							try {
								String host = DataSettings.getSecureHost();
								if (host.startsWith("http://")) {
									host = host.substring(7);
								}
								if (host.startsWith("https://")) {
									host = host.substring(8);
								}
								Log.d(TAG, "INIT COOKIE FOR HOST: " + host + " : " + msCookieManager);
								HttpCookie serial = new HttpCookie("ak-triple-cred-serial", serialCookie);
								serial.setMaxAge(serialCookieMax);
								msCookieManager.getCookieStore().add(new URI(host), serial);
								HttpCookie emailC = new HttpCookie("ak-triple-cred-email", emailCookie);
								emailC.setMaxAge(emailCookieMax);
								msCookieManager.getCookieStore().add(new URI(host), emailC);
								HttpCookie token = new HttpCookie("ak-triple-cred-token", tokenCookie);
								token.setMaxAge(tokenCookieMax);
								msCookieManager.getCookieStore().add(new URI(host), token);
								logged_in = true;
								cred_email = emailCookie;
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						}
					}
					Log.d(TAG, "IS LOGGED IN: " + getLoginCode() + " : " + getLoginName() + " : " + settings);
					Log.d(TAG, "TRY LOGIN WITH COOKIES: " + logged_in);
					// Without full settings the zones endpoint decides the login; with them
					// auth/check does. cred_email serves as the id for manager matching.
					if (logged_in) {
						if (WITH_FULL_SETTINGS == false) {
							Log.d(TAG, "TRY LOGIN GET ZONES");
							getZones(null, null, cred_email, true);
						} else {
							pingNexpo(null, null, cred_email, true);
						}
						Log.d(TAG, "IS LOGGED IN: " + getLoginCode() + " : " + getLoginName() + " : " + settings);
						// getZones and pingNexpo never throw from here, so the resulting state is
						// checked. On success the profile saved after the last member login is
						// restored, with missing strings read as "".
						if (loggedIn != LoggedInState.LOGGED_IN) {
							setNotLoggedIn(null);
						} else {
							if (settings != null) {
								userUID = settings.getString(USER_UID_MEM_SETTINGS, null);
								userName = settings.getString(NAME_MEM_SETTINGS, null);
								if (userName == null) {
									userName = "";
								}
								userSurname = settings.getString(SURNAME_MEM_SETTINGS, null);
								if (userSurname == null) {
									userSurname = "";
								}
								userPatronymic = settings.getString(PATRONYMIC_MEM_SETTINGS, null);
								if (userPatronymic == null) {
									userPatronymic = "";
								}
								userCompany = settings.getString(COMPANY_MEM_SETTINGS, null);
								if (userCompany == null) {
									userCompany = "";
								}
								userPosition = settings.getString(POSITION_MEM_SETTINGS, null);
								if (userPosition == null) {
									userPosition = "";
								}
							}
						}
					} else {
						setNotLoggedIn(null);
					}
				} else {
					Log.d(TAG, "TRYING TO LOGIN TO NEXPO");
					List<Pair> nvPairs = new ArrayList<Pair>();
					Object loginResult = null;
					// Email and password go to the login URL with the device id. Without them, an
					// expo must be set for the member id to be posted to that expo's user-data
					// URL. Otherwise loginResult stays null and the login fails as
					// INVALID_RESPONSE.
					if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
						nvPairs.add(new Pair("email", email));
						nvPairs.add(new Pair("pass", password));
						nvPairs.add(new Pair("devid", DataSettings.getAndroidId()));
						Log.d(TAG, "LOGIN TO: " + DataSettings.getServerLogin());
						loginResult = JSONGetter.getJSON(DataSettings.getServerLogin(), HttpReqType.POST, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true).key;
					} else if (currentExpoId != null){
						nvPairs.add(new Pair("memberId", memberId));
						nvPairs.add(new Pair("devid", DataSettings.getAndroidId()));
						loginResult = JSONGetter.getJSON(DataSettings.getServerUserData(currentExpoId), HttpReqType.POST, nvPairs, LOGIN_TIMEOUT, LOGIN_TIMEOUT, true).key;
					}
					if (loginResult == null || !(loginResult instanceof JSONObject)) {
						setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
					} else {
						JSONObject userJSON = (JSONObject) loginResult;
						Log.d(TAG, "GOT LOGIN RESPONSE");
						// A reply with status is an account login: status 0 with a temptoken
						// succeeds, and anything else means INVALID_CREDENTIALS.
						if (!userJSON.isNull("status")) {
							int status = -1;
							Iterator<String> temp = userJSON.keys();
							while (temp.hasNext()) {
								String key = temp.next();
								Log.d(TAG, "LOGIN RESPONSE KEY " + key);
							}
							status = userJSON.getInt("status");
							if (status == 0 && userJSON.has("temptoken")) {
								Log.d(TAG, "GOOD STATUS: " + with_zones);
								// Old credential cookies are dropped before the temptoken request,
								// so only the new ones can be persisted.
								forgetCookies();
								if (with_zones) {
									getZones(userJSON.getString("temptoken"), email, email, rememberCredentials);
								} else {
									pingNexpo(userJSON.getString("temptoken"), email, email, rememberCredentials);
								}
							} else {
								setNotLoggedIn(LoginErrors.INVALID_CREDENTIALS);
							}
						} else if (!userJSON.isNull("userdata")) {
							// A reply with userdata is a member login. It must carry a
							// fivesectoken to proceed; with only nexpoAjaxLoginToken the session
							// is logged out and RETRY is reported, and anything else is
							// INVALID_CREDENTIALS.
							if (!userJSON.isNull("fivesectoken")) {
								Object personalData = ((JSONObject)userJSON.get("userdata")).get("personalData");
								userUID = ((JSONObject)userJSON.get("userdata")).getString("uniqueId");
								Log.d(TAG, "Logging user with id: " + userUID);
								if (personalData != null) {
									userName = "";
									userSurname = "";
									userPatronymic = "";
									userCompany = "";
									userPosition = "";
									// opt gives null for a missing key, which leaves the field empty.
									Object name = ((JSONObject) personalData).opt("name");
									if (name != null)
										userName = name.toString();
									name = ((JSONObject) personalData).opt("surname");
									if (name != null)
										userSurname = name.toString();
									name = ((JSONObject) personalData).opt("patronymic");
									if (name != null)
										userPatronymic = name.toString();
									// The company name is read for the selected language and the
									// position from position.other, both from the first company.
									// Any missing piece ends the block through the empty catch,
									// keeping the values set so far.
									name = ((JSONObject) personalData).get("companies");
									if (name != null) {
										try {
											name = ((JSONObject) ((JSONArray) name).get(0)).get("name");
											if (name != null)
												name = ((JSONObject) name).get(DataSettings.getSelectedLanguage());
											if (name != null)
												userCompany = ((JSONObject) name).get("str").toString();
											name = ((JSONObject) ((JSONArray) ((JSONObject) personalData).get("companies")).get(0)).get("position");
											if (name != null)
												userPosition = ((JSONObject) name).get("other").toString();
										} catch (Exception e) {

										}

									}
								}
								// The login name from the reply serves as both the token email and
								// the manager id.
								String username = userJSON.getString("login");
								if (with_zones) {
									getZones(userJSON.getString("fivesectoken"), username, username, rememberCredentials);
								} else {
									pingNexpo(userJSON.getString("fivesectoken"), username, username, rememberCredentials);
								}
								Log.d(TAG, "GOOD STATUS: " + loggedIn + " : " + settings);
								// The profile and member code are persisted only after the zones
								// or auth/check step reached LOGGED_IN.
								if (loggedIn == LoggedInState.LOGGED_IN && settings != null) {
									SharedPreferences.Editor editor = settings.edit();
									editor.putString(LOGIN_CODE_SETTINGS, memberId);
									editor.putString(USER_UID_MEM_SETTINGS, userUID);
									editor.putString(NAME_MEM_SETTINGS, userName);
									editor.putString(SURNAME_MEM_SETTINGS, userSurname);
									editor.putString(PATRONYMIC_MEM_SETTINGS, userPatronymic);
									editor.putString(COMPANY_MEM_SETTINGS, userCompany);
									editor.putString(POSITION_MEM_SETTINGS, userPosition);
									editor.commit();
								}
								Log.d(TAG, "GOOD STATUS: " + getLoginCode() + " : " + getLoginName());
							} else if (!userJSON.isNull("nexpoAjaxLoginToken")) {
								// A forced logout, then RETRY as the reported error.
								logout(true);
								setNotLoggedIn(LoginErrors.RETRY);
							} else {
								setNotLoggedIn(LoginErrors.INVALID_CREDENTIALS);
							}
						} else {
							setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
						}
					}
				}
			} catch (IOException  e) {
				e.printStackTrace();
				// Only connection failures of the login request itself get here. With the local
				// router enabled, no local login yet and zones requested, the credentials are kept
				// for later retries and the router login is tried. An earlier local login keeps
				// the session logged in, and otherwise NO_CONNECTION is reported.
				if (WITH_LOCAL_ROUTER && locallyLoggedIn == false && with_zones) {
					loggingInEmail = email;
					loggingInPassword = password;
					loggingInRememberCred = rememberCredentials;
					loggingInWithZones = with_zones;
					Log.d(TAG, "SHOULD LOGIN LOCALLY");
					getZonesLocal(email, password);
				} else if (locallyLoggedIn) {
					setLoggedIn();
				} else {
					setNotLoggedIn(LoginErrors.NO_CONNECTION);
				}
			} catch (Exception e) {
				// Any other failure, including an unexpected reply type, is reported as
				// INVALID_RESPONSE.
				e.printStackTrace();
				setNotLoggedIn(LoginErrors.INVALID_RESPONSE);
			}
			// The result is unused; onPostExecute does nothing with it.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
		}

		@Override
		protected void onCancelled() {
			setNotLoggedIn(null);
		}
	}
}
