package com.zaltatec.mobileclient.vpnservice;

import com.zaltatec.mobileclient.model.Logger;

/**
 * Posted by tearDown: ends the openvpn process if its thread is still alive when this runs. As in
 * handleRevoke, DISCONNECTED is sent here when there is no process left to stop.
 */
class DelayedStopTask implements Runnable {
    private final OvpnVpnService service;
    private final OvpnProcess process;

    DelayedStopTask(OvpnVpnService service, OvpnProcess process) {
        this.service = service;
        this.process = process;
    }

    @Override
    public void run() {
        if (this.process.isAlive()) {
            Logger.debug(OvpnVpnService.TAG, "process outlived tearDown: kill");
            if (!this.process.stopProcess()) {
                this.service.notifyState(OvpnVpnService.ConnectionState.DISCONNECTED);
            }
        }
    }
}
