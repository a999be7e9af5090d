package com.zenlelor.nusdk.adbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.tapjoy.NuTapjoy;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;
import com.tapjoy.TapjoyDisplayAdNotifier;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;

/**
* 
* @class AdBar
* @brief
* 
*        <h4>main interface for the ad bar</h4>
*        <p>
*        this class is in charge of :
*        <ul>
*        <li>connecting to the server and downloading the list of ads (id,
*        html & timeout) in json format</li>
*        <li>creating an instance of the Google AdMob view</li>
*        <li>creating an instance of the Namco cross view</li>
*        <li>checking for an available network</li>
*        <li>pausing/resuming the ad</li>
*        </ul>
*        </p>
*        <h4>the code snippet below displays the usage of the AdBar</h4>
* 
* 
*        layout = (RelativeLayout) findViewById(R.id.adLayout);
*        AdBar.init(this, layout);
*        AdBar.enableGto(true);
*        AdBar.setClientGto(120);
*        AdBar.start();
*        AdBar.setAdVisible(true); // show the AdBar
*        AdBar.setAdVisible(false); // hide the AdBar
*        <p>
*        <h5>controlling the visibility of the AdBar :</h5>
*        <ul>
*        <li>the visibility is controlled with setAdVisible(boolean)</li>
*        <li>you may get the current visibility state of AdBar using
*        isAdVisible()</li>
*        </ul>
*        </p>
*        <h5>GTO :</h5>
*        <p>
*        <ul>
*        <li>when GTO is enabled with enableGto(true) and the GTO time has
*        expired, the server configuration is reloaded and the ad is run
*        again</li>
*        <li>the client GTO (setClientGto(int), in seconds) is used unless it
*        is -1, in that case the server GTO is used</li>
*        <li>GTO is disabled by default</li>
*        </ul>
*        </p>
*/
public final class AdBar {
    
    /**
     * @class AdAlign
     * 
     * @brief
     * 
     *        flags for the position of the AdBar view
     * 
     * 
*/
    public static class AdAlign {
        /**
         * Bit flags meant to be OR-ed together. setPosition checks TOP before BOTTOM and LEFT
         * before RIGHT, so TOP|BOTTOM aligns to the top. With neither LEFT nor RIGHT set, the bar
         * is centered horizontally.
         */
        public static final int TOP = 1;
        public static final int BOTTOM = 2;
        public static final int LEFT = 4;
        public static final int RIGHT = 8;
    }

    // ad source ids given by the server
    private static final int AD_iAd = 2;
    /**
     * These ids come from the "adid" field of the server config. loadAd treats any id of AD_Namco
     * or more as a Namco ad, and ids from AD_TapJoy up to 99 as TapJoy.
     */
    private static final int AD_AdMob = 3;
    private static final int AD_TapJoy = 4;
    private static final int AD_Namco = 100;

    private static final String AD_SESSION_ID_KEY = "x-nad-sessionid";
    private static final String AD_TIMEOUT_KEY = "x-nad-timeout";
    private static final String AD_ERROR_KEY = "x-nad-error";
    private static final String AD_LUAD_KEY = "x-nad-luad";
    private static final String AD_SOURCE_KEY = "x-nad-adsource";
    private static final String AD_GTO_KEY = "x-nad-gto";

    /**
     * Size in dp, 0 until init sets 320x50. Every use multiplies by nPhoneDensity to get pixels.
     */
    private static int MAX_WIDTH;
    private static int MAX_HEIGHT = 50;
    /**
     * In milliseconds. setAdStart falls back to it when the timeout of the current ad cannot be
     * read.
     */
    private static final int AD_DEFAULT_REFRESH_TIME = 10000;
    private static Object userListenerLock = new Object();
    static RelativeLayout parentLayout;
    static AdLayout adLayoutad;
    static AdView googleAdMobView = null;
    static AdRequest adRequest = null;
    static View tjAdView = null;
    static WebView namcoCrossView = null;
    private static String strServerUrl = "";
    private static String strLoadedResponse = "";
    /**
     * Stays -1 until an ad source is chosen. While it is -1, refreshVisibility keeps the bar
     * invisible whatever bVisible says.
     */
    static int nLoadedAdType = -1;
    private static boolean bMustReloadServerConfig = true;
    private static int nErrorID = -1;
    private static int nLuad = 0;
    private static long lServerGTO = 0;
    private static long lGTOStartTime = System.currentTimeMillis();
    /**
     * In milliseconds. -1 means the server GTO is used. 0, the value after reset, gives a GTO of
     * 0, and then expiry never triggers.
     */
    private static long lClientGTO = 0;
    private static boolean bEnableGTO = false;
    private static Integer[] adID = null;
    static String[] adHtml = null;
    private static Integer[] adTimeout = null;
    /**
     * -1 means no ad has been shown yet. The ad thread then shows the first entry at once, without
     * waiting for nadRefresh.
     */
    static int nCurrentadIndex = -1;
    private static int nadRefresh = 0;
    /**
     * ladStart is when the current ad was started. Setting it to 0 makes the refresh test pass on
     * the next tick, so the next ad comes early.
     */
    static long ladStart = 0;
    /**
     * Holds a start timestamp while an ad is loading and 0 otherwise. The ad thread does not
     * rotate while it is nonzero.
     */
    private static long ladLag = 0;
    static boolean bLoadedAtLeastOnce = false;
    static boolean bVisible = false;
    static boolean bDisable = false;
    static boolean bLoadConfigError = false;
    /**
     * 12 is LEFT|RIGHT with no vertical flag. init replaces it through
     * setAdProperties(AdAlign.BOTTOM).
     */
    private static int nCurrentadRule = 12;
    private static boolean bPausead = false;
    private static Thread adThread = null;
    private static boolean bAdvertAlive = true;
    static boolean bWaitForAdMobCompletion = false;
    private static boolean isEncryptionEnabled = false;
    private static WebConnection webConnection = null;
    private static WebConnection webConnectionForEvents = null;
    private static int m_nXOffset = 0;
    private static int m_nYOffset = 0;
    private static boolean bUseRelativePosition = true;
    private static boolean bDownloadedServerConfig = false;
    static float nPhoneDensity = 1.0f;
    private static String strServerResponse = null;
    private static Map<String, List<String>> mapServerHeaders = null;
    private static String strEncryptionKey = "";
    private static boolean bInitNamcoAd = false;
    private static boolean bInitAdMob = false;
    private static String m_adMobID = "";
    /**
     * A Handler is bound to the looper of the thread that creates it. reset replaces it with one
     * on the main looper, so posts go to the thread of the views even after the ad thread ran it.
     */
    static Handler mHandler = new Handler();
    static Activity parentActivity = null;

    private AdBar() {
    };

    // *************************************************************************
    // PUBLIC INTERFACE METHODS
    // *************************************************************************

