package com.zaltatec.mobileclient.model;

/**
 * The runnable to be run when connection state turns to CONNECTED.
 * It starts the authentication of the connection
 */
class ConnectedNotifier implements Runnable {

    final ZaltatecConnection connection;

    ConnectedNotifier(ZaltatecConnection requester){
        connection = requester;
    }

    @Override
    public void run() {
        // Posted on the main looper when the tunnel reports CONNECTED, the event that also sets
        // this connection's state to VERIFY.
        connection.auth.startAuth();
    }
}
