package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlelor.nusdk.adbar.AdBar;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineAccountTest {
    /** Waits (bounded) for the OGC process the renderer started; it must leave the connection inactive. */
    static void awaitProcess() throws InterruptedException {
        // The join is bounded at 15 s, so a hung process fails the next assertion instead of
        // blocking the suite.
        OGC.tOGCConnection.join(15000);
        assertFalse(OGC.tOGCConnection.isAlive());
        assertFalse(OGCManager.m_connection_active);
    }

    /** Stops the ad bar MBE started and lets its thread end, so that a later test can start its own. */
    static void stopAdBar() throws InterruptedException {
        AdBar.stop();
        // Up to 300 rounds of 50 ms, about 15 s. The main looper is idled each round so that work
        // the bar posted to it can run.
        for (int i = 0; i < 300 && AdBar.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void assertOutcome(MBERenderer renderer, int status, int errorCode) throws InterruptedException {
        awaitProcess();
        assertEquals(status, renderer.getOgcStatus());
        // Every request here ends in OGC_STATE_DONE, failures included; only the status and error
        // code tell the outcomes apart.
        assertEquals(OGCManager.OGC_STATE_DONE, renderer.getOgcState());
        assertEquals(errorCode, renderer.getOgcErrorCode());
    }

    @Test
    public void accountRequestsFromTheRendererReportTheirOutcome() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            MBE mbe = Robolectric.buildActivity(MBE.class).setup().get();
            // The renderer is reached through the GL surface view with id 12345.
            MBERenderer renderer = ((MBEGLSurfaceView) mbe.findViewById(12345)).mRenderer;

            renderer.registerA("ana", "secret", "ana@example.com", "Ana", "Pop");
            assertOutcome(renderer, WebDownloader.NULS_STATUS_CREATE_SUCCESSFUL, 0);

            renderer.login("ana", "wrong");
            assertOutcome(renderer, WebDownloader.NULS_STATUS_AUTHENICATION_FAILURE, OGCManager.ERROR_AUTHENTICATION);

            renderer.login("ana", "secret");
            assertOutcome(renderer, WebDownloader.NULS_STATUS_LOGIN_SUCCESSFUL, 0);
            // A successful login copies the account's email and last name from the server into
            // OGC's fields.
            assertEquals("ana@example.com", OGC.strOGCEmail);
            assertEquals("Pop", OGC.strLastName);

            renderer.retrievePassword("ana@example.com");
            assertOutcome(renderer, WebDownloader.NULS_STATUS_RECOVER_SUCCESSFUL, 0);
            renderer.retrievePassword("nobody@example.com");
            // An unknown address fails with error 5. The server records only one mail, the one for
            // ana's address and name.
            assertOutcome(renderer, WebDownloader.NULS_STATUS_RECOVER_FAILURE, 5);
            assertEquals(Collections.singletonList("ana@example.com ana"), server.mails());

            renderer.logout();
            assertOutcome(renderer, WebDownloader.NULS_STATUS_LOGGED_OUT, 0);
            // the server ended the session: a second logout is refused
            renderer.logout();
            assertOutcome(renderer, WebDownloader.NULS_STATUS_FAILURE, 4);
        } finally {
            stopAdBar();
            server.stop();
        }
    }
}
