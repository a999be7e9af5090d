package com.syravan.mbedemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlelor.nusdk.adbar.AdBar;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Starts MBE as the app does (NuCore against the stand-in server) and reads the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameScreenBase {
    StandInServer server;
    MBE mbe;
    MBERenderer renderer;

    @Before
    public void startGame() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        mbe = Robolectric.buildActivity(MBE.class).setup().get();
        renderer = ((MBEGLSurfaceView) mbe.findViewById(12345)).mRenderer;
    }

    /**
     * NuCore answers within setup(), so MBE has started the ad bar: stop it as MBE.onDestroy does and
     * let its thread end, or it would wait for this test's main looper forever and hold the next start.
     */
    @After
    public void stopGame() throws Exception {
        try {
            AdBar.stop();
            waitFor(() -> !AdBar.isRunning());
        } finally {
            server.stop();
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** The calls the engine stand-in received while step ran, one "nativeX(args)" a line. */
    static String engine(Step step) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        StringBuilder calls = new StringBuilder();
        for (String line : buf.toString().split("\n"))
            if (line.startsWith("[mbe] "))
                calls.append(line.substring(6)).append('\n');
        return calls.toString();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
