/*
 * Keeps one TLS link to a match-maker server on its own thread and turns it into a JSON command
 * channel. connect() builds the TLS context and hello message, then starts or restarts the run
 * loop, which moves through ConnectionState: Idle races three ConnectorThreads over the candidate
 * hosts and ports, Connected sends the hello, HelloSent waits for hello-reply, and Ready flushes
 * queued requests and reads replies. Incoming bytes are split on blank-line delimiters into arrays
 * of a header and a params object, which dispatchCommand routes to handlers that notify the
 * registered ConnectionListeners. Problems reported through notifyError lead to a reconnect, while
 * an exception thrown out of a loop pass ends the thread.
 */
package com.zaltatec.mobileclient.model;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zaltatec.mobileclient.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MatchMakerConnection extends Thread {
    /**
     * Milliseconds allowed without a received command while Ready before run() throws and ends the
     * loop; dispatchCommand resets the clock on every command, and sending the hello starts it.
     */
    private static final int INACTIVITY_TIMEOUT = 40 * 1000;
    /**
     * Candidate hosts; smartConnect pairs each with each of serverPorts, with ports in the outer
     * loop, so all hosts are queued on 443 before any on 8000.
     */
    private String[] serverHosts = new String[] { //
            "server3.example", "server2.example", "server1.example",
            "203.0.113.10", "203.0.113.11", "203.0.113.12"};
    /**
     * 4 ports times 6 default hosts gives up to 24 candidate addresses, fewer when a name does not
     * resolve.
     */
    private int[] serverPorts = new int[] { 443, 8000, 80, 57051 };
    /**
     * Set only by the developer-mode constructor; when non-null, smartConnect copies it over
     * serverHosts.
     */
    private String[] customHosts;
    private static final String TAG = "MatchMakerConnection";
    //true, if in development mode.
    private boolean devMode;
    // Our application data
    MobileKey mobileKey;
    /**
     * Read and written by the run loop and by connect() and disconnect() from other threads; the
     * run loop acts on whatever value it finds at the start of each pass.
     */
    public ConnectionState state = ConnectionState.Idle;
    /**
     * Selects the key store and hello format in connect(), and whether hello-reply and new-message
     * use a certificate sent by the server; defaults to VPN.
     */
    ConnectionMode mode = ConnectionMode.VPN;
    private SSLContext sslContext = null;
    private SSLSocket socket = null;
    private InputStream input = null;
    /**
     * Up to 1024 bytes are taken per readSocket call; a longer message arrives over several calls
     * and is joined through partialData.
     */
    private byte[] readBuffer = new byte[1024];
    private OutputStream output = null;
    /**
     * Text after the last delimiter seen so far, that is, the start of a message not yet complete;
     * cleared by closeSocket.
     */
    private String partialData = "";
    /**
     * Built by connect() and written once per connection in the Connected state; null there is
     * reported as an error.
     */
    private byte[] helloMessage = null;
    // Currently only used for serialization mode
    String keyCertificate = null;
    /**
     * Common name from hello-reply in serialization mode; stored only, not read by this class.
     */
    String commonName = null;
    /**
     * Complete incoming messages as unparsed tokeners; filled by readSocket and drained by
     * processMessages, both on the run-loop thread, and cleared by closeSocket.
     */
    private Queue<JSONTokener> replyQueue = new ConcurrentLinkedQueue<>();
    /**
     * Encoded requests waiting to be written; other threads add through enqueueMessage, while the
     * run loop writes them only in Ready, so anything queued before a reconnect is dropped by
     * closeSocket.
     */
    private Queue<byte[]> outgoingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Concurrent, so callbacks can be iterated on the run-loop thread while listeners are added or
     * removed elsewhere; addListener keeps it free of duplicates.
     */
    private Queue<ConnectionListener> listeners = new ConcurrentLinkedQueue<>();
    /**
     * Address work list shared by the ConnectorThreads, each taking from index 0; smartConnect
     * puts the saved preferred address first.
     */
    private Vector<InetSocketAddress> pendingAddresses = new Vector<>();
    /**
     * Live ConnectorThreads; each removes itself when done, and the last one to leave without a
     * socket wakes smartConnect.
     */
    private Vector<ConnectorThread> connectors = new Vector<>();
    /**
     * Start of the current run of failed connect attempts, 0 when none is running; doConnect uses
     * it for the 30 second warning.
     */
    private long connectStartTime = 0;
    /**
     * Time of the last dispatched command or of sending the hello, compared with
     * INACTIVITY_TIMEOUT while Ready.
     */
    private long lastActivityTime = 0;
    private TrustManagerFactory trustManagerFactory;
    /**
     * Holds the last server address that connected; smartConnect fetches it again on every
     * attempt, so it is set there even when the developer-mode constructor left it null.
     */
    private AppPreferences serverCache;
    MatchMakerConnection(MobileKey mobileKey) {
        this.mobileKey = mobileKey;
        serverCache = AppPreferences.getInstance(this.mobileKey.getAppContext());
        trustManagerFactory = null;
    }

    /**
     * Developer-mode constructor: the given hosts replace the built-in list at the next
     * smartConnect, and each candidate is logged. An empty list leaves no address to try, so every
     * connect attempt fails.
     */
    MatchMakerConnection(MobileKey mobileKey, ArrayList<String> hostList) {
        this.mobileKey = mobileKey;
        this.customHosts = hostList.toArray(new String[0]);
        this.devMode = true;
    }

    /**
     * Puts the loop in Error, so run() sleeps a second, closes the socket and reconnects; each
     * listener hears of it through onFailure.
     */
    private void notifyError(String message) {
        state = ConnectionState.Error;

        for (ConnectionListener listener : listeners) {
            listener.onFailure(message);
        }
    }

    /**
     * Routes one parsed command by its header. Every command, known or not, first resets
     * lastActivityTime, which is what keeps the Ready inactivity check from firing. A ping is
     * answered by writing straight to the socket instead of the queue, because the queue is not
     * flushed in HelloSent, where pings are also handled. Any exception, such as a missing uuid or
     * token field or a failed write, becomes notifyError and thus a reconnect.
     */
    private void dispatchCommand(String header, JSONObject params) {
        lastActivityTime = System.currentTimeMillis();
        try {
            byte[] buffer;
            switch (header) {
                case "hello-reply":
                    handleHelloReply(params);
                    break;
                case "reply-device-list":
                    handleDeviceList(params);
                    break;
                case "reply-connection":
                    handleConnectionReply(params);
                    break;
                case "notify-serverlist-changed":
                    for (ConnectionListener listener : listeners) {
                        listener.onServerListChanged();
                    }
                    break;
                case "new-message":
                    handleNewMessage(params);
                    break;
                case "reply-assoc-update":
                    for (ConnectionListener listener : listeners) {
                        listener.onAssocUpdate(params.getString("uuid"));
                    }
                    break;
                case "reply-send-message":
                    for (ConnectionListener listener : listeners) {
                        listener.onMessageDelivered(params.getString("uuid"));
                    }
                    break;
                case "delivered-message":
                    // The acknowledgement goes through the queue, so it is written on the next
                    // Ready pass.
                    buffer = MatchMakerRequest.buildDeliveredReply(params.getString("uuid"));
                    enqueueMessage(buffer);
                    break;

                case "ping":
                    buffer = MatchMakerRequest.buildPong(params.getString("token"));
                    output.write(buffer);
                    break;
                case "do-probe":
                    handleDoProbe(params);
                    break;
                case "probe-done":
                    for (ConnectionListener listener : listeners) {
                        listener.onProbeDone();
                    }
                    break;
                case "error":
                    handleError(params);
                    break;
                default:
                    Logger.debug(TAG, "WARNING: unhandled command: " + header + " params:\n" + params.toString(2));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError("Failed to parse reply.");
        }
    }

    /**
     * Called by whichever ConnectorThread finishes its handshake first; smartConnect nulls the
     * socket before the race, so a non-null socket here means another connector already won, and
     * this one is closed. Synchronized with smartConnect's wait, so notify() wakes it once the
     * winner is stored.
     */
    private synchronized void onSocketConnected(SSLSocket s, InputStream i, OutputStream o) {
        if (socket != null) {
            Logger.debug(TAG, "connected already connected");
            try {
                s.close();
            } catch (IOException se) {
                Logger.debug(TAG, "connected " + se.toString());
            }

            return;
        }

        socket = s;
        input = i;
        output = o;
        notify();
    }

    /**
     * Turns a reply-connection into ConnectionParams for the listeners. A non-null error field
     * gives params with only vpnServerId and error set. Otherwise the options list must contain
     * layer3, or the reply is reported through notifyError and no listener hears of it. Missing
     * optional strings come back as empty strings from optString, and the list fields stay null
     * rather than empty when no items arrive.
     */
    private void handleConnectionReply(JSONObject params) {
        try {
            Logger.debug(TAG, "conn params:\n" + params.toString(2));

            ConnectionParams connParams = new ConnectionParams();
            connParams.vpnServerId = params.getInt("vpn_server_id");

            if (!params.isNull("error")) {
                connParams.error = params.getString("error");
            } else {
                connParams.connectionId = params.getInt("connection_id");
                connParams.protocol = params.getString("protocol");
                connParams.remoteIp = params.getString("remote_ip");
                connParams.remotePort = params.getInt("remote_port");
                connParams.localPort = params.getInt("local_port");
                connParams.cipher = params.optString("cipher");
                connParams.recipe = params.optString("recipe");
                connParams.connect = params.optBoolean("connect");

                connParams.upnp = params.optBoolean("upnp");
                connParams.useProxy = params.optBoolean("use_proxy");
                connParams.relayed = params.optBoolean("relayed");
                connParams.relayUuid = params.optString("relay_uuid");

                JSONArray argsArray = params.optJSONArray("openvpn_args");
                for (int j = 0; argsArray != null && j < argsArray.length(); j++) {
                    if (connParams.openvpnArgs == null) {
                        connParams.openvpnArgs = new LinkedList<>();
                    }

                    connParams.openvpnArgs.add(argsArray.getString(j));
                }

                argsArray = params.optJSONArray("options");
                for (int j = 0; argsArray != null && j < argsArray.length(); j++) {
                    if (connParams.options == null) {
                        connParams.options = new LinkedList<>();
                    }

                    connParams.options.add(argsArray.getString(j));
                }

                connParams.serverLanIp = params.optString("server_lan_ip");
                if (connParams.options == null || !connParams.options.contains("layer3")) {
                    notifyError("Layer3 option missing from connection parameters.");
                    return;
                }

                connParams.tunClientIp = params.getString("tun_client_ip");
                connParams.tunServerIp = params.getString("tun_server_ip");

                // An absent or empty server_lan_ip takes the tun_server_ip value; a non-empty one
                // is kept as is.
                if (connParams.serverLanIp.isEmpty() && !connParams.tunServerIp.isEmpty()) {
                    connParams.serverLanIp = connParams.tunServerIp;
                }

                // client_routes is required: a missing array throws and is reported as a failed
                // connection reply.
                JSONArray routes = params.getJSONArray("client_routes");
                for (int i = 0; i < routes.length(); i++) {
                    if (connParams.clientRoutes == null) {
                        connParams.clientRoutes = new LinkedList<>();
                    }
                    connParams.clientRoutes.add(routes.getString(i));
                }
            }

            for (ConnectionListener listener : listeners) {
                listener.onConnectionParams(connParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError("Failed to process connection reply.");
        }
    }

    /**
     * Only adds to the outgoing queue; nothing is written until the run loop is in Ready. Returns
     * false for a null message and true otherwise, as the concurrent queue is unbounded.
     */
    private boolean enqueueMessage(byte[] message) {
        boolean result = false;
        try {
            if (message != null) {
                result = outgoingQueue.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Names devices that came without one from their common name: a tb-vpnserver- prefix is
     * replaced by the localized lock prefix, so tb-vpnserver-7 becomes that prefix followed by 7,
     * and any other name gets the short prefix, a space and the whole common name. Only top-level
     * devices are renamed, not their subLocks. Parse failures are reported inside parseDevices,
     * and listeners then get the devices read before the failure.
     */
    private void handleDeviceList(JSONObject params) {
        List<LockDevice> deviceList = parseDevices(params);
        for (LockDevice dev : deviceList) {
            if (dev.name.isEmpty()) {
                // Replace prefix
                if (dev.lockCn.startsWith("tb-vpnserver-")) {
                    dev.name = dev.lockCn.replace("tb-vpnserver-",
                            mobileKey.getAppContext().getResources().getString(R.string.lock_name_prefix));
                } else {
                    dev.name = mobileKey.getAppContext().getResources().getString(R.string.lock_name_short_prefix) + " " + dev.lockCn;
                }
            }
        }

        for (ConnectionListener listener : listeners) {
            listener.onDeviceList(deviceList);
        }
    }

    /**
     * Passes the key, address, protocol and port list unchanged to each listener's onProbe. A
     * missing field or a non-integer port is reported as an error, which leads to a reconnect.
     */
    private void handleDoProbe(JSONObject params) {
        try {
            String transactionKey = params.getString("key");
            String ip = params.getString("ip");
            String protocol = params.getString("protocol");
            JSONArray ports = params.getJSONArray("ports");
            List<Integer> portList = new LinkedList<>();
            for (int i = 0; i < ports.length(); i++) {
                portList.add(ports.getInt(i));
            }

            for (ConnectionListener listener : listeners) {
                listener.onProbe(transactionKey, ip, protocol, portList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = ConnectionState.Error;
            notifyError("Failed to parse do-probe.");
        }
    }

    /**
     * Clearing both queues and the partial message keeps replies and unsent requests from one
     * connection from leaking into the next.
     */
    private void closeSocket() {
        try {
            // If close() throws, the rest of this block is skipped, so the field, both queues and
            // partialData keep their contents.
            if (socket != null) {
                socket.close();
            }

            // Nulling matters beyond closing: onSocketConnected treats a non-null socket as a race
            // already won.
            socket = null;

            replyQueue.clear();
            outgoingQueue.clear();
            partialData = "";
        } catch (Exception e) {
            Logger.debug(TAG, "Failed to close socket!");
        }
    }

    /**
     * Only the exact KILL_CLIENT reason for a removed mobile client is acted on, by telling
     * listeners the device was decommissioned; any other error is logged and leaves the state
     * unchanged.
     */
    private void handleError(JSONObject params) throws JSONException {
        if (params.has("reason") && params.getString("reason").equals("KILL_CLIENT, reason=Mobile Client removed")) {
            Logger.debug(TAG, "handleError decomissioned");
            for (ConnectionListener listener : listeners) {
                listener.onDecommissioned();
            }
        } else {
            Logger.debug(TAG, "WARNING: unhandled error,  params:\n" + params.toString(2));
        }
    }

    /**
     * One connect attempt, made from the Idle state. Nothing happens while the app's connected
     * flag is false, so the loop comes back to Idle and checks again on the next pass. On success
     * the state moves to Connected for the hello; on failure it moves to Error, which retries
     * after a second.
     */
    private void doConnect() {
        if (connectStartTime == 0) {
            connectStartTime = System.currentTimeMillis();
        }
        if (mobileKey.getConnectedState().getValue()) { // connect only when enabled
            Logger.debug(TAG, "doConnect calling smartConnect");
            // smartConnect handles connecting to multiple servers, it is locks the calling thread!!!
            socket = smartConnect();
            if (socket != null) {
                Logger.debug(TAG, "doConnect connected");
                state = ConnectionState.Connected;
                connectStartTime = 0;
            } else {
                Logger.debug(TAG, "doConnect failed to connect " + state + " " + this);
                // If failed to connect for more than 30s, display a warning
                if (System.currentTimeMillis() - connectStartTime > 30 * 1000) {
                    Logger.debug(TAG, "doConnect connection_problem " + Double.toString((System.currentTimeMillis() - connectStartTime) / 1000));
                    connectStartTime = 0;
                    ConnectionProblemToast cpToast = new ConnectionProblemToast(this);
                    mobileKey.getHandler().post(cpToast);
                }

                // Keeps Disconnecting and skips onError when disconnect() ended the attempt by
                // interrupting smartConnect.
                if (state != ConnectionState.Disconnecting) {
                    state = ConnectionState.Error;
                    for (ConnectionListener listener : listeners) {
                        listener.onError("failed to connect");
                    }
                }
            }
        }
    }

    /**
     * A decomissioned error leaves the state in HelloSent and reports onDecommissioned; any other
     * reply moves to Ready, which lets the loop flush requests and dispatch every message. In
     * serialization mode the reply's key certificate and common name are stored before each
     * listener is told, and handleNewMessage later checks messages against that certificate.
     */
    private void handleHelloReply(JSONObject params) throws JSONException {
        if (params.has("error") && params.getString("error").equals("decomissioned")) {
            Logger.debug(TAG, "handleHelloReply decomissioned");
            for (ConnectionListener listener : listeners) {
                if (mode == ConnectionMode.Serialization) {
                    // Serialization client doesn't have key certificate generated yet
                    // but it needs to check against Lock key certificate now.
                    keyCertificate = params.getString("key_certificate");
                    commonName = params.getString("common_name");
                }
                listener.onDecommissioned();
            }
        } else {
            state = ConnectionState.Ready;
            for (ConnectionListener listener : listeners) {
                if (mode == ConnectionMode.Serialization) {
                    // Serialization client doesn't have key certificate generated yet
                    // but it needs to check against Lock key certificate now.
                    keyCertificate = params.getString("key_certificate");
                    commonName = params.getString("common_name");
                }
                listener.onConnected();
            }
        }
    }

    /**
     * Runs once per loop pass. In HelloSent it scans the whole queue but dispatches and removes
     * only hello-reply and ping, leaving other entries in place. In Ready it dispatches at most
     * one message per pass, so a burst is spread over several passes, each of which also reads the
     * socket for up to a second when no data comes. In other states the queue is left alone.
     */
    private void processMessages() {
        try {
            if (state == ConnectionState.HelloSent) {
                // At hello-reply stage; only reply to hello-reply and ping right now.
                Iterator<JSONTokener> it = replyQueue.iterator();
                while (it.hasNext()) {
                    JSONTokener tokener = it.next();
                    // Each entry is expected to hold a JSON array of a header and a params object;
                    // anything else throws here and becomes notifyError.
                    JSONArray cmd = (JSONArray) tokener.nextValue();
                    Logger.debug(TAG, "Received message:\n" + cmd.toString(2));

                    String header = cmd.getString(0);
                    if (header.equals("hello-reply")) {
                        dispatchCommand(header, cmd.getJSONObject(1));
                    } else if (header.equals("ping")) {
                        dispatchCommand(header, cmd.getJSONObject(1));
                    } else {
                        continue;
                    }

                    it.remove();
                }
            } else if (state == ConnectionState.Ready) {
                JSONTokener message = replyQueue.poll();
                if (message != null) {
                    JSONArray cmd = (JSONArray) message.nextValue();
                    dispatchCommand(cmd.getString(0), cmd.getJSONObject(1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError("Failed to handle messages.");
        }
    }

    /**
     * Accepts a relayed message only with a valid SHA-256 RSA signature from a known sender. The
     * key certificate, the server's one in serialization mode or the stored one otherwise, must be
     * in date and signed by the stored CA key; its subject CN decides the sender: equal to source
     * means the key itself signed it, otherwise source must name a stored lock whose certificate
     * is used. A failed check sends an assoc update for the message instead of passing it on; any
     * exception drops the message with only a stack trace.
     */
    private void handleNewMessage(JSONObject params) {
        try {
            // Process incoming message and verify signature
            Logger.debug(TAG, "Received new message:\n" + params.toString(2));

            Message message = new Message(params);
            // first check against key, then against locks
            X509Certificate sourceCert;
            if (keyCertificate != null) { // serialization
                sourceCert = DeviceUtils.certificateFromString(keyCertificate);
            } else {
                sourceCert = mobileKey.getAuthenticationModel().getStorage().getKeyCertificate();
            }

            // These throw when the key certificate is out of date or not issued by the CA, which
            // ends processing in the catch below with no reply at all.
            sourceCert.checkValidity();
            sourceCert.verify(mobileKey.getAuthenticationModel().getStorage().getCaTokensPublicKey());
            // common name of the key certificate subject
            RDN[] commonNames = new JcaX509CertificateHolder(sourceCert).getSubject().getRDNs(BCStyle.CN);
            // Takes the first CN of the subject; a certificate with no CN throws here.
            String keyCommonName = IETFUtils.valueToString(commonNames[0].getFirst().getValue());
            if (!params.getString("source").equals(keyCommonName)) { // key is not the sender? check locks
                sourceCert = null;
                for (String sourceLockId : mobileKey.getAuthenticationModel().getStorage().getLocks()) {
                    if (params.getString("source").equals(sourceLockId)) {
                        Logger.debug(TAG, "handleNewMessage sender is lock " + sourceLockId);
                        sourceCert = mobileKey.getAuthenticationModel().getStorage().getLockCert(sourceLockId);
                        break;
                    }
                }
                if (sourceCert == null) {
                    Logger.debug(TAG, "handleNewMessage " + params.getString("source") + " not in lock list");
                    // The unknown sender may be a lock added since the last list, so a fresh list
                    // is requested; this message still fails the signature check below.
                    requestDeviceList(); //refresh device list.
                }


            } else {
                Logger.debug(TAG, "handleNewMessage sender is key");
            }
            boolean signatureOK = false;
            if (sourceCert != null) {
                Signature signature = Signature.getInstance("SHA256WithRSAEncryption");
                signature.initVerify(sourceCert);

                // The signature covers message.data encoded with the platform default charset, and
                // the signature field is Base64 text.
                signature.update(message.data.getBytes());

                signatureOK = signature.verify(Base64.decode(message.signature.getBytes(), Base64.DEFAULT));
            }

            if (!signatureOK) {
                if (message.type.equals("assoc-request") && message.body.getBoolean("remove")) {
                    Logger.debug(TAG, "handleNewMessage assoc-request (remove) signature NOK");
                } else {
                    Logger.error(TAG, "handleNewMessage signature NOK");
                }

                // new-message is dispatched only in Ready, so the Ready check inside
                // sendAssocRequest passes here.
                sendAssocRequest(message, message.uuid);
            } else {
                Logger.debug(TAG, "handleNewMessage signature ok");
                for (ConnectionListener listener : listeners) {
                    listener.onMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a devices array into LockDevice objects, skipping entries whose last_mode is client; a
     * sublocks array is wrapped as a devices object and parsed by recursion, so sublocks follow
     * the same rules. The fields read before the mode check are required even for skipped entries.
     * On any failure parsing stops, notifyError is raised and the devices read so far are
     * returned; a failure in a sublock list ends only that nested call.
     */
    private List<LockDevice> parseDevices(JSONObject params) {
        List<LockDevice> result = new LinkedList<>();
        try {
            JSONArray devices = params.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject deviceObject = devices.getJSONObject(i);
                LockDevice lockDevice = new LockDevice();

                lockDevice.sessionId = deviceObject.getInt("id");
                lockDevice.name = deviceObject.getString("name");
                lockDevice.description = deviceObject.getString("description");
                lockDevice.lockCn = deviceObject.getString("common_name");

                // Skip devices which are not Locks
                String mode = deviceObject.getString("last_mode");
                if (mode.equals("client")) {
                    continue;
                }

                lockDevice.online = deviceObject.getBoolean("online");
                lockDevice.host = deviceObject.optString("lan_ip");

                JSONArray features = deviceObject.optJSONArray("features");
                if (features!=null) {
                    for (int j = 0; j < features.length(); j++) {
                        if (lockDevice.features==null)
                            lockDevice.features=new LinkedList<>();
                        lockDevice.features.add(features.getString(j));
                    }
                }

                JSONArray sublocks = deviceObject.optJSONArray("sublocks");
                if (sublocks != null) {
                    JSONObject subLockJson = new JSONObject();
                    subLockJson.put("devices", sublocks);
                    lockDevice.subLocks = parseDevices(subLockJson);
                }

                result.add(lockDevice);
            }
        } catch (Exception e) {
            Logger.error(TAG,"parseDeviceObject",e);
            notifyError("Failed to parse device list.");
        }

        return result;
    }

    /**
     * The socket has a 1 s read timeout, so this returns at least once a second and the timeout is
     * ignored. A read of 0 bytes changes nothing; -1 at end of stream (the server closed the link)
     * is an error, so the run loop reconnects.
     */
    private void readSocket() {
        try {
            int bytesRead = input.read(readBuffer, 0, readBuffer.length);
            if (bytesRead > 0) {
                String bufferStr = new String(readBuffer, 0, bytesRead, StandardCharsets.UTF_8);
                // Only the last delimiter counts: everything before it is complete messages,
                // everything after it is the start of the next one.
                int msgEndIndex = bufferStr.lastIndexOf("\r\n\r\n");
                if (msgEndIndex > 0) {
                    String nextMessageStart = "";

                    // Extract next incomplete message for later processing, if it exists
                    if (msgEndIndex + 4 < bufferStr.length()) {
                        nextMessageStart = bufferStr.substring(msgEndIndex + 4);
                    }

                    // Example: partialData AB and a read of CD, delimiter, EF: msgEndIndex is 2,
                    // splitEnd is 2 + 2 = 4 and tmpStr is ABCD, delimiter, EF, so ABCD is queued
                    // and EF becomes partialData. The old partialData length is added because the
                    // index was found in bufferStr alone.
                    int splitEnd = msgEndIndex + partialData.length();
                    String tmpStr = partialData + bufferStr;

                    partialData = nextMessageStart;

                    // We can now split to messages
                    String[] messages = tmpStr.substring(0, splitEnd).split("\\r\\n\\r\\n");
                    for (String message : messages) {
                        replyQueue.add(new JSONTokener(message));
                    }
                } else {
                    partialData = partialData + bufferStr;
                }
            } else if (bytesRead < 0) {
                notifyError("Connection closed.");
            }
        } catch (SocketTimeoutException ste) {
            // Nothing to do, timeout just expired
        } catch (Exception e) {
            e.printStackTrace();
            notifyError("Failed to read socket.");
        }
    }

    /**
     * Connects to the first reachable candidate and returns its socket, or null. It clears the old
     * streams so the wait below starts from no socket, builds the address list with the saved
     * preferred server first (matched by resolved IP and port, at most once), starts three
     * ConnectorThreads on it, then blocks until onSocketConnected or the last connector wakes it.
     * Name lookups run on this thread while the list is built. Afterwards the remaining work and
     * connectors are stopped, and the winning address is saved as the next preferred one.
     */
    private SSLSocket smartConnect() {
        this.socket = null;
        this.input = null;
        this.output = null;
        serverCache = AppPreferences.getInstance(this.mobileKey.getAppContext());
        String preferedHost = serverCache.getSavedHost();
        int preferredPort = serverCache.getSavedPort();
        boolean hasActivePreferred = false;

        if (customHosts != null) {
            serverHosts = customHosts;
        }
        // set up connectors
        for (int port : serverPorts) {
            for (String host : serverHosts) {
                //Log Dev mode mm addresses
                if (devMode) {
                    Log.d(TAG, "smartConnect: address in devmode " + host);
                }
                InetSocketAddress address = new InetSocketAddress(host, port);
                // InetSocketAddress resolves the name at construction; a name that does not
                // resolve has no address and is left out.
                if (address.getAddress() == null) {
                    Logger.debug(TAG, "smartConnect server candidate " + host + "  not responding at all, ignored");
                    continue;
                }
                // we want to connect to preferred server 1st, duplicates don't matter
                if (!hasActivePreferred && address.getAddress().getHostAddress().equals(preferedHost) && address.getPort() == preferredPort) {
                    Logger.debug(TAG, "Server candidate is preferred: " + host + ":" + port);
                    pendingAddresses.insertElementAt(address, 0);
                    hasActivePreferred = true;
                } else {
                    Logger.debug(TAG, "smartConnect servers candidate " + host + ":" + port);
                    pendingAddresses.add(address);
                }
            }
        }

        // kick off three connector threads
        for (int i = 0; i < 3; i++) {
            ConnectorThread cThread = new ConnectorThread(i);
            connectors.add(cThread);
            cThread.start();
        }

        // wait for one of the threads notifying, unless one has connected or all have ended already
        try {
            synchronized (this) {
                while (this.socket == null && !connectors.isEmpty()) {
                    wait();
                }
            }
            Logger.debug(TAG, "smartConnect go on");
        } catch (InterruptedException e) {
            Logger.error(TAG, "smartConnect " + e.toString());
            // the disconnect() that interrupted the wait still ends the run loop
            this.interrupt();
        }
        // Emptying the list first makes connectors that are still running stop at their next loop
        // check.
        pendingAddresses.clear();

        // make a copy to prevent concurrent modification during interrupt
        for (Iterator<ConnectorThread> it = new Vector<>(connectors).iterator(); it.hasNext(); ) {
            ConnectorThread cThread = it.next();
            cThread.interrupt();
        }

        connectors.clear();

        // The saved value is the resolved IP text, which is what the preferred match above
        // compares against.
        if (this.socket != null) {
            serverCache.saveServerAddress(this.socket.getInetAddress().getHostAddress(), this.socket.getPort());
        }

        return this.socket;
    }

    /**
     * Stops the connection from any thread. Connector threads are stopped first, so no new socket
     * is handed over. If the run loop is alive it is interrupted and closes the socket as it
     * leaves; if not, the socket is closed here and the state becomes Disconnected. Listeners get
     * onDisconnected right away in both cases.
     */
    public void disconnect() {
        Logger.debug(TAG, "disconnect " + this);
        state = ConnectionState.Disconnecting;

        pendingAddresses.clear();
        // over a copy, as connectors remove themselves from the vector
        for (ConnectorThread c : new Vector<>(connectors)) {
            c.interrupt();
        }
        connectors.clear();

        if (this.isAlive()) {
            state = ConnectionState.Disconnecting;
            this.interrupt();

            for (ConnectionListener listener : this.listeners) {
                listener.onDisconnected();
            }
        } else {
            closeSocket();
            state = ConnectionState.Disconnected;

            for (ConnectionListener listener : this.listeners) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Ignores a listener already registered, so each callback reaches it once.
     */
    void addListener(ConnectionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Like the other send methods, refuses unless Ready and otherwise only queues; the request
     * goes out on the next Ready pass, and the answer arrives as reply-connection through
     * onConnectionParams.
     */
    boolean requestConnection(int vpnServerId, List<String> options) {
        if (state != ConnectionState.Ready) {
            return false;
        }
        return enqueueMessage(MatchMakerRequest.buildConnectionRequest(vpnServerId, options));
    }

    /*
     Sequence of connection and handshake stages:
     Connect -> (Connected) -> (HelloSent) -> (Ready) -> (Restart) -> (Idle) -> (Connect) -> ...
    */
    boolean connect(CertificateManager certManager, String tokenCn, String accessCode, String tokenSerial) {
        // Builds the TLS context and hello message for the current mode, then starts the run loop,
        // or, if it is running, sets Restart so the loop drops its socket and reconnects with the
        // new context. The server is checked against the static key store in both modes; the
        // client key comes from the static store in serialization mode and from the mobile key
        // store otherwise. Returns false on any setup exception, with the state unchanged.
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(certManager.staticKeyStore);
            String version = mobileKey.getAppContext().getPackageManager().getPackageInfo(mobileKey.getAppContext().getPackageName(), 0).versionName;
            if ((this.mode == ConnectionMode.Serialization)) {
                keyManagerFactory.init(certManager.staticKeyStore, "1234".toCharArray());
                helloMessage = MatchMakerRequest.buildSerializationHello(version, tokenCn, accessCode, tokenSerial);
            } else {
                keyManagerFactory.init(certManager.mobileKeyStore, certManager.getPasswordChars());
                String mobileSerial = certManager.getMobileSerial();
                Logger.debug(TAG, "connect " + Build.MODEL + " " + version);
                helloMessage = MatchMakerRequest.buildHello(version, Build.MODEL, mobileSerial);
            }
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            if (!this.isAlive()) {
                state = ConnectionState.Idle;
                this.start();
            } else {
                state = ConnectionState.Restart;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queues a message for relaying; the server's reply-send-message is reported by uuid through
     * onMessageDelivered.
     */
    boolean sendRelayMessage(Message msg) {
        if (state != ConnectionState.Ready) {
            return false;
        }
        byte[] buffer = MatchMakerRequest.buildSendMessage(msg);
        return enqueueMessage(buffer);
    }

    boolean sendNewMessageReply(Message msg) {
        if (state != ConnectionState.Ready) {
            return false;
        }

        byte[] buffer = MatchMakerRequest.buildNewMessageReply(msg);
        return enqueueMessage(buffer);
    }

    void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Also called from handleNewMessage for an unknown sender; the answer arrives as
     * reply-device-list.
     */
    boolean requestDeviceList() {
        if (state != ConnectionState.Ready) {
            return false;
        }
        return enqueueMessage(MatchMakerRequest.buildDeviceListRequest());
    }

    /**
     * The answer arrives as reply-assoc-update and is reported by uuid through onAssocUpdate.
     */
    boolean sendAssocRequest(Message msg, String uuid) {
        if (state != ConnectionState.Ready) {
            return false;
        }

        byte[] buffer = MatchMakerRequest.buildAssocUpdate(msg, uuid);
        return enqueueMessage(buffer);
    }

    /**
     * Unlike the other send methods it reports nothing, so outside Ready the request is dropped
     * without a sign.
     */
    void requestProbe() {
        if (state != ConnectionState.Ready) {
            return;
        }

        byte[] buffer = MatchMakerRequest.buildProbeRequest();
        enqueueMessage(buffer);
    }

    /**
     * Each pass acts on the current state, processes queued messages as that state allows, then
     * checks inactivity while Ready; in HelloSent and Ready the 1 s read timeout paces the passes.
     * Problems reported through notifyError keep the loop alive and reconnect through Error and
     * Restart, while an exception thrown out of a pass interrupts the thread, ends the loop and is
     * reported to listeners as onError. The socket is closed on exit.
     */
    @Override
    public void run() {
        while (!this.isInterrupted()) {
            try {
                switch (state) {
                    case Idle:
                        doConnect();
                        break;
                    case Connected:
                        // This stage is set by doConnect()
                        if (helloMessage != null) {
                            // Written directly, because the outgoing queue is flushed only in
                            // Ready.
                            output.write(helloMessage);
                            state = ConnectionState.HelloSent;
                            //Set Last activity time to prevent setting a reconnect happening immediately
                            lastActivityTime = System.currentTimeMillis();
                        } else {
                            notifyError("Hello message not constructed!");
                        }
                        break;
                    case Ready:
                        // Taken one by one, so a message queued meanwhile is not cleared unsent
                        for (byte[] entry = outgoingQueue.poll(); entry != null; entry = outgoingQueue.poll()) {
                            output.write(entry);
                        }
                        readSocket();
                        break;
                    case HelloSent:
                        // We don't flush outgoing queue here and read socket only.
                        readSocket();
                        break;
                    case Restart:
                        // Set by connect() while running, or after an error
                        closeSocket();
                        state = ConnectionState.Idle;
                        break;
                    case Disconnecting:
                        // This stage is being set if disconnect method has been called by outside user
                        // We notify back listeners by setting Disconnected state
                        closeSocket();
                        state = ConnectionState.Disconnected;
                        for (ConnectionListener listener : listeners) {
                            listener.onDisconnected();
                        }
                        break;
                    // Falls through to default, which only breaks; the next pass handles Restart.
                    case Error:
                        Logger.debug(TAG, "Error state! ->Restart");
                        Thread.sleep(1000);
                        state = ConnectionState.Restart;
                    default:
                        break;
                }
                processMessages();

                if (state == ConnectionState.Ready) {
                    // No activity within the timeout: treat as a connection failure.
                    if (System.currentTimeMillis() - lastActivityTime > INACTIVITY_TIMEOUT) {
                        throw new IOException("Inactivity detected");
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "run exception: ", e);
                notifyError("run exception");

                // stop the thread and report the failure, unless a disconnect interrupted it (an
                // interrupted sleep clears the flag, so that case is told by the exception)
                if (!this.isInterrupted() && !(e instanceof InterruptedException)) {
                    this.interrupt();
                    for (ConnectionListener listener : listeners) {
                        listener.onError("connection failure");
                    }
                }
            }
        }

        closeSocket();
    }

    /**
     * Callbacks raised from the run loop arrive on this connection's thread, and onDisconnected
     * also on the thread calling disconnect(). onFailure accompanies every notifyError and its
     * reconnect, while onError marks a failed connect attempt or a loop that has stopped.
     */
    public interface ConnectionListener {
        void onProbeDone();
        void onConnectionParams(ConnectionParams params);
        void onMessage(Message msg);
        void onError(String error);
        void onProbe(String key, String ip, String protocol, List<Integer> ports);
        void onDeviceList(List<LockDevice> deviceList);
        void onServerListChanged();
        void onMessageDelivered(String uuid);
        void onDecommissioned();
        void onAssocUpdate(String uuid);
        void onDisconnected();
        void onFailure(String message);
        void onConnected();
    }

    /**
     * Set by connect(), disconnect() and the run loop. run() has no case for Disconnected, so the
     * loop stays there until connect() sets Restart or the thread is interrupted.
     */
    public enum ConnectionState {
        Idle, // Not connected; the run loop connects from here
        Connected, // Connected to socket, hello message not transmitted yet
        HelloSent, // Hello message sent
        Ready, // Ready to send/receive messages normally after hello message received
        Restart, // We're in transitioning to connect from any other state; used in Connect trigger.
        Disconnecting,
        Disconnected,
        Error // We try to clear this up by disconnecting and restarting again.
    }

    /**
     * Serialization uses the static key store, a serialization hello carrying the token data, and
     * the key certificate from hello-reply; VPN uses the mobile key store and a hello with the
     * device model and serial.
     */
    enum ConnectionMode {
        Serialization,
        VPN
    }

    /**
     * One of three workers that race to connect: each takes addresses from the front of
     * pendingAddresses until one completes a TLS handshake, the list runs out or it is
     * interrupted. Only a handshaken socket is handed over, and a worker stops after its first
     * success.
     */
    class ConnectorThread extends Thread {
        int connectorId;

        ConnectorThread(int id) {
            connectorId = id;
        }

        @Override
        public void run() {
            while (pendingAddresses.size() > 0 && !isInterrupted()) {
                SSLSocket socket = null;
                try {
                    InetSocketAddress isa = pendingAddresses.remove(0);
                    Logger.debug(TAG, "Connector" + connectorId + " trying " + isa.toString());

                    socket = (SSLSocket) sslContext.getSocketFactory().createSocket(isa.getAddress(), isa.getPort());
                    // Disable RC4 ciphers for certain Android versions
                    if (Build.VERSION.SDK_INT <= 23) {
                        List<String> enableCiphers = new ArrayList<>(Arrays.asList(socket.getEnabledCipherSuites()));
                        for (Iterator<String> iterator = enableCiphers.iterator(); iterator.hasNext(); ) {
                            String cipher = iterator.next();
                            if (cipher.contains("RC4")) {
                                iterator.remove();
                            }
                        }
                        socket.setEnabledCipherSuites(enableCiphers.toArray(new String[0]));
                    }
                    List<String> enableProtocols = new ArrayList<>(Arrays.asList(socket.getEnabledProtocols()));
                    // Remove SSLv3 from the enabled protocols
                    for (Iterator<String> iterator = enableProtocols.iterator(); iterator.hasNext(); ) {
                        String protocol = iterator.next();
                        if (protocol.equals("SSLv3")) {
                            iterator.remove();
                        }
                    }
                    socket.setEnabledProtocols(enableProtocols.toArray(new String[0]));

                    socket.setKeepAlive(true);
                    // The run loop's pacing and its chance to see an interrupt between reads
                    // depend on this timeout.
                    socket.setSoTimeout(1000); //1sec
                    socket.setUseClientMode(true);

                    InputStream inputStream;
                    OutputStream outputStream;
                    // Handshaking before handing over means a server that accepts TCP but fails
                    // TLS sends this worker on to the next address.
                    socket.startHandshake();
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();

                    // An interrupt here means smartConnect or disconnect() has ended the race, so
                    // the new socket is discarded.
                    if (isInterrupted()) {
                        socket.close();
                    } else {
                        Logger.debug(TAG, "Connector" + connectorId + " connected");

                        onSocketConnected(socket, inputStream, outputStream);
                    }
                    break;
                } catch (Throwable se) {
                    Logger.error(TAG, "Connector" + connectorId + " " + se.toString());
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException ce) {
                        Logger.debug(TAG, "Connector" + connectorId + " " + ce.toString());
                    }
                }
            }

            // The notify is needed only when nobody connected: a winner has already woken
            // smartConnect through onSocketConnected.
            connectors.remove(this);
            if (connectors.size() == 0 && MatchMakerConnection.this.socket == null) {
                Logger.debug(TAG, "Connector" + connectorId + " is last dying and not connected so notify");
                synchronized (MatchMakerConnection.this) {
                    MatchMakerConnection.this.notify();
                }
            } else {
                Logger.debug(TAG, "Connector" + connectorId + " end");
            }
        }
    }

}
