/*
 * Changes the mobile password on every known lock. It sends a signed change-client-password relay
 * message to each lock and stores the new password locally once a lock acknowledges. Each sent
 * message is kept as a PendingRequest keyed by its message id. onSendMessageReply removes the
 * matching entry, and a PasswordResender posted 20 seconds later resends whatever is still pending
 * while the connection is in VPN mode. Passwords go out only as hashes with a per-lock salt kept
 * in the salt_table preferences.
 */
package com.zaltatec.mobileclient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.Vector;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswdManager {
    /**
     * The oldest request sits at index 0; the resender takes from the front and appends at the
     * back.
     */
    private Vector<PendingRequest> pendingRequests = new Vector<>();

    class PendingRequest {
        String destination;
        JSONObject payload;
        String messageId;

        PendingRequest(String destination_, JSONObject payload_, String messageId_) {
            destination = destination_;
            payload = payload_;
            messageId = messageId_;
        }
    }

    /**
     * Set by changePassword and cleared once the first acknowledged request has stored it.
     */
    private String newPassword;

    public interface PasswordChangeCallback {
        void onDone();
    }

    private PasswordChangeCallback callback;

    private AuthenticationModel app;

    PasswdManager(AuthenticationModel app_) {
        app = app_;
    }

    /**
     * Each run resends only the oldest pending request, under a new message id, moves it to the
     * back and schedules itself again. With nothing pending, or outside VPN mode, it does nothing
     * and the chain ends.
     */
    class PasswordResender implements Runnable {
        @Override
        public void run() {
            if (pendingRequests.size() > 0) {
                MatchMakerConnection connection =
                        app.getApp().getClientManager().getConnection();
                if (connection.mode == MatchMakerConnection.ConnectionMode.VPN) {
                    Logger.debug("PasswdManager", "Resender resend");

                    PendingRequest pendingRequest = pendingRequests.remove(0);
                    try {
                        String sender = IETFUtils.valueToString(new JcaX509CertificateHolder(app.getStorage().getMobileCertificate())
                                .getSubject().getRDNs(BCStyle.CN) [0] .getFirst().getValue());
                        Message message = new Message(pendingRequest.destination, sender,
                                "change-client-password", pendingRequest.payload, false, app.getStorage().getMobileKey());

                        // The re-added entry carries the new message's uuid, so a reply to the
                        // resent message matches, while a late reply to the old id no longer does.
                        pendingRequests.add(new PendingRequest(pendingRequest.destination,
                                pendingRequest.payload, message.uuid));

                        connection.sendRelayMessage(message);
                        app.getApp().getHandler().postDelayed(new PasswdManager.PasswordResender(), 20000);
                    } catch (CertificateEncodingException e) {
                        Logger.error("PasswdManager", "Resender " + e.toString());
                    }
                    return;
                }
            }
            Logger.debug("PasswdManager", "Resender nop");
        }
    }

    /**
     * Hashes the old password (if given) and the new one with the lock's salt, then Base64-encodes
     * the hash bytes. It sends the payload signed with the mobile key, registers it as pending,
     * and starts its own resender chain. With no mobile certificate nothing is sent and no
     * exception is raised.
     */
    private void sendChangePassword(String destination, String oldPassword,
                                    String newPassword)
            throws CertificateEncodingException, JSONException {
        String salt = getSalt(destination);
        X509Certificate cert = app.getStorage().getMobileCertificate();
        if (cert == null)
            Logger.error("PasswdManager", "couldn't get my mobile certificate!");
        else {
            String sender = IETFUtils.valueToString(new JcaX509CertificateHolder(cert)
                    .getSubject().getRDNs(BCStyle.CN) [0] .getFirst().getValue());
            String uuid = UUID.randomUUID().toString();

            JSONObject changePasswordSendPayload = new JSONObject();
            changePasswordSendPayload.put("sender", sender);
            changePasswordSendPayload.put("destination", destination);
            if (oldPassword != null)
                changePasswordSendPayload.put("old",
                        Base64.encodeToString(app.getStorage().hashPassword(
                                oldPassword + salt).getBytes(), android.util.Base64.NO_WRAP));
            changePasswordSendPayload.put("new",
                    Base64.encodeToString(app.getStorage().hashPassword(
                            newPassword + salt).getBytes(), android.util.Base64.NO_WRAP));
            changePasswordSendPayload.put("uuid", uuid);
            Logger.debug("PasswdManager",
                    "sending change-client-password: " + sender + " " + destination);

            Message message = new Message(destination, sender, "change-client-password",
                    changePasswordSendPayload, false, app.getStorage().getMobileKey());
            pendingRequests.add(new PendingRequest(destination, changePasswordSendPayload, message.uuid));

            MatchMakerConnection connection =
                    app.getApp().getClientManager().getConnection();
            connection.sendRelayMessage(message);
            app.getApp().getHandler().postDelayed(new PasswordResender(), 20000);
        }
    }

    String newUuid() {
        return UUID.randomUUID().toString();
    }

    void onChangePasswordReply(Message receivedReply) {
        Logger.debug("PasswdManager", "onReplyChangeClientPassword");
        MatchMakerConnection connection =
                app.getApp().getClientManager().getConnection();
        connection.sendNewMessageReply(receivedReply);
    }

    /**
     * The first matching reply stores newPassword, fires the callback and then clears both, so
     * with several locks later replies only remove their own entries. Breaking right after the
     * removal stops the loop from iterating over the changed Vector.
     */
    public void onSendMessageReply(String messageId) {
        for (PendingRequest i : pendingRequests) {
            if (messageId.equals(i.messageId)) {
                pendingRequests.remove(i);

                if (newPassword != null) {
                    Logger.debug("PasswdManager", "onReplySendMessage store new password");
                    app.getStorage().saveMobileStore(newPassword);
                    callback.onDone();
                    newPassword = null;
                    callback = null;
                }
                break;
            }
        }
    }

    /**
     * With no devices the password is saved and the callback is called at once. Otherwise, a
     * failure to build one lock's message is logged and the remaining locks are still tried.
     */
    public void changePassword(String oldPassword, String newPassword,
                               PasswordChangeCallback callback) {
        this.newPassword = newPassword;
        this.callback = callback;
        if (app.getApp().getClientManager().getDevices() == null ||
            app.getApp().getClientManager().getDevices().size() == 0) {
            Logger.debug("PasswdManager", "changePassword no locks, immediate change");
            app.getStorage().saveMobileStore(newPassword);
            callback.onDone();
        } else {
            Logger.debug("PasswdManager", "changePassword");
            for (LockModel lock: app.getApp().getClientManager().getDevices()) {
                try {
                    sendChangePassword(lock.getDevice().lockCn, oldPassword, newPassword);
                } catch (CertificateEncodingException | JSONException e) {
                    Logger.error("PasswdManager", "changePassword " + lock.getDevice().lockCn, e);
                }
            }
        }
    }

    String hashPassword(String destination) {
        String password = app.getStorage().getPassword();
        String salt = getSalt(destination);
        return Base64.encodeToString(app.getStorage().hashPassword(password + salt).getBytes(),
                android.util.Base64.NO_WRAP);
    }

    /**
     * On first use for a lock CN, creates a random UUID salt and commits it synchronously, so
     * every later hash for that lock uses the same salt.
     */
    String getSalt(String lockCn) {
        SharedPreferences saltTable = app.getApp().getAppContext()
                .getSharedPreferences("salt_table", Context.MODE_PRIVATE);
        String salt;
        if (saltTable.contains(lockCn)) {
            salt = saltTable.getString(lockCn, "");
        } else {
            salt = newUuid();
            saltTable.edit().putString(lockCn, salt).commit();
        }
        return salt;
    }

    /**
     * Sends the currently stored password as the new one, with no old field in the payload.
     */
    void sendInitialPassword(String destination)
            throws CertificateEncodingException, JSONException {
        sendChangePassword(destination, null, app.getStorage().getPassword());
    }   
}
