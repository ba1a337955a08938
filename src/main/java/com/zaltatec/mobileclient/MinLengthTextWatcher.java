/*
 * Enables the button only while the watched text holds at least four characters. The check runs on
 * every change, so deleting down to three disables it again.
 */
package com.zaltatec.mobileclient;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class MinLengthTextWatcher implements TextWatcher {
    final SerializationActivity activity;
    final Button button;

    MinLengthTextWatcher(SerializationActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Uses the full current text, not the changed count. For example, length 3 gives false and
        // length 4 gives true.
        this.button.setEnabled(s.length() >= 4);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
