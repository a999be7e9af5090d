/*
 * Tests the rules of BusyStateActivity's busy screen: the progress text, the location choice, when
 * Back cancels, when the wifi dialog asks, and how a bad package ends. Each test opens the screen
 * with BusyScreenTest's open and a BusyStateConfigInfo that names which layout views carry the
 * text, bar and buttons. It then drives the screen through BusyStateActivity's static calls or
 * through LiveTuningUpdateManager.startUpdate against a StandInServer. Results are read from view
 * text, visibility and what a Recorder heard. Because this state is static, every test calls
 * BusyStateActivity.stop in finally and clears LiveTuningUpdateManager.listener wherever it set
 * it.
 */
package com.zenlelor.nusdk.livetuning;

import static com.zenlelor.nusdk.livetuning.BusyScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.syravan.mbedemo.R;
import com.zenlelor.nusdk.livetuning.BusyStateActivity.eNLTStates;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BusyRulesTest {
    @Test
    public void progressTextShowsKilobytesOnceTheSizeIsKnown() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        BusyStateActivity busy = open(parent, "", new BusyStateActivity.BusyStateConfigInfo(R.layout.drmmenu, 0, 0, 0,
                R.id.drm_menu_text, 0, R.id.progress_bar, 0, 0, 0, 0)).get();
        try {
            // With no max size set, a progress of 100 leaves the wait text in place.
            BusyStateActivity.setCurrentProgress(100);
            idle();
            assertEquals("Please wait...", text(busy, R.id.drm_menu_text));
            BusyStateActivity.setMaxProgress(1234567L * 1024);
            // The current value is 999 KB plus 1023 bytes and is expected to read 999, so partial
            // kilobytes drop; both sides are grouped with commas.
            BusyStateActivity.setCurrentProgress(999L * 1024 + 1023);
            idle();
            assertEquals("999 / 1,234,567 KB", text(busy, R.id.drm_menu_text));
            // under 1 KB in all: both sides read 1
            BusyStateActivity.setMaxProgress(700);
            idle();
            assertEquals("1 / 1 KB", text(busy, R.id.drm_menu_text));
        } finally {
            BusyStateActivity.stop();
        }
    }

    @Test
    public void firstLocationChoiceWins() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        BusyStateActivity busy = open(parent, "", new BusyStateActivity.BusyStateConfigInfo(R.layout.bn_retry_fail, 0, R.id.bn_error, 0,
                0, 0, 0, 0, R.id.retry_button, R.id.exit_button, 0)).get();
        try {
            // A static field, reset so a choice left by another test cannot count.
            BusyStateActivity.locationSet = 0;
            // Sizes are in bytes: 5242880 is the 5,120 KB needed, 1048576 the 1,024 KB internal
            // and 2097152 the 2,048 KB on the card, as the expected message shows.
            BusyStateActivity.startChooseLocation(5242880, 1048576, 2097152);
            idle();
            assertEquals("Internal memory has 1,024 KB free and the SD card 2,048 KB; the update needs 5,120 KB. Where should it go?",
                    text(busy, R.id.bn_error));
            // In this layout retry_button is the internal choice and exit_button the external one.
            View internal = busy.findViewById(R.id.retry_button), external = busy.findViewById(R.id.exit_button);
            assertEquals(View.VISIBLE, internal.getVisibility());
            // External is clicked first and internal second. locationSet is expected to end at 2
            // from the first click, so the second click changes nothing.
            external.performClick();
            internal.performClick();
            assertEquals(2, BusyStateActivity.locationSet);
            // Starting progress hides both choice buttons.
            BusyStateActivity.startProgress(false);
            idle();
            assertEquals(View.GONE, internal.getVisibility());
            assertEquals(View.GONE, external.getVisibility());
        } finally {
            BusyStateActivity.stop();
        }
    }

    @Test
    public void backCancelsTheUpdateOnlyWhileTheActionTextShows() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        Recorder recorder = new Recorder();
        try {
            server.putFile("back.zip", zip("back.txt", "x"));
            // updateLayout puts the action text on Button02; startCore creates the live-tuning
            // dirs the package unpacks into.
            BusyStateActivity busy = open(startCore(), "Press Back to cancel", updateLayout(R.id.Button02, 0)).get();
            BusyStateActivity.setListener(recorder);
            // The screen and the manager both report to the same Recorder.
            LiveTuningUpdateManager.listener = recorder;
            // Before any update starts, Back is expected to do nothing.
            busy.onBackPressed();
            assertEquals(0, recorder.cancels);

            // An update that starts while the app still checks for updates is optional: Back may cancel it.
            BusyStateActivity.setState(eNLTStates.CHECK_UPDATES);
            LiveTuningUpdateManager.startUpdate(server.fileUrl("back.zip"));
            // The test waits for the update's dialog, by which time the action view shows its
            // text.
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            assertEquals("Press Back to cancel", text(busy, R.id.Button02));
            assertEquals(View.VISIBLE, busy.findViewById(R.id.Button02).getVisibility());
            busy.onBackPressed();
            assertEquals(1, recorder.cancels);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // After Back and the dialog's negative answer, the update is expected to end in ERROR
            // with back.txt not unpacked. The action view then turns INVISIBLE, so a later Back
            // adds no further cancel.
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.ERROR)));
            assertEquals("Error\nThe update was interrupted.", text(busy, R.id.drm_menu_text));
            assertFalse(new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), "back.txt").exists());
            assertEquals(View.INVISIBLE, busy.findViewById(R.id.Button02).getVisibility());
            busy.onBackPressed();
            assertEquals(1, recorder.cancels);
        } finally {
            LiveTuningUpdateManager.listener = null;
            BusyStateActivity.stop();
            server.stop();
        }
    }

    @Test
    public void backKeyWithNoFocusedViewCancelsToo() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        BusyStateActivity busy = open(parent, "", new BusyStateActivity.BusyStateConfigInfo(R.layout.drmmenu, 0, 0, R.id.drm_menu_text,
                0, 0, 0, 0, 0, 0, 0)).get();
        Recorder recorder = new Recorder();
        try {
            BusyStateActivity.setListener(recorder);
            BusyStateActivity.setState(eNLTStates.CHECK_UPDATES);
            BusyStateActivity.startProgress(true);
            idle();
            // With no focused view, the key events go to the activity itself. A DOWN and UP pair
            // of KEYCODE_BACK is expected to cancel exactly once, as onBackPressed does.
            assertNull(busy.getCurrentFocus());
            busy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            busy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, recorder.cancels);
        } finally {
            BusyStateActivity.stop();
        }
    }

    @Test
    public void wifiDialogAsksOnlyWhileWifiIsMissingOrDown() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        Recorder recorder = new Recorder();
        try {
            server.putFile("late.zip", zip("late.txt", "x"));
            BusyStateActivity busy = open(startCore(), "", updateLayout(0, 0)).get();
            LiveTuningUpdateManager.listener = recorder;
            // no wifi on the device: the dialog asks, No goes on over the carrier
            wifi(busy, null);
            LiveTuningUpdateManager.startUpdate(server.fileUrl("late.zip"));
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.COMPLETE)));

            // wifi comes up after the download asked for the dialog but before it shows: the download goes on
            ShadowAlertDialog.reset();
            recorder.states.clear();
            recorder.progress = -1;
            wifi(busy, NetworkInfo.State.DISCONNECTED);
            LiveTuningUpdateManager.startUpdate(server.fileUrl("late.zip"));
            // Waits up to 10 seconds for a progress report of 0, then connects wifi. The update is
            // expected to complete with no dialog ever shown.
            for (long end = System.currentTimeMillis() + 10000; recorder.progress != 0 && System.currentTimeMillis() < end;)
                Thread.sleep(10);
            wifi(busy, NetworkInfo.State.CONNECTED);
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.COMPLETE)));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            LiveTuningUpdateManager.listener = null;
            BusyStateActivity.stop();
            server.stop();
        }
    }

    @Test
    public void downloadWaitsInWifiSettingsUntilTheScreenResumes() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        Recorder recorder = new Recorder();
        try {
            server.putFile("wifi.zip", zip("wifi.txt", "x"));
            ActivityController<BusyStateActivity> screen = open(startCore(), "", updateLayout(0, 0));
            LiveTuningUpdateManager.listener = recorder;
            LiveTuningUpdateManager.startUpdate(server.fileUrl("wifi.zip"));
            // The dialog is expected here; its positive button opens the wifi settings screen.
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
            File installed = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath(), "wifi.txt");
            // Half a second with the looper idled shows the download stays held: nothing is
            // installed and no INSTALL state is reported.
            Thread.sleep(500);
            idle();
            assertFalse(installed.exists());
            assertFalse(recorder.states.contains(eNLTStates.INSTALL));

            // Pausing and resuming the busy screen, as returning from settings would, lets the
            // download go on to COMPLETE and install wifi.txt.
            screen.pause().resume();
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.COMPLETE)));
            assertTrue(installed.exists());
        } finally {
            LiveTuningUpdateManager.listener = null;
            BusyStateActivity.stop();
            server.stop();
        }
    }

    @Test
    public void packageThatDoesNotUnpackWhollyCancels() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        Recorder recorder = new Recorder();
        try {
            // The package holds good.txt and a ../evil.txt entry whose path leaves the download
            // dir.
            server.putFile("evil.zip", zip("good.txt", "ok", "../evil.txt", "x"));
            BusyStateActivity busy = open(startCore(), "", updateLayout(0, 0)).get();
            wifi(busy, NetworkInfo.State.CONNECTED);
            LiveTuningUpdateManager.listener = recorder;
            LiveTuningUpdateManager.startUpdate(server.fileUrl("evil.zip"));
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.ERROR)));
            File dir = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath());
            // good.txt, the earlier entry, is still unpacked, while evil.txt must not appear in
            // the parent dir.
            assertTrue(new File(dir, "good.txt").exists());
            assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
            // on wifi the download asks nothing
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // An HTML page served under a .zip name is not a package and is expected to end in
            // ERROR without COMPLETE.
            server.putFile("page.zip", "<html>not found</html>".getBytes("UTF-8"));
            recorder.states.clear();
            LiveTuningUpdateManager.startUpdate(server.fileUrl("page.zip"));
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.ERROR)));
            assertFalse(recorder.states.contains(eNLTStates.COMPLETE));
        } finally {
            LiveTuningUpdateManager.listener = null;
            BusyStateActivity.stop();
            server.stop();
        }
    }
}
