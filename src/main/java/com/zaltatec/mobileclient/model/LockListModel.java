/*
 * Keeps the list of usable locks and drives the matchmaker connection that supplies it. The
 * constructor builds a connection and, once the authentication result delivers true, connects it;
 * onConnected asks for a probe, onProbe runs a ProbeClient, onProbeDone requests the device list,
 * and onDeviceList merges that list into devices and posts it. A separate path,
 * startSerialization, reports through onSerialized or onSerializeFailed into stateData. The
 * connection is replaced by a fresh one on onDisconnected and on reset, and this model
 * re-registers as its listener each time. The same devices list object is posted every time, so
 * observers see it changed in place.
 */
package com.zaltatec.mobileclient.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zaltatec.mobileclient.model.MatchMakerConnection.ConnectionListener;
import com.zaltatec.mobileclient.model.SerializationClient.SerializationCallback;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;
import com.zaltatec.mobileclient.model.ZaltatecConnection.PrepareCallback;
import com.zaltatec.probeclient.ProbeClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

/**
 * LockListModel
 *
 * The model holding the list of locks.
 */
public class LockListModel implements ConnectionListener, SerializationCallback {

    /**
     * Needed is posted by reset, Done by onSerialized, and Failed by a failed init in
     * startSerialization or by onSerializeFailed.
     */
    public enum SerializationState {
        SerializationNeeded,
        SerializationDone,
        SerializationFailed
    }

    private Hashtable<String, String> stringCache = new Hashtable<>();

    private MutableLiveData<List<LockModel>> devicesData;
    private MutableLiveData<SerializationState> stateData;
    private List<LockModel> devices;
    private MobileKey mobileKey;

    /**
     * Replaced in onDisconnected and reset; every replacement gets this model added as listener
     * again.
     */
    private MatchMakerConnection connection;
    private SerializationClient serializer = null;
    /**
     * Set by selectDevice and setSelectedDevice, cleared by reset and by onDeviceList when the
     * selected lock is updated to offline.
     */
    LockModel selectedDevice = null;

    /**
     * Created on the first onProbe and reused afterwards; onProbeDone cancels it before asking for
     * the device list.
     */
    private ProbeClient probeClient = null;

    /**
     * Created on the first onMessage; onAssocUpdate uses it directly, so it relies on a message
     * having arrived before.
     */
    private AssocManager assocManager;

    private AppPreferences preferences;

    /**
     * Creates the first matchmaker connection and registers this model as its listener.
     * connectMatchMaker runs only when the authentication model's auth result delivers true.
     */
    LockListModel(MobileKey key) {
        mobileKey = key;
        Logger.debug("LockListModel", "Created");
        devicesData = new MutableLiveData<>();
        stateData = new MutableLiveData<>();
        devices = new ArrayList<>();

        // Preferences must be loaded before createConnection, which reads developer mode and
        // addresses from them.
        preferences = AppPreferences.getInstance(mobileKey.getApplicationContext());

        connection = createConnection();
        connection.addListener(this);
        // The observer is never removed, so each true value delivered later starts another connect
        // on whatever connection is current; false values do nothing.
        mobileKey.getAuthenticationModel().getAuthResult().observeForever(state -> {
            if (state) {
                Logger.debug("LockListModel", "Store state: " + state);
                connectMatchMaker();
            }
        });
    }

    void selectDevice(LockModel device) {
        selectedDevice = device;
        // A null prepare callback means no prepare step; the unchanged list is then posted so
        // observers refresh with the new selection.
        selectedDevice.connectWith(null); // connect without prepare
        devicesData.postValue(devices);
    }

    private void connectMatchMaker() {
        // A failed connect is only logged; nothing here retries it.
        if (!connection.connect(
                mobileKey.getAuthenticationModel().getStorage(),
                "",
                "",
                "")) {
            Logger.debug("LockListModel", "connect(): Connection failed!");
        }
    }

    private MatchMakerConnection createConnection() {
        // Developer addresses are used only when developer mode is on and the list is not empty;
        // otherwise the default constructor is used.
        if (preferences.isDeveloperMode() && !preferences.getDeveloperAddresses().isEmpty()) {
            return new MatchMakerConnection(mobileKey, preferences.getDeveloperAddresses());
        } else {
            return new MatchMakerConnection(mobileKey);
        }
    }

    private void requestDeviceList() {
        if (!getConnection().requestDeviceList()) {
            Logger.debug("LockListModel", "requestDeviceList requestDeviceList fail " + connection.state);
        }
    }

    @Override
    public void onProbeDone() {
        // Probing stops before the device list is requested, which is the step that follows a
        // finished probe.
        if (probeClient != null) {
            probeClient.cancel();
        }
        Logger.debug("LockListModel", "onProbeDone");
        requestDeviceList();
    }

    @Override
    public void onConnectionParams(ConnectionParams params) {
        Logger.debug("LockListModel", "new conection: " + params.vpnServerId);
        // The parameters go to the selected device's connection, so a selected device must be set
        // when they arrive.
        selectedDevice.getConnection().onConnectionReply(params);
    }

