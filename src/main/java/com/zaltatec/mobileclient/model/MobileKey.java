/*
 * Builds the app-wide objects once when the process starts and hands them out through getters. The
 * application context is stored first, then the authentication model, then LockListModel, so each
 * constructor can already reach the ones created before it. A receiver for connectivity changes is
 * registered at the end.
 */
package com.zaltatec.mobileclient.model;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import androidx.lifecycle.LiveData;

public class MobileKey extends Application {

    /**
     * Created without a value, so observers get nothing until something posts a state.
     */
    androidx.lifecycle.MutableLiveData<Boolean> connectedState;

    LockListModel clientManager;

    private AuthenticationModel authModel;

    private BroadcastReceiver connectivityReceiver;

    /**
     * Made during field initialisation, so it is bound to the looper of the thread that creates
     * the Application.
     */
    private Handler handler = new Handler();

    private Context appContext;

    public AuthenticationModel getAuthenticationModel() {
        return authModel;
    }

    Context getAppContext() {
        return appContext;
    }

    public LiveData<Boolean> getConnectedState() {
        return this.connectedState;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public LockListModel getClientManager() {
        return clientManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first because the AuthenticationModel constructor calls getAppContext to reach
        // AppPreferences.
        appContext = getApplicationContext();

        connectedState = new androidx.lifecycle.MutableLiveData<Boolean>();
        authModel = new AuthenticationModel(this);
        clientManager = new LockListModel(this);

        connectivityReceiver = new ConnectivityReceiver(this);
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityFilter);
    }
}
