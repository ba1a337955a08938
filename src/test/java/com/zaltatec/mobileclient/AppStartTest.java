/*
 * Launches SerializationActivity through a MAIN/LAUNCHER intent three times and changes stored
 * state between launches, to check where the start screen routes. The route depends on two things
 * the app keeps: the "first_time" flag in "wizard_preferences" and whether "mobileStore.bks"
 * exists in the files directory. Each launch builds a fresh activity, so it reads the state
 * written just before it.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zaltatec.mobileclient.model.MobileKey;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app started as Android starts it: MobileKey as the Application, SerializationActivity as the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends HostSetup {

    /**
     * setup() runs create, start and resume, so any routing decided in those callbacks has already
     * happened when the activity is returned.
     */
    private SerializationActivity launch() {
        ActivityController<SerializationActivity> controller = Robolectric.buildActivity(SerializationActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    @Test
    public void routesByWizardAndMobileStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MobileKey);

        // first run: no wizard shown yet, no mobile store
        SerializationActivity first = launch();
        // getNextStartedActivity takes the intent off the queue, so each check sees only what its
        // own launch started.
        assertEquals(WizardActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // wizard shown, still no store: the serialization screen stays
        app.getSharedPreferences("wizard_preferences", Context.MODE_PRIVATE).edit().putBoolean("first_time", true).commit();
        SerializationActivity second = launch();
        assertFalse(second.isFinishing());
        assertEquals(null, shadowOf(second).getNextStartedActivity());

        // a mobile store present: MainActivity
        assertTrue(new File(app.getFilesDir(), "mobileStore.bks").createNewFile());
        SerializationActivity third = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertTrue(third.isFinishing());
    }
}
