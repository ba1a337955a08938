/*
 * Enrolls this phone with a token over a MatchMaker connection. init parses the serialization
 * code, and start connects in Serialization mode and arms a 30 second timeout. onConnected checks
 * the server certificate and sends a serialize-request carrying a CSR for a fresh RSA key.
 * onMessage verifies the signed certificate in the reply and hands key and certificates to the
 * callback. The class listens on the connection only for the attempt and detaches on failure,
 * timeout or disconnect; init must succeed before start.
 */
package com.zaltatec.mobileclient.model;

import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONObject;

public class SerializationClient implements MatchMakerConnection.ConnectionListener {

    private String clientId = null;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;
    private X509Certificate signedCertificate = null;
    private X509Certificate serverCertificate = null;
    private String serializationCode;
    private byte[] serial;
    private String token;
    private String destination;
    private Handler handler;
    private Runnable timeoutTask;
    private MatchMakerConnection vpnClient;
    private MobileKey mobileKey;
    private int retryCount;

    public interface SerializationCallback {
        void onSerialized(PrivateKey key, X509Certificate certificate,X509Certificate certificate2);
        void onSerializeFailed(String s);
    }

    SerializationCallback callback = null;

    private String encodeSerial() {
        return Base64.encodeToString(serial, android.util.Base64.NO_WRAP);
    }

    /**
     * Keeps only the first 4 bytes when exactly 9 are decoded; any other length leaves serial
     * unchanged, which after init is null and makes init report failure. Twelve Base64 characters
     * without padding decode to 9 bytes.
     */
    private void decodeSerial(String code) {
        byte[] pSerial = Base64.decode(code, 0);
        if (pSerial != null && pSerial.length == 9) {
            serial = new byte[4];
            System.arraycopy(pSerial, 0, serial, 0, 4);
        }
    }

    SerializationClient(MobileKey app) {
        handler = new Handler();
        mobileKey = app;
    }

    /**
     * A mode still set to Serialization after 30 seconds means no disconnect has happened, since
     * onDisconnected resets it to VPN; only then does the attempt fail.
     */
    final void onTimeout() {
        if (vpnClient.mode == MatchMakerConnection.ConnectionMode.Serialization) {
            Logger.debug("Serialization", "timeout and still serializing, disconnect");
            vpnClient.removeListener(this);
            vpnClient.disconnect();
            callback.onSerializeFailed("Serialization timeout!");
        } else {
            Logger.debug("Serialization", "serialization was completed in time");
        }
    }

    public void start(CertificateManager mainCertManager) {
        vpnClient = mobileKey.getClientManager().getConnection();
        vpnClient.mode = MatchMakerConnection.ConnectionMode.Serialization;
        vpnClient.addListener(this);
        // nextInt(9999) yields 0 to 9998, appended to the token as decimal text.
        int rand = (new SecureRandom()).nextInt(9999);
        String randomSuffix = String.valueOf(rand);
        vpnClient.connect(mainCertManager, destination, encodeSerial(), token + randomSuffix);
        timeoutTask = new TimeoutTask(this);
        handler.postDelayed(timeoutTask, 30000);
    }

    @Override
    public void onConnected() {
        try {
            // The client id is the second dash-separated field of the connection's common name;
            // for a-b-c it is b.
            clientId = vpnClient.commonName.split("-")[1];
            serverCertificate = DeviceUtils.certificateFromString(vpnClient.keyCertificate);
            // The server certificate must be valid now and signed by the CA tokens key; either
            // check throwing ends in onFailure.
            serverCertificate.checkValidity();
            serverCertificate.verify(mobileKey.getAuthenticationModel()
                                                        .getStorage().getCaTokensPublicKey());
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            KeyPair keyPair = keyGen.generateKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();
            X500Name subject = new X500Name("CN=token-" + clientId);

            String androidId = Settings.Secure.getString(
                    mobileKey.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            Logger.debug("Serialization", "onConnected androidId:" + androidId);

            // The subject alternative name, marked critical, holds one otherName whose value is
            // the Android ID as a UTF8 string.
            ASN1EncodableVector generalNames = new ASN1EncodableVector();
            ASN1EncodableVector otherName = new ASN1EncodableVector();

            otherName.add(new ASN1ObjectIdentifier("2.5.4.3"));
            DERTaggedObject otherNameValue = new DERTaggedObject(true, 0, new DERUTF8String(androidId));
            otherName.add(otherNameValue);

            generalNames.add(new DERTaggedObject(false, 0, new DERSequence(otherName)));

            ExtensionsGenerator extension = new ExtensionsGenerator();
            extension.addExtension(Extension.subjectAlternativeName, true,
                    new DERSequence(generalNames));
            PKCS10CertificationRequestBuilder csBuilder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
            csBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extension.generate());

            String csr = DeviceUtils.toPem(csBuilder.build(
                    new JcaContentSignerBuilder("SHA1withRSA").build(privateKey)));

            JSONObject payloadObject = new JSONObject();
            payloadObject.put("destination", destination);
            payloadObject.put("sender", "token-" + clientId);
            payloadObject.put("uuid", UUID.randomUUID().toString());
            payloadObject.put("serialization_code", serializationCode);
            payloadObject.put("csr", csr);

            Logger.debug("Serialization", "sending serialize-request: " + payloadObject.toString(2));
            // The message sender is token-mobile while the payload sender is token-<clientId>, and
            // the key argument is null.
            Message message = new Message(destination, "token-mobile",
                    "serialize-request", payloadObject, false, null);
            vpnClient.sendRelayMessage(message);
        } catch (Exception e) {
            Logger.error("Serialization", "Failed to construct serialize-request: " + e.getMessage());
            onFailure("Failed to construct serialize request!");
        }
    }

