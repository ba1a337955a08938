package com.zaltatec.mobileclient.model;

import java.util.List;

/**
 * The parameters of a reply-connection, filled in by MatchMakerConnection.handleConnectionReply
 * from the JSON keys named beside each field. When error is set, only vpnServerId and error are
 * filled. The lists stay null when their array is absent or empty.
 */
public class ConnectionParams {
    public int vpnServerId;          // vpn_server_id
    public String error;             // error
    public int connectionId;         // connection_id
    public String protocol;          // protocol
    public String remoteIp;          // remote_ip
    public int remotePort;           // remote_port
    public int localPort;            // local_port
    public String cipher;            // cipher
    public String recipe;            // recipe
    public boolean connect;          // connect
    public boolean upnp;             // upnp
    public boolean useProxy;         // use_proxy
    public boolean relayed;          // relayed
    public String relayUuid;         // relay_uuid
    public List<String> openvpnArgs; // openvpn_args: "--option" followed by its value, if any
    public List<String> options;     // options, e.g. "layer3"
    public String serverLanIp;       // server_lan_ip, or tun_server_ip when empty
    public String tunClientIp;       // tun_client_ip
    public String tunServerIp;       // tun_server_ip
    public List<String> clientRoutes; // client_routes: "address/netmask"
}
