package com.zaltatec.mobileclient.model;

import com.zaltatec.mobileclient.vpnservice.OvpnVpnService;

/**
 * Timeout task for connect. Disconnect if the connection state is still connecting
 * when task is run
 */
class ConnectTimeoutTask implements Runnable {

    final ZaltatecConnection connection;

    ConnectTimeoutTask(ZaltatecConnection requestMonitor){
        connection = requestMonitor;
    }

    @Override
    public void run() {
        if (connection.isConnecting() &&
                connection.state != ZaltatecConnection.ConnectionState.CONNECTED) {
            Logger.debug("ZaltatecConnection", "connect timeoutCheck: still connecting: cancel");
            // Setting TIMEOUT first reports the failure to listeners. It also makes disconnect()
            // stop the tunnel rather than take its REQUEST branch.
            connection.onStateChanged(OvpnVpnService.ConnectionState.TIMEOUT);
            connection.disconnect();
        }
    }
}
