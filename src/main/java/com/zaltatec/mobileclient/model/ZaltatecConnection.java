package com.zaltatec.mobileclient.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.vpnservice.OvpnVpnService;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * One VPN session to a lock: server request, reply, tunnel, then verification. Every state change
 * goes through setState, which notifies the listeners.
 */
public class ZaltatecConnection implements OvpnConnection.StateListener {

    // The possible VPN connection states
    public enum ConnectionState {
        TIMEOUT,
        OFFLINE,
        UNKNOWN,
        REQUEST,
        PREPARE,
        START,
        TCP_CONNECT,
        WAIT,
        AUTH,
        GET_CONFIG,
        ASSIGN_IP,
        ADD_ROUTES,
        PERSIST_TUN_ACTION,
        VERIFY,
        CONNECTED,
        RECONNECTING,
        EXITING,
        DISCONNECTED
    }

    private MobileKey mobileKey;
    private LockDevice request;
    private String remoteName;

    private PrepareCallback prepareCallback;
    private Handler handler;
    private Runnable timeoutTask;

    ConnectionState state;
    ConnectionAuth auth;
    private OvpnConnection tunnelManager;
    private HashSet<StateListener> stateListeners;

    public interface PrepareCallback{
        void onPrepareIntent(Intent intent);
    }

    public interface StateListener{
        void onStateChanged(ZaltatecConnection.ConnectionState state);
    }

    ZaltatecConnection(MobileKey mobileKey){
        state = ConnectionState.DISCONNECTED;
        stateListeners = new HashSet<>();
        // Timeout tasks and ConnectedNotifier run on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());
        this.mobileKey = mobileKey;
        auth = new ConnectionAuth(mobileKey);
        tunnelManager = OvpnConnection.getInstance(mobileKey.getAppContext());
    }

