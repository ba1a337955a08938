package com.zaltatec.mobileclient.model;

/**
 * Timeout task for requests. Disconnect if the connection state is still REQUEST
 * when task is run.
 */
class RequestTimeoutTask implements Runnable {

    final ZaltatecConnection connection;

    RequestTimeoutTask(ZaltatecConnection requestMonitor){
        connection = requestMonitor;
    }

    @Override
    public void run() {
        // Only a still pending request is cancelled. Once a reply has moved the state on, this
        // does nothing.
        if (connection.state == ZaltatecConnection.ConnectionState.REQUEST) {
            Logger.debug("ZaltatecConnection", "request timeoutCheck: still requesting: cancel");
            connection.disconnect();
        }
    }
}
