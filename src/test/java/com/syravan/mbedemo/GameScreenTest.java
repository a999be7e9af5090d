/*
 * Starts MBE against the local test server, which is given an AdMob id and one HTML ad. The test
 * then checks the input box layout, NuCore's initialisation and that the ad bar shows the ad.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.core.NuCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    @Test
    public void gameScreenStartsCoreAndShowsAdBar() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            server.setAdMobId("unit-1");
            server.setAds("[{\"adid\":\"100\",\"html\":\"<b>Play more</b>\",\"timeout\":\"5\"}]");
            MBE mbe = Robolectric.buildActivity(MBE.class).setup().get();
            assertSame(mbe.rl, mbe.editText0.getParent());
            assertEquals(View.GONE, mbe.editText3.getVisibility());
            // Background work reaches the UI only when the main looper is idled, so the loop idles
            // it every 50 ms for up to 20 seconds; the asserts after it report a timeout.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end && !AdBar.isAdVisible()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(NuCore.isInitSuccessfull());
            assertTrue(AdBar.isAdVisible());
        } finally {
            // The ad bar's thread is stopped and given up to 200 idles to end before the server
            // goes, so it cannot hold the next test's start.
            AdBar.stop();
            for (int i = 0; i < 200 && AdBar.isRunning(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            server.stop();
        }
    }
}
