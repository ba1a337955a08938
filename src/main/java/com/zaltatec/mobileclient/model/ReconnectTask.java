/*
 * Runnable that, when run, calls reset on the owning LockListModel.
 */
package com.zaltatec.mobileclient.model;

class ReconnectTask implements Runnable {
	final LockListModel owner;

	ReconnectTask(LockListModel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.reset();
	}
}
