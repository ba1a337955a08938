/*
 * Stand-in for com.google.android.gms.measurement.AppMeasurement (play-services-measurement).
 * That package is not served by the registry, and the real one needs the Google Play services
 * app. This one only remembers the bundle it was created with and whether measurement is enabled,
 * which is all that the analytics connector
 * (com.google.firebase.analytics.connector.AnalyticsConnectorImpl) uses.
 */
package com.google.android.gms.measurement;

import android.content.Context;
import android.os.Bundle;

public class AppMeasurement {
    private static AppMeasurement instance;

    private final Bundle params;
    private volatile boolean measurementEnabled;

    private AppMeasurement(Bundle params) {
        this.params = params;
        this.measurementEnabled = params == null || params.getBoolean("dataCollectionDefaultEnabled", true);
    }

    /** The first call creates the instance with its bundle; later calls return that one. */
    public static synchronized AppMeasurement getInstance(Context context, Bundle params) {
        if (instance == null) {
            instance = new AppMeasurement(params);
        }
        return instance;
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.measurementEnabled = enabled;
    }

    public boolean isMeasurementEnabled() {
        return measurementEnabled;
    }
}
