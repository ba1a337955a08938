/*
 * Drives one OpenVPN tunnel. setParams stores the profile, certificates and key while
 * disconnected; start writes an OpenVPN config file and launches OvpnVpnService with its path;
 * stop sends the service a STOP action. The single instance registers itself as the service's
 * state listener at construction, tracks the current ConnectionState and forwards every accepted
 * change to one StateListener. For relayed profiles a RelayClient runs alongside, the config
 * points the tunnel at it, and it is stopped whenever the state turns DISCONNECTED. Calls must go
 * setParams, then start, since start reads what setParams stored.
 */
package com.zaltatec.mobileclient.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zaltatec.mobileclient.vpnservice.OvpnVpnService;
import com.zaltatec.mobileclient.vpnservice.OvpnVpnService.ConnectionState;
import com.zaltatec.probeclient.RelayClient;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

public class OvpnConnection implements OvpnVpnService.StateListener {
    private Context context;
    private ConnectionParams profile = null;
    private Intent serviceIntent;
    private RelayClient relayClient = null;
    private int sessionId;
    private StateListener stateListener = null;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private String profileName;
    private X509Certificate caCert, clientCert;
    private PrivateKey clientKey;

    private static OvpnConnection instance = null;

    private OvpnConnection(Context context) {
        this.context = context;
        OvpnVpnService.addListener(this);
    }

    /**
     * Keeps the first call's Context. Because the constructor also registers the instance with
     * OvpnVpnService, that registration happens only once per process.
     */
    static OvpnConnection getInstance(Context context) {
        if (null == instance) {
            instance = new OvpnConnection(context);
        }
        return instance;
    }

    public interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    /**
     * Only these cipher names reach the config; any other non-empty profile cipher is logged and
     * left out.
     */
    private static final String[] CIPHERS
            = { "BF-CBC", "AES-128-CBC", "AES-192-CBC", "AES-256-CBC" };

    void setStateListener(StateListener value) {
        stateListener = value;
    }

    /**
     * Clears only when the caller is the current listener, so a listener that was already replaced
     * cannot detach its successor.
     */
    void removeStateListener(StateListener toRemove) {
        if (stateListener == toRemove)
            stateListener = null;
    }

    /**
     * Returns false unless the state is DISCONNECTED, so parameters never change under a running
     * tunnel. On success the state moves to PREPARE and the listener is told.
     */
    boolean setParams(ConnectionParams profile_, X509Certificate caCert_, X509Certificate clientCert_,
                      PrivateKey clientKey_, int sessionId_, String name) {
        if (state != ConnectionState.DISCONNECTED) {
            Logger.error("OvpnConnection", "setParams bad state " + state);
            return false;
        }
        profile = profile_;
        sessionId = sessionId_;
        profileName = name;
        caCert = caCert_;
        clientCert = clientCert_;
        clientKey = clientKey_;

        onStateChanged(ConnectionState.PREPARE);
        return true;
    }

    void start() {
        // The profile must carry the layer3 option; without it, start returns before any state
        // change.
        if (profile == null || profile.options == null || !profile.options.contains("layer3")) {
            Logger.error("OvpnConnection", "start no layer3 option");
            return;
        }

        onStateChanged(ConnectionState.START);

        // A relayed profile reuses one RelayClient, stopping any previous run before starting
        // again. The relay must be running before buildConfig reads its local port.
        if (profile.relayed) {
            if (relayClient == null)
                relayClient = new RelayClient();
            else
                relayClient.stop();

            relayClient.start(profile.relayUuid, profile.remoteIp, profile.remotePort, profile.localPort);
        }

        String appPackage = context.getPackageName();
        String filename = context.getFilesDir().getAbsolutePath() + "/android.conf";

        // A fresh random password per start encrypts the private key inside the config and is
        // handed to the service in the PASS extra, so the two always match.
        final String password = UUID.randomUUID().toString();
        // null when a certificate does not convert to PEM: no tunnel can start, as when the
        // service fails to start
        final String config = buildConfig(password);
        if (config == null) {
            onStateChanged(ConnectionState.DISCONNECTED);
            return;
        }

        int retry;
        // At most two attempts are made; the first successful write breaks out of the loop.
        for (retry = 0; retry < 2; retry++) {
            try (FileWriter writer = new FileWriter(filename)) {
                writer.write(config);
                writer.flush();

                Logger.debug("OvpnConnection", "start config written");
                break;
            } catch (IOException e) {
                Logger.error("OvpnConnection", "start failed to write config, retry " + retry, e);
            }
        }

        // A new Intent is built on each start, so the STOP action that stop set on the previous
        // one does not carry over. The extras are keyed by the package name.
        serviceIntent = new Intent(context, OvpnVpnService.class);
        serviceIntent.putExtra(appPackage + ".CONFIG", filename);
        serviceIntent.putExtra(appPackage + ".NAME", profileName);
        serviceIntent.putExtra(appPackage + ".PASS", password);

        ComponentName component = context.startService(serviceIntent);
        if (component == null)
            Logger.debug("OvpnConnection", "start failed");

    }

