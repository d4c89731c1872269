/*
 * Checks KeyboardManager.hideSoftKeyboard under Robolectric in two cases. With a focused EditText,
 * the shown keyboard must be hidden and the text left as it is. With no focused view, the keyboard
 * must end up hidden whether or not the input method reports that it accepts text. A shadow of
 * InputMethodManager returns a static flag from isAcceptingText, so the test can set that answer.
 */
package com.valnovia.gracedigitalsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
    /** Whether the keyboard's input connection is open (Robolectric never opens one). */
    @Implements(InputMethodManager.class)
    public static class AcceptingText extends ShadowInputMethodManager {
        /**
         * It is static, so the test sets it directly; it starts as false.
         */
        static boolean accepting;

        @Implementation
        protected boolean isAcceptingText() {
            return accepting;
        }
    }

    @Test
    @Config(shadows = AcceptingText.class)
    public void hideSoftKeyboardHidesItWithAndWithoutAFocusedView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText edit = new EditText(activity);
        activity.setContentView(edit);
        edit.setText("secret");
        shadowOf(activity).setCurrentFocus(edit);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        KeyboardManager.hideSoftKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("secret", edit.getText().toString());

        // without a focused view the keyboard is toggled, but only while it accepts text
        shadowOf(activity).setCurrentFocus(null);
        // With accepting false, the keyboard is already hidden and must stay hidden.
        AcceptingText.accepting = false;
        KeyboardManager.hideSoftKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        AcceptingText.accepting = true;
        // The keyboard is shown again, so hiding it with accepting true must turn it off.
        imm.showSoftInput(edit, 0);
        KeyboardManager.hideSoftKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