    public void connectDevice(LockModel d) {
        // The watcher is attached to the selected device's state before that device is
        // disconnected, so it sees the states the disconnect produces; d is first reset to
        // UNKNOWN.
        DisconnectWatcher watcher = new DisconnectWatcher(this, d);
        d.onStateChanged(ZaltatecConnection.ConnectionState.UNKNOWN); // start from state unknown
        selectedDevice.getStateData().observeForever(watcher);
        selectedDevice.disconnect();
    }

    /**
     * setSelectedDevice
     *
     * Recovers the selected device and connects it with the given
     * prepare callback.
     */
    public void setSelectedDevice(LockModel device, PrepareCallback prepareCb) {
        // Unlike selectDevice, this does not post the device list.
        selectedDevice = device;
        selectedDevice.connectWith(prepareCb);
    }

    // ConnectionListener implementation:

    /**
     * onMessage
     *
     * Handle different requests coming from the server
     */
    @Override
    public void onMessage(Message message) {

        Logger.debug("LockListModel", "onNewMessage: " + message.type);

        // Lazily create the AssocManager
        if (assocManager == null) {
            assocManager = new AssocManager(this);
        }

        // Any exception from either handler is logged and kept here; message types other than the
        // two checked are ignored.
        try {

            if (message.type.equals("assoc-request")) {
                assocManager.assocRequest(message);
            }

            // Handle change password reply
            if (message.type.equals("reply-change-client-password")) {
                mobileKey.getAuthenticationModel().getPasswordSender().onChangePasswordReply(message);
            }
        } catch (Exception e) {
            Logger.error("LockListModel", "onNewMessage", e);
        }
    }

    @Override
    public void onError(String error) {
        Logger.debug("LockListModel", "onConnectionFailed: " + error);
        // Any connection error closes the current connection.
        connection.disconnect();
    }

    public void updateDeviceName(String serial, String newName) {
        // Matches on lockCn and renames only the first match; an unknown serial changes nothing
        // and nothing is posted.
        for (LockModel l : devices) {
            if (l.getDevice().lockCn.equals(serial)) {
                Logger.debug("LockListModel", "updating  " + newName);
                l.getDevice().name = newName;
                break;
            }
        }
    }

    @Override
    public void onProbe(String key, String ip, String protocol, List<Integer> ports) {
        Logger.debug("LockListModel", "onDoProbe: " + key + " " + protocol + ":" + ip + ":" + ports);
        if (probeClient == null) {
            probeClient = new ProbeClient();
        }
        // ports must hold at least two entries; only the first two are used, and fewer makes get
        // throw IndexOutOfBoundsException.
        probeClient.start(key, ip, ports.get(0), ports.get(1), Logger.verbose);
    }

    @Override
    public void onSerialized(PrivateKey privateKey, X509Certificate clientCert, X509Certificate caCert) {
        // Credentials are stored before Done is posted, so an observer reacting to Done can
        // already read them.
        mobileKey.getAuthenticationModel().getStorage().setCredentials(privateKey, clientCert, caCert);
        stateData.postValue(SerializationState.SerializationDone);
    }

