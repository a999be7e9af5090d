/*
 * Robolectric tests of live tuning's unpacking and update flow. The first test builds a one-entry
 * archive, extracts it with each of Decompress's two methods, and then extracts a second archive
 * whose entry collides with the folder just made. The second test serves a package from
 * StandInServer and starts the update, answering the Wi-Fi dialog. It then checks the extracted
 * files, the removed temporary copy, the recorded states and the busy screen's text. The manager's
 * listener is static, and the busy activity and server outlive the test body, so all three are
 * reset in finally.
 */
package com.zenlelor.nusdk.livetuning;

import static com.zenlelor.nusdk.livetuning.BusyScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syravan.mbedemo.R;
import com.zenlelor.nusdk.livetuning.BusyStateActivity.eNLTStates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTuningUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bothUnzipsMakeFoldersTheArchiveLeavesOutAndThrowWhatTheyCannotWrite() throws Exception {
        File pkg = tmp.newFile("p.zip"), out = tmp.newFolder("out");
        // Both passes share the out folder, so each pass uses its own name, keeping its files
        // apart from what the pass before left behind.
        for (boolean streamed : new boolean[] { false, true }) {
            String name = streamed ? "level2" : "level1";
            // The archive lists only "level1/wave.txt" and no "level1/" entry, so the extractor
            // has to create the folder itself.
            Files.write(pkg.toPath(), zip(name + "/wave.txt", name));
            unzip(new Decompress(pkg.getPath(), out.getPath()), streamed);
            assertEquals(name, new String(Files.readAllBytes(new File(out, name + "/wave.txt").toPath()), "UTF-8"));
            // the next package has an (empty) file where this one made a folder
            Files.write(pkg.toPath(), zip(name, ""));
            // This time the entry "level1" is an empty file, but a folder of that name already
            // exists, so writing it must fail with IOException.
            try {
                unzip(new Decompress(pkg.getPath(), out.getPath()), streamed);
                // fail throws AssertionError, which the IOException catch does not swallow.
                fail(name + " is a folder");
            } catch (IOException expected) {
            }
        }
    }

    private static void unzip(Decompress decompress, boolean streamed) throws IOException {
        if (streamed)
            decompress.unzip2();
        else
            decompress.unzip();
    }

    @Test
    public void servedPackageLandsInTheDownloadDir() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        Recorder recorder = new Recorder();
        try {
            // Arguments are name/content pairs; "levels/" is an explicit folder entry with empty
            // content.
            server.putFile("update.zip", zip("levels/", "", "levels/level1.txt", "wave 1", "tuning.txt", "speed=3"));
            Activity parent = startCore();
            BusyStateActivity busy = open(parent, "", updateLayout(0, R.id.Button02)).get();
            // The listener is set before startUpdate so that the first state, DOWNLOAD, is
            // recorded too.
            LiveTuningUpdateManager.listener = recorder;

            LiveTuningUpdateManager.startUpdate(server.fileUrl("update.zip"));
            // Robolectric's device is not on wifi: the download waits for the dialog's answer.
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Wi-Fi", shadowOf(dialog).getTitle().toString());
            // After the negative button, the update still goes on, as the wait for COMPLETE below
            // requires.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(waitFor(() -> recorder.states.contains(eNLTStates.COMPLETE)));

            File dir = new File(LiveTuningUpdateManager.getDownloadDirAbsolutePath());
            assertEquals(parent.getExternalFilesDir("LiveTuning"), dir);
            assertEquals("wave 1", new String(Files.readAllBytes(new File(dir, "levels/level1.txt").toPath()), "UTF-8"));
            assertEquals("speed=3", new String(Files.readAllBytes(new File(dir, "tuning.txt").toPath()), "UTF-8"));
            // The downloaded package must be gone from the temporary folder once it is installed.
            assertFalse(new File(LiveTuningUpdateManager.getTempDirAbsolutePath(), "update.zip").exists());
            assertEquals(Arrays.asList(eNLTStates.DOWNLOAD, eNLTStates.INSTALL, eNLTStates.COMPLETE), recorder.states);
            assertEquals(13, recorder.progress);
            assertEquals("The update is complete.\nYour game is up to date.", text(busy, R.id.drm_menu_text));
        } finally {
            // The listener is cleared so later tests don't report into this recorder, and the
            // server is stopped so the fixed port is free for the next start.
            LiveTuningUpdateManager.listener = null;
            BusyStateActivity.stop();
            server.stop();
        }
    }
}
