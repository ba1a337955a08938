package com.zaltatec.mobileclient.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zaltatec.mobileclient.vpnservice.OvpnVpnService;
import com.zaltatec.mobileclient.vpnservice.OvpnVpnService.State;
import com.zaltatec.probeclient.RelayClient;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.UUID;

public class OvpnConnection implements com.zaltatec.mobileclient.vpnservice.OvpnVpnService.StateListener {
    private Context context;
    private ConnectionParams profile = null;
    private Intent serviceIntent;
    private RelayClient relayClient = null;
    private int attempt;
    private StateListener stateListener = null;
    private State state = State.DISCONNECTED;
    private String profileName;
    private X509Certificate caCert, clientCert;
    private PrivateKey clientKey;

    private static OvpnConnection instance = null;

    private OvpnConnection(Context context) {
        this.context = context;
        OvpnVpnService.registerStateListener(this);
    }

    static OvpnConnection getInstance(Context context) {
        if (null == instance) {
            instance = new OvpnConnection(context);
        }
        return instance;
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    private static final String[] CIPHERS
            = { "BF-CBC", "AES-128-CBC", "AES-192-CBC", "AES-256-CBC" };

    void setStateListener(StateListener value) {
        stateListener = value;
    }

    void removeStateListener(StateListener toRemove) {
        if (stateListener == toRemove)
            stateListener = null;
    }

    boolean setParams(ConnectionParams profile_, X509Certificate caCert_, X509Certificate clientCert_,
                      PrivateKey clientKey_, int attempt_, String name) {
        if (state != State.DISCONNECTED) {
            Logger.error("OvpnConnection", "setParams bad state " + state);
            return false;
        }
        profile = profile_;
        attempt = attempt_;
        profileName = name;
        caCert = caCert_;
        clientCert = clientCert_;
        clientKey = clientKey_;

        onStateChanged(State.PREPARE);
        return true;
    }

    void start() {
        if (profile == null || profile.capabilities == null || !profile.capabilities.contains("layer3")) {
            Logger.error("OvpnConnection", "start no layer3 option");
            return;
        }

        onStateChanged(State.START);

        if (profile.useRelay) {
            if (relayClient == null)
                relayClient = new RelayClient();
            else
                relayClient.stop();

            relayClient.start(profile.relayId, profile.remoteHost, profile.remotePort, profile.localPort);
        }

        String appPackage = context.getPackageName
                ();
        String filename = context.getFilesDir().getAbsolutePath () + "/android.conf";

        final String password = UUID.randomUUID().toString();

        int retry;
        for (retry = 0; retry < 2; retry++) {
            try {
                FileWriter writer = new FileWriter(filename);
                writer.write(buildConfig(password));
                writer.flush();
                writer.close();

                Logger.debug("OvpnConnection", "start config written");
                break;
            } catch (IOException e) {
                Logger.error("OvpnConnection", "start failed to write config, retry " + retry, e);
            }
        }

        serviceIntent = new Intent(context, OvpnVpnService.class);
        serviceIntent.putExtra(appPackage + ".CONFIG", filename);
        serviceIntent.putExtra(appPackage + ".NAME", profileName);
        serviceIntent.putExtra(appPackage + ".PASS", password);

        ComponentName component = context.startService(serviceIntent);
        if (component == null)
            Logger.debug("OvpnConnection", "start failed");

    }

    public void stop() {
        if (state == State.PREPARE) {
            Logger.debug("OvpnConnection", "stop in prepare state");
        } else {
            if (serviceIntent != null) {
                serviceIntent.setAction(context.getPackageName() + ".STOP");
                ComponentName component = null;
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
        onStateChanged(State.DISCONNECTED);
    }

    @Override
    public void onStateChanged(State newState) {
        Logger.debug("OvpnConnection", "stateChanged " + newState);

        if (newState == State.DISCONNECTED &&
                relayClient != null && profile.useRelay) {
            relayClient.stop();
        }

        if (newState == State.DISCONNECTED) {
            attempt = 0;
        }

        if (newState == State.EXITING && state == State.DISCONNECTED) {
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

    String buildConfig(final String password) {
        String cfg = "";

        cfg += "client\n";
        cfg += "dev tun\n";
        cfg += "proto " + profile.proto + "\n";

        if (!profile.cipher.isEmpty()) {
            if (Arrays.asList(CIPHERS).contains(profile.cipher)) {
                cfg += "cipher " + profile.cipher + "\n";
            } else {
                Logger.debug("OvpnConnection", "Ignoring invalid cipher:" + profile.cipher);
            }
        }

        if (!profile.useRelay)
            cfg += "remote " + profile.remoteHost + " " + profile.remotePort + "\n";
        else {
            cfg += "remote 127.0.0.1 " + relayClient.localPort + "\n";
        }

        if (!profile.useRelay)
            cfg += "lport " + profile.localPort + "\n";

        cfg += "ifconfig " + profile.ifconfigLocal + " " + profile.ifconfigRemote + "\n";

        for (final String routeFull: profile.routes) {
            String [] parts = routeFull.split("\\/");
            cfg += "route " + parts[0] + " " + parts[1] + "\n";
        }

        for (int i = 0; i < profile.options.size(); i++) {
            String par = profile.options.get(i);
            if (par.startsWith("--")) {
                cfg += par.substring(2);
                if (i < profile.options.size() - 1 &&
                        !profile.options.get(i + 1).startsWith("--")) {
                    cfg += " " + profile.options.get(i + 1) + "\n";
                    i++;
                } else {
                    cfg += "\n";
                }
            } else {
                Logger.error("OvpnConnection", "buildConfig strange par: " + par);
            }
        }

        cfg += "management " + context.getFilesDir().getAbsolutePath() + "/mgmt unix\n";
        cfg += "management-client\n";
        cfg += "management-query-passwords\n";

        if ("samsung".equals(android.os.Build.BRAND) &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Samsung devices on API 21-22 get the DNS server set explicitly
            cfg += "dhcp-option DNS " + profile.ifconfigRemote + "\n";
        }

        Logger.debug("OvpnConnection", "buildConfig: " + cfg);

        cfg += "<ca>\n";
        String pemCa = DeviceUtils.toJson(caCert);
        if (pemCa == null) {
            Logger.error("OvpnConnection", "buildConfig fail ca pem null");
            return null;
        }
        cfg += pemCa;
        cfg += "</ca>\n";

        cfg += "<cert>\n";
        String pemCert = DeviceUtils.toJson(clientCert);
        if (pemCert == null) {
            Logger.error("OvpnConnection", "buildConfig fail cert pem null");
            return null;
        }
        cfg += pemCert;
        cfg += "</cert>\n";

        cfg += "<key>\n";
        final StringWriter stringWriter = new StringWriter();
        final e.a.g.j pemWriter = new e.a.g.j(stringWriter);
        final e.a.g.d_2 proc = new e.a.g.a.c_2("AES-256-CFB").a(password.toCharArray());
        try {
            pemWriter.a(clientKey, proc);
            pemWriter.close();
        } catch (final IOException exc) {
            Logger.error("OvpnConnection", "buildConfig fail", exc);
        }
        cfg += stringWriter.toString();

        cfg += "</key>\n";

        return cfg;
    }
}
