package com.syravan.mbedemo;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineScoresTest {
    static final String LEADERBOARD = "http://127.0.0.1:" + StandInServer.PORT + "/ogc/leaderboard";

    @Test
    public void uploadProfileReturnsTheServersBytesOrNullAfterAFailureOrItsTimeOut() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        // Port 0 picks a free port. Nothing ever accepts from this socket, so a client's request
        // gets no answer.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        try {
            MBE mbe = Robolectric.buildActivity(MBE.class).setup().get();
            MBERenderer renderer = ((MBEGLSurfaceView) mbe.findViewById(12345)).mRenderer;
            byte[] scores = "<leaderboards><leaderboard id=\"30\"/></leaderboards>".getBytes(StandardCharsets.UTF_8);
            server.putFile("scores.xml", scores);

            // The fetched bytes come back unchanged, and once the process ends the status is
            // NULS_STATUS_LEADER_DATA.
            assertArrayEquals(scores, renderer.uploadProfile(server.fileUrl("scores.xml")));
            OnlineAccountTest.awaitProcess();
            assertEquals(WebDownloader.NULS_STATUS_LEADER_DATA, renderer.getOgcStatus());
            server.putFile("one.xml", new byte[] {'x'});
            // A one-byte body also comes back whole.
            assertArrayEquals(new byte[] {'x'}, renderer.uploadProfile(server.fileUrl("one.xml")));
            OnlineAccountTest.awaitProcess();

            // a file the server does not hold
            assertNull(renderer.uploadProfile(server.fileUrl("missing.xml")));
            OnlineAccountTest.awaitProcess();
            // A missing file is reported as a connection error, both in the renderer's error code
            // and in OGC.nErrorId.
            assertEquals(WebDownloader.NULS_STATUS_LEADER_FAIL, renderer.getOgcStatus());
            assertEquals(OGCManager.ERROR_CONNECTION, renderer.getOgcErrorCode());
            assertEquals(OGCManager.ERROR_CONNECTION, OGC.nErrorId);

            long start = System.currentTimeMillis();
            // The silent server never replies, so the call returns null only after at least 10,000
            // ms, with the downloader left in WDL_ERROR.
            assertNull(renderer.uploadProfile("http://127.0.0.1:" + silent.getLocalPort() + "/scores"));
            assertTrue(System.currentTimeMillis() - start >= 10000);
            assertEquals(WebDownloader.WDL_ERROR, WebDownloaderIntemediary.wdlGetStatus());
            OnlineAccountTest.awaitProcess();
            assertEquals(WebDownloader.NULS_STATUS_LEADER_FAIL, renderer.getOgcStatus());
            // After the failure, no scores XML is kept.
            assertNull(OGC.getOnlineScoresXml);

            // closing the silent server ends the download still waiting on it (marked as an error)
            OGCManager.ogcMgrState = OGCManager.OGC_STATE_IDLE;
            silent.close();
            // Polls up to 100 × 50 ms, about 5 s.
            for (int i = 0; i < 100 && OGCManager.getState() != OGCManager.OGC_STATE_ERROR; i++)
                Thread.sleep(50);
            assertEquals(OGCManager.OGC_STATE_ERROR, OGCManager.getState());
        } finally {
            // Closing a ServerSocket that is already closed does nothing, so this is harmless
            // after the close above.
            silent.close();
            OnlineAccountTest.stopAdBar();
            server.stop();
        }
    }

    static void resetScores() {
        // OGC is enabled first, since while it is disabled score and achievement calls are
        // ignored. Every achievement and pending flag is then cleared so that no earlier test's
        // data gets uploaded.
        OGC.m_bOgcEnabled = true;
        OGC.initOgcData();
        Arrays.fill(OGC.m_bOgcAchievements, false);
        Arrays.fill(OGC.m_aPostScoreNeeded, false);
        OGC.m_bUpdateNeeded = false;
    }

    /** Registers and logs in a player through OGC's processes. */
    static void signIn(String name) throws InterruptedException {
        // Registration creates the account that the login needs; only the login's status is
        // asserted.
        OGC.runOGCRegisterProcess(name, "pw", name + "@example.com", "F", "L");
        OnlineAccountTest.awaitProcess();
        OGC.runOGCLoginProcess(name, "pw");
        OnlineAccountTest.awaitProcess();
        assertEquals(WebDownloader.NULS_STATUS_LOGIN_SUCCESSFUL, OGCManager.getStatus());
    }

    static String leaderboard() throws Exception {
        // Reads the whole page as UTF-8 through a plain URL stream, outside OGC.
        return new String(new URL(LEADERBOARD).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadPostsPreferencesAndTheFlaggedBoards() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            resetScores();
            // Board 0 gets 500, board 1's parameter 2 gets 7 and achievement 3 is set. All stay
            // pending until the upload after sign-in.
            OGC.setLeaderboardScore(0, 500);
            OGC.setLeaderboardParam(1, 2, 7);
            OGC.setAch(3);
            signIn("bo");

            OGC.runOGCUploadScoreProcess();
            OnlineAccountTest.awaitProcess();
            assertEquals(WebDownloader.NULS_STATUS_LEADER_SUCCESSFUL, OGCManager.getStatus());

            // the server keeps them: a new login brings the preferences back
            OGC.runOGCLoginProcess("bo", "pw");
            OnlineAccountTest.awaitProcess();
            // Profile id 30 holds board 0's score, 13 holds board 1's parameter 2, and 10 holds
            // board 1's score, still 0.
            assertEquals("500", OGC.getProfileStringValue(30));
            assertEquals("7", OGC.getProfileStringValue(13));
            assertEquals("0", OGC.getProfileStringValue(10));
            // Only the fourth field, achievement 3, holds a timestamp; the rest stay 0.
            assertTrue(OGC.getProfileStringValue(OGC.OGC_ACHIEVEMENTS_PROFILE_ID).matches("0,0,0,\\d+,0,0,0,0,0,0"));
            // The server lists bo on board 10 with score 0 and on board 30 with 500, the two
            // boards touched above.
            assertEquals("<leaderboards><leaderboard id=\"10\"><entry rank=\"1\" user_name=\"bo\" score=\"0\"/></leaderboard>"
                    + "<leaderboard id=\"30\"><entry rank=\"1\" user_name=\"bo\" score=\"500\"/></leaderboard></leaderboards>",
                    leaderboard());
        } finally {
            // Reset again so the flags set here do not leak into other tests through OGC's static
            // state.
            resetScores();
            server.stop();
        }
    }
}
