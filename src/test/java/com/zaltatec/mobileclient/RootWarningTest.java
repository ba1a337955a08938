/*
 * Checks the rooted-device warning that SerializationActivity shows at start, on a host RootBeer
 * reports as rooted. Each test clears Robolectric's record of dialogs, builds the activity and
 * presses a dialog button. It then reads AppPreferences to see whether the root confirmation was
 * stored, and checks whether the activity is finishing.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.scottyab.rootbeer.RootBeer;
import com.zaltatec.mobileclient.model.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rooted-device warning SerializationActivity shows (RootBeer finds this host's su). */
@RunWith(RobolectricTestRunner.class)
public class RootWarningTest extends HostSetup {
    private Context app;
    private SerializationActivity activity;

    @Before
    public void wizardShown() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the flag is in place before start() builds the activity.
        app.getSharedPreferences("wizard_preferences", Context.MODE_PRIVATE).edit().putBoolean("first_time", true).commit();
        // Without a rooted verdict no warning shows, and the tests would fail for a reason
        // unrelated to the dialog.
        assertTrue("RootBeer must find this host rooted", new RootBeer(app).isRooted());
    }

    /** Starts SerializationActivity; returns the warning it shows, or null. */
    private AlertDialog start() {
        // Clearing the record makes getLatestAlertDialog report only a dialog shown by this start,
        // so the null check after confirmation sees no earlier warning.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(SerializationActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the main looper lets the click's posted work, such as the dismissal, happen
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void warningShowsOnEachStartUntilContinuedWithTheBoxTicked() {
        // Continuing with the box unticked dismisses the dialog but stores no confirmation.
        press(start(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppPreferences.getInstance(app).isRootConfirmed());

        AlertDialog again = start();
        assertTrue(again.isShowing());
        ((CheckBox) again.findViewById(R.id.rootedCheckBoxId)).setChecked(true);
        press(again, DialogInterface.BUTTON_POSITIVE);
        // Continuing with the box ticked keeps the activity running.
        assertFalse(activity.isFinishing());

        // Once confirmed, a fresh start shows no warning at all.
        assertNull(start());
    }

    @Test
    public void closeTheAppEndsTheActivity() {
        AlertDialog warning = start();
        ((CheckBox) warning.findViewById(R.id.rootedCheckBoxId)).setChecked(true);
        // The negative button ends the activity and stores nothing, even with the box ticked.
        press(warning, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(AppPreferences.getInstance(app).isRootConfirmed());
    }
}
