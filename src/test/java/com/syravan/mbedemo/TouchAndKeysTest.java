/*
 * Checks which touch and key events the GL surface view passes on to the engine, recorded as
 * native calls through GameScreenBase's engine(). Touches follow a delay rule, a minimum-move rule
 * and the switch set by allowTouchMove. Back, Menu, D-pad and letter keys each have their own
 * handling.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;

public class TouchAndKeysTest extends GameScreenBase {
    /**
     * Builds a one-pointer event at (x, y) with zero times and meta state, hands it to the view
     * and returns the view's answer.
     */
    private boolean touch(int action, float x, float y) {
        MBEGLSurfaceView view = (MBEGLSurfaceView) mbe.findViewById(12345);
        return view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touchesReachTheEngineByTheDelayAndMoveRules() throws Exception {
        // Waiting TIMEOUT_VALUE plus 10 ms makes the first down count as a fresh touch.
        Thread.sleep(renderer.TIMEOUT_VALUE + 10); // the view counts its creation as the last touch
        try {
            assertEquals("nativeTouchEvent(0, 10, 20)\nnativeTouchEvent(1, 10, 20)\nnativeTouchEvent(2, 40, 25)\nnativeTouchEvent(1, 40, 25)\n",
                    engine(() -> {
                        touch(MotionEvent.ACTION_DOWN, 10, 20);
                        touch(MotionEvent.ACTION_UP, 10, 20);
                        // a second touch within 200 ms is dropped, its up too
                        touch(MotionEvent.ACTION_DOWN, 10, 20);
                        touch(MotionEvent.ACTION_MOVE, 15, 25); // under 20/10 pixels: no move
                        touch(MotionEvent.ACTION_UP, 15, 25);
                        // a long enough move is sent, and the up after it
                        touch(MotionEvent.ACTION_MOVE, 40, 25);
                        touch(MotionEvent.ACTION_UP, 40, 25);
                        renderer.allowTouchMove(false);
                        // With moves disallowed, this move is not sent: the expected output ends
                        // with the up at (40, 25).
                        touch(MotionEvent.ACTION_MOVE, 90, 90);
                    }));
        } finally {
            // Moves are allowed again in finally so that other tests see the default.
            renderer.allowTouchMove(true);
        }
    }

    @Test
    public void keysReachTheEngine() throws Exception {
        MBEGLSurfaceView view = (MBEGLSurfaceView) mbe.findViewById(12345);
        assertEquals("nativeBack()\nnativeKeyboardKeyDown(20)\nnativeKeyboardKeyDown(29)\n", engine(() -> {
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            // Back gives nativeBack, and Menu is handled (true) without an engine call. D-pad down
            // and A are passed as their key codes, 20 and 29.
            assertTrue(view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
            view.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        }));
    }
}
