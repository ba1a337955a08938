/*
 * Turns network connectivity broadcasts into a true or false value on mobileKey.connectedState. A
 * broadcast saying there is no connectivity always sets false. From Lollipop on, a broadcast about
 * one network type is dropped when a different network type is already active and connected and
 * the current matchmaker connection is Ready, so a change on a second network does not disturb a
 * working session. Otherwise true is set; other actions and intents without extras are skipped.
 */
package com.zaltatec.mobileclient.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * ConnectivityReceiver
 *
 * Receive network connectivity status changed intents.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    final MobileKey mobileKey;

    ConnectivityReceiver(MobileKey mobileKey) {
        super();
        this.mobileKey = mobileKey;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extras are read once and checked for null before any key is read, so an intent with no
        // extras changes nothing.
        Bundle b = intent.getExtras();

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && b != null)
        {
            Logger.debug("MobileKey", "BroadcastReceiver: EXTRA_NO_CONNECTIVITY: " +
                    b.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY));

            // EXTRA_NO_CONNECTIVITY defaults to false when absent, so a broadcast without it is
            // treated as "connected".
            if (b.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                Logger.debug("MobileKey", "We have no connectivity!");
                mobileKey.connectedState.setValue(false);

            } else {
                boolean ignoreIntent = false;
                // The ignore check only runs on Lollipop and later; older versions always set
                // connectedState to true here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Ignore the intent when another network is already connected
                    // and the connection is ready.
                    int caughtType = b.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
                    NetworkInfo activeNetwork = ((ConnectivityManager) mobileKey.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // All three must hold: an active network exists, it is of another type than
                    // the broadcast's network, and it is connected.
                    if (activeNetwork != null && activeNetwork.getType() != caughtType
                            && activeNetwork.isConnected()) {
                        // The connection is read twice, so a null check comes first; only a Ready
                        // matchmaker connection makes the intent ignorable.
                        if (mobileKey.clientManager.getConnection() != null &&
                                mobileKey.clientManager.getConnection().state ==
                                        MatchMakerConnection.ConnectionState.Ready) {
                            Logger.debug("MobileKey", "BroadcastReceiver: ignoring intent");
                            ignoreIntent = true;
                        }
                    }
                }

                // Returning here leaves connectedState at its previous value.
                if (ignoreIntent) {
                    return;
                }

                Logger.debug("MobileKey", "We have connectivity!");
                mobileKey.connectedState.setValue(true);
            }
        }
    }
}
