/*
 * Fetches alerts for an entry point from the alert server and shows them one after another, as a
 * modal dialog, as a web view with a skip button, or as a web view without one. The alert is
 * placed by percentages of the screen. init must run first. It creates the Handler, the connection
 * and the one shared AlertLayout, which holds the WebView and the skip button. getAlerts starts a
 * ResponseThread. That thread waits for the core and the network, requests a JSON array, and
 * passes each element to parseResponseJSON. It then blocks until bGotoNextAlert or bCancel is set
 * by the skip button, a dialog dismissal, the AlertTimerThread, stop, stopAll or cancel. All view
 * work is posted through the Handler, because the worker threads may not touch views.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the whole module shares one layout, one web view, one connection and
 * one set of flags, whichever thread or activity calls it.
 */
public class AlertWindow {
    /**
     * Keys read from each alert object in the server's JSON array. The "type" string serves both
     * for the alert type and, inside the "buttons" entries, for the button type.
     */
    private static final String ALERT_BODY_KEY = "body";
    private static final String ALERT_URL_KEY = "url";
    private static final String ALERT_TITLE_KEY = "title";
    private static final String ALERT_TYPE_KEY = "type";
    private static final String ALERT_TIMEOUT_KEY = "timeout";
    private static final String ALERT_BG_COLOR_KEY = "backgroundcolor";
    private static final String ALERT_XPOS_KEY = "pos_x";
    private static final String ALERT_YPOS_KEY = "pos_y";
    private static final String ALERT_WIDTH_KEY = "width";
    private static final String ALERT_HEIGHT_KEY = "height";
    private static final String ALERT_BUTTONS_KEY = "buttons";
    private static final String ALERT_MDL_BUT_LABEL_KEY = "label";
    private static final String ALERT_MDL_BUT_TYPE_KEY = "type";

    /**
     * URL prefixes. Popup, market and vzw links are routed in shouldOverrideUrlLoading.
     * startCustomAlert compares the iga prefix without regard to case.
     */
    private static final String ALERT_MARKET_KEY = "market:";
    private static final String ALERT_VCAST_KEY = "vzw:";
    private static final String ALERT_IGA_KEY = "iga";
    private static final String ALERT_POPUP_KEY = "popup://";

    /**
     * Button type codes from the "buttons" entries, mapped to the dialog's positive, negative and
     * neutral buttons. Any other code is ignored.
     */
    private static final int AT_BUT_POSITIVE = 1;
    private static final int AT_BUT_NEGATIVE = 2;
    private static final int AT_BUT_NEUTRAL = 3;

    /**
     * Alert type values. AT_MODAL shows a dialog only when a buttons array is present.
     * AT_WEBVIEW_SKIP adds the skip button. Every other value, AT_WEBVIEW included, goes to
     * startIngameAlert.
     */
    public static final int AT_MODAL = 1;
    public static final int AT_WEBVIEW_SKIP = 2;
    public static final int AT_WEBVIEW = 3;

    /**
     * Created in init with new Handler(), so it binds to the looper of the thread that called
     * init. Every view change in this class is posted through it.
     */
    private static Handler m_ActivityHandler = null;
    static Activity m_OwnerActivityContext = null;
    /**
     * Created once in init with the first activity's context and reused for every alert.
     * placeAlertModuleLayout moves it into whichever main view the alert targets.
     */
    private static AlertLayout m_AlertModuleLayout = null;

    static WebView m_WebView = null;
    static AlertWindowButton m_SkipButton = null;

    private static WebConnection m_AlertResponseConn = null;
    /**
     * m_bIsLoaded turns true when a page finishes, and AlertTimerThread waits for it.
     * m_bAcceptAlert is cleared while a request or a page load is running, and ResponseThread.run
     * returns at once while it is false.
     */
    static boolean m_bIsLoaded = false;
    static boolean m_bAcceptAlert = true;
    private static boolean m_bIsEncryptionEnabled = false;

    // Threads-related stuff
    private static int m_iResponseThreadCounter = 0;
    /**
     * Only used to number the thread names.
     */
    private static int m_iAlertTimerThreadCounter = 0;

    /**
     * The web alert's current timer. parseResponseJSON shows a web alert only while this is null
     * or no longer alive.
     */
    private static Thread m_pAlertTimerThread = null;

    /**
     * These flags are volatile because the UI thread, the timer thread and callers set them while
     * the ResponseThread polls them. bShuttingDown, set by stopAll, is read after each wait to end
     * the whole sequence.
     */
    static volatile boolean bGotoNextAlert = false;
    static volatile boolean bCancel = false;
    private static boolean bShuttingDown = false;

