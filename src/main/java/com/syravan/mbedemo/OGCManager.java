package com.syravan.mbedemo;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Client of the OGC (online game center) server. Each request is a form post through
 * WebDownloaderIntemediary to the server found by findAvailableServer; the server answers with a
 * JSON object carrying error_id (0 for success), error_message and the request's data. Every
 * answer goes to OGC.OGCRequestCompleted, which runs the next step of the current process. A
 * request whose connection is lost is sent once more; a second loss goes to OGC.OGCRequestFailed.
 */
public class OGCManager {

	/** Values of ogcMgrState; WebDownloader writes OGC_STATE_ERROR when a download fails. */
	public static final int OGC_STATE_IDLE = 0;
	public static final int OGC_STATE_BUSY = 1;
	public static final int OGC_STATE_DONE = 2;
	public static final int OGC_STATE_ERROR = 3;

	/** error_id the server sends for a wrong user name or password. */
	public static final int ERROR_AUTHENTICATION = 1;
	/** getErrorCode() when no OGC server answered. */
	public static final int ERROR_CONNECTION = -1;

	/** Resource holding the OGC server addresses. */
	private static final String SETTINGS = "/servers.properties";

	public static boolean bConnectionFailedOnce = false;
	public static boolean m_connection_active = false;
	public static boolean m_bInitDone = false;
	public static String m_strSecretKey = new String(OGC.ogcSecretKey);
	public static int ogcMgrState = OGC_STATE_IDLE;
	public static WebDownloaderIntemediary wdlInt = new WebDownloaderIntemediary();

	private static String strServerUrl = null;
	private static int nStatus = WebDownloader.NULS_STATUS_IDLE;
	private static int nErrorCode = 0;

	public OGCManager() {
	}

	/**
	 * @return the NULS_STATUS_* code of the last request
	 */
	public static int getStatus() {
		return nStatus;
	}

	public static int getState() {
		return ogcMgrState;
	}

	/**
	 * @return the error_id of the last answer, ERROR_CONNECTION when no server answered, 0 after
	 *         success
	 */
	public static int getErrorCode() {
		return nErrorCode;
	}

	/**
	 * Picks the first server of the setting ogc.servers that answers.
	 */
	public static void findAvailableServer(int gameId) {
		begin();
		String[] urls = readServers();
		for (int i = 0; i < urls.length && i < OGC.MAX_URLS; i++) {
			String url = urls[i].trim();
			if (WebDownloaderIntemediary.wdlGetPage(url + "/ping?game_id=" + gameId)) {
				WebDownloaderIntemediary.wdlGetReadData();
				strServerUrl = url;
				ogcMgrState = OGC_STATE_DONE;
				OGC.OGCRequestCompleted(0, 0, "", null);
				return;
			}
		}
		strServerUrl = null;
		nStatus = WebDownloader.NULS_STATUS_FAILURE;
		nErrorCode = ERROR_CONNECTION;
		ogcMgrState = OGC_STATE_ERROR;
		m_connection_active = false;
		OGC.OGCRequestCompleted(0, ERROR_CONNECTION, "No OGC server answered", null);
	}

	public static void requestInit(int gameId, String platformId) {
		send(100, "init", "game_id=" + gameId + "&platform_id=" + encode(platformId));
	}

	public static void login(String sessionId, String username, String password, int gameId, String secretKey, String platformId, boolean autoLogin) {
		send(1, "login", "username=" + encode(username) + "&password=" + encode(password) + "&game_id=" + gameId
				+ "&secret_key=" + encode(secretKey) + "&platform_id=" + encode(platformId) + "&auto_login=" + autoLogin
				+ (sessionId != null ? "&session_id=" + encode(sessionId) : ""));
	}

	public static void logout(String sessionId, int gameId) {
		send(2, "logout", "session_id=" + encode(sessionId) + "&game_id=" + gameId);
	}

	public static void registerUser(int gameId, String username, String password, String email, String firstName, String lastName) {
		send(3, "register", "game_id=" + gameId + "&username=" + encode(username) + "&password=" + encode(password)
				+ "&email=" + encode(email) + "&first_name=" + encode(firstName) + "&last_name=" + encode(lastName));
	}

	public static void forgotPassword(int gameId, String email, String username, String language) {
		send(4, "forgot_password", "game_id=" + gameId + "&email=" + encode(email) + "&username=" + encode(username)
				+ "&language=" + encode(language));
	}

	public static void getUserProfileData(String sessionId, int gameId) {
		send(13, "profile", "session_id=" + encode(sessionId) + "&game_id=" + gameId);
	}

	/**
	 * @param prefs row 0 the profile ids, row 1 their values
	 * @param replaceAll true to drop the preferences the server keeps and that prefs leaves out
	 */
	public static void updatePreferences(String sessionId, int gameId, String[][] prefs, boolean replaceAll) {
		StringBuilder form = new StringBuilder("session_id=" + encode(sessionId) + "&game_id=" + gameId + "&replace_all=" + replaceAll);
		for (int i = 0; i < prefs[0].length; i++)
			form.append("&pref_").append(encode(prefs[0][i])).append('=').append(encode(prefs[1][i]));
		send(7, "preferences", form.toString());
	}

