/*
 * Tests fingerprint login end to end on a serialized phone whose FingerprintManager shadow reports
 * a reader and one enrolled fingerprint. A PIN login turns the feature on from the options menu,
 * and a successful touch stores the encrypted PIN. Later starts show the "fingerprint" dialog
 * fragment, and a touch there logs in without typing. The second test changes the PIN under the
 * fingerprint, once with the change lost by the server and once delivered, and checks that the
 * fingerprint yields only the PIN that took effect.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.zaltatec.mobileclient.model.AppPreferences;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint login: the PIN kept encrypted under the fingerprint key, on a phone with a fingerprint reader. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintLoginTest extends CloudTest {
    /**
     * Kept from fingerprintLoginOn so that later touches go to the shadow configured there.
     */
    FingerprintManager reader;

    private DialogFragment prompt(MainActivity main) {
        // The dialog is added by a fragment transaction that runs on the main looper, so idling
        // first lets findFragmentByTag see it.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fingerprint");
    }

    /** A serialized phone with a fingerprint reader, logged in with its PIN, turns fingerprint login on. */
    private MainActivity fingerprintLoginOn() throws Exception {
        serializedPhone();
        // The reader is configured before the activity is built, so the menu item and the prompt
        // find hardware and an enrolled fingerprint.
        reader = app.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(reader)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(reader)).setDefaultFingerprints(1);
        MainActivity main = loginWithPin(new Intent(), "2468");
        // Calls the menu handler directly, as a tap would; the prompt must be up before the touch.
        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.action_fingerprint));
        assertNotNull(prompt(main));
        touchSensor(reader);
        return main;
    }

    private void touchSensor(FingerprintManager reader) {
        ((ShadowFingerprintManager) Shadow.extract(reader)).authenticationSucceeds();
        // Two seconds of looper time let the success callback and the work it posts finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The app started anew: its prompt, touched, logs in. */
    private MainActivity restartAndLogInByFingerprint() throws Exception {
        restartApp();
        // No intent and no PIN typed: the prompt must appear on its own at start.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(prompt(next));
        touchSensor(reader);
        waitFor("lock list", () -> !shownList(next).isEmpty());
        return next;
    }

    /** With fingerprint login on, the fingerprint confirms the user instead of the old PIN; the new PIN is sent. */
    private void changePinByFingerprint(MainActivity main, String pin) {
        main.onOptionsItemSelected(optionsMenu(main).findItem(R.id.action_change_pin));
        assertNotNull(prompt(main));
        touchSensor(reader);
        // The old-PIN field being GONE shows that the fingerprint took its place.
        assertEquals(View.GONE, main.findViewById(R.id.chpw_old).getVisibility());
        ((TextInputLayout) main.findViewById(R.id.chpw_new)).getEditText().setText(pin);
        main.findViewById(R.id.chpw_submit_btn).performClick();
    }

    @Test
    public void fingerprintLogsInOnceEnabledAndCancelFallsBackToPin() throws Exception {
        MainActivity main = fingerprintLoginOn();
        // A non-empty encrypted password shows that turning the feature on stored the PIN.
        assertFalse(AppPreferences.getInstance(app).getEncryptedPassword().isEmpty());
        assertTrue(optionsMenu(main).findItem(R.id.action_fingerprint).isChecked());

        // the next start logs in by fingerprint
        restartAndLogInByFingerprint();
        // The stored password equals the PIN, so the fingerprint decrypted it.
        assertEquals("2468", app.getAuthenticationModel().getStorage().getPassword());

        // a cancelled prompt leaves the PIN
        restartApp();
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancels through the dialog so the fragment's cancel handling runs; after idling, the
        // login form must be visible.
        prompt(third).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, third.findViewById(R.id.login_form).getVisibility());
        typePin(third, "2468");
        waitFor("lock list", () -> !shownList(third).isEmpty());
    }

    @Test
    public void changedPinFollowsTheFingerprint() throws Exception {
        MainActivity main = fingerprintLoginOn();

        // a change that reaches no lock leaves the PIN, which the fingerprint still gives
        cloud.messagesToLose = 3;
        changePinByFingerprint(main, "97531");
        waitFor("change lost", () -> cloud.messagesToLose == 0);
        // Keeps the new MainActivity, because the old one belongs to the ended process.
        main = restartAndLogInByFingerprint();
        assertEquals("2468", app.getAuthenticationModel().getStorage().getPassword());

        changePinByFingerprint(main, "13579");
        // The change completes on other threads, so the stored PIN is polled.
        waitFor("PIN changed", () -> "13579".equals(app.getAuthenticationModel().getStorage().getPassword()));

        restartAndLogInByFingerprint();
        // After a restart the fingerprint gives the new PIN, so the encrypted copy was replaced as
        // well.
        assertEquals("13579", app.getAuthenticationModel().getStorage().getPassword());
    }
}
