/*
 * Checks OGC's local score rules and its online processes: a process that cannot reach a server,
 * an upload where nothing changed, the order of the preference lists, the achievement string, the
 * split and number-parsing helpers, and the keep-the-highest score rule. The tests share OGC's
 * static state, so reset() restores it after each test through OnlineScoresTest.resetScores().
 * Processes run on OGC.tOGCConnection, and each one is awaited with
 * OnlineAccountTest.awaitProcess() before its status is read.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OgcRulesTest {
    @After
    public void reset() {
        OnlineScoresTest.resetScores();
    }

    @Test
    public void processesStopAtAFailedStepOrWhenNothingChanged() throws Exception {
        // no server answers: the process ends at its find-server step
        OGC.runOGCLoginProcess("di", "pw");
        OnlineAccountTest.awaitProcess();
        // Status, error code and state are read only after awaitProcess returns; read earlier,
        // they would race the connection thread that sets them.
        assertEquals(WebDownloader.NULS_STATUS_FAILURE, OGCManager.getStatus());
        assertEquals(OGCManager.ERROR_CONNECTION, OGCManager.getErrorCode());
        assertEquals(OGCManager.OGC_STATE_ERROR, OGCManager.getState());

        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            // Clears what the failed login may have left, so the only flag pending is the one set
            // below.
            OnlineScoresTest.resetScores();
            OnlineScoresTest.signIn("di");
            // a board still flagged, but nothing changed: the profile step is the last to run
            OGC.m_aPostScoreNeeded[0] = true;
            OGC.runOGCUploadScoreProcess();
            OnlineAccountTest.awaitProcess();
            assertEquals(WebDownloader.NULS_STATUS_LEADER_OK, OGCManager.getStatus());
            // An empty leaderboard document shows that no score was posted for board 0, although
            // its flag was set.
            assertEquals("<leaderboards></leaderboards>", OnlineScoresTest.leaderboard());
        } finally {
            server.stop();
        }
    }

    @Test
    public void prefsToUpdateListAchievementsThenScoresThenParams() {
        OnlineScoresTest.resetScores();
        OGC.setLeaderboardScore(2, 40);
        OGC.setLeaderboardParam(0, 3, 9);
        // Adds accumulate: two adds of 5 to board 4's parameter 2 give the 10 at the end of
        // prefs[1].
        OGC.addToLeaderboardParam(4, 2, 5);
        OGC.addToLeaderboardParam(4, 2, 5);
        // prefs[0] holds profile ids and prefs[1] the matching values, index by index. Worked: id
        // 2 holds the achievements string, setLeaderboardScore(2, 40) lands at index 3 (id 15),
        // setLeaderboardParam(0, 3, 9) lands at index 9 (id 32), and the sum 10 lands at index 21
        // (id 28).
        String[][] prefs = OGC.getPrefsToUpdate();
        assertArrayEquals(new String[] { "2", "30", "10", "15", "20", "25", "3", "4", "31", "32", "11", "12", "13",
                "16", "17", "18", "21", "22", "23", "26", "27", "28" }, prefs[0]);
        assertArrayEquals(new String[] { "0,0,0,0,0,0,0,0,0,0", "0", "0", "40", "0", "0", "0", "0", "0", "9", "0",
                "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "10" }, prefs[1]);
    }

    @Test
    public void achievementStringsHoldOneFieldPerAchievement() {
        OnlineScoresTest.resetScores();
        OGC.setAch(1);
        // The timestamp is set by hand so the expected string can be fixed: an unset achievement
        // is written as 0, a set one as its timestamp.
        OGC.m_aAchievementTimestamps[1] = "77";
        OGC.setAch(9);
        OGC.m_aAchievementTimestamps[9] = "5";
        assertEquals("0,77,0,0,0,0,0,0,0,5", OGC.getAchievmentsToUpload());

        // an achievement without a timestamp is stamped with the current time
        OGC.setAch(4);
        // before is read ahead of the call, so the stamp must fall between it and the time read
        // after the call.
        long before = System.currentTimeMillis();
        String[] fields = OGC.getAchievmentsToUpload().split(",");
        long stamp = Long.parseLong(fields[4]);
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        // Ten fields, one per achievement, with index 9 the last.
        assertEquals(10, fields.length);
    }

    @Test
    public void splitAndSpecialParseInt() {
        // split fills a fixed array of 10 slots: pieces take the front and the rest stay null. The
        // empty piece between the two commas is kept as "".
        String[] parts = OGC.split("a,bc,,d", ",");
        assertEquals(10, parts.length);
        assertArrayEquals(new String[] { "a", "bc", "", "d", null }, Arrays.copyOf(parts, 5));
        // A trailing separator adds no empty last piece: "a,b," gives a, b and then null.
        assertArrayEquals(new String[] { "a", "b", null }, Arrays.copyOf(OGC.split("a,b,", ","), 3));
        // With no separator at all the result is null, not a one-piece array.
        assertNull(OGC.split("abc", ","));
        try {
            // Eleven pieces overflow the 10 slots and throw.
            OGC.split("1,2,3,4,5,6,7,8,9,10,11", ",");
            fail("more than 10 pieces");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }

        assertEquals(42, OGC.specialParseInt("42"));
        // The exponent form is scaled out: 1.5e+3 is 1.5 × 1000 = 1500.
        assertEquals(1500, OGC.specialParseInt("1.5e+3"));
        assertEquals(2000, OGC.specialParseInt("2e+3"));
        // fraction digits beyond the exponent are kept, not cut off
        assertEquals(12345, OGC.specialParseInt("1.2345e+2"));
        try {
            // 9.9e+12 is 9,900,000,000,000, beyond Integer.MAX_VALUE (2,147,483,647), so the parse
            // throws.
            OGC.specialParseInt("9.9e+12");
            fail("above Integer.MAX_VALUE");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void leaderboardScoreKeepsTheHighest() {
        OnlineScoresTest.resetScores();
        // A first score above the reset value is stored and sets both the board's flag and the
        // overall update flag.
        OGC.setLeaderboardScore(0, 50);
        assertEquals(50, OGC.m_aMainLeaderboardValues[0]);
        assertTrue(OGC.m_aPostScoreNeeded[0] && OGC.m_bUpdateNeeded);

        // The flags are cleared by hand so the assertion below shows whether the next calls set
        // them again.
        Arrays.fill(OGC.m_aPostScoreNeeded, false);
        OGC.m_bUpdateNeeded = false;
        // Neither a lower score (30) nor an equal one (50) replaces 50 or raises a flag.
        OGC.setLeaderboardScore(0, 30);
        OGC.setLeaderboardScore(0, 50);
        assertEquals(50, OGC.m_aMainLeaderboardValues[0]);
        assertFalse(OGC.m_aPostScoreNeeded[0] || OGC.m_bUpdateNeeded);

        // while OGC is disabled nothing is kept
        OGC.m_bOgcEnabled = false;
        OGC.setLeaderboardScore(0, 90);
        OGC.setAch(2);
        // Both calls were ignored: the stored 50 stands and no achievement or update flag is set.
        assertEquals(50, OGC.m_aMainLeaderboardValues[0]);
        assertFalse(OGC.m_bOgcAchievements[2] || OGC.m_bUpdateNeeded);
    }
}
