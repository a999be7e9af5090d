/*
 * Checks the game's text input boxes, shown and read through MBERenderer. It covers placement from
 * the given rectangle, filtering of typed text, validation on Done, the back key, hints and
 * initial text, password input types, and hiding the boxes and the keyboard. The name box is
 * editText0, and the email, password and screen-name boxes are editText1 to editText3.
 */
package com.syravan.mbedemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import org.junit.Test;

public class TextBoxTest extends GameScreenBase {
    @Test
    public void nameBoxIsPlacedFilteredValidatedAndCleared() throws Exception {
        // The rectangle 12, 34, 200, 40 becomes the left and top margins and the size of the
        // layout params. The name box starts empty, as checked below.
        renderer.show_inputBox(5, 0, MBERenderer.INPUT_BOX_NAME, 12, 34, 200, 40, "ignored", "ignored");
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) mbe.editText0.getLayoutParams();
        assertArrayEquals(new int[] {12, 34, 200, 40}, new int[] {place.leftMargin, place.topMargin, place.width, place.height});
        assertTrue(mbe.editText0.isShown());
        assertEquals("", renderer.getDisplayedText(MBERenderer.INPUT_BOX_NAME));

        mbe.editText0.setText("ab c"); // one bad character rejects the whole chunk
        assertEquals("", renderer.getDisplayedText(MBERenderer.INPUT_BOX_NAME));
        mbe.editText0.setText("Bo_-9xyz"); // trimmed to the length first
        // "Bo_-9xyz" is cut to five characters, the first argument given to show_inputBox. Every
        // one of B, o, _, - and 9 is allowed, so the chunk is kept.
        assertEquals("Bo_-9", renderer.getDisplayedText(MBERenderer.INPUT_BOX_NAME));

        // Done validates the text with -1 as the second value, and Back sent to the box reaches
        // the engine as nativeBack.
        assertEquals("nativeValidateEntry(Bo_-9, -1)\nnativeBack()\n", engine(() -> {
            mbe.editText0.onEditorAction(EditorInfo.IME_ACTION_DONE);
            mbe.editText0.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }));
        renderer.resetInputBoxText(MBERenderer.INPUT_BOX_NAME);
        // resetInputBoxText leaves the box empty again.
        assertEquals("", renderer.getDisplayedText(MBERenderer.INPUT_BOX_NAME));
    }

    @Test
    public void textHintPasswordAndHiding() {
        renderer.show_inputBox(30, 0, MBERenderer.INPUT_BOX_EMAIL, 0, 0, 200, 40, "me@home.org", "Email");
        assertEquals("me@home.org", renderer.getDisplayedText(MBERenderer.INPUT_BOX_EMAIL));
        // Showing the box again with empty text replaces the earlier text, and the hint is set on
        // the box.
        renderer.show_inputBox(30, 0, MBERenderer.INPUT_BOX_EMAIL, 0, 0, 200, 40, "", "Email");
        assertEquals("", renderer.getDisplayedText(MBERenderer.INPUT_BOX_EMAIL));
        assertEquals("Email", mbe.editText1.getHint().toString());

        renderer.show_inputBox(12, 0, MBERenderer.INPUT_BOX_PASSWORD, 0, 50, 200, 40, null, null);
        // Password boxes get the password variation and a masking transformation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, mbe.editText2.getInputType());
        assertTrue(mbe.editText2.getTransformationMethod() instanceof PasswordTransformationMethod);
        renderer.show_inputBox(12, 1, MBERenderer.INPUT_BOX_SCREEN_NAME, 0, 100, 200, 40, null, null);
        // The screen-name box shown with second argument 1 also gets the password input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, mbe.editText3.getInputType());
        // An unknown box id, 99, gives an empty string rather than failing.
        assertEquals("", renderer.getDisplayedText(99));

        // nothing has focus in touch mode: hiding the keyboard must not depend on it
        assertNull(mbe.getCurrentFocus());
        InputMethodManager keyboard = (InputMethodManager) mbe.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is opened by hand so that hiding it can be checked.
        keyboard.showSoftInput(mbe.editText3, 0);
        renderer.hide_inputBox();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // hide_inputBox sets all three of these boxes to GONE.
        for (View box : new View[] {mbe.editText1, mbe.editText2, mbe.editText3})
            assertEquals(View.GONE, box.getVisibility());
        keyboard.showSoftInput(mbe.editText3, 0);
        renderer.hide_keyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        renderer.layout_visibility(View.INVISIBLE);
        // layout_visibility applies to mbe.rl, the layout holding the boxes.
        assertEquals(View.INVISIBLE, mbe.rl.getVisibility());
    }
}
