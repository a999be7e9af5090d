/*
 * Robolectric tests that drive AlertWindow against a StandInServer. Each test starts the server
 * and registers alert batches under numeric entry points with setAlerts. start then builds an
 * activity, initializes NuCore and then AlertWindow, and records in-game actions. getAlerts
 * fetches a batch, and await steps the main looper until dialogs, the web view or recorded actions
 * reach the expected state. stop or stopAll ends a batch, isUpdating turning false marks the
 * window as finished, and each test stops the server in finally.
 */
package com.zenlelor.nusdk.alertwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlertWindowTest {
    private final List<String> actions = new ArrayList<String>();

    /**
     * One-method check polled by await, so tests can pass lambdas.
     */
    private interface Condition {
        boolean met();
    }

    /**
     * Tries up to 200 times with 25 ms sleeps, about 5 seconds in all. Queued main-looper work
     * runs before each check, so results posted from background work get delivered.
     */
    private static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle flushes work posted during the final sleep; the assert then fails the test
        // if the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.met());
    }

    /**
     * The returned RelativeLayout is the activity's content view and is later handed to getAlerts
     * as the container. AlertWindow.init only runs after NuCore reports init success.
     */
    private RelativeLayout start(StandInServer server) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout main = new RelativeLayout(activity);
        activity.setContentView(main);
        // The listener drops every event; readiness is read from isInitSuccessfull instead.
        NuCore.init(new NuCore.ConfigInfo(Activity.class, 0, "1.0", "app-alerts", Config.eMarket.Google), activity, new NuListener() {
            public void onNotify(NuNotifyEvent event) {
            }

            public void onError(NuError error) {
            }
        });
        await(() -> NuCore.isInitSuccessfull());
        AlertWindow.init(activity, true, "", "");
        // Only actions are recorded; visibility changes are not checked.
        AlertWindow.setInGameActionListener(new AlertWindowListener() {
            public void onInGameActionReceived(String action) {
                actions.add(action);
            }

            public void onAlertVisibilityChanged(boolean visible) {
            }
        });
        return main;
    }

    @Test
    public void alertsOfAnEntryPointAreShownOneAfterAnother() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // Entry point 4 holds four alerts of types 1, 2, 3 and 2, which the test expects to be
            // shown one at a time in this order.
            server.setAlerts(4, "[{\"type\":1,\"title\":\"Hello\",\"body\":\"News\",\"buttons\":[{\"label\":\"Yes\",\"type\":1},{\"label\":\"Later\",\"type\":3}]},"
                    + "{\"type\":2,\"body\":\"<b>Sale</b>\",\"pos_x\":10,\"pos_y\":20,\"width\":50,\"height\":30,\"backgroundcolor\":\"#336699\"},"
                    + "{\"type\":3,\"body\":\"In game\"},"
                    + "{\"type\":2,\"url\":\"iga://bonus\"}]");
            RelativeLayout main = start(server);
            AlertWindow.getAlerts(main, null, 4, 0, 0);

            // The first alert has a title and buttons and appears as an AlertDialog. The button of
            // type 3 ("Later") is expected on the neutral slot, and clicking the positive button
            // moves on.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog modal = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Hello", shadowOf(modal).getTitle().toString());
            assertEquals("Later", modal.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            modal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The second alert loads into the web view and shows its skip button. Its layout gets
            // #336699 with full alpha, and because pos_y 20 exceeds pos_x 10 the top margin is
            // expected to be larger than the left margin.
            await(() -> AlertWindow.m_SkipButton.isShown());
            View layout = (View) AlertWindow.m_WebView.getParent();
            RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            assertEquals(0xff336699, ((android.graphics.drawable.ColorDrawable) layout.getBackground()).getColor());
            assertTrue(placed.leftMargin > 0 && placed.topMargin > placed.leftMargin);
            // After skip the test expects the skip button to be hidden for the third alert. stop
            // then ends that alert, and the fourth alert's action is awaited before updating ends.
            AlertWindow.m_SkipButton.performClick();

            await(() -> AlertWindow.m_SkipButton.getVisibility() == View.GONE);
            AlertWindow.stop();

            await(() -> actions.contains("bonus"));
            await(() -> !AlertWindow.isUpdating());
        } finally {
            server.stop();
        }
    }

    /**
     * The null check covers the time before the web view has loaded any data.
     */
    private static boolean shows(String body) {
        return shadowOf(AlertWindow.m_WebView).getLastLoadData() != null
                && shadowOf(AlertWindow.m_WebView).getLastLoadData().data.contains(body);
    }

    @Test
    public void timedAlertsEndByThemselvesAndATimedActionHoldsNoLaterAlert() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // Entry point 7 is a single action alert with timeout 1, entry point 8 a plain body,
            // and entry point 9 a timed body followed by an untimed one.
            server.setAlerts(7, "[{\"type\":2,\"url\":\"iga://timed\",\"timeout\":1}]");
            server.setAlerts(8, "[{\"type\":3,\"body\":\"after action\"}]");
            server.setAlerts(9, "[{\"type\":3,\"body\":\"timed one\",\"timeout\":1},{\"type\":3,\"body\":\"timed two\"}]");
            RelativeLayout main = start(server);

            // the action loads no page; the next batch still shows
            AlertWindow.getAlerts(main, null, 7, 0, 0);
            // The timed action has to finish updating without any stop call before batch 8 is
            // requested.
            await(() -> actions.contains("timed") && !AlertWindow.isUpdating());
            AlertWindow.getAlerts(main, null, 8, 0, 0);
            await(() -> shows("after action"));
            AlertWindow.stop();
            await(() -> !AlertWindow.isUpdating());

            // once loaded, a timed alert hides after its timeout and the next one follows
            shadowOf(AlertWindow.m_WebView).performSuccessfulPageLoadClientCallbacks();
            AlertWindow.getAlerts(main, null, 9, 0, 0);
            await(() -> shows("timed two"));
            AlertWindow.stop();
            await(() -> !AlertWindow.isUpdating());
        } finally {
            // Returns the static web view to loading without client callbacks.
            shadowOf(AlertWindow.m_WebView).performNoPageLoadClientCallbacks();
            server.stop();
        }
    }

    @Test
    public void placementClampsToTheScreenAndBadAnswersShowNothing() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // Alert "first" asks for pos_x 5, width 0 and height 90, and the caller passes 30, 40.
            // The expected result is margins at 30% and 40% and a size of 70% by 60%. On a 320x480
            // screen that is left 96, top 192, width 224 and height 288, which ends exactly at the
            // right and bottom edges.
            server.setAlerts(5, "[{\"type\":3,\"body\":\"first\",\"pos_x\":5,\"width\":0,\"height\":90},"
                    + "{\"type\":3,\"body\":\"second\"}]");
            // Batch 6 is a single JSON object, not an array.
            server.setAlerts(6, "{\"type\":3}");
            RelativeLayout main = start(server);

            // the caller's position wins over the server's; the size stops at the screen's edge
            AlertWindow.getAlerts(main, null, 5, 30, 40);
            await(() -> AlertWindow.m_WebView.isShown() && shadowOf(AlertWindow.m_WebView).getLastLoadData().data.contains("first"));
            View layout = (View) AlertWindow.m_WebView.getParent();
            RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            android.util.DisplayMetrics screen = layout.getResources().getDisplayMetrics();
            assertEquals((int) (screen.widthPixels * 0.3f), placed.leftMargin);
            assertEquals((int) (screen.heightPixels * 0.4f), placed.topMargin);
            assertEquals((int) (screen.widthPixels * 0.7f), placed.width);
            assertEquals((int) (screen.heightPixels * 0.6f), placed.height);

            // stopAll ends the batch after the current alert
            AlertWindow.stopAll();
            await(() -> !AlertWindow.isUpdating());
            // The second alert never loads, so the last loaded data still holds "first".
            assertTrue(shadowOf(AlertWindow.m_WebView).getLastLoadData().data.contains("first"));

            // an answer that is not a JSON array shows nothing
            layout.setVisibility(View.INVISIBLE);
            AlertWindow.getAlerts(main, null, 6, 0, 0);
            await(() -> !AlertWindow.isUpdating());
            assertFalse(layout.isShown());
        } finally {
            server.stop();
        }
    }
}
