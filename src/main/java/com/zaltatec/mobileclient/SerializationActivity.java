/*
 * Drives first-time setup of the mobile key. The user gives a serialization code by QR scan or by
 * typing; the code is passed to the client manager, and the result shows up as state changes. On
 * success, showNewPasswordForm asks for a PIN of at least four characters and saveKey creates the
 * mobile store with it. onCreate first sends the user on to the wizard or to MainActivity,
 * depending on whether the wizard was shown and a mobile store exists. It then observes the client
 * manager's state and the connected state, and those observers swap screens in the view_container
 * frame. A rooted-device warning appears unless the user has already confirmed it.
 */
package com.zaltatec.mobileclient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;
import com.scottyab.rootbeer.RootBeer;
import com.zaltatec.mobileclient.model.AppPreferences;
import com.zaltatec.mobileclient.model.CertificateManager;
import com.zaltatec.mobileclient.model.Logger;
import com.zaltatec.mobileclient.model.MobileKey;
import com.zaltatec.mobileclient.model.SerializationClient;
import com.zaltatec.mobileclient.views.NoConnectionFragment;

public class SerializationActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private AlertDialog rootWarningDialog;
    private Animation clockwiseAnimation;
    private Animation counterClockwiseAnimation;
    AppPreferences preferences;
    private MobileKey mobileKey;
    private CertificateManager certificateManager;
    /**
     * Receives each step's inflated layout; showManualEntry clears it first, while the other steps
     * add their layout on top.
     */
    private FrameLayout container;
    /**
     * Built once in onCreate and used by every path that moves on to MainActivity.
     */
    private Intent mainIntent;
    Handler handler = new Handler();

    /**
     * Fades the view to transparent over one second and hands the view to ClearAnimationListener
     * for the animation's events.
     */
    private void fadeOutView(View view) {
        view.animate().alpha(0.0f).setDuration(1000L).setListener(new ClearAnimationListener(this, view));
    }

    /**
     * Shows the spinner screen first, then marks serialization as needed and starts it with the
     * code. The outcome arrives later through the state observer registered in onCreate.
     */
    private void serializeCode(String code) {
        Logger.debug("SerializationActivity", "doSerialize " + code);
        showSerializingScreen();
        this.mobileKey.getAuthenticationModel().setSerializationNeeded(true);
        this.mobileKey.getClientManager().startSerialization(code);
    }

    private void startClockwiseSpin(View view) {
        this.clockwiseAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise);
        view.startAnimation(this.clockwiseAnimation);
    }

    final void startCounterClockwiseSpin(View view) {
        this.counterClockwiseAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_counterclockwise);
        view.startAnimation(this.counterClockwiseAnimation);
    }

    /**
     * True if the device has either a back or a front camera.
     */
    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private void launchQrReader() {
        // After asking, the launch is repeated in onRequestPermissionsResult under request code 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }
        Intent intent = new Intent(this, QrReaderActivity.class);
        // The button text is cleared and the progress bar shown while the reader starts; a
        // RESULT_FIRST_USER result puts both back.
        this.progressBar = (ProgressBar) findViewById(R.id.cameraLoadProgressBar);
        ((Button) findViewById(R.id.launch_qr_btn)).setText("");
        this.progressBar.setVisibility(View.VISIBLE);
        startActivityForResult(intent, 2);
    }

    /**
     * Replaces everything in the container with the manual form and opens the keyboard. The OK
     * button is handed to NonEmptyTextWatcher. A click hides the keyboard and serializes whatever
     * the field holds.
     */
    private void showManualEntry() {
        this.container.removeAllViews();
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.manual_serialization, null);
        EditText editText = (EditText) layout.findViewById(R.id.ser_code);
        Button button = (Button) layout.findViewById(R.id.ser_manual_ok_btn);
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opens the keyboard for the focused code field.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        editText.addTextChangedListener(new NonEmptyTextWatcher(this, button));
        button.setOnClickListener(clickedView -> {
            String code = editText.getText().toString();
            inputMethodManager.hideSoftInputFromWindow(clickedView.getWindowToken(), 0);
            serializeCode(code);
        });
        this.container.addView(layout);
    }

    /**
     * Adds the PIN form on top of the container. Example: "123" only shows the too-short toast,
     * while "1234" goes on to saveKey.
     */
    final void showNewPasswordForm() {
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.new_password, null);
        this.container.addView(layout);
        EditText editText = ((TextInputLayout) layout.findViewById(R.id.new_password)).getEditText();
        Button button = (Button) layout.findViewById(R.id.new_button_ok);
        button.setOnClickListener(clickedView -> {
            if (editText.getText().length() < 4) {
                Toast.makeText(this, getString(R.string.enter_new_pin_too_short), Toast.LENGTH_LONG).show();
            } else {
                saveKey(editText.getText().toString());
            }
        });
        editText.addTextChangedListener(new MinLengthTextWatcher(this, button));
    }

    /**
     * Each call adds its own non-cancelable dialog and observer. When the connected state turns
     * true, the dialog is dismissed and that observer removes itself, so it reacts only once.
     */
    private void showNoConnectionDialog() {
        NoConnectionFragment noConnectionFragment = new NoConnectionFragment();
        noConnectionFragment.setCancelable(false);
        noConnectionFragment.show(getSupportFragmentManager(), "");
        // The observer is tied to this activity's lifecycle, and ends with its dialog.
        this.mobileKey.getConnectedState().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connected) {
                if (connected) {
                    noConnectionFragment.dismiss();
                    mobileKey.getConnectedState().removeObserver(this);
                }
            }
        });
    }

    /**
     * Continue goes to CheckBoxDialogListener with the checkbox, and Close goes to
     * CancelDialogListener. The dialog is kept in a field so onDestroy can dismiss it.
     */
    private void showRootedWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.root_detected_dialog, null);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.rootedCheckBoxId);
        builder.setTitle("Possible rooted device detected");
        builder.setMessage("We've detected that your device might be rooted.");
        builder.setView(layout);
        builder.setPositiveButton("Continue", new CheckBoxDialogListener(this, checkBox));
        builder.setNegativeButton("Close the app", new CancelDialogListener(this));
        this.rootWarningDialog = builder.create();
        this.rootWarningDialog.show();
    }

    /**
     * Works on views already in the activity, found by id. The ready image fades in over 1.5
     * seconds while the spinner fades out, and ReadyAnimationListener handles the fade-in's
     * events.
     */
    private void showSerializationSuccess() {
        TextView infoText = (TextView) findViewById(R.id.ser_info_text);
        ImageView loadingSpinner = (ImageView) findViewById(R.id.ser_loading_spinner);
        ImageView readyImage = (ImageView) findViewById(R.id.ser_ready_img);
        readyImage.setAlpha(0.0f);
        readyImage.setVisibility(View.VISIBLE);
        readyImage.animate().alpha(1.0f).setDuration(1500L).setListener(new ReadyAnimationListener(this, readyImage, infoText));
        fadeOutView(loadingSpinner);
    }

    /**
     * Unlike the success path, this inflates a fresh loading screen and adds it on top. The failed
     * image fades in while that screen's spinner fades out. FailedAnimationListener gets the info
     * text, the try-again button and the subheader.
     */
    private void showSerializationFailure() {
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serializing_loading_screen, null);
        TextView infoText = (TextView) layout.findViewById(R.id.ser_info_text);
        TextView subheaderText = (TextView) layout.findViewById(R.id.ser_subheader_text);
        Button tryAgainButton = (Button) layout.findViewById(R.id.ser_try_again_btn);
        ImageView loadingSpinner = (ImageView) layout.findViewById(R.id.ser_loading_spinner);
        ImageView failedImage = (ImageView) layout.findViewById(R.id.ser_failed_img);
        failedImage.setAlpha(0.0f);
        failedImage.setVisibility(View.VISIBLE);
        failedImage.animate().alpha(1.0f).setDuration(1500L).setListener(new FailedAnimationListener(this, failedImage, infoText, tryAgainButton, subheaderText));
        fadeOutView(loadingSpinner);
        this.container.addView(layout);
    }

    /**
     * Adds the QR step. Its button opens the reader, or goes to manual entry on a device with
     * neither a back nor a front camera.
     */
    final void showQrStep() {
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wizard_step7, null);
        Button button = (Button) layout.findViewById(R.id.launch_qr_btn);
        button.setClickable(true);
        button.setOnClickListener(clickedView -> {
            if (hasCamera()) {
                launchQrReader();
            } else {
                showManualEntry();
            }
        });
        this.container.addView(layout);
    }

    /**
     * Adds the loading screen with the create-mobile-key title and a clockwise-spinning image.
     */
    private void showSerializingScreen() {
        View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serializing_loading_screen, null);
        TextView textView = (TextView) layout.findViewById(R.id.ser_info_text);
        ImageView imageView = (ImageView) layout.findViewById(R.id.ser_loading_spinner);
        textView.setText(getResources().getString(R.string.text_create_mobile_key_title));
        startClockwiseSpin(imageView);
        this.container.addView(layout);
    }

    private void goToWizard() {
        startActivity(new Intent(this, WizardActivity.class));
        finish();
    }

    /**
     * The mobile store is created with the PIN only while the client manager still holds a
     * serializer; no serializer counts as a failed save. Whatever the save outcome, the PIN is
     * then encrypted and stored only if a saved password exists, the key is valid and saved
     * passwords are supported. Otherwise the key is marked invalid and an empty string is stored.
     * Only a successful save moves on to MainActivity.
     */
    void saveKey(String pin) {
        boolean saveFailed;
        SerializationClient serializationClient = this.mobileKey.getClientManager().getSerializer();
        if (serializationClient != null) {
            saveFailed = !this.mobileKey.getAuthenticationModel().createMobileStore(pin);
            // The client is cleared once the save worked; after a failure the user can try again.
            if (!saveFailed) {
                this.mobileKey.getClientManager().clearSerializer();
            }
        } else {
            saveFailed = true;
        }
        if (this.mobileKey.getAuthenticationModel().getSavedPassword() == null || !this.mobileKey.getAuthenticationModel().isKeyValid() || !this.mobileKey.getAuthenticationModel().isSavedPasswordSupported()) {
            this.mobileKey.getAuthenticationModel().setKeyValid(false);
            this.mobileKey.getAuthenticationModel().encryptAndStore("");
        } else {
            this.mobileKey.getAuthenticationModel().encryptAndStore(pin);
        }
        if (!saveFailed) {
            startActivity(this.mainIntent);
            finish();
            return;
        }
        Logger.debug("SerializationActivity", "Failed to save mobile store!");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RESULT_OK carries the code in extra "code".
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                serializeCode(intent.getStringExtra("code"));
            } else if (resultCode == RESULT_FIRST_USER) {
                Logger.error("SerializationActivity", "Failed to read serialization code!");
                ((Button) findViewById(R.id.launch_qr_btn)).setText(getResources().getString(R.string.button_wizard_last_launch_qr));
                this.progressBar.setVisibility(View.GONE);
            } else if (resultCode == RESULT_CANCELED) {
                Logger.error("SerializationActivity", "Back from qr code reading");
                // A null intent or a missing "manually" flag shows the QR step again.
                // BarcodeSetupRunnable's manual button sets that flag.
                if (intent == null || !intent.getBooleanExtra("manually", false)) {
                    showQrStep();
                } else {
                    showManualEntry();
                }
            } else {
                Logger.debug("SerializationActivity", "Unknown result code: " + resultCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_serialization);
        this.preferences = AppPreferences.getInstance(this);
        // Arriving with the extra "wizard" set to true records that the wizard has been shown.
        if (getIntent().getBooleanExtra("wizard", false)) {
            this.preferences.markWizardShown();
        }
        // RootBeer's check triggers the warning only while the user has not yet confirmed it in
        // preferences.
        if (new RootBeer(this).isRooted() && !this.preferences.isRootConfirmed()) {
            showRootedWarning();
        }
        this.mobileKey = (MobileKey) getApplication();
        this.certificateManager = this.mobileKey.getAuthenticationModel().getStorage();
        this.container = (FrameLayout) findViewById(R.id.view_container);
        this.mainIntent = new Intent(this, MainActivity.class);
        // Wizard not yet shown and no certificate leads to the wizard; a certificate leads straight
        // to main. finish() does not end this method, so the observers below are still registered.
        if (!this.preferences.isWizardShown() && !this.certificateManager.hasMobileStore(this)) {
            goToWizard();
        } else if (this.certificateManager.hasMobileStore(this)) {
            startActivity(this.mainIntent);
            finish();
        }
        // Three states each lead to a screen: success, failure or the QR step. Any other state is
        // ignored.
        this.mobileKey.getClientManager().getStateData().observe(this, state -> {
            switch (state) {
                case SerializationDone:
                    showSerializationSuccess();
                    break;
                case SerializationFailed:
                    showSerializationFailure();
                    break;
                case SerializationNeeded:
                    showQrStep();
                    break;
                default:
                    break;
            }
        });
        this.mobileKey.getConnectedState().observe(this, connected -> {
            // When connected without a mobile store, the QR step is shown. With a store and an
            // authenticated model, MainActivity starts without finishing this activity. A
            // disconnect shows a no-connection dialog.
            if (connected) {
                if (!this.mobileKey.getAuthenticationModel().getStorage().hasMobileStore(this)) {
                    this.mobileKey.getAuthenticationModel().setSerializationNeeded(true);
                    showQrStep();
                }
                if (this.mobileKey.getAuthenticationModel().getStorage().hasMobileStore(this) && this.mobileKey.getAuthenticationModel().isAuthenticated()) {
                    startActivity(this.mainIntent);
                }
            } else {
                showNoConnectionDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the warning dialog does not outlive the activity's window.
        if (this.rootWarningDialog != null && this.rootWarningDialog.isShowing()) {
            this.rootWarningDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same launch as launchQrReader once the permission is granted. A denial leaves the QR
        // step as it is.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, QrReaderActivity.class);
            this.progressBar = (ProgressBar) findViewById(R.id.cameraLoadProgressBar);
            ((Button) findViewById(R.id.launch_qr_btn)).setText("");
            this.progressBar.setVisibility(View.VISIBLE);
            startActivityForResult(intent, 2);
        }
    }
}
