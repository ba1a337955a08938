/*
 * Robolectric tests that drive the app's first launcher start through the setup wizard and back to
 * the serialization screen. firstRun() starts SerializationActivity as the launcher would, catches
 * the intent it fires at WizardActivity and builds that activity by hand, because Robolectric only
 * records started activities. page() settles the main looper, then reads which step fragment the
 * nav host shows. leave() clicks an exit button and checks the intent back carries the "wizard"
 * extra. Each test then checks that the wizard-shown flag has been stored in AppPreferences.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.zaltatec.mobileclient.model.AppPreferences;
import com.zaltatec.mobileclient.views.setupwizard.Step1Fragment;
import com.zaltatec.mobileclient.views.setupwizard.Step2Fragment;
import com.zaltatec.mobileclient.views.setupwizard.Step3Fragment;
import com.zaltatec.mobileclient.views.setupwizard.Step4Fragment;
import com.zaltatec.mobileclient.views.setupwizard.Step5Fragment;
import com.zaltatec.mobileclient.views.setupwizard.Step6Fragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The setup wizard a first-time user gets from the launcher: six pages, then serialization. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends HostSetup {
    /**
     * Order matters: NEXT[i] is clicked while PAGES.get(i) is shown. PAGES lists six pages, but
     * NEXT has only five buttons, because the sixth page's button ends the wizard and is clicked
     * through leave().
     */
    private static final List<Class<?>> PAGES = Arrays.asList(Step1Fragment.class, Step2Fragment.class,
            Step3Fragment.class, Step4Fragment.class, Step5Fragment.class, Step6Fragment.class);
    private static final int[] NEXT = {R.id.wiz_step1_button, R.id.wiz2_next_btn, R.id.wiz3_next_btn,
            R.id.wiz4_next_btn, R.id.wiz5_next_btn};

    /**
     * setup() takes the activity through create, start and resume, so any activity it starts is
     * already recorded when this returns.
     */
    private static SerializationActivity launch(Intent intent) {
        return Robolectric.buildActivity(SerializationActivity.class, intent).setup().get();
    }

    /** The launcher's start on a first run, and the wizard it leads to. */
    private static WizardActivity firstRun() {
        SerializationActivity launcher = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The shadow only records the intent and starts nothing, so the wizard is built from this
        // intent on the next lines.
        Intent toWizard = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), toWizard.getComponent().getClassName());
        return Robolectric.buildActivity(WizardActivity.class, toWizard).setup().get();
    }

    /** The wizard page the nav host shows. */
    private static Class<?> page(WizardActivity wizard) {
        // Clicks post their navigation to the main looper, so the pending tasks must run before
        // the shown fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.wizard_nav_host);
        // The nav host's primary navigation fragment is the destination it currently shows.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown.getClass();
    }

    /** Clicks the button that ends the wizard; returns the SerializationActivity its intent starts. */
    private static SerializationActivity leave(WizardActivity wizard, int button) {
        wizard.findViewById(button).performClick();
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(SerializationActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false, so an intent without it fails here.
        assertTrue(next.getBooleanExtra("wizard", false));
        return launch(next);
    }

    @Test
    public void nextWalksTheSixPagesIntoSerializationAndTheWizardIsNotShownAgain() {
        WizardActivity wizard = firstRun();
        // Trace: on Step1 the test clicks wiz_step1_button and reaches Step2, and so on up to i=4,
        // where wiz5_next_btn on Step5 leads to Step6.
        for (int i = 0; i < NEXT.length; i++) {
            assertEquals(PAGES.get(i), page(wizard));
            wizard.findViewById(NEXT[i]).performClick();
        }
        assertEquals(Step6Fragment.class, page(wizard));
        SerializationActivity serialization = leave(wizard, R.id.wiz6_next_btn);
        assertTrue(AppPreferences.getInstance(serialization).isWizardShown());
        assertFalse(serialization.isFinishing());

        // the next start stays on the serialization screen
        SerializationActivity next = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A null result means the launcher started nothing, so the wizard did not open again.
        assertNull(shadowOf(next).getNextStartedActivity());
        assertFalse(next.isFinishing());
    }

    @Test
    public void skipFromAMiddlePageEndsTheWizard() {
        WizardActivity wizard = firstRun();
        wizard.findViewById(R.id.wiz_step1_button).performClick();
        assertEquals(Step2Fragment.class, page(wizard));
        wizard.findViewById(R.id.wiz2_next_btn).performClick();
        assertEquals(Step3Fragment.class, page(wizard));
        // Skipping from the third page ends the wizard through the same path as finishing it, and
        // sets the same flag.
        SerializationActivity serialization = leave(wizard, R.id.wiz3_skip);
        assertTrue(AppPreferences.getInstance(serialization).isWizardShown());
    }
}
