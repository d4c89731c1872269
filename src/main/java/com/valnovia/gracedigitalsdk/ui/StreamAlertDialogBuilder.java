/*
 * Lets an AlertDialog.Builder hold one EditText as its view. setEditText creates the field and
 * makes it the dialog's view, and the password toggle and the value getter then act on that same
 * field, so setEditText has to be called first.
 */
package com.valnovia.gracedigitalsdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

/**
 * An AlertDialog.Builder that can show a text field as the dialog's view.
 */
public class StreamAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Stays null until setEditText runs.
     */
    private EditText _editText;

    public StreamAlertDialogBuilder(Context context) {
        super(context);
    }

    public void removeTitle() {
        setTitle(null);
    }

    public void setEditText(String text) {
        // Each call builds a new field and replaces the view, so a password mode set on an earlier
        // field is lost.
        _editText = new EditText(getContext());
        _editText.setText(text);
        setView(_editText);
    }

    public void setPasswordMode(boolean password) {
        // TYPE_CLASS_TEXT is kept in both cases and only the variation changes, so false shows the
        // text plainly.
        _editText.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_NORMAL));
    }

    public Editable getEditTextValue() {
        return _editText.getText();
    }
}