    /**
     * The most recently started ResponseThread. getAlerts cancels it before starting the next, and
     * isUpdating reports whether it is alive.
     */
    private static ResponseThread crtResponseThread = null;
    private static boolean m_bAlertVisible = false;

    static int tickCount = 0;
    static boolean pauseRotate = false;
    /**
     * Told when a web page starts and finishes loading, and given the action text of "iga" alerts.
     * When it is null, each of these events is reported to the core's error listener instead.
     */
    static AlertWindowListener inGameActionListener;

    public static boolean isAlertVisible() {
        return m_bAlertVisible;
    }

    /**
     * Waits until a page has finished loading, then waits the timeout, then hides the alert
     * layout. Clearing m_pAlertTimerThread lets parseResponseJSON start a new timer, and
     * bGotoNextAlert lets the ResponseThread go on. A ResponseThread that leaves the alert first
     * interrupts the timer, which then ends at once and hides nothing.
     */
    private static class AlertTimerThread extends Thread {
        /**
         * Timeout in milliseconds. parseResponseJSON passes the JSON seconds times 1000.
         */
        private final long m_AlertTimeout;

        AlertTimerThread(long alertTimeout) {
            m_AlertTimeout = alertTimeout;

            // Counted when the thread is built, not when it starts, so the name set right after
            // construction carries the new count.
            m_iAlertTimerThreadCounter++;
        }

        @Override
        public void run() {
            // Polls every 100 ms. For a modal alert no timer is created, so this wait only applies
            // to web alerts.
            while (m_bIsLoaded == false)
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    return;
                }

            // The timeout is measured from the end of the page load, not from the request. With a
            // timeout of 5 s, the layout hides about 5.0 to 5.1 s after onPageFinished, since the
            // loop checks every 100 ms.
            long m_StartTimer = System.currentTimeMillis();

            while (System.currentTimeMillis() < m_AlertTimeout + m_StartTimer) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // hide alert view
            hideView();