    @Override
    public void onFailure(String s) {
        Logger.error("Serialization", "onError " + s);
        handler.removeCallbacks(timeoutTask);
        vpnClient.removeListener(this);
        vpnClient.disconnect();
        callback.onSerializeFailed(s);
    }

    @Override
    public void onMessage(Message message) {
        try {
            Logger.debug("Serialization", "onNewMessage: " + message.type);

            // Only reply-serialize-request is acted on; other types are just logged. The returned
            // certificate must be valid now and signed by the server certificate checked in
            // onConnected before the reply is acknowledged and the connection closed.
            if (message.type.equals("reply-serialize-request")) {
                Logger.debug("Serialization", "reply-serialize-request params:\n" + message.body.toString(2));
                signedCertificate = DeviceUtils.certificateFromString(
                        message.body.getString("certificate"));
                signedCertificate.checkValidity();
                signedCertificate.verify(serverCertificate.getPublicKey());

                vpnClient.sendNewMessageReply(message);
                vpnClient.disconnect();

                callback.onSerialized(privateKey, signedCertificate, serverCertificate);
            }
        } catch (Exception e) {
            Logger.debug("Serialization", "Failed to parse message: " + e.getMessage());
            onFailure("Failed to parse message!");
        }
    }

    @Override
    public void onAssocUpdate(String s) {
    }

    @Override
    public void onError(String s) {
        // Only counts and logs the error; the attempt keeps waiting for a connection or for the
        // timeout.
        retryCount ++;
        Logger.debug("Serialization", "onConnectionFailed failed, retry: " + retryCount + " " + s);
    }

    /**
     * Cancels the pending timeout, detaches, and returns the shared connection to VPN mode, which
     * onTimeout reads as completion.
     */
    @Override
    public void onDisconnected() {
        handler.removeCallbacks(timeoutTask);
        vpnClient.removeListener(this);
        vpnClient.mode = MatchMakerConnection.ConnectionMode.VPN;
    }

    @Override
    public void onDeviceList(List<LockDevice> devices) {
        Logger.error("Serialization", "devicelist received in serialization mode!");
    }

    @Override
    public void onServerListChanged() {
        Logger.error("Serialization", "serverlist-changed received in serialization mode!");
    }

    @Override
    public void onMessageDelivered(String s) {
    }

    @Override
    public void onDecommissioned() {

    }

    @Override
    public void onConnectionParams(ConnectionParams params) {
        Logger.error("Serialization", "connection-reply received in serialization mode!");
    }

    @Override
    public void onProbe(String key, String ip, String protocol, List<Integer> ports) {
        Logger.error("Serialization", "do-probe received in serialization mode!");
    }

    @Override
    public void onProbeDone() {
        Logger.error("Serialization", "probe-done received in serialization mode!");
    }

    /**
     * Accepts codes of the form token-code with exactly one dash and both parts non-empty; a
     * trailing dash leaves a single part after split and is rejected. Base64 errors are caught and
     * give false. The callback is stored even when parsing fails.
     */
    public boolean init(String serialCode, SerializationCallback serializationCallback) {
        boolean codeParsed = false;
        serial = null;
        token = "";
        destination = "";
        serializationCode = "";

        String[] split = serialCode.split("-");

        if (split != null && split.length == 2 && split[0].length() > 0 && split[1].length() > 0) {
            token = split[0];
            destination = "token-" + token;
            serializationCode = split[1];

            try {
                decodeSerial(split[1]);

                if (serial != null) {
                    codeParsed = true;
                }
            } catch (IllegalArgumentException e) {
                Logger.debug("Serialization", "init " + e.toString());
            }
        }
        callback = serializationCallback;
        return codeParsed;
    }
}
