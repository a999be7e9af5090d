package com.zenlelor.nusdk.adbar;

import static com.zenlelor.nusdk.adbar.AdBar.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.syravan.mbedemo.MBE;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdBarTest {
    /**
     * One-method interface, so each condition can be written as a lambda.
     */
    private interface Condition {
        boolean met();
    }

    /** Runs the main looper; the WebView finishes loading each ad page, as a real one would. */
    private static void await(Condition condition, int seconds) throws InterruptedException {
        // seconds × 40 rounds of 25 ms make up the given time; for example, 5 gives 200 rounds,
        // about 5 s plus looper time.
        for (int i = 0; i < seconds * 40 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // namcoCrossView may still be null before the bar builds it.
            if (namcoCrossView != null)
                shadowOf(namcoCrossView).performSuccessfulPageLoadClientCallbacks();
            Thread.sleep(25);
        }
        // A last idle, then the assertion, so a condition that never held fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.met());
    }

    private static boolean shows(String html) {
        // True only when the view's last loadDataWithBaseURL carried exactly this HTML.
        return shadowOf(namcoCrossView).getLastLoadDataWithBaseURL() != null
                && html.equals(shadowOf(namcoCrossView).getLastLoadDataWithBaseURL().data);
    }

    private static void stopBar() throws InterruptedException {
        AdBar.stop();
        await(() -> !AdBar.isRunning(), 5);
    }

    @Test
    public void gameShowsAndRotatesTheServersAds() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            server.setAdMobId("unit-1");
            // Three ads with one-second time-outs: adid 100 with its own HTML, and ids 3 and 4,
            // whose html is a single word.
            server.setAds("[{\"adid\":\"100\",\"html\":\"<p>cross one</p>\",\"timeout\":\"1\"},"
                    + "{\"adid\":\"3\",\"html\":\"admob\",\"timeout\":\"1\"},"
                    + "{\"adid\":\"4\",\"html\":\"tapjoy\",\"timeout\":\"1\"}]");
            Robolectric.buildActivity(MBE.class).setup();
            Set<Integer> shown = new HashSet<Integer>();
            // Records each ad type seen while the bar is visible and holds a view. Waiting ends
            // once three different types have appeared.
            await(() -> {
                if (AdBar.isAdVisible() && adLayoutad.getChildCount() > 0)
                    shown.add(nLoadedAdType);
                return shown.size() == 3;
            }, 20);
            assertTrue(shadowOf(namcoCrossView).getLastLoadDataWithBaseURL().data.contains("cross one"));
            // The server logs NAB.AD_SHOWN for ad 3, and after the click NAB.AD_CLICKED 3.
            await(() -> server.events().contains("NAB.AD_SHOWN 3"), 5);
            googleAdMobView.performClick();
            await(() -> server.events().contains("NAB.AD_CLICKED 3"), 5);

            // without network the bar hides; it comes back with the network
            ConnectivityManager connectivity = (ConnectivityManager) adLayoutad.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
            // Removing the active network makes the bar hide; restoring the saved NetworkInfo
            // brings it back within 10 s.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            await(() -> !AdBar.isAdVisible(), 5);
            shadowOf(connectivity).setActiveNetworkInfo(network);
            await(() -> AdBar.isAdVisible(), 10);

            stopBar();
            // A stopped bar leaves its layout INVISIBLE.
            assertEquals(View.INVISIBLE, adLayoutad.getVisibility());

            // start after stop shows the ads again, though the server is gone
            server.stop();
            AdBar.start();
            AdBar.setAdVisible(true);
            await(() -> AdBar.isAdVisible(), 10);
            // The extra second checks that the bar keeps running with no server to reach.
            Thread.sleep(1000);
            assertTrue(AdBar.isRunning());
            stopBar();
        } finally {
            // Stopped again in finally so that a failure above cannot leave the port taken.
            server.stop();
        }
    }

    @Test
    public void serverGtoReloadsTheAdsOnlyAfterResetClientGtoAndRotationGoesOnInAShorterList() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            server.setAdMobId("unit-1");
            // Server GTO 1 and one ad with a 60-second time-out, so the ad stays in place while
            // reloads are tested.
            server.setGto(1);
            server.setAds("[{\"adid\":\"100\",\"html\":\"first\",\"timeout\":\"60\"}]");
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            android.widget.RelativeLayout parent = new android.widget.RelativeLayout(activity);
            activity.setContentView(parent);
            // A plain Activity with its own layout replaces MBE, so NuCore is set up by hand and
            // its init is awaited before AdBar.init gets the parent.
            NuCore.init(new NuCore.ConfigInfo(android.app.Activity.class, 0, "1.0", "app-gto", Config.eMarket.Google), activity, null);
            await(() -> NuCore.isInitSuccessfull(), 5);
            AdBar.init(activity, parent);
            AdBar.enableGto(true);
            AdBar.start();
            AdBar.setAdVisible(true);
            await(() -> AdBar.isAdVisible() && namcoCrossView.getParent() != null, 20);

            server.setAds("[{\"adid\":\"100\",\"html\":\"second\",\"timeout\":\"60\"}]");
            // 100 rounds of 25 ms, about 2.5 s, with only the server's list changed: the new HTML
            // is not loaded.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertFalse(shows("second"));
            // Resetting the client GTO lets the reload happen, and the new HTML appears.
            AdBar.resetClientGto();
            await(() -> shows("second"), 5);

            // a reload to a shorter list while the fourth ad shows
            server.setAds("[{\"adid\":\"100\",\"html\":\"a\",\"timeout\":\"1\"},{\"adid\":\"101\",\"html\":\"b\",\"timeout\":\"1\"},"
                    + "{\"adid\":\"102\",\"html\":\"c\",\"timeout\":\"1\"},{\"adid\":\"103\",\"html\":\"d\",\"timeout\":\"60\"}]");
            // a, b and c last one second each and d lasts sixty, so rotation settles on d.
            await(() -> shows("a"), 5);
            AdBar.setClientGto(60);
            await(() -> shows("d"), 10);
            server.setAds("[{\"adid\":\"100\",\"html\":\"x\",\"timeout\":\"60\"},{\"adid\":\"101\",\"html\":\"y\",\"timeout\":\"60\"}]");
            // The list shrinks to two ads while the fourth is shown. With the client GTO back at
            // 1, the bar reloads and goes on to y without stopping.
            AdBar.setClientGto(1);
            await(() -> shows("y"), 5);
            assertTrue(AdBar.isRunning());

            // a reload to an empty list leaves the retry to the loop
            server.setAds("[]");
            // After 2.5 s on an empty list the bar must still be running.
            Thread.sleep(2500);
            assertTrue(AdBar.isRunning());
            server.setAds("[{\"adid\":\"100\",\"html\":\"z\",\"timeout\":\"60\"}]");
            // Once ads return, the loop picks up z.
            await(() -> shows("z"), 10);
            stopBar();
        } finally {
            server.stop();
        }
    }
}
