package com.zaltatec.mobileclient.vpnservice;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.zaltatec.mobileclient.model.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Client of the OpenVPN management interface. The config names the unix socket <filesDir>/mgmt
 * with management-client, so openvpn connects to us: prepare listens there, start accepts the
 * connection and answers openvpn's requests on a thread of its own.
 */
public class VpnManager implements Runnable {
    static String TAG = "VpnManager";
    private final OvpnVpnService service;
    private final String credentials;
    private ServerSocketChannel server = null;
    private volatile SocketChannel channel = null;
    private ParcelFileDescriptor tun = null;

    public VpnManager(OvpnVpnService service, String credentials) {
        this.service = service;
        this.credentials = credentials;
    }

    /**
     * Listens on the management socket. Must be done before openvpn starts.
     */
    public boolean prepare(Context context) {
        File socketFile = new File(context.getFilesDir(), "mgmt");
        socketFile.delete();

        try {
            this.server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            this.server.bind(UnixDomainSocketAddress.of(socketFile.getAbsolutePath()));
            return true;
        } catch (IOException | UnsupportedOperationException e) {
            Logger.error(TAG, "prepare failed " + e.toString(), e);
            return false;
        }
    }

    public void start() {
        new Thread(this, "VpnManager").start();
    }

    /**
     * Asks openvpn to exit. Returns whether it was connected to us.
     */
    public boolean stop() {
        this.closeServer();
        if (this.channel == null || !this.channel.isOpen()) {
            return false;
        }

        return this.send("signal SIGTERM");
    }

    @Override
    public void run() {
        try {
            this.channel = this.server.accept();
            this.closeServer();
            this.send("state on");

            BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(this.channel), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                this.processLine(line);
            }
        } catch (IOException e) {
            Logger.debug(TAG, "management connection ended " + e.toString());
        } finally {
            this.closeServer();
            try {
                if (this.channel != null) {
                    this.channel.close();
                }
                if (this.tun != null) {
                    this.tun.close();
                }
            } catch (IOException e) {
                Logger.debug(TAG, "close " + e.toString());
            }
        }
    }

    private void processLine(String line) {
        Logger.debug(TAG, "openvpn: " + line);
        if (line.startsWith(">STATE:")) {
            String[] parts = line.substring(7).split(",");
            if (parts.length > 1) {
                try {
                    this.service.notifyState(OvpnVpnService.ConnectionState.valueOf(parts[1]));
                } catch (IllegalArgumentException e) {
                    // States such as RESOLVE or CONNECTING have no counterpart and are only logged
                    Logger.debug(TAG, "state not mapped " + parts[1]);
                }
            }
        } else if (line.startsWith(">PASSWORD:Need 'Private Key' password")) {
            String pass = this.credentials == null ? "" : this.credentials;
            this.send("password \"Private Key\" \"" + pass.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        } else if (line.startsWith(">HOLD:")) {
            this.send("hold release");
        } else if (line.startsWith(">NEED-OK:")) {
            this.processNeedOk(line);
        }
    }

    /**
     * ">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1500 net30"
     */
    private void processNeedOk(String line) {
        int start = line.indexOf('\'');
        int end = line.indexOf('\'', start + 1);
        int msgStart = line.indexOf("MSG:");
        if (start < 0 || end < 0) {
            Logger.error(TAG, "bad NEED-OK " + line);
            return;
        }

        String need = line.substring(start + 1, end);
        String msg = msgStart < 0 ? "" : line.substring(msgStart + 4);
        String[] args = msg.split(" ");
        String reply = "ok";

        try {
            switch (need) {
                case "IFCONFIG":
                    this.service.setIpv4Address(args[0], args[1], Integer.parseInt(args[2]), args[3]);
                    break;
                case "IFCONFIG6":
                    this.service.setIpv6Address(args[0]);
                    break;
                case "ROUTE":
                    this.service.addRoute(args[0], args[1]);
                    break;
                case "ROUTE6":
                    this.service.addRoute6(args[0]);
                    break;
                case "DNSSERVER":
                    this.service.addDnsServer(args[0]);
                    break;
                case "DNSDOMAIN":
                    this.service.setSearchDomain(args[0]);
                    break;
                case "PERSIST_TUN_ACTION":
                    reply = this.service.getOpenMode();
                    break;
                case "OPENTUN":
                    // The descriptor cannot be passed over this socket: the tunnel is kept open here
                    ParcelFileDescriptor newTun = this.service.establishTunnel();
                    if (newTun == null) {
                        reply = "cancel";
                    } else {
                        try {
                            if (this.tun != null) {
                                this.tun.close();
                            }
                        } catch (IOException e) {
                            Logger.debug(TAG, "close tun " + e.toString());
                        }
                        this.tun = newTun;
                    }
                    break;
                default:
                    Logger.debug(TAG, "NEED-OK not handled " + need);
                    break;
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "bad NEED-OK " + line, e);
            reply = "cancel";
        }

        this.send("needok '" + need + "' " + reply);
    }

    private synchronized boolean send(String command) {
        try {
            this.channel.write(ByteBuffer.wrap((command + "\n").getBytes(StandardCharsets.UTF_8)));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "send " + command.split(" ")[0] + " failed " + e.toString());
            return false;
        }
    }

    private void closeServer() {
        try {
            if (this.server != null) {
                this.server.close();
            }
        } catch (IOException e) {
            Logger.debug(TAG, "close server " + e.toString());
        }
    }
}
