/*
 * Holds one matchmaker message, either built for sending or parsed from the server. In both cases
 * data is a JSON array text holding the type and then the payload object, and type and body mirror
 * its two elements. Outgoing messages get a new random uuid and, when a private key is given, a
 * SHA-256 RSA signature over data in Base64 without line breaks.
 */
package com.zaltatec.mobileclient.model;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Message {
    String destination;
    String type;
    JSONObject body; // message payload

    String data; // array serialized
    String source;
    boolean encrypted;
    String uuid;
    String signature;

    // preparing outgoing messages
    public Message(String dest, String src, String type, JSONObject localPayload, boolean encryption, PrivateKey clientKey)
    {
        uuid = UUID.randomUUID().toString();

        destination = dest;
        source = src;
        encrypted = encryption;

        this.type = type;
        body = localPayload;

        JSONArray messageArray = new JSONArray();
        messageArray.put(type);
        messageArray.put(localPayload);

        data = messageArray.toString();

        // Signing is skipped with a null key; a signing failure is only logged and leaves
        // signature null, which buildSendMessage then omits.
        if (clientKey != null) {
            try {
                Signature sender = Signature.getInstance("SHA256WithRSAEncryption");
                sender.initSign(clientKey);
                // The signature covers exactly the data string that is sent, in the platform
                // default charset.
                sender.update(data.getBytes());
                byte[] signed = sender.sign();
                signature = Base64.encodeToString(signed, Base64.NO_WRAP);

            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
                Logger.error("Message", "Message", e);
            }
        }
    }

    // incoming messages
    public Message(JSONObject msg) throws JSONException
    {
        uuid = msg.getString("uuid");
        source = msg.getString("source");

        data = msg.getString("data");

        // data holds the type and the payload as a serialized array
        JSONArray msg_array = (JSONArray) new JSONTokener(data).nextValue();
        type = msg_array.getString(0);
        body = msg_array.getJSONObject(1);

        // getString throws when the key is missing, so every incoming message needs a signature
        // field.
        signature = msg.getString("signature");
    }
}
