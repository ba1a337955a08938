package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {
   private static volatile a_2 a;
   private final AppMeasurement b;
   final Map<String, Object> c;

   private b_2(AppMeasurement appMeasurement) {
      Preconditions.checkNotNull(appMeasurement);
      this.b = appMeasurement;
      this.c = new ConcurrentHashMap<>();
   }

   public static a_2 a(FirebaseApp firebaseApp, Context context, Subscriber analyticsCommunication) {
      Preconditions.checkNotNull(firebaseApp);
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(analyticsCommunication);
      Preconditions.checkNotNull(context.getApplicationContext());
      // Double-checked locking: the volatile field lets later calls skip the lock, and the inner
      // check stops a second caller from building another instance.
      if(a == null) {
         synchronized(b_2.class) {
            if(a == null) {
               Bundle bundle = new Bundle(1);
               if(firebaseApp.isDefaultApp()) {
                  analyticsCommunication.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                     boolean enabled = ((DataCollectionDefaultChange)event.getPayload()).enabled;
                     // Registration happens before the field is assigned, so an event from another
                     // thread waits on this lock until the assignment below completes.
                     synchronized(b_2.class) {
                        ((b_2)a).b.setMeasurementEnabled(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
               }

               a = new b_2(AppMeasurement.getInstance(context, bundle));
            }
         }
      }

      return a;
   }
}