    /**
     * initialize the AdBar view with a given google-admob id
     * 
     * <p>
     * <b>example:</b>
     * 
     * <pre>
     * AdBar.initWithOverride(this, layout, googleAdMobID);
     * </pre>
     * </p>
     * 
     * @param activity
     *            current parent activity
     * @param layout
     *            layout view which contains the AdBar
     */
    public static NuError initWithOverride(Activity activity,
            RelativeLayout layout, String googleAdMobID) {

        NuError error = null;
        // Get all the IDs for AdMob.
        m_adMobID = NuCore.getAdMobID();

        // overrides the google ad mob id
        if (googleAdMobID != null && googleAdMobID.length() > 0)
            m_adMobID = googleAdMobID;

        // Uses the AdBar server url from NuCore, with density auto.
        error = init(activity, layout,
                NuCore.getServerUrl(NuCore
                        .getSdrKeyForModuleId(Config.eNuModule.AdBar)), true,
                NuCore.isTestMode());
        return error;
    }

    /**
     * initialize the AdBar view
     * 
     * <b>example:</b>
     * 
     * <pre>
     * layout = (RelativeLayout) findViewById(R.id.adLayout);
     * AdBar.init(this, layout);
     * </pre>
     * 
     * @param activity
     *            current parent activity
     * @param layout
     *            layout view which contains the AdBar
     */
	public static NuError init(Activity activity, RelativeLayout layout) {

		NuError error = null;
		// Get all the IDs for ad mob
        m_adMobID = NuCore.getAdMobID();

		error = init(activity, layout,
				NuCore.getServerUrl(NuCore
						.getSdrKeyForModuleId(Config.eNuModule.AdBar)), true,
				NuCore.isTestMode());

		return error;
	}
	
    /**
     * this method contains the initialization of the view.
     * 
     * @param activity
     *            current parent activity
     * @param layout
     *            layout view which contains the AdBar
     * @param url
     *            url of the server which gives the ads
     * @param auto
     *            use the density of the phone, otherwise density 1
     * @param isTestMode
     *            test mode flag
     */
    private static NuError init(Activity activity, RelativeLayout layout,
            String url, boolean auto, boolean isTestMode) {

        // reset runs first so a repeated init starts from the defaults and stops the connections
        // of a previous run. Each failed check below overwrites error, so the returned and
        // reported error is the last one found, and initialization goes on after a failed check,
        // except a null layout, which returns at once.
        NuError error = null;

        // reset all of the previous properties
        reset();

        UtilLog.d("NAB_DEBUG",
                "Initializing with url=" + url
                        + ", align=BOTTOM (Default), use auto denisity="
                        + auto);

        // check the incoming properties
        if (activity == null) {
            String strDetails = "AdBar.init : Activity is null.";
            error = new AdBarErrors.Initialize(strDetails);
        }
        parentActivity = activity;

        if (layout == null) {
            String strDetails = "AdBar.init : Layout is null.";
            error = new AdBarErrors.Initialize(strDetails);
            NuCore.notifyErrorListener(error);
            return error;
        }

        // The bar of a previous init leaves its parent.
        if (adLayoutad != null && adLayoutad.getParent() instanceof ViewGroup)
            ((ViewGroup) adLayoutad.getParent()).removeView(adLayoutad);
        adLayoutad = new AdLayout(layout.getContext());
        adLayoutad.setBackgroundDrawable(null);
        parentLayout = layout;

        if (url == null) {
            String strDetails = "AdBar.init : URL is null.";
            error = new AdBarErrors.Initialize(strDetails);
        } else if (url.length() <= 0) {
            String strDetails = "AdBar.init : URL is empty.";
            error = new AdBarErrors.Initialize(strDetails);
        }
        // Stored even when reported as null or empty.
        strServerUrl = url;

        // Example: at density 2.0 the 320x50 dp bar becomes 640x100 pixels.
        MAX_WIDTH = 320;
        MAX_HEIGHT = 50;

        if (!auto) {
            nPhoneDensity = 1.0f;
            // This writes into the DisplayMetrics of the context's resources, not only into this
            // class.
            adLayoutad.getContext().getResources().getDisplayMetrics().density = 1.0f;
        } else {
            nPhoneDensity = adLayoutad.getContext().getResources()
                    .getDisplayMetrics().density;
        }
        // Before we size it.
        setAdProperties(AdAlign.BOTTOM);
        // Kept hidden until refreshVisibility finds a loaded ad type.
        adLayoutad.setVisibility(View.INVISIBLE);

        // add the internal views both namco & admob
        initNamcoAd();
        // These only set flags. The views are created later on the ad thread in initializeObjects.
        initAdMob(isTestMode);

        // Encryption is on after every init. disableEncryption turns it off again, including on
        // connections that already exist.
        enableEncryption(NuCore.getGameKey());

		if (error != null)
			NuCore.notifyErrorListener(error);

		return error;
	}

    private static void initNamcoAd() {
        bInitNamcoAd = true;
    }

    private static void initAdMob(boolean _isTestMode) {
        bInitAdMob = true;
        m_adMobID = NuCore.getAdMobID();
        AdMobInfo.UNIT_ID = m_adMobID;
        adRequest = new AdRequest();
    }

