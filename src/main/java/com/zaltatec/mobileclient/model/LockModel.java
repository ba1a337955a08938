/*
 * Represents one lock together with its own ZaltatecConnection, acting as listener for both the
 * lock's LAN device results and the connection's state changes. The connectRequested flag drives
 * reconnecting: connect and connectWith set it, disconnect clears it, and while it is set a
 * DISCONNECTED or EXITING state makes onStateChanged request the connection again and post UNKNOWN
 * instead. Reaching CONNECTED starts a LAN device fetch, and each result schedules the next fetch
 * 30 seconds later through the MobileKey handler. stateData mirrors the connection state for
 * observers.
 */
package com.zaltatec.mobileclient.model;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zaltatec.mobileclient.model.LockDevice.LanDevicesListener;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;
import com.zaltatec.mobileclient.model.ZaltatecConnection.PrepareCallback;
import com.zaltatec.mobileclient.model.ZaltatecConnection.StateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One lock with its own ZaltatecConnection. It listens for both LAN device results and connection
 * state changes.
 */
public class LockModel implements LanDevicesListener, StateListener {

    private MobileKey mobileKey;

    private LockDevice device;
    private ZaltatecConnection connection;
    private List<DeviceInfo> lanDevices;
    private MutableLiveData<List<DeviceInfo>> lanDevicesData;
    private MutableLiveData<ConnectionState> stateData;
    /**
     * True between a connect request and disconnect; only while true are lost connections
     * requested again.
     */
    private boolean connectRequested = false;
    /**
     * Holds the single scheduled LAN refetch, or null when none is pending.
     */
    private Runnable pendingTimeout;

    LockModel(MobileKey mobileKey, LockDevice device) {
        this.mobileKey = mobileKey;
        this.device = device;
        this.device.setListener(this);

        connection = new ZaltatecConnection(mobileKey);
        connection.addStateListener(this);

        lanDevices = new ArrayList<>();
        lanDevicesData = new MutableLiveData<>();
        stateData = new MutableLiveData<>();

        // The lock gets the same connection object this model listens to.
        this.device.setConnection(this.connection);
    }

    @Override
    public void onLanDevicesReady() {
        Logger.error("LockModel", "onLANDevicesFetched");
        lanDevices = device.lanDevices;
        lanDevicesData.postValue(lanDevices);

        // Any pending refetch is cancelled first so at most one stays scheduled.
        if (pendingTimeout != null) {
            mobileKey.getHandler().removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        // The task clears the field before fetching, since the fetch result will schedule a new
        // one.
        pendingTimeout = () -> {
            pendingTimeout = null;
            getDevice().fetchLanDevices();
        };

        // Fetch again after 30 seconds
        mobileKey.getHandler().postDelayed(pendingTimeout, 30 * 1000);
    }

    public void onVpnResult(int result) {
        // RESULT_OK starts the connection's timeout timer; anything thrown there is logged and
        // swallowed.
        if (result == Activity.RESULT_OK) {
            try {
                connection.startTimeoutTimer();
            } catch (Throwable e) {
                Logger.error("LockModel", "vpn launch fail", e);
            }
        } else if (result == Activity.RESULT_CANCELED) {
            // A cancel is acted on only in PREPARE, where the connection is closed; in any other
            // state it is just logged, and other result codes are ignored.
            if (connection.getState() == ConnectionState.PREPARE) {
                Logger.debug("LockModel", "start vpn canceled in prepare state");
                connection.disconnect();
            } else {
                Logger.error("LockModel", "start vpn canceled in strange state");
            }
        }
    }

    /**
     * onStateChanged
     *
     * On CONNECTED the LAN devices are fetched. When the connection is
     * DISCONNECTED or EXITING while a connection was requested, the
     * connection is requested again.
     */
    @Override
    public void onStateChanged(ConnectionState state) {
        Log.d("LockModel", "connectionStateChanged:  " + state);
        if (state == ConnectionState.CONNECTED) {
            // Start fetching connected LAN devices
            device.fetchLanDevices();
        } else if ((state == ConnectionState.DISCONNECTED || state == ConnectionState.EXITING)
                && connectRequested) {
            // Observers get UNKNOWN instead of the real state while the connection is requested
            // again, the pending LAN refetch is cancelled, and returning skips posting the real
            // state.
            stateData.postValue(ConnectionState.UNKNOWN);
            connection.requestConnection(device);
            if (pendingTimeout != null) {
                mobileKey.getHandler().removeCallbacks(pendingTimeout);
                pendingTimeout = null;
            }
            return;
        }
        stateData.postValue(state);
    }

    /**
     * connectWith
     *
     * @param prepareCb callback used while preparing the connection,
     *                  or null when no prepare is needed.
     */
    void connectWith(PrepareCallback prepareCb) {

        // Only a DISCONNECTED connection is started; in any other state, including OFFLINE, the
        // call does nothing.
        if (connection.getState() == ConnectionState.DISCONNECTED) {
            connection.setPrepareCallback(prepareCb);
            connectRequested = true;
            connection.requestConnection(device);
        }
    }

    void updateDevice(LockDevice data) {
        // Only serial and name are copied; the online flag maps onto the connection state.
        device.lockCn = data.lockCn;
        device.name = data.name;

        if (!data.online) {
            connection.setState(ConnectionState.OFFLINE);
        } else {
            // Moving to DISCONNECTED only from OFFLINE keeps an online lock that is connecting or
            // connected in its state.
            if (connection.getState() == ConnectionState.OFFLINE) {
                connection.setState(ConnectionState.DISCONNECTED);
            }
        }
    }

    /**
     * matchesQuery
     *
     * @param query the string to query
     * @return boolean true if this LockModel matches the query string
     */
    public boolean matchesQuery(String query) {
        // Only the lock's fields are lowercased, so the query must already be lowercase: "lab"
        // matches name "Lab", "Lab" does not.
        return device.lockCn.toLowerCase().contains(query) ||
                device.name.toLowerCase().contains(query);
    }

    public void connect() {
        // Unlike connectWith, this requests the connection whatever the current state is.
        connection.setPrepareCallback(null); // no prepare needed
        connectRequested = true;
        connection.requestConnection(device);
    }

    public void disconnect() {
        // The flag is cleared first so the DISCONNECTED state that follows does not trigger a new
        // connection request.
        connectRequested = false;
        // Nothing is closed and the LAN list is kept when the connection is not connecting.
        if (connection.isConnecting()) {
            connection.disconnect();
            lanDevices.clear();
        }
    }

    public String getDeviceId() {
        return device.lockCn;
    }

    public ZaltatecConnection getConnection() {
        return connection;
    }

    public LiveData<ConnectionState> getStateData() {
        return stateData;
    }

    public LockDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.name;
    }

    public LiveData<List<DeviceInfo>> getLanDevicesData() {
        return lanDevicesData;
    }

    public boolean isActive() {
        return connection.isConnecting();
    }

    /**
     * Every state but OFFLINE counts as online.
     */
    public boolean isOnline() {
        return connection.getState() != ConnectionState.OFFLINE;
    }
}