	public static void postScore(String sessionId, int gameId, int leaderboardId, int score, String metadata) {
		send(6, "score", "session_id=" + encode(sessionId) + "&game_id=" + gameId + "&leaderboard_id=" + leaderboardId
				+ "&score=" + score + "&metadata=" + encode(metadata));
	}

	/**
	 * Fetches url, such as a leaderboard of the server's leaderboard_cdn, and hands the outcome to
	 * OGC.OGCGetRequestCompleted.
	 *
	 * @return the bytes the server returned, or null
	 */
	public static byte[] UploadProfile(String url) {
		begin();
		byte[] data = WebDownloaderIntemediary.wdlGetPage(url) ? WebDownloaderIntemediary.wdlGetReadData() : null;
		nStatus = data != null ? WebDownloader.NULS_STATUS_LEADER_DATA : WebDownloader.NULS_STATUS_LEADER_FAIL;
		ogcMgrState = data != null ? OGC_STATE_DONE : OGC_STATE_ERROR;
		nErrorCode = data != null ? 0 : ERROR_CONNECTION;
		m_connection_active = false;
		OGC.OGCGetRequestCompleted(nErrorCode, data != null ? "" : "Could not fetch " + url);
		return data;
	}

	private static void begin() {
		m_connection_active = true;
		ogcMgrState = OGC_STATE_BUSY;
		nStatus = WebDownloader.NULS_STATUS_BUSY;
		nErrorCode = 0;
	}

	private static void send(int requestType, String action, String form) {
		begin();
		byte[] data = null;
		if (strServerUrl != null && WebDownloaderIntemediary.wdlPostPage(strServerUrl + "/" + action, form.getBytes()))
			data = WebDownloaderIntemediary.wdlGetReadData();

		JSONObject answer = null;
		try {
			answer = new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			// lost connection or unreadable answer
		}

		if (answer == null) {
			nStatus = WebDownloader.NULS_STATUS_FAILURE;
			nErrorCode = ERROR_CONNECTION;
			ogcMgrState = OGC_STATE_ERROR;
			if (!bConnectionFailedOnce) {
				bConnectionFailedOnce = true;
				send(requestType, action, form);
			} else {
				new OGC().OGCRequestFailed(new OGCManager(), requestType);
			}
			return;
		}

		int errorId = answer.optInt("error_id", 0);
		nErrorCode = errorId;
		nStatus = statusFor(requestType, errorId);
		ogcMgrState = OGC_STATE_DONE;
		// OGC runs no further step after an error, so the process ends here
		m_connection_active = errorId == 0;
		if (requestType == 100)
			m_bInitDone = errorId == 0;
		OGC.OGCRequestCompleted(requestType, errorId, answer.optString("error_message", ""), toHashtable(answer));
	}

	private static int statusFor(int requestType, int errorId) {
		boolean ok = errorId == 0;
		switch (requestType) {
			case 1:
				if (ok)
					return WebDownloader.NULS_STATUS_LOGIN_SUCCESSFUL;
				return errorId == ERROR_AUTHENTICATION ? WebDownloader.NULS_STATUS_AUTHENICATION_FAILURE : WebDownloader.NULS_STATUS_FAILURE;
			case 2:
				return ok ? WebDownloader.NULS_STATUS_LOGGED_OUT : WebDownloader.NULS_STATUS_FAILURE;
			case 3:
				return ok ? WebDownloader.NULS_STATUS_CREATE_SUCCESSFUL : WebDownloader.NULS_STATUS_CREATE_FAILURE;
			case 4:
				return ok ? WebDownloader.NULS_STATUS_RECOVER_SUCCESSFUL : WebDownloader.NULS_STATUS_RECOVER_FAILURE;
			case 6:
				return ok ? WebDownloader.NULS_STATUS_LEADER_SUCCESSFUL : WebDownloader.NULS_STATUS_LEADER_FAIL;
			case 7:
				return ok ? WebDownloader.NULS_STATUS_PREFERENCE_SUCCESSFUL : WebDownloader.NULS_STATUS_PREFERENCE_FAILURE;
			case 13:
				return ok ? WebDownloader.NULS_STATUS_LEADER_OK : WebDownloader.NULS_STATUS_FAILURE;
			default:
				return ok ? WebDownloader.NULS_STATUS_IDLE : WebDownloader.NULS_STATUS_FAILURE;
		}
	}

	/**
	 * The answer's values as OGC reads them: text, with profile_info as a table keyed by Integer.
	 */
	private static Hashtable<String, Object> toHashtable(JSONObject answer) {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		for (Iterator<?> keys = answer.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			JSONObject profile = answer.optJSONObject(key);
			if (profile != null) {
				Hashtable<Integer, String> profileTable = new Hashtable<Integer, String>();
				for (Iterator<?> ids = profile.keys(); ids.hasNext();) {
					String id = (String) ids.next();
					profileTable.put(Integer.valueOf(id), profile.optString(id));
				}
				table.put(key, profileTable);
			} else {
				table.put(key, answer.optString(key));
			}
		}
		return table;
	}

	private static String[] readServers() {
		Properties settings = new Properties();
		try {
			InputStream in = OGCManager.class.getResourceAsStream(SETTINGS);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings.getProperty("ogc.servers", "").split(",");
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
