/*
 * Bottom-sheet dialog that asks for a fingerprint on behalf of MainActivity. The caller sets the
 * mode, the crypto object and the keep-open flag. On API 23 and later, onCreateView() builds the
 * scan handler; it switches to DISABLED and hides the content when fingerprint login is
 * unavailable. While the mode is FINGERPRINT, onStart() and onResume() start a scan if none is
 * running, and onPause(), onStop(), onDestroyView() and onDetach() cancel it. A recognized
 * fingerprint reports the crypto object to the host. A dismissal without success reports a cancel
 * when keepOpen is false.
 */
package com.zaltatec.mobileclient.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.MainActivity;
import com.zaltatec.mobileclient.R;

public class FingerprintAuthenticationFragment extends BottomSheetDialogFragment  implements FingerprintAuthHandler.FingerprintAuthListener  {
    private FirebaseAnalytics analytics;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * When true, a successful scan leaves the dialog open and a dismissal does not report a
     * cancel.
     */
    private boolean keepOpen = true;
    public enum AuthMode {FINGERPRINT, DISABLED}

    /**
     * Starts as DISABLED, so no scan runs unless setAuthMode(FINGERPRINT) is called before the
     * dialog starts.
     */
    private AuthMode authMode = AuthMode.DISABLED;
    private boolean authenticated = false;
    private FingerprintAuthHandler fingerprintHandler;

    private MainActivity hostActivity;

    private DialogInterface.OnDismissListener dismissListener = null;
    public void onStop() {
        super.onStop();
        // The handler exists only on API 23 and later, which is why every use of it is behind this
        // check.
        if (Build.VERSION.SDK_INT >= 23) fingerprintHandler.cancel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Build.VERSION.SDK_INT >= 23) fingerprintHandler.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (Build.VERSION.SDK_INT >= 23) fingerprintHandler.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= 23) {
            // Skipped when a scan is already running, since onStart() and onResume() both come
            // through here.
            if (authMode == AuthMode.FINGERPRINT && !fingerprintHandler.isListening()) {
                // The host's dismiss listener is installed again each time a scan starts.
                setDismissListener(hostActivity.getFingerprintDismissListener());
                fingerprintHandler.authenticate(cryptoObject);
                fingerprintHandler.resetHint();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 23) {
            if (authMode == AuthMode.FINGERPRINT && !fingerprintHandler.isListening()) {
                setDismissListener(hostActivity.getFingerprintDismissListener());
                fingerprintHandler.authenticate(cryptoObject);
                fingerprintHandler.resetHint();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 23) fingerprintHandler.cancel();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fingerprint_dialog_content, container, false);
        if (Build.VERSION.SDK_INT >= 23) fingerprintHandler = new FingerprintAuthHandler(hostActivity.getSystemService(FingerprintManager.class),
            (ImageView)view.findViewById(R.id.fingerprint_icon), (TextView)view.findViewById(R.id.fingerprint_status), this);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), FingerprintAuthenticationFragment.class.getSimpleName(), FingerprintAuthenticationFragment.class.getSimpleName());
        // The API check comes first, so below API 23, where the handler was never created, it is
        // not touched.
        if (Build.VERSION.SDK_INT < 23 || !hostActivity.isFingerprintEnabled() || !fingerprintHandler.isAvailable()) {
            this.disableFingerprint();
            view.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (MainActivity)activity;

    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, which keeps the mode, the crypto object and
        // the flags.
        this.setRetainInstance(true);
    }

    @Override
    public void onErrorTimeout() {

    }

    @Override
    public void onAuthSuccess() {
        authenticated = true;
        // Runs 1300 ms after the fingerprint is recognized, through the handler's delayed success
        // task.
        hostActivity.onFingerprintAuthenticated(cryptoObject);
        if (!keepOpen) dismiss();
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal counts as a cancel only if the dialog would have closed itself on success
        // and no success came.
        if (!keepOpen && !authenticated) {
            hostActivity.onFingerprintCancelled();
        }

        // The extra listener is told after the host and before the framework's own dismissal
        // handling.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    /**
     * Also stops any running scan. With the mode DISABLED, onStart() and onResume() will not start a new one.
     */
    public void disableFingerprint() {
        setAuthMode(AuthMode.DISABLED);
        if (Build.VERSION.SDK_INT >= 23)
            fingerprintHandler.cancel();
    }
}
