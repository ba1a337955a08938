/*
 * Restores the fingerprint prompt to its idle look: default text colour, hint text and plain
 * fingerprint icon. The handler runs it directly from resetHint() or posts it 1600 ms after a
 * retryable error.
 */
package com.zaltatec.mobileclient.views;

import android.annotation.TargetApi;

import com.zaltatec.mobileclient.R;

class HintResetRunnable implements Runnable {
    final FingerprintAuthHandler owner;

    HintResetRunnable(FingerprintAuthHandler owner) {
        this.owner = owner;
    }

    @TargetApi(23)
    public void run() {
        owner.statusView.setTextColor(owner.statusView.getResources().getColor(R.color.text_color, null));
        owner.statusView.setText(owner.statusView.getResources().getString(R.string.fingerprint_hint));
        owner.iconView.setImageResource(R.drawable.fingerprint_icon);
    }
}
