package com.zaltatec.mobileclient.vpnservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs the openvpn executable shipped in the native library dir with the config file written by
 * OvpnConnection. When the process ends, for whatever reason, DISCONNECTED is reported through
 * the service.
 */
public class OvpnProcess extends Thread {
    static String TAG = "OvpnProcess";
    private final OvpnVpnService service;
    private final String config;
    private final String nativeLibDir;
    private volatile Process process = null;

    public OvpnProcess(OvpnVpnService service, String config, String nativeLibDir) {
        super("OvpnProcess");
        this.service = service;
        this.config = config;
        this.nativeLibDir = nativeLibDir;
    }

    @Override
    public void run() {
        try {
            ProcessBuilder builder = new ProcessBuilder(this.nativeLibDir + "/libopenvpn.so", "--config", this.config);
            builder.environment().put("LD_LIBRARY_PATH", this.nativeLibDir);
            builder.redirectErrorStream(true);
            Process p = builder.start();
            this.process = p;

            // The output is logged on a thread of its own, so an interrupt reaches waitFor
            Thread logger = new Thread(() -> this.logOutput(p), "OvpnProcessLog");
            logger.setDaemon(true);
            logger.start();

            Log.d(TAG, "openvpn exited with " + p.waitFor());
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "openvpn process " + e.toString(), e);
        } finally {
            this.stopProcess();
            this.service.notifyState(OvpnVpnService.ConnectionState.DISCONNECTED);
        }
    }

    private void logOutput(Process p) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.i(TAG, line);
            }
        } catch (IOException e) {
            Log.d(TAG, "output ended " + e.toString());
        }
    }

    /**
     * Returns whether the process was running.
     */
    public boolean stopProcess() {
        Process p = this.process;
        if (p == null || !p.isAlive()) {
            return false;
        }

        p.destroy();
        return true;
    }
}
