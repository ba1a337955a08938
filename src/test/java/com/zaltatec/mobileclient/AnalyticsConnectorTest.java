/*
 * Checks that the Firebase analytics connector is one shared object and that AppMeasurement's
 * enabled flag follows the FirebaseApp's data-collection default as that default is flipped. The
 * test clears both static singletons and initialises a default FirebaseApp on the Robolectric
 * application. It gets the connector with the app's event Subscriber and then toggles the default
 * to watch measurement follow it.
 */
package com.zaltatec.mobileclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.AnalyticsConnectorImpl;
import com.google.firebase.events.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The analytics connector of a real default FirebaseApp: one connector, its measurement following the app's data-collection default. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConnectorTest extends HostSetup {

    @Test
    public void oneConnectorFollowingTheDataCollectionDefault() {
        // Both singletons are reset first because an earlier test in the same JVM could have left
        // a connector or measurement bound to another app, and getInstance would hand that back.
        ReflectionHelpers.setStaticField(AnalyticsConnectorImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(AppMeasurement.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        FirebaseApp app = FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef").setApiKey("key").setProjectId("mobile-key").build());
        // Turned off before the connector exists, so the first assertion shows measurement
        // starting from the app's default rather than enabled.
        app.setDataCollectionDefaultEnabled(false);
        Subscriber subscriber = app.get(Subscriber.class);

        AnalyticsConnector connector = AnalyticsConnectorImpl.getInstance(app, context, subscriber);
        AppMeasurement measurement = AppMeasurement.getInstance(context, null);
        assertFalse(measurement.isMeasurementEnabled());
        assertSame(connector, AnalyticsConnectorImpl.getInstance(app, context, subscriber));

        // The default changes on the app only; the measurement fetched earlier must see it without
        // the connector being fetched again.
        app.setDataCollectionDefaultEnabled(true);
        assertTrue(measurement.isMeasurementEnabled());
        app.setDataCollectionDefaultEnabled(false);
        assertFalse(measurement.isMeasurementEnabled());

        try {
            // Even with a connector already cached, a null context makes this call throw
            // NullPointerException instead of returning the cached instance.
            AnalyticsConnectorImpl.getInstance(app, null, subscriber);
            fail("a null context is refused");
        } catch (NullPointerException expected) {
        }
    }
}
