package com.zaltatec.mobileclient.model;

/**
 * Posted 30 s after startAuth. cancelAuth zeroes the start time first, so onAuthResult gives up
 * instead of retrying.
 */
class ConnectionAuthTimeoutTask implements Runnable {
	final ConnectionAuth owner;

	ConnectionAuthTimeoutTask(ConnectionAuth owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Logger.debug("ConnectionAuth", "timeoutCheck timeout");
		owner.cancelAuth();
		owner.onAuthResult(false);
	}
}
