/*
 * Tests NuCore.init both against a StandInServer and with no server running. The init helper
 * clears heard and calls init with a listener that stores every notification and error. It then
 * sleeps and idles the main looper until the first event arrives, for up to 100 rounds of 50 ms.
 * The tests read NuCore's static getters for the session, ids and server urls.
 */
package com.zenlelor.nusdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NuCoreTest {
    /**
     * Events in arrival order; element 0 is read as the outcome of init.
     */
    private final List<NuEvent> heard = new ArrayList<NuEvent>();

    private void init(Activity activity) throws InterruptedException {
        heard.clear();
        NuCore.init(new NuCore.ConfigInfo(Activity.class, 7, "1.0", "app-one", Config.eMarket.Google), activity, new NuListener() {
            public void onNotify(NuNotifyEvent event) {
                heard.add(event);
            }

            public void onError(NuError error) {
                heard.add(error);
            }
        });
        // Sleeping before idling gives the background request time to post its result.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initGetsSessionAndServersFromTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // Set before init because the test expects init to fetch this id from the server.
            server.setAdMobId("unit-9");
            init(activity);
        } finally {
            // The server stops before the asserts; the values init stored stay in NuCore's
            // statics.
            server.stop();
        }
        assertTrue(heard.get(0) instanceof CoreEvents.CoreInitSuccess);
        assertTrue(NuCore.isInitSuccessfull());
        assertEquals("unit-9", NuCore.getAdMobID());
        assertEquals(16, NuCore.getGameKey().length());
        assertTrue(NuCore.getGameId() > 0);
        assertFalse(NuCore.getSessionId().isEmpty());
        assertEquals(7, NuCore.getConfigInfo().MAIN_ICON);
        String adBar = NuCore.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AdBar));
        // The AdBar url is expected at the server's local address under /nusdk/ads.
        assertEquals("http://127.0.0.1:" + StandInServer.PORT + "/nusdk/ads", adBar);
        assertNotNull(NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow)));
    }

    @Test
    public void initWithoutServerReportsError() throws Exception {
        // No server is started, so the first event is expected to be a NuError named Initialize in
        // domain NuCore.
        init(Robolectric.buildActivity(Activity.class).setup().get());
        assertFalse(NuCore.isInitSuccessfull());
        NuError error = (NuError) heard.get(0);
        assertEquals("Initialize", error.getName());
        assertEquals("NuCore", error.getDomain());
        assertNotNull(error.getDetails());
    }
}
