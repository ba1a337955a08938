/*
 * Builds the byte messages sent to the matchmaker server. Each builder makes a two-element JSON
 * array, a command name followed by a parameter object, and passes it to encode, which appends an
 * empty line as terminator. Any exception while building is printed and turns into a null result,
 * so callers have to check for null before sending.
 */
package com.zaltatec.mobileclient.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchMakerRequest {

    /**
     * Sent as protocol_version in both hello variants; the probe request sends its own number
     * instead.
     */
    static private String protocolVersion = "1.0";

    /**
     * Yields ["request-device-list-v2",{}] with no parameters.
     */
    static byte[] buildDeviceListRequest() {
        // construct command
        try {
            JSONArray listRequest = new JSONArray();
            // command
            listRequest.put("request-device-list-v2");
            // parameters
            listRequest.put(new JSONObject());

            return encode(listRequest);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The options list becomes a JSON array under "options", next to the server id as
     * "vpn_server_id".
     */
    static byte[] buildConnectionRequest(int serverId, List<String> optionsList){
        try {
            JSONArray connectionRequest = new JSONArray();
            connectionRequest.put("request-connection");

            JSONObject params = new JSONObject();
            params.put("vpn_server_id", serverId);

            JSONArray optionsArray = new JSONArray(optionsList);

            params.put("options", optionsArray);
            connectionRequest.put(params);

            return encode(connectionRequest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Acknowledges an incoming message by its uuid.
     */
    static byte[] buildNewMessageReply(Message m)
    {
        try {
            JSONArray delivered = new JSONArray();
            delivered.put("reply-new-message");

            JSONObject parameters = new JSONObject();
            parameters.put("uuid", m.uuid);
            delivered.put(parameters);

            Logger.debug("MatchMakerRequest", "reply-new-message:\n" + delivered.toString(2));
            return encode(delivered);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads target-type, target and remove from the incoming body, whose keys use hyphens, and
     * sends them with underscores; a missing key throws inside and returns null.
     */
    static byte[] buildAssocUpdate(com.zaltatec.mobileclient.model.Message assocUpdateMsg, String assocUpdateUUID)
    {
        try {
            JSONArray cmdAssocUpdate = new JSONArray();
            cmdAssocUpdate.put("assoc-update");

            JSONObject params = new JSONObject();
            params.put("uuid", assocUpdateUUID);
            params.put("target_type", assocUpdateMsg.body.getString("target-type"));
            params.put("target", assocUpdateMsg.body.getString("target"));
            params.put("remove", assocUpdateMsg.body.getBoolean("remove"));

            cmdAssocUpdate.put(params);
            Logger.debug("MatchMakerRequest", "constructReplyAssocUpdate " + cmdAssocUpdate.toString());
            return encode(cmdAssocUpdate);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: buildPong("abc") yields ["pong",{"token":"abc"}] followed by the terminator.
     */
    static byte[] buildPong(String token)
    {
        try {
            JSONArray cmdPong = new JSONArray();
            cmdPong.put("pong");

            JSONObject params = new JSONObject();

            params.put("token", token);

            cmdPong.put(params);
            return encode(cmdPong);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Declares the client as a mobile client in client mode and lists three supported features.
     */
    static byte[] buildHello(String programVersion, String hardwareInfo, String cn){
        try {
            JSONArray hello = new JSONArray();
            hello.put("hello");

            JSONObject params = new JSONObject();

            JSONArray features = new JSONArray();
            features.put("connection_request_v2");
            features.put("layer3");
            features.put("cipher");

            params.put("token_serial", cn);
            params.put("client_type", "mobile");
            params.put("client_mode", "client");
            params.put("hardware_info", hardwareInfo);
            params.put("program_version", programVersion);
            params.put("protocol_version", protocolVersion);
            params.put("features", features);

            hello.put(params);

            return encode(hello);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same hello command as buildHello, but in serialization mode with the token serial, token CN
     * and access code.
     */
    static byte[] buildSerializationHello(String programVersion, String tokenCn, String accessCode, String tokenSerial){
        try {
            JSONArray serializationHello = new JSONArray();
            serializationHello.put("hello");

            JSONObject params = new JSONObject();

            params.put("program_version", programVersion);
            params.put("protocol_version", protocolVersion);
            params.put("client_type", "mobile");
            params.put("client_mode", "serialization");
            params.put("token_serial", tokenSerial);
            params.put("token_cn", tokenCn);
            params.put("access_code", accessCode);

            serializationHello.put(params);

            // The message holds the access code, so its content is not logged
            Logger.debug("MatchMakerRequest", "Serialization message built");
            return encode(serializationHello);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Messages are terminated with an empty line
    private static byte[] encode(JSONArray msg) {
        // The text is turned into bytes with the platform default charset; for example ["pong",{}]
        // becomes the bytes of ["pong",{}]\r\n\r\n.
        return (msg.toString() + "\r\n\r\n").getBytes();
    }

    static byte[] buildProbeRequest()
    {
        try {
            JSONArray delivered = new JSONArray();
            delivered.put("request-probe");

            JSONObject parameters = new JSONObject();
            // The probe request carries its own protocol number rather than the shared
            // protocolVersion.
            parameters.put("protocol_version", 1);
            parameters.put("detected_proxy", "none");

            delivered.put(parameters);
            return encode(delivered);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] buildSendMessage(Message m)
    {
        try {
            JSONArray msgArray = new JSONArray();
            msgArray.put("send-message");

            JSONObject parameters = new JSONObject();
            parameters.put("uuid", m.uuid);
            parameters.put("destination", m.destination);
            parameters.put("data", m.data);
            // The signature key is left out when the message was not signed; encrypted is always
            // sent.
            if (m.signature != null) {
                parameters.put("signature", m.signature);
            }
            parameters.put("encrypted", m.encrypted);

            msgArray.put(parameters);
            Logger.debug("MatchMakerRequest", "send message request:\n" + msgArray.toString(2));
            return encode(msgArray);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Confirms delivery of a message by its uuid, with a different command name than
     * buildNewMessageReply.
     */
    static byte[] buildDeliveredReply(String uuid)
    {
        try {
            JSONArray delivered = new JSONArray();
            delivered.put("reply-delivered-message");

            JSONObject parameters = new JSONObject();
            parameters.put("uuid", uuid);
            delivered.put(parameters);

            Logger.debug("MatchMakerRequest", "reply-delivered-message:\n" + delivered.toString(2));
            return encode(delivered);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