    @Override
    public void onDeviceList(List<LockDevice> deviceList) {
        Logger.debug("LockListModel", "onDeviceListReceived " + deviceList.size());

        if (devices == null) {
            devices = new ArrayList<>();
        }

        // Only locks whose serial has a stored certificate are kept or added.
        List<String> serialsWithCert = mobileKey.
                getAuthenticationModel().getStorage().getLocks();

        for (LockDevice deviceData: deviceList) {

            if (serialsWithCert.contains(deviceData.lockCn)) {
                Logger.debug("LockListModel", "onDeviceListReceived have cert for " + deviceData.lockCn + " online:" + deviceData.online);
                boolean exists = false;

                for(LockModel l: devices) {
                    if (l.getDevice().lockCn.equals(deviceData.lockCn)) {
                        exists = true;
                        Logger.debug("LockListModel", "updating  " + deviceData.lockCn);
                        l.updateDevice(deviceData);

                        // When the updated lock is the selected one and is now offline, it is
                        // disconnected and the selection cleared.
                        if (selectedDevice != null
                                && l.getDevice().lockCn == selectedDevice.getDeviceId()
                                && !l.isOnline()) {
                            selectedDevice.disconnect();
                            selectedDevice = null;
                        }

                        break;
                    }
                }

                if (!exists) {
                    LockModel device = new LockModel(mobileKey, deviceData);
                    Logger.debug("LockListModel", "adding new  " + deviceData.lockCn);
                    devices.add(device);

                    // A new lock starts OFFLINE when the server says it is offline; when online,
                    // only an OFFLINE state is moved to DISCONNECTED.
                    if (!deviceData.online) {
                        device.getConnection().setState(ConnectionState.OFFLINE);
                    } else {
                        if (device.getConnection().getState() == ConnectionState.OFFLINE) {
                            device.getConnection().setState(ConnectionState.DISCONNECTED);
                        }
                    }
                }
            } else {
                // LockDevice without certificate can not be used
                Logger.debug("LockListModel", "onDeviceListReceived NO cert for " + deviceData.lockCn);
            }
        }

        // Walking backwards keeps remove(i) from shifting entries not yet visited. Removal depends
        // on the certificate list, not on the server list: with devices [A, B], certificates for A
        // and C and a server list [A, C], A is updated, C added and B removed, while a lock absent
        // from the server list but with a certificate stays.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (!serialsWithCert.contains(devices.get(i).
                    getDevice().lockCn)) {
                Logger.debug("LockListModel", "removing " +
                        devices.get(i).getDevice().lockCn);

                // Disconnect the selected device if it is being removed
                if (selectedDevice != null
                        && selectedDevice.getDevice().lockCn.equals(
                            devices.get(i).getDevice().lockCn))
                {
                    selectedDevice.disconnect();
                }

                devices.remove(i);
            }
        }
        // The same list object is posted after every merge.
        devicesData.postValue(devices);
    }

    @Override
    public void onServerListChanged() {
        // Any change in the server list triggers a fresh device list request on the current
        // connection.
        connection.requestDeviceList();
    }

    @Override
    public void onMessageDelivered(String uuid) {
        // The password sender may be absent, in which case the delivery notice is dropped.
        if (mobileKey.getAuthenticationModel().getPasswordSender() != null) {
            mobileKey.getAuthenticationModel().getPasswordSender().onSendMessageReply(uuid);
        }
    }

    @Override
    public void onDecommissioned() {
        // Handled later on the handler, after this callback has returned
        mobileKey.getHandler().post(new ReconnectTask(this));
    }

    @Override
    public void onAssocUpdate(String uuid) {
        try {
            // A JSON failure is only logged, so no reply goes out for that update.
            assocManager.replyAssocUpdate(uuid);
        } catch (JSONException e) {
            Logger.error("LockListModel", "onReplyAssocUpdate", e);
        }
    }

    @Override
    public void onDisconnected() {
        // Replace the connection with a fresh one
        connection = createConnection();
        // The old connection is not touched here; only the new one gets this listener.
        connection.addListener(this);
    }

    @Override
    public void onConnected() {
        // Once connected, a probe is requested first; the device list follows on probe-done.
        connection.requestProbe();
    }

    @Override
    public void onFailure(String error) {
    }

    /**
     * Drops the reference to the current serializer; nothing else is reset.
     */
    public void clearSerializer() {
        serializer = null;
    }

    @Override
    public void onSerializeFailed(String error) {
        stateData.postValue(SerializationState.SerializationFailed);
    }

    public MobileKey getMobileKey() {
        return mobileKey;
    }

    /**
     * Each call replaces any previous serializer. If init fails, start is not called and
     * SerializationFailed is set at once. Later results arrive through onSerialized or
     * onSerializeFailed.
     */
    public void startSerialization(String code) {
        Logger.debug("LockListModel", "doSerialize");
        // Each call replaces any earlier serializer.
        serializer = new SerializationClient(mobileKey);

        if (!serializer.init(code, this)) {
            Logger.error("LockListModel", "doSerialize init failed");
            stateData.postValue(SerializationState.SerializationFailed);
            return;
        }
        serializer.start(mobileKey.getAuthenticationModel().getStorage());
    }

    public LiveData<List<LockModel>> getDevicesData() {
        return devicesData;
    }

    public LockModel getSelectedDevice() {
        return selectedDevice;
    }

    public SerializationClient getSerializer() {
        return serializer;
    }

    public LiveData<SerializationState> getStateData() {
        return stateData;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect what this model
     * posts.
     */
    public List<LockModel> getDevices() {
        return devices;
    }

    public MatchMakerConnection getConnection() {
        return connection;
    }

    /**
     * Reset LockModel state (manufacturer's reset, user signed out)
     */
    public void reset() {
        // Reset data
        if (selectedDevice != null) {
            // The selected lock is disconnected only when its connection reports isConnecting; the
            // selection is cleared in any case.
            if (selectedDevice.getConnection().isConnecting()) {
                // Disconnect the selected device if it is still connecting
                selectedDevice.getConnection().disconnect();
            }
            selectedDevice = null;
        }
        // Credentials are marked as needing serialization and the mobile store is cleared before
        // the connection is dropped.
        mobileKey.getAuthenticationModel().setSerializationNeeded(true);
        mobileKey.getAuthenticationModel().getStorage().clearMobileStore();

        // Stop connectivity
        getConnection().disconnect();
        // Devices are cleared and the empty list posted so observers stop showing locks at once.
        devices.clear();
        devicesData.postValue(devices);

        // Reset connection
        connection = createConnection();
        // The new connection is not connected here; connectMatchMaker runs only from the
        // authentication result observer.
        connection.addListener(this);

        // Initiate reserializing
        stateData.postValue(SerializationState.SerializationNeeded);
    }

}