            // Cleared before bGotoNextAlert is set, so the next alert in the sequence can create
            // its own timer.
            m_pAlertTimerThread = null;
            bGotoNextAlert = true;
        }
    }

    /**
     * Runs one request-and-show sequence for the entry point and position given to getAlerts.
     * Alerts are drawn into m_childView, a container added on top of the caller's main view.
     */
    static class ResponseThread extends Thread {
        private int nX, nY;
        private int nEntryPoint;
        private ModalAlertClickHandler m_clickHandler;

        /**
         * Static, so every ResponseThread shares one container. A later thread reuses m_childView
         * and moves it into its own main view.
         */
        static RelativeLayout m_parentView;
        static RelativeLayout m_childView;

        /**
         * The container is set up later, on the UI thread. start() is called right after
         * construction, so run() may begin before the container is attached.
         */
        ResponseThread(final int x, final int y, final int entrypoint, RelativeLayout mainView, ModalAlertClickHandler clickHandler) {
            nEntryPoint = entrypoint;
            nX = x;
            nY = y;
            m_clickHandler = clickHandler;

            m_parentView = mainView;
            m_ActivityHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On reuse, the old content is removed and both load flags are reset, so an
                    // earlier page cannot hold back the new request.
                    if (m_childView == null)
                        m_childView = new RelativeLayout(m_parentView.getContext());
                    else {
                        m_bIsLoaded = false;
                        m_bAcceptAlert = true;
                        m_childView.removeAllViews();
                    }
                    // A view can have only one parent, and addView would throw if m_childView were
                    // still inside the previous main view, so it is detached first.
                    ViewParent parentView = m_childView.getParent();
                    if (parentView != null && parentView instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) parentView;
                        vg.removeView(m_childView);
                    }
                    m_parentView.addView(m_childView);
                    m_parentView.bringChildToFront(m_childView);
                }
            });

            m_iResponseThreadCounter++;
        }

        @Override
        public void run() {
            // Another request or page load is in progress, so this thread does nothing.
            if (m_bAcceptAlert == false) {
                return;
            }

            // wait for core initialization and network availability
            while (NuCore.isInitSuccessfull() == false || !Utils.isNetworkAvailable(m_OwnerActivityContext)) {
                if (bCancel == true) {
                    reset();
                    return;
                }
                try {
                    sleep(1000);
                } catch (Exception e) {
                }
            }
            try {
                String strServerURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow));
                // the required url
                String strURL = strServerURL + "?awid=" + nEntryPoint;

                m_bIsLoaded = false;
                // Blocks any other ResponseThread from starting while this request is outstanding.
                m_bAcceptAlert = false;

                // Each request turns encryption on and sets the game key. Whatever
                // enableEncryption or disableEncryption set on this connection is replaced before
                // every request.
                m_AlertResponseConn.addUniteInitHeader();
                m_AlertResponseConn.enableEncryption(true);
                m_AlertResponseConn.setEncryptionKey(NuCore.getGameKey());
                m_AlertResponseConn.sendRequest(strURL);

                UtilLog.d("NAW_DEBUG", "sendRequest: " + strURL);

                // Blocks this worker thread until the server answers or the connection reports an
                // error.
                m_AlertResponseConn.waitForServerResponse();

                // After a network error, alerts are accepted again and the thread ends without
                // calling reset.
                if (m_AlertResponseConn.getError() != WebConnection.NO_ERROR) {
                    m_bAcceptAlert = true;
                    return;
                }

                String str = m_AlertResponseConn.getResponseBody();

                UtilLog.d("NAW_DEBUG", "receivedResponse: " + str);

                // The body must be a JSON array of alert objects. A parse failure, like any
                // exception here, goes to the catch below, which prints the trace and skips reset.
                JSONArray jsonArray = new JSONArray(str);

                // Clears cancel and stopAll requests made while the response was pending, so the
                // new sequence starts fresh.
                bCancel = false;
                bShuttingDown = false;

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (bCancel == true)
                        break;

                    // Cleared before each alert is shown, so a flag left over from the last alert
                    // does not skip this one.
                    bGotoNextAlert = false;

                    parseResponseJSON(m_childView, nX, nY, m_clickHandler, jsonArray.getJSONObject(i));

                    // The web view client clears this flag again when a page begins to load.
                    m_bAcceptAlert = true;

                    // Blocks this thread until the skip button, a dialog dismissal, the alert's
                    // timer, stop() or stopAll() sets bGotoNextAlert, or until cancel() sets
                    // bCancel. The 65 ms poll matches the sleep in getAlerts, which gives a
                    // cancelled thread one poll period to notice.
                    while (bGotoNextAlert == false && bCancel == false) {
                        try {
                            sleep(65);
                        } catch (Exception e) {
                        }
                        UtilLog.d("test", "waiting for alert to dissapear");
                    }
                    // A timer still waiting for this alert ends with it.
                    Thread timer = m_pAlertTimerThread;
                    if (timer != null) {
                        timer.interrupt();
                        // Joining ensures the timer has ended. An interrupted timer leaves
                        // m_pAlertTimerThread set, but no longer alive, so the next alert can
                        // still start a timer.
                        timer.join();
                    }

                    // stopAll sets this flag. It ends the remaining alerts and is cleared so that
                    // the next getAlerts is not affected.
                    if (bShuttingDown) {
                        bShuttingDown = false;
                        break;
                    } else {
                        UtilLog.d("test", "goto next advert");
                    }
                }

                reset();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * bCancel is static, so this stops whichever ResponseThread is currently polling, not only
         * this instance.
         */
        public void cancel() {
            bCancel = true;
        }

        /**
         * Clears the flags that one sequence leaves behind: cancel and alert visibility.
         */
        private static void reset() {
            bCancel = false;
            m_bAlertVisible = false;
        }
    }

    /**
     * Closes a skip-button alert. It blanks the web view, hides the layout and lets the
     * ResponseThread move to the next alert.
     */
    private static class SkipButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // stop web view
            m_WebView.clearView();
            hideView();
            UtilLog.d("NAW_DEBUG", "SKIP Button for WebView");
            bGotoNextAlert = true;
        }
    }

    /**
     * Posted to the UI thread, because AlertTimerThread calls this from a worker thread.
     */
    private static void hideView() {
        final Runnable alertRun = new Runnable() {
            public void run() {
                m_AlertModuleLayout.setVisibility(View.INVISIBLE);
            }
        };

        m_ActivityHandler.post(alertRun);
    }

    /**
     * Percent-encodes four characters before WebView.loadData, so they reach the page as text
     * rather than being read as data-URL syntax. For example, "50% off?" becomes "50%25 off%3f".
     */
    static void webViewLoadData(String urlContent) {
        StringBuilder buf = new StringBuilder(urlContent.length());

        for (final char c : urlContent.toCharArray())
            switch (c) {
                case '#':
                    buf.append("%23");
                    break;
                case '%':
                    buf.append("%25");
                    break;
                case '\'':
                    buf.append("%27");
                    break;
                case '?':
                    buf.append("%3f");
                    break;
                default:
                    buf.append(c);
                    break;
            }

        m_WebView.loadData(buf.toString(), "text/html", "utf-8");
    }

    /**
     * x, y, width and height are percentages of the display. On a 1080x1920 screen, x=10, y=20,
     * width=80 and height=50 give margins of 108 and 384 and a size of 864x960. The arguments are
     * stored on the layout so resetDim can repeat the calculation.
     */
    static void placeAlertModuleLayout(RelativeLayout mainView, int x, int y, int width, int height, int color, int align) {
        m_AlertModuleLayout.mainView = mainView;
        m_AlertModuleLayout.x = x;
        m_AlertModuleLayout.y = y;
        m_AlertModuleLayout.width = width;
        m_AlertModuleLayout.height = height;
        m_AlertModuleLayout.color = color;
        m_AlertModuleLayout.align = align;

        // set background color
        m_AlertModuleLayout.setBackgroundColor(color);

        float xPer = x / 100f, yPer = y / 100f;
        float wPer = width / 100f, hPer = height / 100f;

        DisplayMetrics metrics = new DisplayMetrics();
        m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int posX = (int) ((float) metrics.widthPixels * xPer);
        int posY = (int) ((float) metrics.heightPixels * yPer);
        int viewWidth = (int) ((float) metrics.widthPixels * wPer);
        int viewHeight = (int) ((float) metrics.heightPixels * hPer);

        // setup layout parameters and position the alert layout in mainView
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        lp.addRule(align);
        lp.setMargins(posX, posY, 0, 0);
        // Removing first lets repeated calls move the layout, instead of adding a view that
        // already has a parent.
        mainView.removeView(m_AlertModuleLayout);
        mainView.addView(m_AlertModuleLayout, lp);

        m_AlertModuleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes pixel sizes from the stored percentages after the display size changes. Only an
     * alert that is on screen is recomputed.
     */
    public static void resetAlertViewDimensions() {
        if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE) {
            m_AlertModuleLayout.resetDim();
        }
    }

    /**
     * The shared alert container. It remembers its last placement arguments so resetDim can place
     * it again.
     */
    private static class AlertLayout extends RelativeLayout {
        int x = 0, y = 0, width = 0, height = 0;
        RelativeLayout mainView = null;
        int color = 0, align = 0;

        public AlertLayout(Context context) {
            super(context);
        }

        protected void resetDim() {
            if (mainView != null) {
                AlertWindow.placeAlertModuleLayout(mainView, x, y, width, height, color, align);
            }
        }
    }

    /**
     * Keeps m_bIsLoaded and m_bAcceptAlert in step with page loads, and keeps link navigation
     * under the module's control.
     */
    private static class AlertWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // A failed load leaves m_bIsLoaded false, so a waiting timer never starts counting.
            // New requests are allowed again.
            m_bIsLoaded = false;
            m_bAcceptAlert = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While a page loads, ResponseThread.run refuses to start a new request. The listener
            // is told true here and false when the page finishes.
            m_bIsLoaded = false;
            m_bAcceptAlert = false;
            if (inGameActionListener != null) {
                inGameActionListener.onAlertVisibilityChanged(true);
            } else {
                NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This is what starts the AlertTimerThread countdown and unblocks new requests.
            m_bIsLoaded = true;
            m_bAcceptAlert = true;
            m_WebView.setVisibility(View.VISIBLE);
            if (inGameActionListener != null) {
                inGameActionListener.onAlertVisibilityChanged(false);
            } else {
                NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
            }
        }

        private static String getFinalUrl(String url) {
            if (url.toLowerCase().startsWith("http") ||
                    url.toLowerCase().startsWith("https"))
                return url;
            else
                return "http://" + url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(ALERT_POPUP_KEY)) {
                String s = url.replace(ALERT_POPUP_KEY, "");

                if (m_OwnerActivityContext != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getFinalUrl(s)));
                    m_OwnerActivityContext.startActivity(intent);
                }
            } else if (url.startsWith(ALERT_MARKET_KEY) || url.startsWith(ALERT_VCAST_KEY)) {
                if (m_OwnerActivityContext != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    m_OwnerActivityContext.startActivity(intent);
                }
            } else {
                view.loadUrl(url);
            }

            return true;
        }
    }

    /**
     * Runs on the ResponseThread. It reads one alert object, resolves its position and size in
     * percent, and hands it to the dialog path or one of the web view paths. Those paths post
     * their view work to the UI thread.
     */
    private static void parseResponseJSON(RelativeLayout mainLayout, int x, int y, ModalAlertClickHandler clickHandler, JSONObject respJSON) {
        m_bAlertVisible = true;

        UtilLog.d("NAW_DEBUG", "parseResponseJSON");
        JSONMessagePayload response = new JSONMessagePayload(respJSON);
        UtilLog.d("NAW_DEBUG", "finished parseResponseJSON");

        String strAlertBody = response.getPayloadStringValue(ALERT_BODY_KEY);
        String strAlertUrl = response.getPayloadStringValue(ALERT_URL_KEY);
        String strAlertTitle = response.getPayloadStringValue(ALERT_TITLE_KEY);
        int nAlertType = response.getPayloadIntValue(ALERT_TYPE_KEY);
        int nAlertTimeout = response.getPayloadIntValue(ALERT_TIMEOUT_KEY);
        int nAlertBgcolor = response.getPayloadColorValue(ALERT_BG_COLOR_KEY);
        int nAlertWidth = response.getPayloadIntValue(ALERT_WIDTH_KEY);
        int nAlertHeight = response.getPayloadIntValue(ALERT_HEIGHT_KEY);

        // A position from getAlerts is used only when it is within 1 to 100. Otherwise the
        // server's pos_x and pos_y apply.
        if (x <= 0 || x > 100) {
            x = response.getPayloadIntValue(ALERT_XPOS_KEY);
        }
        if (y <= 0 || y > 100) {
            y = response.getPayloadIntValue(ALERT_YPOS_KEY);
        }

        // Keeps the alert inside the screen. With x=30, a width of 0 or 90 becomes 70.
        if (nAlertWidth <= 0 || nAlertWidth > (100 - x)) {
            nAlertWidth = 100 - x;
        }

        // Only a negative height, or one that runs past the bottom, is replaced. A height of 0 is
        // kept as it is.
        if (nAlertHeight < 0 || nAlertHeight > (100 - y)) {
            nAlertHeight = 100 - y;
        }

        UtilLog.d("NAW_DEBUG", "r_body " + strAlertBody);
        UtilLog.d("NAW_DEBUG", "r_url " + strAlertUrl);
        UtilLog.d("NAW_DEBUG", "r_title " + strAlertTitle);
        UtilLog.d("NAW_DEBUG", "r_type " + nAlertType);
        UtilLog.d("NAW_DEBUG", "r_timeout " + nAlertTimeout);
        UtilLog.d("NAW_DEBUG", "r_bgcolor " + nAlertBgcolor);
        UtilLog.d("NAW_DEBUG", "r_width " + nAlertWidth);
        UtilLog.d("NAW_DEBUG", "r_height " + nAlertHeight);

        JSONArray jsonButtons = null;
        try {
            // With no buttons array, jsonButtons stays null and even a modal-type alert takes the
            // web view path.
            jsonButtons = respJSON.getJSONArray(ALERT_BUTTONS_KEY);
        } catch (JSONException e1) {
        }

        if (nAlertType == AT_MODAL && jsonButtons != null) {
            UtilLog.d("NAW_DEBUG", "modal dialog");
            String strButtonLabel, strButtonNegative = null, strButtonNeutral = null, strButtonPositive = null;
            int nButtonType;

            // Reads at most the first three entries. Missing entries throw and are skipped one by
            // one. A later entry of the same type replaces the earlier label.
            for (int i = 0; i < 3; i++) {
                try {
                    strButtonLabel = jsonButtons.getJSONObject(i).getString(ALERT_MDL_BUT_LABEL_KEY);
                    nButtonType = jsonButtons.getJSONObject(i).getInt(ALERT_MDL_BUT_TYPE_KEY);

                    UtilLog.d("NAW_DEBUG", "Button label: " + strButtonLabel);
                    UtilLog.d("NAW_DEBUG", "Button type: " + nButtonType);

                    switch (nButtonType) {
                        case AT_BUT_POSITIVE:
                            strButtonPositive = strButtonLabel;
                            break;
                        case AT_BUT_NEGATIVE:
                            strButtonNegative = strButtonLabel;
                            break;
                        case AT_BUT_NEUTRAL:
                            strButtonNeutral = strButtonLabel;
                            break;
                    }
                } catch (JSONException e1) {
                    UtilLog.d("NAW_DEBUG", "JSONException at modal dialog");
                }
            }

            // Without a caller handler, every button simply dismisses the dialog. The dismiss
            // listener then lets the ResponseThread continue.
            startModalAlert(strAlertTitle, clickHandler == null ? new ModalAlertClickHandler() {
                @Override
                public void onModalPositive(DialogInterface dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onModalNeutral(DialogInterface dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onModalNegative(DialogInterface dialog) {
                    dialog.dismiss();
                }
            } : clickHandler, strAlertBody, strAlertUrl, strButtonPositive, strButtonNegative, strButtonNeutral);
        } else {
            // While another timer is still alive, nothing is shown for this alert. The
            // ResponseThread then waits until that timer or another signal sets bGotoNextAlert.
            if (m_pAlertTimerThread == null || m_pAlertTimerThread.isAlive() == false) {
                // The timeout is in seconds. A value of 0 or less creates no timer, so the alert
                // stays until the skip button, stop or stopAll ends it.
                if (nAlertTimeout > 0) {
                    m_pAlertTimerThread = new AlertTimerThread(nAlertTimeout * 1000);  // ms
                    m_pAlertTimerThread.setName("AlertModule-AlertTimerThread-" + m_iAlertTimerThreadCounter);
                    m_pAlertTimerThread.start();
                }

                if (nAlertType == AT_WEBVIEW_SKIP) {
                    startCustomAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
                } else {
                    startIngameAlert(mainLayout, strAlertBody, strAlertUrl, x, y, nAlertWidth, nAlertHeight, nAlertBgcolor);
                }
            }
        }
    }

    /**
     * Must be called before getAlerts, from a thread with a looper, because the Handler binds to
     * the caller's thread. A null activity is reported but still stored. Later calls only replace
     * the owner activity, since the connection, handler, layout, web view and button are each
     * created once.
     */
    public static void init(Activity activity, boolean usePhoneAutoDensity, String closeNormalAsset, String closeDownAsset) {
        if (activity == null) {
            NuCore.notifyErrorListener(new AlertWindowErrors.Initialize("AlertWindow.init: Passed Activity is null."));
        }
        m_OwnerActivityContext = activity;

        if (m_AlertResponseConn == null) {
            m_ActivityHandler = new Handler();

            m_bIsLoaded = false;

            m_AlertResponseConn = new WebConnection();
        }
        if (m_AlertModuleLayout == null) {
            m_AlertModuleLayout = new AlertLayout(m_OwnerActivityContext);

            // When the caller opts out of automatic density, the reported display density is
            // forced to 1.0.
            if (!usePhoneAutoDensity)
                m_AlertModuleLayout.getContext().getResources().getDisplayMetrics().density = 1.0f;

            // On touch release the view requests focus, so form fields in the loaded page can take
            // input.
            m_WebView = new WebView(m_OwnerActivityContext) {
                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_UP:
                            this.requestFocusFromTouch();
                            break;
                        default:
                            break;
                    }

                    return super.onTouchEvent(ev);
                }

                @Override
                public boolean onCheckIsTextEditor() {
                    return super.onCheckIsTextEditor();
                }
            };

            m_WebView.setWebViewClient(new AlertWebViewClient());
            m_WebView.setHorizontalScrollBarEnabled(false);
            m_WebView.setHorizontalScrollbarOverlay(false);
            m_WebView.setVerticalScrollBarEnabled(false);
            m_WebView.setVerticalScrollbarOverlay(false);
            m_WebView.setInitialScale(0);
            m_WebView.getSettings().setJavaScriptEnabled(true);
            m_WebView.getSettings().setBuiltInZoomControls(true);
            m_WebView.getSettings().setSupportZoom(true);
            m_WebView.getSettings().setLightTouchEnabled(true);
            m_WebView.getSettings().setLoadWithOverviewMode(true);
            m_WebView.getSettings().setUseWideViewPort(false);

            // Create a skip view button

            m_SkipButton = new AlertWindowButton(m_OwnerActivityContext, closeNormalAsset, closeDownAsset);

            // The button is given id 0 and tag 0.
            m_SkipButton.setId(0);
            m_SkipButton.setTag(0);
            m_SkipButton.setOnClickListener(new SkipButtonListener());

            // The web view fills the alert layout and the skip button sits in its top-right
            // corner. The button is added last, so it is drawn above the web view.
            RelativeLayout.LayoutParams SKIP_BUTTON_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams WEB_VIEW_LP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            SKIP_BUTTON_LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            m_AlertModuleLayout.addView(m_WebView, WEB_VIEW_LP);
            m_AlertModuleLayout.addView(m_SkipButton, SKIP_BUTTON_LP);
        }
    }

    /**
     * Replaces only the activity used for intents, dialogs and display metrics. Views created in
     * init keep their original context.
     */
    public static void changeOwner(Activity activity) {
        m_OwnerActivityContext = activity;
    }

    /**
     * A null key is reported and ignored. An empty key is reported but still processed. Keys are
     * padded with '0' or cut to 16 characters: "abc" gets thirteen '0' characters, and a
     * 20-character key keeps its first 16. ResponseThread.run sets its own key before each
     * request.
     */
    @SuppressWarnings("unused")
    public static void enableEncryption(String strKey) {
        if (strKey == null) {
            NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is null."));
            return;
        } else if (strKey.length() <= 0) {
            NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is empty."));
        }

        m_bIsEncryptionEnabled = true;
        int keyLength = strKey.length();

        // pad or truncate the key to 16 characters
        if (keyLength < 16) {
            for (int i = 0; i < (16 - keyLength); i++)
                strKey += "0";
        } else if (keyLength > 16) {
            strKey = strKey.substring(0, 16);
        }

        if (m_AlertResponseConn != null) {
            m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
            m_AlertResponseConn.setEncryptionKey(strKey);
        }
    }

    public static void disableEncryption() {
        m_bIsEncryptionEnabled = false;
        if (m_AlertResponseConn != null)
            m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
    }

    /**
     * Cancels a running sequence first, then sleeps 65 ms, the wait loop's poll period, so the old
     * thread can notice bCancel. The null check comes after the cancel, so even a rejected call
     * stops the current sequence.
     */
    public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, final int entryPoint, final int posX, final int posY) {
        if (crtResponseThread != null && crtResponseThread.isAlive()) {
            crtResponseThread.cancel();

            try {
                Thread.sleep(65);
            } catch (Exception e) {
            }
        }

        if (mainView == null) {
            NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.getAlerts: Passed Layout is null."));
            return;
        }

        crtResponseThread = new ResponseThread(posX, posY, entryPoint, mainView, clickHandler);
        crtResponseThread.setName("AlertModule-ResponseThread-"
                + m_iResponseThreadCounter);
        crtResponseThread.start();
    }

    public static boolean isUpdating() {
        return crtResponseThread != null && crtResponseThread.isAlive();
    }

    private static void startCustomAlert(final RelativeLayout mainView, final String body, final String url, final int posX, final int posY, final int width, final int height, final int color) {
        final Runnable alertRun = new Runnable() {
            public void run() {
                if (mainView == null) {
                    NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
                }

                // show skip button
                m_SkipButton.setVisibility(View.VISIBLE);

                UtilLog.d("NAW_DEBUG", "body " + body);

                if (url == null) {
                    placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);

                    webViewLoadData("<html>" + body + "</html>");
                } else {
                    if (url.toLowerCase().startsWith(ALERT_IGA_KEY.toLowerCase())) {
                        // Setting bCancel makes the ResponseThread leave its wait and skip any
                        // remaining alerts.
                        bCancel = true;
                        if (inGameActionListener != null) {
                            inGameActionListener.onInGameActionReceived(url.substring(("iga://").length()));
                        } else {
                            NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));
                        }
                    } else {
                        placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);

                        // A new spinner container is added inside the web view for each load. It
                        // is hidden when progress reaches 100.
                        final ProgressBar pbLoading = new ProgressBar(m_WebView.getContext(), null, android.R.attr.progressBarStyle);
                        pbLoading.setVisibility(View.VISIBLE);

                        final RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                        // make new view, use it as root and add progress bar to it;
                        final RelativeLayout progressLayout = new RelativeLayout(m_WebView.getContext());

                        progressLayout.addView(pbLoading, progressParams);

                        ViewParent parent = progressLayout.getParent();
                        if (parent != null && parent instanceof RelativeLayout) {
                            RelativeLayout rl = (RelativeLayout) parent;
                            rl.removeView(progressLayout);
                        }

                        m_WebView.addView(progressLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                        // The chrome client is replaced on each load, so only the newest spinner
                        // is hidden by progress events.
                        m_WebView.setWebChromeClient(new WebChromeClient() {

                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                if (newProgress == 100) {
                                    progressLayout.setVisibility(View.GONE);
                                }
                            }
                        });

                        // Clears the previous alert's content before the new URL loads.
                        m_WebView.clearView();
                        m_WebView.loadUrl(url);
                    }
                }
            }
        };

        m_ActivityHandler.post(alertRun);
    }

    /**
     * @param listener the {@link AlertWindowListener} to set.
     */
    public static void setInGameActionListener(AlertWindowListener listener) {
        inGameActionListener = listener;
    }

    /**
     * Builds the dialog on the UI thread with the owner activity as its context. A button is added
     * only when its label is non-null and non-empty. The title, message and labels all pass
     * through the localized string lookup.
     */
    private static void startModalAlert(final String title, final ModalAlertClickHandler handler, final String message, final String url, final String buttonPositive, final String buttonNegative,
                                        final String buttonNeutral) {
        final Runnable alertRun = new Runnable() {
            public void run() {
                if (handler == null) {
                    NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startModalAlert: ModalAlertClickHandler is null."));
                }
                final AlertDialog alert = new AlertDialog.Builder(AlertWindow.m_OwnerActivityContext).create();

                UtilLog.d("NAW_DEBUG", "Show modal alert dialog");

                if (buttonPositive != null && !buttonPositive.equalsIgnoreCase("")) {
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(buttonPositive), handler);
                }
                if (buttonNegative != null && !buttonNegative.equalsIgnoreCase("")) {
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(buttonNegative), handler);
                }
                if (buttonNeutral != null && !buttonNeutral.equalsIgnoreCase("")) {
                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(buttonNeutral), handler);
                }

                // Any dismissal, whether by a button, the back key or the handler, releases the
                // ResponseThread to the next alert.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        UtilLog.d("test", "onDismiss ALERT WINDOW");
                        bGotoNextAlert = true;
                    }
                });

                alert.setTitle(LocalizedStringManager.getLocalizedString(title));
                alert.setMessage(LocalizedStringManager.getLocalizedString(message));

                alert.show();
            }
        };

        m_ActivityHandler.post(alertRun);
    }

    /**
     * Shows the body as inline HTML with the skip button hidden. Such an alert can only be ended
     * by its timer, stop or stopAll.
     */
    private static void startIngameAlert(final RelativeLayout mainView, final String body, final String url, final int posX, final int posY, final int width, final int height, final int color) {
        final Runnable alertRun = new Runnable() {
            public void run() {
                if (mainView == null) {
                    NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));
                }
                // hide skip button
                m_SkipButton.setVisibility(View.GONE);

                UtilLog.d("NAW_DEBUG", "body " + body);

                placeAlertModuleLayout(mainView, posX, posY, width, height, color, 0);

                webViewLoadData("<html>" + body + "</html>");
            }
        };

        m_ActivityHandler.post(alertRun);
    }

    public static boolean isLoaded() {
        return m_bIsLoaded;
    }

    /**
     * Only releases the ResponseThread to the next alert. It does not hide the view on screen.
     */
    public static void stop() {
        bGotoNextAlert = true;
    }

    /**
     * Also makes the ResponseThread drop the remaining alerts once the current wait ends.
     */
    public static void stopAll() {
        bGotoNextAlert = true;
        bShuttingDown = true;
    }

    /**
     * Close button with pressed and normal images. These load from assets as the given name plus
     * ".png", or from default asset names when no name is given.
     */
    static class AlertWindowButton extends Button {

        public AlertWindowButton(Context context, String closeUp, String closeDown) {
            super(context);

            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            try {
                if (closeDown != null && closeDown.length() > 0)
                    pressed = Drawable.createFromStream(context.getAssets().open(closeDown + ".png"), null);
                else
                    pressed = Drawable.createFromStream(context.getAssets().open("NUSDK_close_down.png"), null);

                if (closeUp != null && closeUp.length() > 0)
                    normal = Drawable.createFromStream(context.getAssets().open(closeUp + ".png"), null);
                else
                    normal = Drawable.createFromStream(context.getAssets().open("NUSDK_close_normal.png"), null);
            } catch (IOException e) {
                // If either image fails to load, both are dropped, and onDraw then draws the
                // button with no background.
                pressed = null;
                normal = null;

                e.printStackTrace();
            }
        }

        Drawable pressed = null;
        Drawable normal = null;
        RelativeLayout.LayoutParams lp = null;

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Sizes the button to a tenth of the layout's smaller side on each draw. An 800x600
            // layout gives a 60x60 button.
            int nWidth = m_AlertModuleLayout.getWidth();
            int nHeight = m_AlertModuleLayout.getHeight();
            int nDim;

            nDim = nWidth;

            if (nWidth > nHeight)
                nDim = nHeight;

            lp.width = (int) (nDim * 0.1f);
            lp.height = (int) (nDim * 0.1f);

            this.setLayoutParams(lp);

            // The background follows the pressed state only when both images loaded.
            if (pressed == null || normal == null) {
                setBackgroundDrawable(null);
            } else if (isPressed()) {
                setBackgroundDrawable(pressed);
            } else {
                setBackgroundDrawable(normal);
            }
        }
    }
}
