/*
 * Keeps the button enabled exactly while the watched text is non-empty. The check runs on every
 * change, so clearing the field disables the button again.
 */
package com.zaltatec.mobileclient;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class NonEmptyTextWatcher implements TextWatcher {
    final SerializationActivity activity;
    final Button button;

    NonEmptyTextWatcher(SerializationActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One character gives true; zero gives false.
        this.button.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
