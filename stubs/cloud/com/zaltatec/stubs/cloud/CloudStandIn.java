/*
 * Stand-in for the cloud the app talks to, which cannot be had here: the matchmaker server and the
 * keys (tokens) behind it. It listens on 127.0.0.1:57051 (TLS with client certificates, the test PKI
 * of TestPki), speaks the matchmaker's JSON commands, each array framed by a blank line, and answers
 * from a world file, e.g. stubs/cloud/world.json:
 *   {"keys":  [{"serial": "1234", "code": "<base64 of 9 bytes>", "locks": ["tb-vpnserver-7"]}],
 *    "locks": [{"id": 7, "name": "Front door", "common_name": "tb-vpnserver-7", "online": true,
 *               "lan_address": "127.0.0.2"}]}
 * (a lock may also have "description", "last_mode" and "sublocks", sent as they are). For a phone
 * it serializes, keeps its session (probe, device list, the key's assoc-requests for the locks it
 * grants) and, as each lock, the secret the phone sets with change-client-password.
 * A key's serialization code is "<serial>-<code>"; its access code is the first 4 bytes of the code.
 * Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.zaltatec.stubs.cloud.CloudStandIn -Dexec.arguments=stubs/cloud/world.json
 */
package com.zaltatec.stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn implements Closeable {
    public static final int PORT = 57051;
    public static final int RELAY_PORT = 57053;
    static final int VPN_PORT = 1194;
    static final int AUTH_PORT = 57054;
    static final long PING_INTERVAL = 10_000;

    final X509Certificate tokensCa;
    final PrivateKey tokensCaKey;
    final Map<String, Key> keys = new LinkedHashMap<>();        // by common name, "token-<serial>"
    final Map<String, Lock> locks = new LinkedHashMap<>();      // by common name
    /** Per phone (its common name), the locks associated with it. */
    final Map<String, Set<String>> associations = new ConcurrentHashMap<>();
    /** Per lock and phone, the secret the phone set with change-client-password. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Locks whose VPN endpoint takes the connection but never answers. */
    public final Set<String> silentLocks = ConcurrentHashMap.newKeySet();
    /** Locks whose hosts page lists nothing, and each hosts page request, by lock. */
    public final Set<String> emptyHosts = ConcurrentHashMap.newKeySet();
    public final List<String> hostsRequests = new CopyOnWriteArrayList<>();
    /** Phones whose access was removed. */
    final Set<String> dropped = ConcurrentHashMap.newKeySet();
    /** How many of the next send-messages are lost on the way (neither delivered nor confirmed). */
    public volatile int messagesToLose = 0;
    /** Whether request-connection is answered: a server that lost it answers nothing. */
    public volatile boolean answerConnections = true;
    /** Commands received, for the tests to check what the app sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** Relayed connections waiting for their client, by relay uuid: the lock to reach. */
    final Map<String, Lock> relays = new ConcurrentHashMap<>();
    /** Each lock login: "<lock> <phone> accepted" or "... refused". */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    /** The locks reached through the relay. */
    public final List<String> relayed = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextPhone = new AtomicInteger(5000);
    private final AtomicInteger nextConnection = new AtomicInteger(1);
    private final SSLServerSocket server;
    private final List<Closeable> listeners = new CopyOnWriteArrayList<>();

    public CloudStandIn(File world, String host) throws Exception {
        KeyStore pki = TestPki.load(TestPki.PKI_STORE);
        tokensCa = (X509Certificate) pki.getCertificate("ca_tokens");
        tokensCaKey = (PrivateKey) pki.getKey("ca_tokens", TestPki.PASSWORD);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(world.toPath()), StandardCharsets.UTF_8));
        JSONArray lockList = json.getJSONArray("locks");
        for (int i = 0; i < lockList.length(); i++) {
            Lock lock = new Lock(lockList.getJSONObject(i));
            locks.put(lock.commonName, lock);
        }
        JSONArray keyList = json.getJSONArray("keys");
        for (int i = 0; i < keyList.length(); i++) {
            Key key = new Key(keyList.getJSONObject(i));
            keys.put(key.commonName, key);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        KeyStore serverStore = TestPki.load(null, null);
        serverStore.setKeyEntry("server", pki.getKey("server", TestPki.PASSWORD), TestPki.PASSWORD, pki.getCertificateChain("server"));
        kmf.init(serverStore, TestPki.PASSWORD);
        KeyStore trusted = TestPki.load(null, null);
        trusted.setCertificateEntry("ca_tokens", tokensCa);
        trusted.setCertificateEntry("combined_ca_zaltatec", pki.getCertificate("combined_ca_zaltatec"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), PORT));
        server.setNeedClientAuth(true);
        Thread acceptor = new Thread(this::accept, "cloud-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        serve(new InetSocketAddress(InetAddress.getByName(host), RELAY_PORT), this::relay);
        for (Lock lock : locks.values()) lock.start();
    }

    /** Accepts TCP connections on the address, each handled on a thread of its own. */
    void serve(InetSocketAddress address, Handler handler) throws IOException {
        java.net.ServerSocket listener = new java.net.ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(address);
        listeners.add(listener);
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            handler.handle(s);
                        } catch (Exception e) {
                            log(address + ": " + e);
                        }
                    }, "cloud-" + address.getPort());
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    if (!listener.isClosed()) log("accept " + address + ": " + e);
                }
            }
        }, "cloud-" + address);
        thread.setDaemon(true);
        thread.start();
    }

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    /** The relay: a client sends the relay uuid in a line, then its bytes go to the lock's VPN endpoint and back. */
    void relay(Socket client) throws Exception {
        Lock lock = relays.get(readLine(client.getInputStream()));
        if (lock == null) return;
        relayed.add(lock.commonName);
        try (Socket endpoint = new Socket(lock.address, VPN_PORT)) {
            Thread back = new Thread(() -> pipe(endpoint, client), "cloud-relay");
            back.setDaemon(true);
            back.start();
            pipe(client, endpoint);
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    /** A line ending in \n, read byte by byte so nothing after it is taken. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') line.write(c);
        return line.toString(StandardCharsets.UTF_8.name());
    }

    public static void main(String[] args) throws Exception {
        new CloudStandIn(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
        System.out.println("cloud stand-in listening on port " + PORT);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Session session = new Session((SSLSocket) server.accept());
                sessions.add(session);
                Thread thread = new Thread(session, "cloud-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept: " + e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Closeable listener : listeners) listener.close();
        for (Session session : sessions) session.close();
    }

    static void log(String text) {
        System.out.println("[cloud] " + text);
    }

    static String pem(Object object) throws IOException {
        StringWriter text = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    static JSONArray readMessage(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            message.write(c);
            if (message.toString(StandardCharsets.UTF_8.name()).endsWith("\r\n\r\n")) break;
        }
        return new JSONArray(message.toString(StandardCharsets.UTF_8.name()).trim());
    }

    /** A command as sent: its JSON array, ended by a blank line. */
    static byte[] frame(String command, JSONObject params) {
        return (new JSONArray().put(command).put(params) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    static void writeMessage(OutputStream out, String command, JSONObject params) throws IOException {
        out.write(frame(command, params));
        out.flush();
    }

    static String name(byte[] x500) {
        return org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(X500Name.getInstance(x500)
                .getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue());
    }

    static String sign(PrivateKey key, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA", "BC");
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A key (token): its own key pair and certificate, signed by ca_tokens, and the locks it grants. */
    class Key {
        final String commonName;
        final byte[] code;
        final List<String> grants = new ArrayList<>();
        final KeyPair keyPair;
        final X509Certificate certificate;

        Key(JSONObject json) throws Exception {
            commonName = "token-" + json.getString("serial");
            code = Base64.getDecoder().decode(json.getString("code"));
            JSONArray granted = json.getJSONArray("locks");
            for (int i = 0; i < granted.length(); i++) grants.add(granted.getString(i));
            keyPair = TestPki.newKeyPair();
            certificate = TestPki.issue("CN=" + commonName, keyPair.getPublic(), tokensCa, tokensCaKey, true);
        }

        boolean acceptsAccessCode(String accessCode) {
            return Arrays.equals(Base64.getDecoder().decode(accessCode), Arrays.copyOf(code, 4));
        }

        /** A message the server delivers to this key from a phone's session. */
        void receive(Session from, String type, JSONObject body) throws Exception {
            if (type.equals("serialize-request")) {
                if (!Arrays.equals(Base64.getDecoder().decode(body.getString("serialization_code")), code)) {
                    from.newMessage(commonName, keyPair.getPrivate(), "reply-serialize-request", new JSONObject().put("error", "wrong serialization code"));
                    return;
                }
                from.newMessage(commonName, keyPair.getPrivate(), "reply-serialize-request", new JSONObject().put("certificate", pem(signCsr(body.getString("csr")))));
            }
        }

        /** The phone's certificate: the request's subject, key and extensions (its ANDROID_ID), signed by this key. */
        X509Certificate signCsr(String csrPem) throws Exception {
            JcaPKCS10CertificationRequest csr;
            try (PEMParser parser = new PEMParser(new StringReader(csrPem))) {
                csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parser.readObject());
            }
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(System.nanoTime()), TestPki.NOT_BEFORE, TestPki.NOT_AFTER,
                    csr.getSubject(), csr.getPublicKey());
            for (org.bouncycastle.asn1.pkcs.Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
                Extensions extensions = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                    builder.addExtension(extensions.getExtension(oid));
                }
            }
            return TestPki.sign(builder, keyPair.getPrivate());
        }
    }

    /** A lock: its world entry, and its own key pair and certificate, signed by ca_tokens. */
    class Lock {
        final String commonName;
        final JSONObject json;
        final KeyPair keyPair;
        final X509Certificate certificate;
        final String address;
        /** The phone whose tunnel reached this lock last. */
        volatile String tunnelClient;

        Lock(JSONObject json) throws Exception {
            this.json = json;
            commonName = json.getString("common_name");
            address = json.optString("lan_address");
            keyPair = TestPki.newKeyPair();
            certificate = TestPki.issue("CN=" + commonName, keyPair.getPublic(), tokensCa, tokensCaKey, false);
        }

        /** A message the server delivers to this lock from a phone's session. */
        void receive(Session from, String type, JSONObject body, String data, String signature) throws Exception {
            if (type.equals("change-client-password")) {
                Signature verifier = Signature.getInstance("SHA256withRSA", "BC");
                verifier.initVerify(from.certificate);
                verifier.update(data.getBytes(StandardCharsets.UTF_8));
                String key = commonName + "/" + from.commonName;
                String current = secrets.get(key);
                if (!verifier.verify(Base64.getDecoder().decode(signature))
                        || (current != null && !current.equals(body.optString("old")))) {
                    log("lock " + commonName + " refused change-client-password from " + from.commonName);
                    return;
                }
                secrets.put(key, body.getString("new"));
                from.newMessage(commonName, keyPair.getPrivate(), "reply-change-client-password",
                        new JSONObject().put("uuid", body.getString("uuid")));
            }
        }

        /** An online lock on its own loopback address: its VPN endpoint, its login and its hosts page. */
        void start() throws IOException, JSONException {
            if (address.isEmpty() || !json.getBoolean("online")) return;
            InetAddress ip = InetAddress.getByName(address);
            serve(new InetSocketAddress(ip, VPN_PORT), this::tunnel);
            serve(new InetSocketAddress(ip, AUTH_PORT), this::login);
            com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(ip, 80), 0);
            http.createContext("/cgi-bin/hosts", exchange -> {
                hostsRequests.add(commonName);
                byte[] body = (emptyHosts.contains(commonName) ? "[]" : hosts()).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
            listeners.add(() -> http.stop(0));
        }

        /** The VPN endpoint: "CLIENT <phone>" answered with "SERVER <lock>", held until the client goes. */
        void tunnel(Socket socket) throws IOException {
            String hello = readLine(socket.getInputStream());
            if (!hello.startsWith("CLIENT ")) return;
            tunnelClient = hello.substring(7);
            if (!silentLocks.contains(commonName)) socket.getOutputStream().write(("SERVER " + commonName + "\n").getBytes(StandardCharsets.UTF_8));
            socket.getInputStream().transferTo(OutputStream.nullOutputStream());
        }

        /** ConnectionAuth's CRAM-SHA1 login, keyed by the secret the tunnel's phone set. */
        void login(Socket socket) throws Exception {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            JSONArray request = readMessage(in);
            if (!request.getString(0).equals("auth-request") || !"CRAM-SHA1".equals(request.getJSONObject(1).optString("method"))) return;
            byte[] challenge = new byte[16];
            new java.security.SecureRandom().nextBytes(challenge);
            writeMessage(out, "auth-challenge", new JSONObject().put("challenge", Base64.getEncoder().encodeToString(challenge)));
            JSONArray response = readMessage(in);
            String secret = secrets.get(commonName + "/" + tunnelClient);
            boolean ok = false;
            if (secret != null) {
                javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
                mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                ok = Base64.getEncoder().encodeToString(mac.doFinal(challenge)).equals(response.getJSONObject(1).optString("response"));
            }
            logins.add(commonName + " " + tunnelClient + (ok ? " accepted" : " refused"));
            writeMessage(out, "auth-done", ok ? new JSONObject() : new JSONObject().put("error", "authentication failed"));
        }

        /** The lock's /cgi-bin/hosts: its common name, then the LAN devices of the world file. */
        String hosts() {
            JSONArray hosts = new JSONArray();
            try {
                hosts.put(new JSONObject().put("lock_cn", commonName));
                JSONArray devices = json.optJSONArray("devices");
                for (int i = 0; devices != null && i < devices.length(); i++) hosts.put(devices.get(i));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return hosts.toString();
        }

        /** The device list entry: the world's fields under the names the server sends. */
        JSONObject entry() throws JSONException {
            JSONObject entry = new JSONObject().put("id", json.getInt("id")).put("name", json.getString("name"))
                    .put("description", json.optString("description")).put("common_name", commonName)
                    .put("last_mode", json.optString("last_mode", "server")).put("online", json.getBoolean("online"))
                    .put("lan_ip", json.optString("lan_address"));
            if (json.has("sublocks")) entry.put("sublocks", json.getJSONArray("sublocks"));
            return entry;
        }
    }

    /**
     * The key of the phone with that common name sends it an assoc-request for the lock, signed
     * with the key's private key, or, forged, with the lock's.
     */
    public void sendAssocRequest(String phone, String lockCn, boolean remove, boolean forged) throws Exception {
        Session session = session(phone);
        Lock lock = locks.get(lockCn);
        JSONObject body = new JSONObject().put("target", lockCn).put("target-type", "lock").put("remove", remove)
                .put("certificate", pem(lock.certificate)).put("target-name", lock.json.getString("name"));
        session.newMessage(session.key.commonName, (forged ? lock.keyPair : session.key.keyPair).getPrivate(), "assoc-request", body);
    }

    /** The phone's access is removed: its sessions are told so and closed, and it is refused from now on. */
    public void dropPhone(String phone) throws Exception {
        dropped.add(phone);
        for (Session session : sessions) {
            try {
                if (phone.equals(session.commonName)) {
                    session.send("error", new JSONObject().put("reason", "KILL_CLIENT, reason=Mobile Client removed"));
                }
            } catch (IOException closing) {
                log("session closing: " + closing);
            }
        }
    }

    /** Whether a phone's serialization session is still open. */
    public boolean serializing() {
        return sessions.stream().anyMatch(session -> "serialization".equals(session.mode));
    }

    public Set<String> associated(String phone) {
        return associations.getOrDefault(phone, Collections.emptySet());
    }

    /** The phone's newest session. */
    public Session session(String phone) {
        Session newest = null;
        for (Session session : sessions) {
            if (phone.equals(session.commonName)) newest = session;
        }
        if (newest == null) throw new IllegalStateException("no session for " + phone);
        return newest;
    }

    /** One phone's TLS connection. */
    public class Session implements Runnable, Closeable {
        final SSLSocket socket;
        OutputStream out;
        String mode;
        public String commonName;
        X509Certificate certificate;
        Key key;
        final Map<String, JSONObject> pendingAssocs = new ConcurrentHashMap<>();
        private DatagramSocket[] probes;
        /** While set, what is sent is held here, to go out in one write. */
        private ByteArrayOutputStream held;

        Session(SSLSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setSoTimeout((int) PING_INTERVAL);
                out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (!socket.isClosed()) {
                    int read;
                    try {
                        read = in.read(buffer);
                    } catch (java.net.SocketTimeoutException idle) {
                        send("ping", new JSONObject().put("token", UUID.randomUUID().toString()));
                        continue;
                    }
                    if (read < 0) break;
                    pending.write(buffer, 0, read);
                    String text = pending.toString(StandardCharsets.UTF_8.name());
                    int end;
                    while ((end = text.indexOf("\r\n\r\n")) >= 0) {
                        JSONArray command = new JSONArray(text.substring(0, end));
                        text = text.substring(end + 4);
                        handle(command.getString(0), command.getJSONObject(1));
                    }
                    pending.reset();
                    pending.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                if (!socket.isClosed()) log("session ended: " + e);
            } finally {
                close();
            }
        }

        void handle(String command, JSONObject params) throws Exception {
            log("<- " + command + " " + params);
            received.add(command + " " + params);
            switch (command) {
                case "hello":
                    hello(params);
                    break;
                case "send-message":
                    if (messagesToLose > 0) {
                        messagesToLose--;
                        break;
                    }
                    send("reply-send-message", new JSONObject().put("uuid", params.getString("uuid")));
                    String destination = params.getString("destination");
                    String data = params.getString("data");
                    JSONArray message = new JSONArray(data);
                    if (keys.containsKey(destination)) {
                        keys.get(destination).receive(this, message.getString(0), message.getJSONObject(1));
                    } else if (locks.containsKey(destination)) {
                        locks.get(destination).receive(this, message.getString(0), message.getJSONObject(1),
                                data, params.optString("signature"));
                    }
                    break;
                case "request-probe":
                    if ("client".equals(mode)) probe();
                    break;
                case "request-connection":
                    if (answerConnections) connection(params.getInt("vpn_server_id"));
                    break;
                case "request-device-list-v2":
                    JSONArray devices = new JSONArray();
                    for (Lock lock : locks.values()) devices.put(lock.entry());
                    send("reply-device-list", new JSONObject().put("devices", devices));
                    break;
                case "assoc-update":
                    send("reply-assoc-update", new JSONObject().put("uuid", params.getString("uuid")));
                    break;
                case "reply-new-message":
                    // the phone took the assoc-request: the association stands, and its lock list changes
                    JSONObject assoc = pendingAssocs.remove(params.getString("uuid"));
                    if (assoc != null) {
                        Set<String> associated = associations.computeIfAbsent(commonName, phone -> ConcurrentHashMap.newKeySet());
                        if (assoc.getBoolean("remove")) associated.remove(assoc.getString("target"));
                        else associated.add(assoc.getString("target"));
                        send("notify-serverlist-changed", new JSONObject());
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * reply-connection for a lock associated with this phone: the tunnel's parameters, to the
         * lock's VPN endpoint or, where the world says the lock is relayed, to this server's relay.
         */
        public void connection(int id) throws Exception {
            Lock lock = null;
            for (Lock candidate : locks.values()) {
                if (candidate.json.getInt("id") == id && associated(commonName).contains(candidate.commonName)) lock = candidate;
            }
            JSONObject reply = new JSONObject().put("vpn_server_id", id);
            if (lock == null) {
                send("reply-connection", reply.put("error", "Access denied"));
                return;
            }
            boolean relayed = lock.json.optBoolean("relayed");
            String relayUuid = UUID.randomUUID().toString();
            if (relayed) relays.put(relayUuid, lock);
            send("reply-connection", reply.put("connection_id", nextConnection.incrementAndGet()).put("protocol", "tcp-client")
                    .put("remote_ip", relayed ? socket.getLocalAddress().getHostAddress() : lock.address)
                    .put("remote_port", relayed ? RELAY_PORT : VPN_PORT).put("local_port", 0).put("cipher", "AES-256-CBC")
                    .put("options", new JSONArray().put("layer3"))
                    .put("openvpn_args", new JSONArray().put("--nobind").put("--verb").put("3"))
                    .put("client_routes", new JSONArray().put("192.168." + id + ".0/255.255.255.0"))
                    .put("tun_client_ip", "10.8." + id + ".6").put("tun_server_ip", "10.8." + id + ".5")
                    .put("server_lan_ip", lock.address).put("relayed", relayed).put("relay_uuid", relayed ? relayUuid : ""));
        }

        /** do-probe: two UDP ports on this host; probe-done once the probe key has come to both. */
        void probe() throws Exception {
            String probeKey = UUID.randomUUID().toString();
            probes = new DatagramSocket[]{new DatagramSocket(0, socket.getLocalAddress()), new DatagramSocket(0, socket.getLocalAddress())};
            send("do-probe", new JSONObject().put("key", probeKey).put("ip", socket.getLocalAddress().getHostAddress())
                    .put("protocol", "udp").put("ports", new JSONArray().put(probes[0].getLocalPort()).put(probes[1].getLocalPort())));
            Thread waiter = new Thread(() -> {
                try {
                    for (DatagramSocket probe : probes) {
                        probe.setSoTimeout(10_000);
                        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                        do {
                            probe.receive(packet);
                        } while (!probeKey.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)));
                        probe.close();
                    }
                    send("probe-done", new JSONObject());
                } catch (Exception e) {
                    log("probe failed: " + e);
                }
            }, "cloud-probe");
            waiter.setDaemon(true);
            waiter.start();
        }

        void hello(JSONObject params) throws Exception {
            mode = params.getString("client_mode");
            if (mode.equals("serialization")) {
                Key key = keys.get(params.getString("token_cn"));
                if (key == null || !key.acceptsAccessCode(params.getString("access_code"))) {
                    send("hello-reply", new JSONObject().put("error", "access denied"));
                    return;
                }
                commonName = "token-" + nextPhone.incrementAndGet();
                send("hello-reply", new JSONObject().put("key_certificate", pem(key.certificate)).put("common_name", commonName));
            } else {
                // the phone's own certificate chain: mobile certificate, signed by its key
                java.security.cert.Certificate[] chain = socket.getSession().getPeerCertificates();
                certificate = (X509Certificate) chain[0];
                commonName = name(certificate.getSubjectX500Principal().getEncoded());
                key = keys.get(name(certificate.getIssuerX500Principal().getEncoded()));
                if (dropped.contains(commonName)) {
                    send("hello-reply", new JSONObject().put("error", "decomissioned"));
                    return;
                }
                send("hello-reply", new JSONObject());
                // the key's assoc-requests go out together, in one write, as a busy server's would
                Set<String> associated = associations.getOrDefault(commonName, Collections.emptySet());
                synchronized (this) {
                    held = new ByteArrayOutputStream();
                    for (String lockCn : key.grants) {
                        if (!associated.contains(lockCn)) sendAssocRequest(commonName, lockCn, false, false);
                    }
                    out.write(held.toByteArray());
                    out.flush();
                    held = null;
                }
            }
        }

        /** A message from a key or a lock to this phone, signed with its private key. */
        void newMessage(String source, PrivateKey signer, String type, JSONObject body) throws Exception {
            String data = new JSONArray().put(type).put(body).toString();
            String uuid = UUID.randomUUID().toString();
            if (type.equals("assoc-request")) pendingAssocs.put(uuid, body);
            send("new-message", new JSONObject().put("uuid", uuid).put("source", source)
                    .put("data", data).put("signature", sign(signer, data)));
        }


        synchronized void send(String command, JSONObject params) throws IOException, JSONException {
            log("-> " + command + " " + params);
            if (held != null) {
                held.write(frame(command, params));
                return;
            }
            writeMessage(out, command, params);
        }

        @Override
        public void close() {
            sessions.remove(this);
            if (probes != null) for (DatagramSocket probe : probes) probe.close();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
