package com.syravan.mbedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenlelor.nusdk.adbar.AdBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starts the app as Android would, with the stand-in server running: the launcher intent goes to
 * StartupActivity, whose intent starts MBE; the GL thread's first calls reach the renderer. Then
 * it prints what the screen holds. The engine stand-in prints what it received ("[mbe]" lines).
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            server.setAdMobId("stand-in-unit");
            server.setAds("[{\"adid\":\"100\",\"html\":\"<b>Try our other puzzles</b>\",\"timeout\":\"2\"},"
                    + "{\"adid\":\"3\",\"html\":\"admob\",\"timeout\":\"2\"}]");

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
            Intent next = shadowOf(startup).getNextStartedActivity();
            System.out.println("StartupActivity started " + next.getComponent().getClassName() + ", finishing: " + startup.isFinishing());

            MBE mbe = Robolectric.buildActivity(MBE.class, next).setup().get();
            // until the ad bar shows an ad
            for (int i = 0; i < 400 && !(AdBar.isAdVisible() && ((ViewGroup) mbe.rl.getChildAt(mbe.rl.getChildCount() - 1)).getChildCount() > 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            MBERenderer renderer = ((MBEGLSurfaceView) mbe.findViewById(12345)).mRenderer;
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, mbe.display.getWidth(), mbe.display.getHeight());
            renderer.onDrawFrame(null);

            System.out.println("The screen of " + mbe.getClass().getSimpleName() + ":");
            print(mbe.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
        line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
            line.append(" showing ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
