/*
 * Checks that the neutral button of the renderer's alert dialog ends the game. The engine gets
 * nativeDone(), the sound pool is released, the licence preferences are saved, the analytics
 * session ends, the activity finishes and the process is killed. mbe, renderer and engine() come
 * from GameScreenBase.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

public class QuitTest extends GameScreenBase {
    @Test
    public void timeOutAlertOkQuitsTheGame() throws Exception {
        Robolectric.buildActivity(DRMLicensing.class).create(); // the licence gate makes the obfuscator prefs are saved with
        renderer.show_alertDialog();
        // show_alertDialog only sets a flag. The dialog appears when the window gains focus, which
        // also clears MBE.SHOW_ALERTDIALOG and resumes the engine.
        assertEquals("nativeResume()\nnativeHandleKeyboard()\n", engine(() -> mbe.onWindowFocusChanged(true)));
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertFalse(MBE.SHOW_ALERTDIALOG);
        try {
            assertEquals("nativeDone()\n", engine(() -> {
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }));
            // Quitting releases the shared sound pool and sets the field to null.
            assertNull(MBERenderer.soundPool);
        } finally {
            // A new pool replaces the null one so code that runs later finds a pool.
            MBERenderer.soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0); // released by appDestroy
        }
        SharedPreferences prefs = mbe.getSharedPreferences("DRM_ONE", 0);
        assertTrue(prefs.contains("GraceRunOne") && prefs.contains("AppLaunch"));
        String flurry = ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
        // The analytics log must contain an event and end with the session's end.
        assertTrue(flurry, flurry.contains("\nonEvent INFO {") && flurry.endsWith("\nonEndSession"));
        assertTrue(mbe.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
