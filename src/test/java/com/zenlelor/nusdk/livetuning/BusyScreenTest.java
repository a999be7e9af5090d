/*
 * Helpers shared by the busy-screen tests, plus a test of the screen's basic state changes. open
 * initializes BusyStateActivity, lets it start itself from a parent activity, and builds the
 * activity from the intent Robolectric captured. startCore runs NuCore.init so the live-tuning
 * dirs exist. wifi, waitFor, idle, text and zip set the network, poll the main looper, read views
 * and build packages. Recorder keeps what a BusyStateListener is told so tests can wait on its
 * states and counts.
 */
package com.zenlelor.nusdk.livetuning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syravan.mbedemo.MBE;
import com.syravan.mbedemo.R;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BusyScreenTest {
    /** Opens the busy screen as the app does: init, then the activity Android starts from startBusyActivity's intent. */
    static ActivityController<BusyStateActivity> open(Activity parent, String action, BusyStateActivity.BusyStateConfigInfo config) {
        // init comes first so the orientation, message key, action text and config are in place
        // when the activity is created from the captured intent.
        BusyStateActivity.init(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "", "NLT_PROGRESS_WAIT", action, config);
        BusyStateActivity.startBusyActivity(parent);
        // Robolectric does not launch started activities, so the intent is taken from the parent's
        // shadow and built by hand. setup runs create, start and resume.
        Intent started = shadowOf(parent).getNextStartedActivity();
        return Robolectric.buildActivity(BusyStateActivity.class, started).setup();
    }

    /** The busy layout the update tests use: vcastdrm's text, progress bar and button. */
    static BusyStateActivity.BusyStateConfigInfo updateLayout(int actionId, int confirmId) {
        // BusyStateConfigInfo takes eleven ids by position. Here the text is the third, the
        // progress bar the seventh, and the action and confirm views come from the caller as the
        // fourth and eleventh.
        return new BusyStateActivity.BusyStateConfigInfo(R.layout.vcastdrm, 0, R.id.drm_menu_text, actionId, 0, 0, R.id.progress_bar, 0, 0, 0, confirmId);
    }

    /** Sets the live-tuning dirs as the game does (NuCore.init in MBE.onCreate), against the stand-in. */
    static Activity startCore() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        NuCore.init(new NuCore.ConfigInfo(MBE.class, R.drawable.icon, "1.0.1", "YOUR_NUCORE_APP_ID", Config.eMarket.Google), parent, null);
        // waitFor gives init up to 10 seconds.
        assertTrue(waitFor(NuCore::isInitSuccessfull));
        return parent;
    }

    /** Sets the device's wifi network to the given state; null: the device has none. */
    static void wifi(Activity activity, NetworkInfo.State state) {
        // A null NetworkInfo for TYPE_WIFI models a device without wifi. Otherwise the info's
        // detailed state is the DetailedState with the same name as state.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, state == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    static boolean waitFor(BooleanSupplier done) {
        // Returns the final check so callers can assert on it, and gives up after 10 seconds
        // instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so waitFor needs no throws clause.
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Arguments alternate entry name and text, in the order given. An odd count fails on the
     * missing text. Closing the stream before toByteArray completes the archive.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Records what the busy screen tells its listeners. */
    static class Recorder implements BusyStateListener {
        /**
         * A copy-on-write list and volatile fields, so values set from other threads are seen by
         * the test thread as it polls.
         */
        final List<BusyStateActivity.eNLTStates> states = new CopyOnWriteArrayList<>();
        volatile long progress = -1;
        volatile int closes, cancels;

        public void onStart() {}
        public void onProgressChange(long currentProgress) { progress = currentProgress; }
        public void onStateChange(BusyStateActivity.eNLTStates state) { states.add(state); }
        public void onClose() { closes++; }
        public void onCancel() { cancels++; }
    }

    @Test
    public void busyScreenFollowsTheStateCalls() {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        BusyStateActivity busy = open(parent, "", updateLayout(0, R.id.Button02)).get();
        try {
            Recorder recorder = new Recorder();
            BusyStateActivity.setListener(recorder);
            ProgressBar bar = busy.findViewById(R.id.progress_bar);
            Button confirm = busy.findViewById(R.id.Button02);
            assertSame(busy, BusyStateActivity.getActivity());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, busy.getRequestedOrientation());
            assertEquals("Please wait...", text(busy, R.id.drm_menu_text));
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.GONE, confirm.getVisibility());

            // idle runs whatever each state call queued on the main looper before the views are
            // read.
            BusyStateActivity.startProgress(true);
            idle();
            assertEquals("Downloading the update...", text(busy, R.id.drm_menu_text));
            assertEquals(View.VISIBLE, bar.getVisibility());

            BusyStateActivity.complete();
            idle();
            assertEquals("The update is complete.\nYour game is up to date.", text(busy, R.id.drm_menu_text));
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.VISIBLE, confirm.getVisibility());
            // The confirm button appears only once the update is complete; clicking it reports
            // onClose once.
            confirm.performClick();
            assertEquals(1, recorder.closes);

            // Even after complete, cancel switches the text to the error message.
            BusyStateActivity.cancel();
            idle();
            assertEquals("Error\nThe update was interrupted.", text(busy, R.id.drm_menu_text));
        } finally {
            BusyStateActivity.stop();
        }
        // stop is expected to finish the activity.
        assertTrue(busy.isFinishing());
    }
}