    public void stop() {
        // In PREPARE no service has been started yet, so the state goes straight to DISCONNECTED
        // locally.
        if (state == ConnectionState.PREPARE) {
            Logger.debug("OvpnConnection", "stop in prepare state");
        } else {
            if (serviceIntent != null) {
                serviceIntent.setAction(context.getPackageName() + ".STOP");
                ComponentName component = null;
                // startService can throw IllegalStateException, for example when the app may not
                // start services from the background. That failure is only logged, and the method
                // still returns without changing state.
                try {
                    component = context.startService(serviceIntent);
                    if (component != null)
                        Logger.debug("OvpnConnection", "stop " + component.toString());
                    else
                        Logger.debug("OvpnConnection", "stop failed");
                } catch (IllegalStateException e) {
                    Logger.debug("OvpnConnection", "stop failed");
                }
                // the service reports the resulting state itself
                return;
            } else {
                Logger.error("OvpnConnection", "stop but serviceIntent null in " + state);
            }
        }
        onStateChanged(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onStateChanged(ConnectionState newState) {
        Logger.debug("OvpnConnection", "stateChanged " + newState);

        // On DISCONNECTED the relay is stopped and the session id cleared before the state is
        // stored, whether the change came from the service or from this class.
        if (newState == ConnectionState.DISCONNECTED &&
                relayClient != null && profile.relayed) {
            relayClient.stop();
        }

        if (newState == ConnectionState.DISCONNECTED) {
            sessionId = 0;
        }

        // A late EXITING that arrives after DISCONNECTED is dropped without updating the state or
        // the listener, so a disconnected tunnel is not reported as exiting.
        if (newState == ConnectionState.EXITING && state == ConnectionState.DISCONNECTED) {
            Logger.debug("OvpnConnection", "stateChanged ignore EXITING after DISCONNECTED");
            return;
        }

        state = newState;
        if (stateListener != null)
            stateListener.onStateChanged(newState);
    }

    @Override
    public void onRevoked() {
        Logger.debug("OvpnConnection", "vpnRevoked!!!");
    }

    /**
     * Assembles the OpenVPN config text in this order: client and tun lines, protocol and cipher,
     * remote and local port, tunnel addresses, routes, extra arguments, the management socket,
     * then PEM blocks for the CA, the client certificate and the encrypted key. Returns null if
     * either certificate fails PEM conversion.
     */
    String buildConfig(final String password) {
        String cfg = "";

        cfg += "client\n";
        cfg += "dev tun\n";
        cfg += "proto " + profile.protocol + "\n";

        if (!profile.cipher.isEmpty()) {
            if (Arrays.asList(CIPHERS).contains(profile.cipher)) {
                cfg += "cipher " + profile.cipher + "\n";
            } else {
                Logger.debug("OvpnConnection", "Ignoring invalid cipher:" + profile.cipher);
            }
        }

        if (!profile.relayed)
            cfg += "remote " + profile.remoteIp + " " + profile.remotePort + "\n";
        else {
            cfg += "remote 127.0.0.1 " + relayClient.localPort + "\n";
        }

        if (!profile.relayed)
            cfg += "lport " + profile.localPort + "\n";

        cfg += "ifconfig " + profile.tunClientIp + " " + profile.tunServerIp + "\n";

        for (final String routeFull: profile.clientRoutes) {
            String [] parts = routeFull.split("\\/");
            cfg += "route " + parts[0] + " " + parts[1] + "\n";
        }

        // Turns command-line style args into config lines. A --name followed by a value becomes
        // "name value" and the value is skipped. A --name followed by another --name, or standing
        // last, becomes a line on its own. For [--verb, 3, --persist-tun] this yields verb 3 and
        // persist-tun. A bare value with no --name before it is logged and dropped.
        for (int i = 0; i < profile.openvpnArgs.size(); i++) {
            String par = profile.openvpnArgs.get(i);
            if (par.startsWith("--")) {
                cfg += par.substring(2);
                if (i < profile.openvpnArgs.size() - 1 &&
                        !profile.openvpnArgs.get(i + 1).startsWith("--")) {
                    cfg += " " + profile.openvpnArgs.get(i + 1) + "\n";
                    i++;
                } else {
                    cfg += "\n";
                }
            } else {
                Logger.error("OvpnConnection", "buildConfig strange par: " + par);
            }
        }

        // The management socket lives in the app's files directory; management-query-passwords
        // makes OpenVPN ask for the key passphrase over it.
        cfg += "management " + context.getFilesDir().getAbsolutePath() + "/mgmt unix\n";
        cfg += "management-client\n";
        cfg += "management-query-passwords\n";

        if ("samsung".equals(android.os.Build.BRAND) &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Samsung devices on API 21-22 get the DNS server set explicitly
            cfg += "dhcp-option DNS " + profile.tunServerIp + "\n";
        }

        // Logged before the PEM sections are appended, so the log holds no certificate or key
        // material.
        Logger.debug("OvpnConnection", "buildConfig: " + cfg);

        cfg += "<ca>\n";
        String pemCa = DeviceUtils.toPem(caCert);
        if (pemCa == null) {
            Logger.error("OvpnConnection", "buildConfig fail ca pem null");
            return null;
        }
        cfg += pemCa;
        cfg += "</ca>\n";

        cfg += "<cert>\n";
        String pemCert = DeviceUtils.toPem(clientCert);
        if (pemCert == null) {
            Logger.error("OvpnConnection", "buildConfig fail cert pem null");
            return null;
        }
        cfg += pemCert;
        cfg += "</cert>\n";

        cfg += "<key>\n";
        final StringWriter stringWriter = new StringWriter();
        final JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        // The key is written as an AES-256-CFB encrypted PEM under the per-start password created
        // in start.
        final PEMEncryptor proc = new JcePEMEncryptorBuilder("AES-256-CFB").build(password.toCharArray());
        try {
            pemWriter.writeObject(clientKey, proc);
            pemWriter.close();
        } catch (final IOException exc) {
            Logger.error("OvpnConnection", "buildConfig fail", exc);
        }
        cfg += stringWriter.toString();

        cfg += "</key>\n";

        return cfg;
    }
}
