package com.zaltatec.probeclient;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP relay for openvpn: listens on 127.0.0.1:localPort and joins each accepted connection to a
 * new connection to the relay server, which is first told the relay uuid on one line.
 */
public class RelayClient {
    static String TAG = "RelayClient";
    /** The bound port, once start has returned (start with 0 picks a free one). */
    public int localPort;
    private ServerSocket server = null;
    private final List<Closeable> sockets = new ArrayList<>();

    public RelayClient() {
    }

    public void start(String relayUuid, String remoteHost, int remotePort, int localPort) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            this.localPort = server.getLocalPort();
        } catch (IOException e) {
            Log.e(TAG, "start failed to listen on " + localPort + " " + e.toString());
            return;
        }

        final ServerSocket listening = server;
        new Thread(() -> {
            try {
                while (true) {
                    Socket local = listening.accept();
                    keep(local);
                    new Thread(() -> relay(local, relayUuid, remoteHost, remotePort), "RelayClient").start();
                }
            } catch (IOException e) {
                Log.d(TAG, "accept ended " + e.toString());
            }
        }, "RelayClient").start();
    }

    public synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
            for (Closeable socket : sockets) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "stop " + e.toString());
        }
        server = null;
        sockets.clear();
    }

    private synchronized void keep(Closeable socket) {
        sockets.add(socket);
    }

    private void relay(Socket local, String relayUuid, String remoteHost, int remotePort) {
        try {
            Socket remote = new Socket(remoteHost, remotePort);
            keep(remote);
            remote.getOutputStream().write((relayUuid + "\n").getBytes(StandardCharsets.UTF_8));
            Thread upstream = new Thread(() -> pipe(local, remote), "RelayClient");
            upstream.start();
            pipe(remote, local);
        } catch (IOException e) {
            Log.e(TAG, "relay to " + remoteHost + ":" + remotePort + " failed " + e.toString());
            close(local);
        }
    }

    /** Copies from one socket to the other until either side ends, then closes both. */
    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.d(TAG, "pipe ended " + e.toString());
        }
        close(from);
        close(to);
    }

    private static void close(Closeable socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close " + e.toString());
        }
    }
}
