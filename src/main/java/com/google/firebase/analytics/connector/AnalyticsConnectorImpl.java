/*
 * Lazily builds one process-wide connector around an AppMeasurement instance, using double-checked
 * locking on the class. For the default app only, it also subscribes to data-collection-default
 * changes and passes the current default to AppMeasurement in the bundle. Each later change is
 * then forwarded to setMeasurementEnabled on the same instance.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
   /**
    * Volatile so the unlocked first null check sees a fully built connector, never a
    * half-constructed one.
    */
   private static volatile AnalyticsConnector instance;
   private final AppMeasurement appMeasurement;
   final Map<String, Object> c;

   private AnalyticsConnectorImpl(AppMeasurement appMeasurement) {
      Preconditions.checkNotNull(appMeasurement);
      this.appMeasurement = appMeasurement;
      this.c = new ConcurrentHashMap<>();
   }

   public static AnalyticsConnector getInstance(FirebaseApp firebaseApp, Context context, Subscriber subscriber) {
      Preconditions.checkNotNull(firebaseApp);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(subscriber);
      Preconditions.checkNotNull(context.getApplicationContext());
      if(instance == null) {
         synchronized(AnalyticsConnectorImpl.class) {
            if(instance == null) {
               Bundle bundle = new Bundle(1);
               if(firebaseApp.isDefaultApp()) {
                  subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                     boolean enabled = ((DataCollectionDefaultChange)event.getPayload()).enabled;
                     // The callback runs on the publishing thread and takes the class lock. An
                     // event fired while another thread is still inside getInstance therefore
                     // waits until instance has been assigned.
                     synchronized(AnalyticsConnectorImpl.class) {
                        ((AnalyticsConnectorImpl)instance).appMeasurement.setMeasurementEnabled(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
               }

               // Non-default apps get an empty bundle.
               instance = new AnalyticsConnectorImpl(AppMeasurement.getInstance(context, bundle));
            }
         }
      }

      return instance;
   }
}
