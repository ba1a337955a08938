package com.zaltatec.mobileclient.model;

class ConnectionAuthRetryTask implements Runnable {
	final ConnectionAuth owner;

	ConnectionAuthRetryTask(ConnectionAuth owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// A start time of 0 means cancelled or finished, so a late retry does nothing.
		if (owner.startTime > 0) {
			owner.authThread = owner.new AuthThread(owner.connection.getRequest().lockCn, owner.connection.getRequest().host);
			owner.authThread.start();
		}
	}
}
