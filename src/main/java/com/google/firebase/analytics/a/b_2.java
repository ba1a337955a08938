package com.google.firebase.analytics.a;

import android.content.Context;
import android.os.Bundle;

import c.a.b.d_2;

import com.google.android.gms.common.internal.q;
import com.google.android.gms.measurement.AppMeasurement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b_2 implements a_2 {
   private static volatile a_2 a;
   private final AppMeasurement b;
   final Map<String, Object> c;

   private b_2(AppMeasurement appMeasurement) {
      q.a(appMeasurement);
      this.b = appMeasurement;
      this.c = new ConcurrentHashMap<>();
   }

   public static a_2 a(d_2 firebaseApp, Context context, c.a.b.a.d_2 analyticsCommunication) {
      q.a(firebaseApp);
      q.a(context);
      q.a(analyticsCommunication);
      q.a(context.getApplicationContext());
      // Double-checked locking: the volatile field lets later calls skip the lock, and the inner
      // check stops a second caller from building another instance.
      if(a == null) {
         synchronized(b_2.class) {
            if(a == null) {
               Bundle bundle = new Bundle(1);
               if(firebaseApp.h()) {
                  analyticsCommunication.a(c.a.b.a_2.class, Runnable::run, event -> {
                     boolean enabled = ((c.a.b.a_2)event.a()).a;
                     // Registration happens before the field is assigned, so an event from another
                     // thread waits on this lock until the assignment below completes.
                     synchronized(b_2.class) {
                        ((b_2)a).b.a(enabled);
                     }
                  });
                  bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.g());
               }

               a = new b_2(AppMeasurement.a(context, bundle));
            }
         }
      }

      return a;
   }
}
