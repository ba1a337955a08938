/*
 * Runs one fingerprint scan and shows its progress in an icon and a status text. authenticate()
 * starts a scan with a fresh cancellation signal, and the system then calls back here. Failures
 * and help messages show an orange error that reverts to the hint after 1600 ms. A hard error
 * tells the listener through onErrorTimeout() 1600 ms later. Success shows a confirmation and then
 * calls onAuthSuccess() after 1300 ms. cancel() ends the scan and marks it cancelled, so the error
 * reported for that scan is not shown.
 */
package com.zaltatec.mobileclient.views;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatec.mobileclient.R;

@TargetApi(23)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Set by cancel() and cleared by authenticate(). It silences onAuthenticationError() for a
     * scan this handler ended.
     */
    private boolean cancelled;
    private CancellationSignal cancelSignal;
    private final FingerprintManager manager;
    private Runnable hintResetTask;
    final TextView statusView;
    final ImageView iconView;
    final FingerprintAuthListener listener;

    public interface FingerprintAuthListener {

        void onAuthSuccess();
        void onErrorTimeout();
    }

    FingerprintAuthHandler(FingerprintManager manager, ImageView icon, TextView statusView, FingerprintAuthListener listener) {
        this.hintResetTask = new HintResetRunnable(this);
        this.manager = manager;
        this.iconView = icon;
        this.statusView = statusView;
        this.listener = listener;
    }

    @TargetApi(23)
    private void showError(CharSequence error, boolean resetDelayed) {
        this.iconView.setImageResource(R.drawable.ic_fingerprint_error);
        this.statusView.setText(error);
        this.statusView.setTextColor(this.statusView.getResources().getColor(R.color.color_text_orange, null));
        // Drops any pending reset so that an older delay cannot overwrite this message early.
        this.statusView.removeCallbacks(this.hintResetTask);
        if (resetDelayed) {
            this.statusView.postDelayed(this.hintResetTask, 1600L);
        }

    }

    @TargetApi(23)
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        // Without hardware or enrolled fingerprints nothing starts, so isListening() stays false.
        if(!this.isAvailable()) return;

        cancelSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancelSignal, 0, this, null);
        this.iconView.setImageResource(R.drawable.fingerprint_icon);
        cancelled = false;
    }

    @TargetApi(23)
    public boolean isAvailable() {
        if (manager == null) return false;
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
    /**
     * True from authenticate() until cancel(); a success or an error alone does not clear it.
     */
    public boolean isListening() {
        return cancelSignal != null;
    }

    public void resetHint() {
        // Cancels a pending delayed reset before restoring the hint at once.
        statusView.removeCallbacks(hintResetTask);
        hintResetTask.run();
    }

    @TargetApi(16)
    public void cancel() {
        if (cancelSignal != null) {
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!cancelled) {
            this.showError(errString, false);
            // The error text stays until the listener is told, because showError() is called here
            // without a delayed reset.
            iconView.postDelayed(new ErrorTimeoutRunnable(this), 1600L);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        this.showError(this.iconView.getResources().getString(R.string.fingerprint_not_recognized), true);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        this.showError(helpString, true);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        this.statusView.removeCallbacks(this.hintResetTask);
        this.iconView.setImageResource(R.drawable.ic_fingerprint_success);
        this.statusView.setTextColor(this.statusView.getResources().getColor(R.color.text_color, null));
        this.statusView.setText(this.statusView.getResources().getString(R.string.fingerprint_success));
        this.iconView.postDelayed(new SuccessRunnable(this), 1300L);
    }

}
