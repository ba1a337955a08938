package com.zaltatec.mobileclient.model;

import android.widget.Toast;

import com.zaltatec.mobileclient.R;

/*
 * ConnectionProblemToast
 *
 * Convenience class for showing an ephemeral connection problem notice.
 * The toast is shown within the application context,
 * regardless of the active Activity.
 */
class ConnectionProblemToast implements Runnable {

    final MatchMakerConnection owner;

    ConnectionProblemToast(MatchMakerConnection connection) {
        owner = connection;
    }

    /**
     * Toast.makeText needs a thread with a Looper, so this runnable should be run on the main
     * thread, for example through a handler.
     */
    @Override
    public void run() {
        Toast toast = Toast.makeText(
                owner.mobileKey.getAppContext(),
                owner.mobileKey.getAppContext().getResources().
                        getString(R.string.connection_problem),
                Toast.LENGTH_LONG);
        toast.show();
    }
}