    /**
     * Method used in case you use custom encryption methods. This method will
     * use the passed string as the key of the encryption of the web
     * connections.
     * 
     * @param strKey
     *            encryption key
     */
    public static void enableEncryption(String strKey) {
        // A null or empty key is only reported. It is still stored and encryption is still turned
        // on. The key is applied in initializeEncryption, which pads or cuts it to 16 characters.
        if (strKey == null) {
            String strDetails = "AdBar.enableEncryption : Key is null.";
            NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter(
                    strDetails));
        } else if (strKey.length() <= 0) {
            String strDetails = "AdBar.enableEncryption : Key is empty.";
            NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter(
                    strDetails));
        }

        strEncryptionKey = strKey;
        isEncryptionEnabled = true;
    }

    /**
     * Method used in case you DON'T use custom encryption methods.
     */
    public static void disableEncryption() {
        isEncryptionEnabled = false;

        if (webConnection != null) {
            webConnection.enableEncryption(false);
        }

        if (webConnectionForEvents != null) {
            webConnectionForEvents.enableEncryption(false);
        }
    }

    /**
     * start the AdBar. the start will create a thread which checks the
     * availability of the network and the GTO, downloads the ad configuration
     * from the server and shows the ads while the AdBar is visible.
     * <b>example:</b>
     * 
     * <pre>
     * AdBar.start();
     * </pre>
     */
    public static NuError start() {

        NuError error = null;
        // Only one ad thread at a time. A second start while it is alive reports AlreadyStarted
        // and returns that error.
        if (adThread != null && adThread.isAlive()) {
            String strDetails = "Ignoring request to start the AdBar.";
            error = new AdBarErrors.AlreadyStarted(strDetails);
            NuCore.notifyErrorListener(error);
        } else {

            //Thread created in order not to freeze the UI thread.
            adThread = new Thread("NuSdk.AdBar") {
                @Override
                public void run() {
                    try {
                        // reset, called when the loop ends, binds mHandler to the main looper, not
                        // to this one.
                        Looper.prepare();

                        // wait until the core is initialized
                        while (NuCore.isInitSuccessfull() == false) {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception ex) {
                            }
                        }

                        // Blocks until the views posted through mHandler exist. The network
                        // connections are created here, so no request is sent before this point.
                        initializeObjects();

                        // check for the id given for both google AdMob & namco
                        // AdBar
                        checkAdConfigurations();

                        String strErrorDetails = "";

                        // Without a network at start nothing is downloaded here. The loop then
                        // reaches the missing-config branch, which downloads once the network is
                        // back.
                        if (Utils.isNetworkAvailable(adLayoutad.getContext())) {
                            downloadServerConfig(buildUrl(strServerUrl));
                            loadServerConfig();
                        }

                        // In a do-while, continue jumps to the bAdvertAlive test, so stop() still
                        // ends the loop while paused or waiting.
                        do {
                            if (bPausead) // if the ad is paused then dont do
                                              // anything
                            {
                                try {
                                    Thread.sleep(65);
                                } catch (Exception ex) {
                                }
                                continue;
                            }

                            // check the network
                            if (!Utils.isNetworkAvailable(adLayoutad
                                    .getContext())) {
                                // Marks a config error, so the bar is hidden and the loop retries
                                // every 3000 ms.
                                strErrorDetails = "Cannot start the AdBar because network is not available";
                                UtilLog.i("NAB_DEBUG",
                                        "--- NO CONNECTIVITY ---");
                                bLoadConfigError = true;
                                NuCore.notifyErrorListener(new AdBarErrors.Network_Connection(
                                        strErrorDetails));
                                refreshVisibility();
                            }
                            // check that the server has given any ad
                            else if (adID == null || adID.length == 0) {
                                // An empty or unparsable config counts as an error. The url is
                                // read again from NuCore, and the download flag is cleared so
                                // downloadServerConfig really fetches again.
                                UtilLog.i("NAB_DEBUG",
                                        "--- BAD HEADERS ---");
                                bLoadConfigError = true;

                                // reassign the URL with the server information
                                // and re-attempt to collect the info from the
                                // server
                                strServerUrl = NuCore
                                        .getServerUrl(NuCore
                                                .getSdrKeyForModuleId(Config.eNuModule.AdBar));
                                bDownloadedServerConfig = false;

                                downloadServerConfig(buildUrl(strServerUrl));

                                loadServerConfig();
                            } else {
                                // Visibility is refreshed only on the change from error to no
                                // error.
                                if (bLoadConfigError)
                                    refreshVisibility();
                                bLoadConfigError = false;
                            }

                            // While an ad loads (ladLag nonzero) or the bar is hidden, the loop
                            // only polls every 65 ms. Rotation and the GTO check are skipped until
                            // both conditions clear.
                            if (!bLoadConfigError) {
                                // wait while an ad is still loading
                                if (ladLag != 0) {
                                    try {
                                        Thread.sleep(65);
                                    } catch (Exception ex) {
                                    }

                                    continue;
                                }

                                if (!bVisible)
                                {
                                    try {
                                        Thread.sleep(65);
                                    } catch (Exception ex) {
                                    }
                                    continue;
                                }

                                // Clears the disable flag set by reset or by an earlier config
                                // error before showing anything.
                                disableAd(false);

                                // Brings the bar above siblings of the parent that may cover it, on
                                // the parent's thread, the only one that may touch its views.
                                if (!adLayoutad.isShown()) {
                                    parentLayout.post(new Runnable() {
                                        public void run() {
                                            parentLayout.bringChildToFront(adLayoutad);
                                        }
                                    });
                                }

                                // nCurrentadIndex = -1 means that no ad has
                                // been shown yet
                                if (nCurrentadIndex == -1
                                        || System.currentTimeMillis()
                                                - ladStart > nadRefresh) {
                                    // move to the next ad
                                    nCurrentadIndex++;
                                    // Example with 3 ads: index 2 becomes 3 and wraps to 0. The
                                    // modulo keeps the index inside a list that shrank after a
                                    // reload: with 3 ads, 4 becomes 5 and then 2.
                                    if (nCurrentadIndex == adID.length) {
                                        nCurrentadIndex = 0;
                                    } else {
                                        nCurrentadIndex = nCurrentadIndex
                                                % adID.length;
                                    }
                                    runads();
                                } else {
                                    // if the GTO expired reload the server
                                    // configuration and run the current ad of the
                                    // new list; an empty list is left to the
                                    // empty-list branch above, which retries
                                    if (bEnableGTO) {
                                        // gto <= 0 disables expiry. The elapsed time counts from
                                        // the last successful server response.
                                        long gto = lClientGTO != -1 ? lClientGTO
                                                : lServerGTO;
                                        if (gto > 0
                                                && System.currentTimeMillis()
                                                        - lGTOStartTime > gto) {
                                            UtilLog.d("NAB_DEBUG",
                                                    "GTO expired");
                                            downloadServerConfig(buildUrl(strServerUrl));
                                            loadServerConfig();
                                            if (adID.length > 0) {
                                                nCurrentadIndex = nCurrentadIndex
                                                        % adID.length;
                                                runads();
                                            }
                                        }
                                    }
                                }

                                // Normal tick of the loop. Rotation is therefore checked every 250
                                // ms.
                                try {
                                    Thread.sleep(250);
                                } catch (Exception ex) {
                                }
                            } else {
                                // After a config error the bar is hidden only if no ad was ever
                                // added. Otherwise the last ad stays in place.
                                if (!bLoadedAtLeastOnce) {
                                    disableAd(true);
                                }

                                try {
                                    Thread.sleep(3000);
                                } catch (Exception ex) {
                                }
                            }
                        } while (bAdvertAlive == true);

                        // reset sets bAdvertAlive back to true, so start can be called again after
                        // stop.
                        reset();

                        return;

                    } catch (Exception ex) {
                        // Any exception ends the thread, after which isRunning returns false.
                        ex.printStackTrace();
                        UtilLog.e("NAB_DEBUG",
                                "AdBar FAILED: " + ex.getMessage());
                    }
                }
            };

            adThread.start();
        }

		return error;
	}

	/**
	 * @brief stop the AdBar by setting its alive flag to false. the ad thread
	 *        resets the properties when it ends
	 * 
	 *        <b>example:</b>
	 * 
	 *        <pre>
	 * AdBar.stop();
	 * </pre>
	 */
    public static void stop() {
        // The thread only notices this at its next loop test, and the statics are reset there, not
        // here.
        bAdvertAlive = false;
        // hide the view
        if (adLayoutad != null)
            adLayoutad.setVisibility(View.INVISIBLE);
    }

    /**
     * @brief method to set the visibility of the AdBar. the AdBar is shown
     *        only if it is also enabled and its configuration was loaded
     * 
     *        <b>example:</b>
     * 
     *        <pre>
     * AdBar.setAdVisible(true);
     * </pre>
     */
    public static void setAdVisible(boolean bEnable) {
        // This is only the wish of the caller. The bar shows only when an ad type is loaded, the
        // bar is not disabled, and there is no config error.
        bVisible = bEnable;

        // the user has enabled the AdBar again so we need to display the google
        // ads
        if (bVisible == true)
            bWaitForAdMobCompletion = true;

        refreshVisibility();
    }

    /**
     * AdBar will pause if param is true. in order to un-freeze AdBar please
     * invoke pauseAdvert(false).
     * 
     * <b>example:</b>
     * 
     * <pre>
     * protected void onPause() { super.onPause(); AdBar.pauseAdvert(true);
     * }
     * 
     * protected void onResume() { super.onResume(); AdBar.pauseAdvert(false);
     * }
     * </pre>
     */
    public static void pauseAdvert(boolean bPause) {
        // While paused the loop only sleeps in 65 ms steps. Network, config and rotation are not
        // checked.
        bPausead = bPause;
    }

    public static boolean isAdVisible() {
        // Reads the real visibility of the view, so it can be false after setAdVisible(true) until
        // an ad is loaded.
        boolean bVisible = false;

        if (adLayoutad != null)
            bVisible = adLayoutad.getVisibility() == AdLayout.VISIBLE;

        return bVisible;
    }

    /**
     * get the height of the AdView, -1 if it has not been created
     * 
     * <b>example:</b>
     * 
     * <pre>
     * int height = AdBar.getAdHeight();
     * </pre>
     */
    public static int getAdHeight() {
        // -1 before init. 0 until the view has been laid out.
        int nHeight = -1;
        if (adLayoutad != null)
            nHeight = adLayoutad.getHeight();

        return nHeight;
    }

    public static int getAdWidth() {
        int nWidth = -1;
        if (adLayoutad != null)
            nWidth = adLayoutad.getWidth();
        return nWidth;
    }

    /**
     * manually set the position of the AdBar using X,Y offsets & AdAlign flags.
     * the offsets are clamped so that the AdBar stays inside the parent view.
     * 
     * <b>example:</b>
     * 
     * <pre>
     * AdBar.setPosition(0, 0, AdAlign.BOTTOM | AdAlign.LEFT);
     * </pre>
     */
    public static void setPosition(int x, int y, int nRule) {
        // These offsets are stored, so a later resetPosition or reload applies them again.
        bUseRelativePosition = false;
        nCurrentadRule = nRule;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        m_nXOffset = x;
        m_nYOffset = y;

        int nTop = 0;
        int nBottom = 0;
        int nLeft = 0;
        int nRight = 0;

        // the offsets are used as margins between the AdBar and the edge of
        // the parent
        x = clampX(x, parentLayout);
        // The clamp uses the size of the parent at the time of this call.
        y = clampY(y, parentLayout);

        if ((nRule & AdAlign.TOP) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            nTop = y;
        } else if ((nRule & AdAlign.BOTTOM) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            nBottom = y;
        } else {
            NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter(
                    "alignement code= " + nRule));
        }

        if ((nRule & AdAlign.LEFT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nLeft = x;
        } else if ((nRule & AdAlign.RIGHT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nRight = x;
        } else {
            // center it horizontally
            float nCenterX = 0;
            if (parentLayout != null)
                nCenterX = parentLayout.getWidth() / 2.0f;

            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Example: parent width 720, density 1.5: the center is 360, half the bar is 240, so
            // the left margin is 120 + x.
            nLeft = (int) (nCenterX - (MAX_WIDTH * nPhoneDensity) / 2.0f + x);
        }

        lp.setMargins(nLeft, nTop, nRight, nBottom);

        if (parentLayout != null) {
            final LayoutParams lpFinal = lp;
            // The view change is posted to the parent's thread, so it takes effect after this
            // method returns.
            parentLayout.post(new Runnable() {
                public void run() {
                    if (parentLayout != null && adLayoutad != null) {
                        parentLayout.removeView(adLayoutad);
                        parentLayout.addView(adLayoutad, lpFinal);
                    }

                    setSize(MAX_WIDTH, MAX_HEIGHT);
                }
            });
        }
    }

    /**
     * Example: density 1.5 makes the bar 480 px. With a parent 720 px wide and x = 300, 300 + 480
     * = 780 exceeds 720 by 60, so x becomes 240. The compound assignment truncates the float
     * result to int.
     */
    private static int clampX(int x, ViewGroup parentView) {
        if (parentView != null) {
            int nParentWidth = parentView.getWidth();
            if (x + MAX_WIDTH * nPhoneDensity > nParentWidth) {
                x -= (x + MAX_WIDTH * nPhoneDensity - nParentWidth);
            }
        }

        return x;
    }

    /**
     * Same rule as clampX with MAX_HEIGHT: at density 1.5 the bar is 75 px high.
     */
    private static int clampY(int y, View parentView) {
        if (parentView != null) {
            int nParentHeight = parentView.getHeight();
            if (y + MAX_HEIGHT * nPhoneDensity > nParentHeight) {
                y -= (y + MAX_HEIGHT * nPhoneDensity - nParentHeight);
            }
        }

        return y;
    }

    /**
     * @brief change the position of the AdBar using AdAlign flags (Top or
     *        Bottom, and Left, Right or centered)
     * 
     *        <b>example:</b>
     * 
     *        <pre>
     * AdBar.setPosition(AdAlign.BOTTOM);
     * </pre>
     */
    public static void setPosition(int nRule) {
        // There is no null check and no post here. parentLayout must be set, and this must run on
        // the thread that owns the views.
        bUseRelativePosition = true;

        nCurrentadRule = nRule;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        if ((nRule & AdAlign.TOP) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if ((nRule & AdAlign.BOTTOM) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            NuCore.notifyErrorListener(new AdBarErrors.InvalidParameter(
                    "alignement code= " + nRule));
        }

        if ((nRule & AdAlign.LEFT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if ((nRule & AdAlign.RIGHT) != 0) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        // A view that already has a parent cannot be added again, so it is removed first.
        parentLayout.removeView(adLayoutad);
        parentLayout.addView(adLayoutad, lp);

        setSize(MAX_WIDTH, MAX_HEIGHT);
    }

    /**
     * Has no effect until adLayoutad has layout params, which it only gets when added to a parent.
     */
    private static void setSize(int nWidth, int nHeight) {
        if (adLayoutad != null && adLayoutad.getLayoutParams() != null) {
            adLayoutad.getLayoutParams().width = (int) (nWidth * nPhoneDensity);
            adLayoutad.getLayoutParams().height = (int) (nHeight * nPhoneDensity);
        }
    }

    /**
     * @brief Game Trigger Event
     *        <p>
     *        enable/disable the GTO. when enabled and the GTO time has
     *        expired, the server configuration is reloaded and the ad is run
     *        again.
     *        </p>
     *        <b>example:</b>
     * 
     *        <pre>
     * AdBar.enableGto(true); // by default it isn't
     * </pre>
     */
    public static void enableGto(boolean bEnable) {
        bEnableGTO = bEnable;
    }

    /**
     * @brief set the GTO in seconds. this value is used instead of the one
     *        given by the server unless it is reset with resetClientGto()
     * 
     *        <b>example:</b>
     * 
     *        <pre>
     * AdBar.setClientGto(120); // 2 minutes
     * </pre>
     */
    public static void setClientGto(int nValue) {
        // The product is computed in int before widening to long, so values above 2147483 seconds
        // overflow.
        lClientGTO = nValue * 1000;
    }

    /**
     * use it to force the AdBar to use the GTO given by the server
     * 
     * <b>example:</b>
     * 
     * <pre>
     * AdBar.resetClientGto();
     * </pre>
     */
    public static void resetClientGto() {
        // -1 makes the ad thread use lServerGTO.
        lClientGTO = -1;
    }

    /**
     * move the AdBar to a new parent layout
     * 
     * <b>example:</b>
     * 
     * <pre>
     * AdBar.reload(layout);
     * </pre>
     */
    public static void reload(RelativeLayout newParent) {

        // Also resumes a paused bar.
        bPausead = false;

        // be sure that the AdBar has been started before perform any action
        // it is important to De-Associate the AdLayout from the parentLayout
        if (isRunning()) {
            if (parentLayout != newParent) {
                // The bar is removed from its current parent first, because setAdProperties adds
                // it to newParent.
                if (adLayoutad.getParent() instanceof RelativeLayout) {
                    ((RelativeLayout) adLayoutad.getParent())
                            .removeView(adLayoutad);
                }
                parentLayout = newParent;
                setAdProperties(nCurrentadRule);
            }
        }
    }

    /**
     * Re-applies the current position of the AdBar. It is called when the
     * size of the AdLayout changes.
     */
    public static void resetPosition() {
        // Called from AdLayout.onSizeChanged, so a change of size places the bar again with the
        // stored rule and offsets.
        if (adLayoutad != null)
            setAdProperties(nCurrentadRule);
    }

    /**
     * @brief returns true if the AdBar thread is running.
     * 
     *        <b>example:</b>
     * 
     *        <pre>
     * if(!AdBar.isRunning())
     * AdBar.start();
     * </pre>
     */
    public static boolean isRunning() {
        return adThread != null ? adThread.isAlive() : false;
    }

    /**
     * updates the visibility of the AdBar on the thread of the parent layout
     */
    private static void refreshVisibility() {
        // A short thread whose only work is to post to the parent's thread. The visibility itself
        // is always set on that thread.
        Thread visibiltyThread = new Thread() {
            public void run() {
                if (parentLayout != null) {
                    parentLayout.post(new Runnable() {
                        public void run() {
                            if (adLayoutad != null) {
                                // the type of the ad hasnot been figured out
                                if (nLoadedAdType == -1) {
                                    adLayoutad.setVisibility(View.INVISIBLE);
                                } else {
                                    // Visible only when the caller wants it, the bar is not
                                    // disabled, and the config loaded without error.
                                    adLayoutad
                                            .setVisibility((bVisible
                                                    && !bDisable && !bLoadConfigError) ? View.VISIBLE
                                                    : View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        };

        visibiltyThread.start();
    }

    // *************************************************************************
    // INTERNAL METHODS
    // *************************************************************************

    /**
     * downloads the ad configuration from the server. the body is a JSON array
     * of objects with adid, html & timeout
     */
    private static void downloadServerConfig(String url) {
        // Downloads at most once until loadServerConfig clears the flag.
        if (!bDownloadedServerConfig) {
            UtilLog.i("NAB_DEBUG", "Download server configuration from server");

            strServerResponse = getPageBody(url);

            UtilLog.i("NAB_DEBUG", "url: " + url);
            UtilLog.i("NAB_DEBUG", "StrServerResponse: " + strServerResponse);
            UtilLog.i("NAB_DEBUG", "PARSED RESPONSE: ");

            // parse the array from the body
            try {
                // The arrays are replaced only after the body parses as a JSON array. Otherwise
                // the previous arrays are kept.
                JSONArray jsonArray = new JSONArray(strServerResponse);
                adID = new Integer[jsonArray.length()];
                adHtml = new String[jsonArray.length()];
                adTimeout = new Integer[jsonArray.length()];
                for (int index = 0; index < jsonArray.length(); index++) {
                    // A non-numeric adid or timeout throws NumberFormatException, which is not a
                    // JSONException and ends the ad thread.
                    adID[index] = Integer.valueOf(jsonArray.getJSONObject(index)
                            .getString("adid"));
                    adHtml[index] = jsonArray.getJSONObject(index)
                            .getString("html");
                    adTimeout[index] = Integer.valueOf(jsonArray
                            .getJSONObject(index).getString("timeout"));
                    UtilLog.i("NAB_DEBUG", "adid: " + adID[index] + " html: "
                            + adHtml[index] + " timeout: " + adTimeout[index]);
                }
            } catch (JSONException | NullPointerException ex) {
                // A failed download leaves a null body.
                ex.printStackTrace();
            }
            // Set even when the download or parsing failed.
            bDownloadedServerConfig = true;
        }
    }

    /**
     * keeps the downloaded response as the loaded one and allows the next
     * download of the server configuration
     */
    private static void loadServerConfig() {

        UtilLog.d("NAB_DEBUG", "Load server configuration");

        // Clearing the flag lets the next downloadServerConfig call fetch again.
        strLoadedResponse = strServerResponse;
        bDownloadedServerConfig = false;
    }

    private static void runads() {
        refreshVisibility();

        loadAd();
    }

    /**
     * adds the view of the loaded ad to the AdLayout and starts its loading
     */
    static void addViewToScreen() {

        // All view changes for the chosen ad run on mHandler's thread.
        mHandler.post(new Runnable() {
            public void run() {

                try {
                    bLoadedAtLeastOnce = true;

                    // Only one ad view is shown at a time, so the previous one is removed first.
                    adLayoutad.removeAllViews();

                    // Post add the ad view part.
                    if (nLoadedAdType == AD_AdMob) {
                        // After setAdVisible(true), the AdMob view is not added here. onReceiveAd
                        // adds it once an ad has arrived.
                        if (!bWaitForAdMobCompletion) {
                            adLayoutad.addView(googleAdMobView,
                                    new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT));

                            UtilLog.i("NAB_DEBUG", "ADD ADMOB IN View");
                        }

                        UtilLog.i("NAB_DEBUG", "LOAD AD");
                        // The load time is measured from here and added to the refresh time in
                        // stopCountingServerLag.
                        startCountingServerLag();
                        googleAdMobView.loadAd(adRequest);

                    } else {
                        if (nLoadedAdType == AD_TapJoy) {
                            if (!NuTapjoy.isTapjoyEnabled()) {
                                NuTapjoy.initTapjoy(parentActivity);
                            }

                            NuTapjoy.getTapjoy().getDisplayAd(
                                    new TapjoyDisplayAdNotifier() {
                                        public void getDisplayAdResponse(View view) {
                                            tjAdView = view;

                                            mHandler.post(new Runnable() {
                                                public void run() {
                                                    // Another ad may have been chosen before the TapJoy
                                                    // response arrived, so the view is added only if
                                                    // TapJoy is still the loaded type.
                                                    if (nLoadedAdType == AD_TapJoy) {
                                                        adLayoutad.addView(
                                                                tjAdView,
                                                                new ViewGroup.LayoutParams(
                                                                        ViewGroup.LayoutParams.FILL_PARENT,
                                                                        ViewGroup.LayoutParams.FILL_PARENT));
                                                    }
                                                }
                                            });
                                        }

                                        public void getDisplayAdResponseFailed(
                                                String error) {
                                            // Re-start the Ad start time so the
                                            // next Ad will be loaded earlier.
                                            ladStart = 0;
                                        }
                                    });
                        } else if (nLoadedAdType == AD_Namco) {
                            try {
								Thread.sleep(65);
							} catch (Exception ex) {

							}
                            adLayoutad.addView(namcoCrossView,
                                    new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * used to read the incoming data from the server
     * 
     * @param strUrl
     *            url of the server
     * @return the body of the response, or null if the connection failed
     */
    private static String getPageBody(String strUrl) {
        String strBuff = null;

        try {

            webConnection.addUniteInitHeader();
            webConnection.enableEncryption(isEncryptionEnabled);
            webConnection.sendRequest(strUrl);

            webConnection.waitForServerResponse();

            // NO_ERROR from getError means the request succeeded. Any other value returns null.
            if (webConnection.getError() != WebConnection.NO_ERROR) {
                strBuff = null;
            } else {
                // lGTOStartTime is reset only on a successful response, so the GTO counts from the
                // last good download.
                mapServerHeaders = webConnection.getResponseHeaders();
                // The server's GTO, in seconds like the client's.
                List<String> gto = mapServerHeaders.get(AD_GTO_KEY);
                if (gto != null)
                    lServerGTO = Long.parseLong(gto.get(0).trim()) * 1000;
                // reset the GTO start time
                lGTOStartTime = System.currentTimeMillis();
                strBuff = webConnection.getResponseBody();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strBuff;
    }

    private static class AdEventCode {
        // the ad is shown
        private static final int SHOW = 1;

        // user clicks on the view
        private static final int CLICK = 2;

        // error occur while showing the view
        private static final int ERROR = 3;
    }

    /**
     * Example: a SHOW event for AdMob requests "?type=NAB.AD_SHOWN&values[adid]=3". An unknown
     * event code appends no type, and the url then continues with "&values". The adID parameter
     * hides the field of the same name.
     */
    static void sendEventToServer(int nAdEvent, int adID) {
    	String strUrl = NuCore.Servers.getServerUrl(NuCore
                .getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
        // Events are dropped until initializeObjects has created the connection.
        if (webConnectionForEvents != null) {
        	// building the url before to send our message
            switch (nAdEvent) {
                case AdEventCode.SHOW:
                    strUrl += "?type=NAB.AD_SHOWN";
                    break;
                case AdEventCode.CLICK:
                    strUrl += "?type=NAB.AD_CLICKED";
                    break;
                case AdEventCode.ERROR:
                    strUrl += "?type=NAB.AD_FAILED";
                    break;
                default:
                    break;
            }

            webConnectionForEvents.enableEncryption(isEncryptionEnabled);

            webConnectionForEvents.addUniteInitHeader();
            webConnectionForEvents.sendRequest(strUrl
                    + String.format("&values[adid]=%d", adID),
                    new WebConnection.WebConnectionCallBack() {
                        @Override
                        public void connectionComplete(int nWebError) {

                        }
                    });
        }

    }

    /**
     * loads the current ad on the UI thread, depending on its source id
     * (AdMob, Namco or TapJoy).
     */
    private static void loadAd() {

        // The ad at the current index needs both an id and html, even for AdMob or TapJoy.
        if (parentActivity != null && adID[nCurrentadIndex] != null
                && adHtml[nCurrentadIndex] != null) {
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    int nAdSourceID = 0;
                    for (int nIndex = 0; nIndex < adID.length; nIndex++) {
                        nAdSourceID = adID[nCurrentadIndex];

                        // The Namco test comes before the TapJoy test because both use >=. Ids
                        // below AD_iAd, and AD_iAd itself, load nothing.
                        switch (nAdSourceID) {
                            case AD_AdMob:
                                loadAdMobConfiguration();
                                return;
                            case AD_iAd:
                                break;
                            default:
                                if (nAdSourceID >= AD_Namco) {
                                    loadNamcoBarConfiguration();
                                    return;
                                } else if (nAdSourceID >= AD_TapJoy) {
                                    loadTapJoyAd();
                                    return;
                                }
                        }
                    }
                }
            });
        }
    }

    /**
     * load the google AdMob ad provider.
     */
    private static void loadAdMobConfiguration() {
        // Without the AdMob view the entry is skipped, and nLoadedAdType and the refresh time stay
        // as they were.
        if (googleAdMobView != null) {
            nLoadedAdType = AD_AdMob;

            addViewToScreen();

            setAdStart();
        }
    }

    /**
     * Specific method to invoke the tapjoy view
     */
    private static void loadTapJoyAd() {
        nLoadedAdType = AD_TapJoy;

        addViewToScreen();

        setAdStart();
    }

    /**
     * loads the html of the current ad in the Namco cross view, with the
     * session id set as cookie
     */
    private static void loadNamcoBarConfiguration() {

        // An empty html entry is skipped, leaving the previous ad and its timer in place.
        if (namcoCrossView == null || adHtml[nCurrentadIndex] == null
                || adHtml[nCurrentadIndex].compareTo("") == 0) {
            return;
        }

        UtilLog.i("NAB_DEBUG", "--- load namco cross config ---");
        nLoadedAdType = AD_Namco;

        Cookie sessidCookie;
        // Set correct session id value
        sessidCookie = new BasicClientCookie("UNITE_SESSID",
                NuCore.getSessionId());

        // CookieSyncManager needs an instance before CookieManager is used on older Android
        // versions.
        CookieSyncManager.createInstance(adLayoutad.getContext());
        CookieManager curCookies = CookieManager.getInstance();
        
        String domain = Utils.getServerDomain(
                NuCore.Servers
                        .getServerUrl(NuCore
                                .getSdrKeyForModuleId(Config.eNuModule.AdBar)));

        // Sets "UNITE_SESSID=<session id>" for the domain of the AdBar server, so requests made by
        // the ad page carry the session.
        curCookies.setCookie(domain, sessidCookie.getName() + "="
                + sessidCookie.getValue());

        // Cache and history are cleared so each ad starts from a fresh page.
        namcoCrossView.clearCache(true);
        namcoCrossView.clearHistory();
        namcoCrossView.loadDataWithBaseURL("empty://url", adHtml[nCurrentadIndex],
                "text/html", "utf-8", null);

        setAdStart();
    }

    private static void setAdStart() {
        try {
            // The timeout is in seconds: "30" gives 30000 ms. A missing array or entry falls back
            // to AD_DEFAULT_REFRESH_TIME.
            nadRefresh = adTimeout[nCurrentadIndex] * 1000;
        } catch (Exception ex) {
            nadRefresh = AD_DEFAULT_REFRESH_TIME;
            ex.printStackTrace();
        }

        ladStart = System.currentTimeMillis();
    }

    /**
     * applies the position of the AdBar, relative (rule only) or with the
     * stored X,Y offsets.
     * 
     * <pre>
     * AdBar.setPosition(AdAlign.TOP | AdAlign.RIGHT);
     * OR
     * AdBar.setPosition(-50, -50, AdAlign.BOTTOM);
     * </pre>
     * 
     * @param nRule
     *            AdAlign flags
     */
    private static void setAdProperties(int nRule) {
        // Keeps the kind of placement chosen last, relative or with X,Y offsets.
        if (bUseRelativePosition) {
            setPosition(nRule);
        } else {
            setPosition(m_nXOffset, m_nYOffset, nRule);
        }

        adLayoutad.setBackgroundDrawable(null);
    }

    /**
     * Return the URL based on the strUrl with all necessary info added to it.
     * 
     * @param strUrl
     * @return the url with its parameters
     */
    private static String buildUrl(String strUrl) {
        return strUrl + "?" + "ca" + "=0&json=1";
    }

    /**
     * Method used to prepare string for web. URL encodes it unless encryption
     * is enabled.
     * 
     * @param strMessage
     * @return the prepared string
     */
    private static String prepareStringForWeb(String strMessage) {
        if (!isEncryptionEnabled) {
            strMessage = URLEncoder.encode(strMessage);
        }

        return strMessage;
    }

    /**
     * checking the configurations of the ads
     * 
     * @throws AdBarException
     */
    private static void checkAdConfigurations() throws AdBarException {
        checkNamcoBarConfiguration();
        checkAdMobConfiguration();
    }

    // check for the configuration of the namco ad
    private static void checkNamcoBarConfiguration() throws AdBarException {
        if (namcoCrossView == null) {
            UtilLog.w("NAB_DEBUG", "NamcoBar is disabled!");
        }
    }

    // check for the configuration of the admob ad
    private static void checkAdMobConfiguration() throws AdBarException {

        // The AdBarException ends the ad thread through the catch in start().
        if (googleAdMobView == null) {
            UtilLog.w("NAB_DEBUG", "AdMob is disabled!");
        } else if (AdMobInfo.UNIT_ID == null || AdMobInfo.UNIT_ID.length() == 0)
            throw new AdBarException("Bad configuration for AdMob");
    }

    private static boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) adLayoutad
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return networkInfo != null;
    }

    private static void disableAd(boolean bDisable) {
        AdBar.bDisable = bDisable;

        refreshVisibility();
    }

    /**
     * start measuring how long the ad takes to load. the lag is added to the
     * refresh time of the ad
     */
    static void startCountingServerLag() {

        ladLag = System.currentTimeMillis();
    }

    static void stopCountingServerLag() {
        // stop the AdLag counting and add the lag to the refresh time
        if (ladLag != 0)
            ladLag = System.currentTimeMillis() - ladLag;

        // Example: a refresh of 30000 ms and a load of 1200 ms give 31200 ms. If counting never
        // started, ladLag is 0 and nothing is added.
        nadRefresh = (int) (nadRefresh + ladLag);

        UtilLog.d("NAB_DEBUG", "adLag: " + ladLag);
        UtilLog.d("NAB_DEBUG", "refresh: " + nadRefresh);

        // reset the value again
        ladLag = 0;
    }

    private static void initializeObjects() {
        // Runs on the ad thread after NuCore is initialized. Both connections are new here, so a
        // previous encryption key is not carried over.
        webConnection = new WebConnection();
        webConnectionForEvents = new WebConnection();

        webConnection.setProtocolProperties("" + NuCore.getGameId());
        webConnectionForEvents.setProtocolProperties("" + NuCore.getGameId());

        if (bInitNamcoAd)
            initializeNamcoAds();

        // Reads the AdMob id from NuCore again before the AdMob view is created.
        initAdMob(true);
        UtilLog.i("NAB DEBUG", "AdMobInfo.UNIT_ID: " + AdMobInfo.UNIT_ID);

        if (bInitAdMob)
            initializeAdMob();

        initializeEncryption();

        String strads = "";
        if (namcoCrossView != null)
            strads += "NamcoBar, ";

        if (googleAdMobView != null)
            strads += "AdMob";

        if (strads.endsWith(", "))
            strads = strads.substring(0, strads.length() - 2);

        UtilLog.i("NAB_DEBUG", "*** adView Properties ***");
        UtilLog.i("NAB_DEBUG", "Enabled ads: " + strads);

        // namcoCrossView must exist here. The WebView's settings are read on the UI thread.
        parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                webConnection.addHeader("User-Agent",
                        namcoCrossView.getSettings().getUserAgentString());
                webConnectionForEvents.addHeader("User-Agent",
                        namcoCrossView.getSettings().getUserAgentString());
            }
        });
    }

    private static void initializeNamcoAds() {
        UtilLog.i("NAB_DEBUG", "Initializng Namco Ads");

        // The view is created on mHandler's thread, and the loop below polls every 500 ms until it
        // exists. This method must therefore not run on that same thread.
        mHandler.post(new Runnable() {
            public void run() {

                // Initializing Namco cross.
                namcoCrossView = new WebView(adLayoutad.getContext());
                namcoCrossView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url) {
                        UtilLog.d("NAB_DEBUG", "overriding url loading");
                        UtilLog.d("NAB_DEBUG", "shouldOverrideUrlLoading url="
                                + url);
                        // Only this host is loaded by the WebView itself. Every other link is
                        // loaded into the view through loadUrl.
                        if ("www.special-host123.com".equals(Uri.parse(url)
                                .getHost())) {
                            // let the WebView load this URL itself
                            return false;
                        }

                        // For all other links, load them in the view
                        view.loadUrl(url);

                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                            String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description,
                                failingUrl);

                        UtilLog.i("NAB_DEBUG",
                                "ERROR on receiving from server in webview: "
                                        + errorCode);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url,
                            Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        UtilLog.i("NAB_DEBUG",
                                "Namco cross view - page started with url: "
                                        + url);
                        startCountingServerLag();

                        // http or https pages without "syravan" in the url open in an
                        // external browser. The ad html is then loaded again, so the bar keeps
                        // showing the ad.
                        if (url != null && !url.contains("syravan")
                                && url.startsWith("http")) {
                            UtilLog.i("NAB_DEBUG",
                                    "onPageStarted Starting intent" + url);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));

                            view.getContext().startActivity(browserIntent);

                            // Replacing because the user might open more than
                            // one URL.
                            namcoCrossView.loadDataWithBaseURL("empty://url",
                                    adHtml[nCurrentadIndex], "text/html",
                                    "utf-8", null);
                        }

                        UtilLog.i("NAB_DEBUG", "Replaced - page started with url: "
                                + url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        UtilLog.i("NAB_DEBUG",
                                "Namco cross view - page finished with url: "
                                        + url);
                        // Each finished page stops the lag count and adds the view again through
                        // addViewToScreen.
                        stopCountingServerLag();

                        // Post add the ad view part.
                        addViewToScreen();
                    }
                });
                // The scale is a percentage: density 1.5 gives 150.
                namcoCrossView
                        .setInitialScale((int) (100 * nPhoneDensity));
                namcoCrossView.setVerticalScrollBarEnabled(false);
                namcoCrossView.setHorizontalScrollBarEnabled(false);
                namcoCrossView.getSettings().setLayoutAlgorithm(
                        WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            }
        });

        // wait until initialize namco ad.
        while (namcoCrossView == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        UtilLog.d("NAB_DEBUG", "namcoCrossView is OK");
    }

    private static void initializeAdMob() {
        UtilLog.i("NAB_DEBUG", "Initializng Google AdMob");

        // Same rule as for the Namco view: AdView is created on mHandler's thread while this
        // thread polls every 500 ms.
        mHandler.post(new Runnable() {

            public void run() {
                // Initialize AdMob with the unit id
                googleAdMobView = new AdView(parentActivity, AdSize.BANNER,
                        AdMobInfo.UNIT_ID);

                // Create an ad listener to be notified when the ad is loaded,
                // when a user clicks the ad, or when the ad fails
                googleAdMobView.setAdListener(new AdListener() {
                    public void onReceiveAd(Ad ad) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onReceiveAd");
                        sendEventToServer(AdEventCode.SHOW, AD_AdMob);

                        stopCountingServerLag();

                        // Adds the view that addViewToScreen held back after setAdVisible(true).
                        // The flag is cleared so later ads use the normal path.
                        if (bWaitForAdMobCompletion) {
                            adLayoutad.addView(googleAdMobView,
                                    new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.FILL_PARENT,
                                            ViewGroup.LayoutParams.FILL_PARENT));

                            bWaitForAdMobCompletion = false;
                        }
                    }

                    public void onPresentScreen(Ad ad) {
                        UtilLog.i("NAB_DEBUG", "AdMob view - onPresentScreen");
                        sendEventToServer(AdEventCode.CLICK, AD_AdMob);
                    }

                    public void onLeaveApplication(Ad ad) {
                        UtilLog.i("NAB_DEBUG",
                                "AdMob view - onLeaveApplication");
                    }

                    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                        UtilLog.i("NAB_DEBUG",
                                "AdMob view - onFailedToReceiveAd. ErrorCode: "
                                        + errorCode);
                        sendEventToServer(AdEventCode.ERROR, AD_AdMob);
                        stopCountingServerLag();

                        // Re-start the Ad start time so the next Ad will be
                        // loaded earlier.
                        ladStart = 0;
                    }

                    public void onDismissScreen(Ad ad) {
                        UtilLog.i("NAB_DEBUG",
                                "AdMob view - onFailedToReceiveAd");
                    }
                });
            }
        });

        // wait until initialize AdMob then continue running.
        while (googleAdMobView == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        UtilLog.d("NAB_DEBUG", "googleAdMobView is OK");
    }

    private static void initializeEncryption() {

        webConnection.enableEncryption(isEncryptionEnabled);
        webConnectionForEvents.enableEncryption(isEncryptionEnabled);

        if (isEncryptionEnabled) {
            // the key is padded with "0" or cut to 16 characters
            int keyLength = strEncryptionKey.length();
            // Example: the key "abc" becomes "abc" followed by thirteen "0". Only the first 16
            // characters of a longer key are kept.
            if (keyLength < 16) {
                int addition = 16 - keyLength;
                for (int i = 0; i < addition; i++) {
                    strEncryptionKey = strEncryptionKey + "0";
                }
            } else if (keyLength > 16) {
                strEncryptionKey = strEncryptionKey.substring(0, 16);
            }
            
            webConnection.setEncryptionKey(strEncryptionKey);
            webConnectionForEvents.setEncryptionKey(strEncryptionKey);
        }
    }

    private static void reset() {
        // On the main looper, whichever thread calls this: the views are made and changed there.
        mHandler = new Handler(Looper.getMainLooper());

        if (webConnection != null) {
            webConnection.stopConnection();
            webConnection = null;
        }

        if (webConnectionForEvents != null) {
            webConnectionForEvents.stopConnection();
            webConnectionForEvents = null;
        }

        // render the initialize values as well
        setAdVisible(false);
        // The bar stays disabled until the ad thread shows an ad.
        disableAd(true);

        googleAdMobView = null;
        adRequest = null;
        tjAdView = null;

        if (namcoCrossView != null) {
            final WebView oldView = namcoCrossView;
            // The view is emptied on its own thread, after its reference is dropped.
            mHandler.post(new Runnable() {
                public void run() {
                    oldView.stopLoading();
                    oldView.clearView();
                    oldView.loadData("<html></html>", "text/html", "utf-8");
                }
            });
        }

        namcoCrossView = null;

        strServerUrl = "";
        strLoadedResponse = "";
        nLoadedAdType = -1;
        nErrorID = -1;
        nLuad = 0;
        lServerGTO = 0;
        lGTOStartTime = System.currentTimeMillis();
        // 0, not -1, so after reset the GTO never expires until setClientGto or resetClientGto is
        // called.
        lClientGTO = 0;
        bEnableGTO = false;
        nCurrentadIndex = -1;
        nadRefresh = 0;
        ladStart = 0;
        ladLag = 0;
        bVisible = false;
        bDisable = false;
        bLoadConfigError = false;
        nCurrentadRule = 12;
        bPausead = false;
        // Back to true so the next start runs its loop.
        bAdvertAlive = true;

        isEncryptionEnabled = false;
        webConnection = null;
        webConnectionForEvents = null;

        m_nXOffset = 0;
        m_nYOffset = 0;

        bDownloadedServerConfig = false;
    }

    /**
     * Special layout for the AdBar which resets its position when its size
     * changes.
     */
    public static class AdLayout extends RelativeLayout {
        // ------------------------------------------------------------------
        // VARIABLE
        // ------------------------------------------------------------------
        Context con = null;

        // ------------------------------------------------------------------
        // CONSTRUCTOR
        // ------------------------------------------------------------------
        public AdLayout(Context context) {
            super(context);

            con = context;
        }

        // ------------------------------------------------------------------
        // IMPLEMENTED FUNCTIONS
        // ------------------------------------------------------------------
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Places the bar again when its size changes. resetPosition does nothing before
            // adLayoutad exists.
            super.onSizeChanged(w, h, oldw, oldh);
            resetPosition();
        }
    }

    static class AdMobInfo {
        /**
         * Set in initAdMob. checkAdMobConfiguration rejects null.
         */
        static String UNIT_ID = null;

        private AdMobInfo() {
        }
    }
}
