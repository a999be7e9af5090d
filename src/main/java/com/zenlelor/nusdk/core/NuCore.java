package com.zenlelor.nusdk.core;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Core of the NuSDK: opens the session with the NuSDK server, keeps what the server gave (game
 * id and key, AdMob id, the directory of module servers) and forwards the owner activity's
 * lifecycle to the modules. Every module waits for isInitSuccessfull() before it talks to its
 * server.
 */
public class NuCore {

    /**
     * What the game tells the core about itself.
     */
    public static class ConfigInfo {
        public final Class<?> MAIN_ACTIVITY;
        public final int MAIN_ICON;
        public final String VERSION;
        public final String APP_ID;
        public final Config.eMarket MARKET;

        public ConfigInfo(Class<?> mainActivity, int mainIcon, String version, String appId, Config.eMarket market) {
            MAIN_ACTIVITY = mainActivity;
            MAIN_ICON = mainIcon;
            VERSION = version;
            APP_ID = appId;
            MARKET = market;
        }
    }

    /**
     * The server directory the NuSDK server sent at init: one URL per module key.
     */
    public static class Servers {
        private static final Map<String, String> urls = new HashMap<String, String>();

        /**
         * @return the URL of the module server with that key, or null when the directory has none
         */
        public static String getServerUrl(String sdrKey) {
            synchronized (urls) {
                return urls.get(sdrKey);
            }
        }
    }

    /** Resource holding the address of the NuSDK server. */
    private static final String SETTINGS = "/servers.properties";
    private static final String DOMAIN = "NuCore";

    private static ConfigInfo configInfo = null;
    private static Activity ownerActivity = null;
    private static NuListener listener = null;
    private static volatile boolean bInitSuccess = false;
    private static boolean bTestMode = false;
    private static String sessionId = "";
    private static int gameId = 0;
    private static String gameKey = "";
    private static String adMobId = "";

    /**
     * Contacts the NuSDK server on a thread of its own. The listener hears CoreInitSuccess, or
     * onError when the server cannot be reached or its answer cannot be read, on the UI thread.
     */
    public static void init(ConfigInfo config, Activity activity, NuListener nuListener) {
        configInfo = config;
        ownerActivity = activity;
        listener = nuListener;
        bInitSuccess = false;
        LiveTuningUpdateManager.setDirectories(activity);

        new Thread("NuSdk.Core") {
            @Override
            public void run() {
                String details;
                try {
                    String url = readSetting("nusdk.server") + "?appid=" + URLEncoder.encode(configInfo.APP_ID, "UTF-8")
                            + "&version=" + URLEncoder.encode(configInfo.VERSION, "UTF-8") + "&market=" + configInfo.MARKET;
                    WebConnection connection = new WebConnection();
                    connection.sendRequest(url);
                    connection.waitForServerResponse();
                    if (connection.getError() == WebConnection.NO_ERROR) {
                        readInitResponse(new JSONObject(connection.getResponseBody()));
                        bInitSuccess = true;
                        notifyListener(new CoreEvents.CoreInitSuccess());
                        return;
                    }
                    details = "NuCore.init : the server answered with error " + connection.getError() + ".";
                } catch (Exception ex) {
                    details = "NuCore.init : " + ex;
                }
                notifyErrorListener(new NuError("Initialize", "NuCore could not be initialized.", details, DOMAIN));
            }
        }.start();
    }

    private static String readSetting(String name) throws Exception {
        Properties settings = new Properties();
        InputStream in = NuCore.class.getResourceAsStream(SETTINGS);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return settings.getProperty(name);
    }

    private static void readInitResponse(JSONObject response) throws Exception {
        sessionId = response.getString("session_id");
        gameId = response.getInt("game_id");
        gameKey = response.getString("game_key");
        adMobId = response.optString("admob_id", "");
        bTestMode = response.optBoolean("test_mode", false);

        JSONObject servers = response.getJSONObject("servers");
        synchronized (Servers.urls) {
            Servers.urls.clear();
            for (Iterator<?> keys = servers.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                Servers.urls.put(key, servers.getString(key));
            }
        }
    }

    private static void notifyListener(final NuNotifyEvent event) {
        if (listener != null && ownerActivity != null) {
            final NuListener target = listener;
            ownerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    target.onNotify(event);
                }
            });
        }
    }

    /**
     * Hands a module's error to the game's listener on the UI thread; without a listener it is
     * only logged.
     */
    public static void notifyErrorListener(final NuError error) {
        UtilLog.w(error.getDomain(), error.getName() + ": " + error.getDetails());
        if (listener != null && ownerActivity != null) {
            final NuListener target = listener;
            ownerActivity.runOnUiThread(new Runnable() {
                public void run() {
                    target.onError(error);
                }
            });
        }
    }

    public static boolean isInitSuccessfull() {
        return bInitSuccess;
    }

    public static boolean isTestMode() {
        return bTestMode;
    }

    public static ConfigInfo getConfigInfo() {
        return configInfo;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static int getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static String getAdMobID() {
        return adMobId;
    }

    /**
     * @return the key under which the server directory lists the module's server
     */
    public static String getSdrKeyForModuleId(Config.eNuModule module) {
        switch (module) {
            case AdBar:
                return "nab";
            case AlertWindow:
                return "naw";
            default:
                return "nse";
        }
    }

    public static String getServerUrl(String sdrKey) {
        return Servers.getServerUrl(sdrKey);
    }

    // Lifecycle of the owner activity

    public static void onStart(Activity activity) {
        // Nothing to do: the modules follow onResume and onPause.
    }

    public static void onRestart(Activity activity) {
        // Nothing to do: the modules follow onResume and onPause.
    }

    /**
     * The resumed activity owns the alerts; a layout given here takes the ad bar.
     */
    public static void onResume(Activity activity, RelativeLayout layout) {
        AlertWindow.changeOwner(activity);
        if (layout != null)
            AdBar.reload(layout);
        AdBar.pauseAdvert(false);
    }

    public static void onPause(Activity activity) {
        AdBar.pauseAdvert(true);
    }

    public static void onStop(Activity activity) {
        // Nothing to do: the modules follow onResume and onPause.
    }

    /**
     * When the activity given to init goes, the ad bar and the alerts go with it.
     */
    public static void onDestroy(Activity activity) {
        if (activity == ownerActivity) {
            AdBar.stop();
            AlertWindow.stopAll();
        }
    }
}
