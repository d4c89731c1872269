package com.valnovia.gracedigitalsdk.helper;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The KeyboardManager is a helper class that provides static methods for
 * {@link android.view.inputmethod.InputMethodManager}.
 */
public class KeyboardManager {

    /**
     * Hides the keyboard if visible.
     * @param activity the activity whose focused view owns the keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        // The activity must not be null.
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // Without a focused view there is no window token, so the keyboard is toggled instead. It
        // is toggled only while accepting text, since a toggle would otherwise open it.
        if (currentFocus == null) {
            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
            }
        } else {
            if (currentFocus instanceof EditText){
                EditText editText = (EditText) currentFocus;
                editText.setText(editText.getText().toString());
            }
            inputMethodManager.hideSoftInputFromInputMethod(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }
}
