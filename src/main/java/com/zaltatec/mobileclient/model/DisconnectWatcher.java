package com.zaltatec.mobileclient.model;

class DisconnectWatcher implements androidx.lifecycle.Observer<ZaltatecConnection.ConnectionState> {
	final LockListModel owner;
	final LockModel model;

	DisconnectWatcher(LockListModel owner, LockModel model) {
		this.owner = owner;
		this.model = model;
	}

	@Override
	public void onChanged(ZaltatecConnection.ConnectionState st) {
		// Unregisters on the first DISCONNECTED so selectDevice runs once. selectedDevice
		// must still be the device being observed.
		if (st == ZaltatecConnection.ConnectionState.DISCONNECTED) {
			owner.selectedDevice.getStateData().removeObserver(this);
			owner.selectDevice(model);
		}
	}
}
