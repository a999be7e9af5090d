/*
 * Checks, through GameScreenBase.engine, the native calls the renderer makes. Surface creation
 * sends one nativeInit with the APK path, the files directory, the display size and NOOK_COLOR.
 * Each frame sends nativeRender, preceded by nativeSetDisplayedText only when the shown box's text
 * has changed. openURLInBrowser ignores its argument and opens the game's market search.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class EngineCallbacksTest extends GameScreenBase {
    @Test
    public void surfaceInitsEngineAndFramesSendChangedBoxText() throws Exception {
        String apk = mbe.getPackageManager().getApplicationInfo(mbe.getPackageName(), 0).sourceDir;
        assertEquals("nativeInit(" + apk + ", " + mbe.getFilesDir().getAbsolutePath() + ", 0, 0, "
                + mbe.display.getWidth() + ", " + mbe.display.getHeight() + ", 1, " + MBE.NOOK_COLOR + ")\n",
                engine(() -> renderer.onSurfaceCreated(null, null)));

        renderer.show_inputBox(30, 0, MBERenderer.INPUT_BOX_EMAIL, 0, 0, 200, 40, "me@home.org", null);
        mbe.editText0.setText("hidden"); // the name box is not shown: its text stays with Java
        assertEquals("nativeSetDisplayedText(me@home.org, 0)\nnativeRender()\n", engine(() -> renderer.onDrawFrame(null)));
        assertEquals("nativeRender()\n", engine(() -> renderer.onDrawFrame(null)));
        // editText1 holds the email box, so appending one character changes its text and the next
        // frame sends it again.
        mbe.editText1.append("x");
        assertEquals("nativeSetDisplayedText(me@home.orgx, 0)\nnativeRender()\n", engine(() -> renderer.onDrawFrame(null)));
    }

    @Test
    public void storeLinkOpensTheMarket() {
        renderer.openURLInBrowser("ignored");
        Intent intent = shadowOf(mbe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pname:com.syravan.mbe", intent.getDataString());
    }
}
