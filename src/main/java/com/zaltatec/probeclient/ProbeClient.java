package com.zaltatec.probeclient;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * NAT probe of the matchmaker's do-probe: datagrams carrying the probe key are sent from one
 * local socket to two ports of the probe host, so the server sees how the NAT maps them. They are
 * repeated until cancel (the server's probe-done) or until ROUNDS have been sent.
 */
public class ProbeClient {
    static String TAG = "ProbeClient";
    private static final int ROUNDS = 10;
    private static final long INTERVAL_MS = 500L;
    private Thread thread = null;

    public ProbeClient() {
    }

    public synchronized void start(String key, String host, int port1, int port2, boolean verbose) {
        cancel();
        thread = new Thread(() -> probe(key, host, port1, port2, verbose), "ProbeClient");
        thread.start();
    }

    public synchronized void cancel() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private static void probe(String key, String host, int port1, int port2, boolean verbose) {
        byte[] payload = key.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(host);
            for (int i = 0; i < ROUNDS && !Thread.currentThread().isInterrupted(); i++) {
                socket.send(new DatagramPacket(payload, payload.length, address, port1));
                socket.send(new DatagramPacket(payload, payload.length, address, port2));
                if (verbose) {
                    Log.d(TAG, "probe " + i + " from " + socket.getLocalPort() + " to " + host + ":" + port1 + "," + port2);
                }
                Thread.sleep(INTERVAL_MS);
            }
        } catch (IOException e) {
            Log.e(TAG, "probe failed " + e.toString());
        } catch (InterruptedException e) {
            if (verbose) {
                Log.d(TAG, "probe cancelled");
            }
        }
    }
}