    // start timeouttimer to get connection started
    public void startTimeoutTimer() {
        // Starts the tunnel and arms a 120000 ms (2 minute) connect timeout. Any earlier timeout
        // is cancelled first, so at most one is pending.
        tunnelManager.start();
        if ( handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        timeoutTask = new ConnectTimeoutTask(this);
        handler.postDelayed(timeoutTask, 120000L);
    }

    // set new state, reset request and remoteName if disconnected, remove timeout task if state
    // is DISCONNECTED or VERIFY, notify listeners
    void setState( ConnectionState newState ) {
        Logger.debug("ZaltatecConnection", "stateChanged " + newState);
        state = newState;
        // With request cleared, getSessionId() returns 0 and getRemoteName() falls back to an empty
        // name.
        if ( state == ConnectionState.DISCONNECTED) {
            request = null;
            remoteName = null;
        }
        // VERIFY means the tunnel is up, so the connect timeout no longer applies.
        if ( state == ConnectionState.VERIFY ||
                state == ConnectionState.DISCONNECTED) {
            if ( handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        }
        // Listeners run while the set is being iterated. A callback must not call
        // addStateListener, or the HashSet iteration fails.
        synchronized (stateListeners) {
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(newState);
            }
        }
    }

    /**
     * The HashSet keeps each listener once, however often it is added.
     */
    public void addStateListener(StateListener l ){
        synchronized (stateListeners) {
            stateListeners.add(l);
        }
    }

    public void setPrepareCallback (PrepareCallback p ) {
        prepareCallback = p;
    }

    // reply received from server for the request of session, we can start
    // vpn connection if the reply has the layer3 option.
    public void onConnectionReply(ConnectionParams p) {
        Logger.debug("ZaltatecConnection", "onConnectionReply");

        // A non-empty p.error ends the session before any other field is checked.
        if ( p != null && p.error != null && p.error.length() > 0 ) {
            Logger.error("ZaltatecConnection", "onConnectionReply error: " + p.error);
            disconnect();
        } else if (p == null || p.options == null || !p.options.contains("layer3") ) { // must be layer3
            Logger.error("ZaltatecConnection", "onConnectionReply no layer3 option");
            disconnect();
        } else {
            // Replies arriving after a timeout or disconnect are ignored.
            if (state != ConnectionState.REQUEST){
                Logger.error("ZaltatecConnection", "onConnectionReply but state is " + state);
                return;
            }

            final CertificateManager certificateManager = mobileKey.getAuthenticationModel().getStorage();

            final PrivateKey mobilePrivateKey = certificateManager.getMobileKey();
            if (mobilePrivateKey == null) {
                Logger.error("ZaltatecConnection", "onConnectionReply no mobileKey");
                return;
            }

            final X509Certificate mobileCert = certificateManager.getMobileCertificate();
            if (mobileCert == null) {
                Logger.error("ZaltatecConnection", "onConnectionReply no mobileCert");
                return;
            }

            final X509Certificate caCert = certificateManager.getCombinedCaCertificate();
            if (caCert == null) {
                Logger.error("ZaltatecConnection", "onConnectionReply no ca");
                return;
            }

            // getSessionId() is the sessionId of the current request. A reply for another session
            // is dropped.
            if ( p.vpnServerId != getSessionId() ) {
                Logger.debug("ZaltatecConnection", "onConnectionReply for wrong device");
                return;
            }
            // store the remote name response from the server
            if ( p.serverLanIp != null ) {
                remoteName = p.serverLanIp;
            }

            // request is non-null here: REQUEST is set only after requestConnection stores it, and
            // DISCONNECTED clears both.
            boolean success = tunnelManager.setParams(p, caCert, mobileCert,
                    mobilePrivateKey, request.sessionId, request.lockCn);
            if ( !success ) {
                Logger.error("ZaltatecConnection", "onConnectionReply can't set params");
                return;
            }
            // The reply is taken, so the request timeout is cancelled. The early returns above
            // leave it pending, so a request whose reply is dropped still ends at the timeout.
            if (handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }

            // VpnService.prepare returns an Intent while VPN permission still has to be granted.
            // It is passed to the callback. Otherwise the selected device gets RESULT_OK at once.
            final Intent prepareIntent = VpnService.prepare(this.mobileKey.getAppContext());
            if (prepareIntent != null && prepareCallback != null) {
                try {
                    prepareCallback.onPrepareIntent(prepareIntent);
                } catch (final ActivityNotFoundException ane) {
                    Logger.error("ZaltatecConnection", "VpnService not available");
                }
            } else {
                this.mobileKey.getClientManager().getSelectedDevice().onVpnResult(
                        Activity.RESULT_OK);
            }
        }
    }

    // connection state of connection changed, map connection service state
    // to state of this class. Also start or cancel authentication in auth
    @Override
    public void onStateChanged(OvpnVpnService.ConnectionState state) {
        // Tunnel states map one to one, except CONNECTED, which becomes VERIFY. Unlisted states
        // become UNKNOWN.
        ConnectionState newState;

        switch (state) {
            case PREPARE:
                newState =  ConnectionState.PREPARE;
                break;
            case START:
                newState = ConnectionState.START;
                break;
            case TCP_CONNECT:
                newState = ConnectionState.TCP_CONNECT;
                break;
            case WAIT:
                newState = ConnectionState.WAIT;
                break;
            case AUTH:
                newState = ConnectionState.AUTH;
                break;
            case GET_CONFIG:
                newState = ConnectionState.GET_CONFIG;
                break;
            case ASSIGN_IP:
                newState = ConnectionState.ASSIGN_IP;
                break;
            case ADD_ROUTES:
                newState = ConnectionState.ADD_ROUTES;
                break;
            case PERSIST_TUN_ACTION:
                newState = ConnectionState.PERSIST_TUN_ACTION;
                break;
            case CONNECTED:
                // Nothing in this method sets CONNECTED. The tunnel being up only starts
                // verification.
                newState = ConnectionState.VERIFY;
                // connected is passed as verify, and authentication is started
                ConnectedNotifier notifier = new ConnectedNotifier(this);
                // post the runnable ConnectedNotifier to run in main thread's message queue
                // it will start authentication in auth
                handler.post(notifier);
                // Posting defers startAuth. When called on the main thread, it runs after
                // setState(VERIFY) below has notified listeners.
                break;
            case RECONNECTING:
                newState =  ConnectionState.RECONNECTING;
                break;
            case EXITING:
                newState = ConnectionState.EXITING;
                break;
            case TIMEOUT:
                newState = ConnectionState.TIMEOUT;
                break;
            case DISCONNECTED:
                newState = ConnectionState.DISCONNECTED;
                // disconnected state when authentication is in progress -> stop authentication
                if ( auth.isAuthInProgress() )
                    auth.cancelAuth();
                // also take self from stateListeners of the connection when disconnected
                tunnelManager.removeStateListener(this);
                break;
            default:
                newState = ConnectionState.UNKNOWN;
                break;
        }
        setState(newState);
    }

    // request connection with given sessionId. Connections flag list set to request only layer3
    // route.
    public boolean requestConnection(final LockDevice request) {

        // onConnectionReply rejects a reply whose p.options lacks "layer3", so this flag must match
        // that check.
        List<String> flags = new LinkedList<>();
        // request only layer3 route
        flags.add("layer3");

        // Registered before the request, so every tunnel event for this session reaches
        // onStateChanged.
        tunnelManager.setStateListener(this);

        LockListModel manager = mobileKey.getClientManager();

        if (manager.getConnection().requestConnection(
                request.sessionId, flags)) {

            Logger.debug("ZaltatecConnection", "request requestConnection");
            // Stored before setState so listeners already see the new getSessionId() and host.
            this.request = request;
            setState(ConnectionState.REQUEST);
            // start timeout task for request (and disconnect if request not replied)
            if ( handler != null && timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            timeoutTask = new RequestTimeoutTask(this);
            // The server has 15000 ms (15 seconds) to reply before RequestTimeoutTask disconnects.
            handler.postDelayed(timeoutTask, 15000L);
            return true;

        } else {
            Logger.error("ZaltatecConnection", "request requestConnection failed");
            return false;
        }
    }

    LockDevice getRequest() {
        return request;
    }

    // disconnect connection
    public void disconnect() {
        if ( handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        // While in REQUEST only the state changes here. In later states the tunnel is stopped, and
        // DISCONNECTED is set later by onStateChanged.
        if ( state == ConnectionState.REQUEST ) {
            setState(ConnectionState.DISCONNECTED);
        } else {
            if ( auth.isAuthInProgress() ) {
                auth.cancelAuth();
            }
            tunnelManager.stop();
        }
    }

    // return the requested session id or 0 if no active request
    public int getSessionId() {
        // 0 stands for no active request.
        if ( request != null)
            return request.sessionId;
        return 0;
    }

    // return remote name returned by server or if not set the requesting device's
    // host name
    public String getRemoteName(){
        // The name from the server wins. A null or empty remoteName falls back to the requesting
        // device's host.
        String name ="";
        if ( remoteName != null && !remoteName.isEmpty() ) {
            name = remoteName;
        } else if ( request != null ) {
            name = request.host;
        }
        return name;
    }

    //
    // connection information strings
    //
    public String getStateString() {
        // States without a case here (TIMEOUT, UNKNOWN, PERSIST_TUN_ACTION) keep "INVALID".
        String s = "INVALID";
        Context c = mobileKey.getAppContext();
        switch ( state ) {
            case REQUEST:
                s = c.getString(R.string.conn_state_request);
                break;
            case PREPARE:
                s = c.getString(R.string.conn_state_prepare);
                break;
            case START:
                s = c.getString(R.string.conn_state_start);
                break;
            case TCP_CONNECT:
                s = c.getString(R.string.conn_state_tcp_connect);
                break;
            case WAIT:
                s = c.getString(R.string.conn_state_wait);
                break;
            case AUTH:
                s = c.getString(R.string.conn_state_auth);
                break;
            case GET_CONFIG:
                s = c.getString(R.string.conn_state_get_config);
                break;
            case ASSIGN_IP:
                s = c.getString(R.string.conn_state_assign_ip);
                break;
            case ADD_ROUTES:
                s = c.getString(R.string.conn_state_add_routes);
                break;
            case VERIFY:
                s = c.getString(R.string.conn_state_verify);
                break;
            case CONNECTED:
                s = c.getString(R.string.conn_state_connected);
                break;
            case RECONNECTING:
                s = c.getString(R.string.conn_state_reconnecting);
                break;
            case DISCONNECTED:
                s = c.getString(R.string.lock_state_online);
                break;
            case EXITING:
                s = c.getString(R.string.conn_state_exiting);
                break;
            case OFFLINE:
                s = c.getString(R.string.lock_state_offline);
                break;
        }
        Logger.debug("ZaltatecConnection", "State string " + s);
        return s;
    }

    // connection is connecting if state is other than TIMEOUT, OFFLINE, UNKNOWN, EXITING
    // or DISCONNECTED
    public boolean isConnecting() {
        // TIMEOUT counts as not connecting, so a later ConnectTimeoutTask run does nothing.
        switch (state) {
            case REQUEST:
            case PREPARE:
            case START:
            case TCP_CONNECT:
            case WAIT:
            case AUTH:
            case GET_CONFIG:
            case ASSIGN_IP:
            case ADD_ROUTES:
            case PERSIST_TUN_ACTION:
            case VERIFY:
            case CONNECTED:
            case RECONNECTING:
                return true;
            default:
                return false;
        }
    }

    public ConnectionState getState() {
        return state;
    }
}
