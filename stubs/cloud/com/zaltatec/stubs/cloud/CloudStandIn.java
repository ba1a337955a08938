/*
 * Stand-in for the cloud the app talks to, which cannot be had here: the matchmaker server and the
 * keys (tokens) behind it. It listens on 127.0.0.1:57051 (TLS with client certificates, the test PKI
 * of TestPki), speaks the matchmaker's JSON commands, each array framed by a blank line, and answers
 * from a world file, e.g. stubs/cloud/world.json:
 *   {"keys":  [{"serial": "1234", "code": "<base64 of 9 bytes>", "locks": ["tb-vpnserver-7"]}],
 *    "locks": [{"id": 7, "name": "Front door", "common_name": "tb-vpnserver-7", "online": true,
 *               "lan_address": "127.0.0.2"}]}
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
    static final long PING_INTERVAL = 10_000;

    final X509Certificate tokensCa;
    final PrivateKey tokensCaKey;
    final Map<String, Key> keys = new LinkedHashMap<>();        // by common name, "token-<serial>"
    final Map<String, JSONObject> locks = new LinkedHashMap<>(); // by common name
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextPhone = new AtomicInteger(5000);
    private final SSLServerSocket server;

    public CloudStandIn(File world, String host) throws Exception {
        KeyStore pki = TestPki.load(TestPki.PKI_STORE);
        tokensCa = (X509Certificate) pki.getCertificate("ca_tokens");
        tokensCaKey = (PrivateKey) pki.getKey("ca_tokens", TestPki.PASSWORD);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(world.toPath()), StandardCharsets.UTF_8));
        JSONArray lockList = json.getJSONArray("locks");
        for (int i = 0; i < lockList.length(); i++) {
            locks.put(lockList.getJSONObject(i).getString("common_name"), lockList.getJSONObject(i));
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
                    from.newMessage(this, "reply-serialize-request", new JSONObject().put("error", "wrong serialization code"));
                    return;
                }
                from.newMessage(this, "reply-serialize-request", new JSONObject().put("certificate", pem(signCsr(body.getString("csr")))));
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

    /** One phone's TLS connection. */
    public class Session implements Runnable, Closeable {
        final SSLSocket socket;
        OutputStream out;
        String mode;
        public String commonName;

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
            switch (command) {
                case "hello":
                    hello(params);
                    break;
                case "send-message":
                    send("reply-send-message", new JSONObject().put("uuid", params.getString("uuid")));
                    Key key = keys.get(params.getString("destination"));
                    JSONArray data = new JSONArray(params.getString("data"));
                    if (key != null) key.receive(this, data.getString(0), data.getJSONObject(1));
                    break;
                case "assoc-update":
                    send("reply-assoc-update", new JSONObject().put("uuid", params.getString("uuid")));
                    break;
                default:
                    break;
            }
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
            }
        }

        /** A message from a key to this phone, signed with the key's private key. */
        void newMessage(Key from, String type, JSONObject body) throws Exception {
            String data = new JSONArray().put(type).put(body).toString();
            send("new-message", new JSONObject().put("uuid", UUID.randomUUID().toString()).put("source", from.commonName)
                    .put("data", data).put("signature", sign(from.keyPair.getPrivate(), data)));
        }

        synchronized void send(String command, JSONObject params) throws IOException, JSONException {
            log("-> " + command + " " + params);
            out.write((new JSONArray().put(command).put(params) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        @Override
        public void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
