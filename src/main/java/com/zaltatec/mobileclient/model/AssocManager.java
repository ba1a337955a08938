/*
 * Applies association changes carried by an incoming message and forwards them over the
 * connection. On an add, the lock's certificate is checked and stored, the device is renamed and
 * an initial password is sent; on a removal, the certificate is deleted. In both cases the
 * certificate store is saved before the request goes out tagged with a random UUID. Each forwarded
 * request waits in a pending list until replyAssocUpdate sees that UUID again, answers the
 * original message and drops the entry.
 */
package com.zaltatec.mobileclient.model;

import android.content.res.Resources;

import com.zaltatec.mobileclient.R;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;

public class AssocManager {
    private CertificateManager storage;
    private LockListModel clientManager;
    /**
     * Requests forwarded but not yet confirmed, matched by their uuid; Vector's methods are
     * synchronized.
     */
    private Vector<PendingAssoc> pendingAssocs = new Vector<>();

    class PendingAssoc {
        Message request;
        String uuid;
        PendingAssoc(Message req, String uuid) {
            this.request = req;
            this.uuid = uuid;
        }
    }

    AssocManager(LockListModel clientManager) {
        this.clientManager = clientManager;
        this.storage = clientManager.getMobileKey().getAuthenticationModel().getStorage();
    }

    /**
     * Missing JSON fields or a certificate outside its validity window throw before anything is
     * stored or forwarded. Once storage has changed it is saved at once, so the local store
     * reflects the change even if no reply ever arrives.
     */
    void assocRequest(final Message message) throws CertificateExpiredException, CertificateNotYetValidException, JSONException {
        String target = message.body.getString("target");

        boolean remove = message.body.getBoolean("remove");

        if (!remove) {
            String certificate = message.body.getString("certificate");
            X509Certificate cert = DeviceUtils.certificateFromString(certificate);

            // Throws for an expired or not-yet-valid certificate, so such a certificate is never
            // written to the store.
            cert.checkValidity();

            storage.putLockCert(target, cert);

            storage.resaveMobileStore();

            String targetName = message.body.getString("target-name");
            if (targetName != null) {
                Resources resources = clientManager.getMobileKey().getAppContext().getResources();
                // Shortens display names, e.g. the long lock-name prefix followed by a suffix
                // becomes the short prefix followed by the same suffix; other names are kept as
                // given.
                if (targetName.startsWith(resources.getString(R.string.lock_name_long_prefix)))
                    targetName = targetName.replace(resources.getString(R.string.lock_name_long_prefix), resources.getString(R.string.lock_name_prefix));
                this.clientManager.updateDeviceName(target, targetName);
            }

            // A failed password send is only logged, so the association is still forwarded.
            try {
                this.clientManager.getMobileKey().getAuthenticationModel().getPasswordSender().sendInitialPassword(target);
            }
            catch (CertificateEncodingException | JSONException e) {
                Logger.error("AssocManager", "assocRequest sendPassword", e);
            }

        } else {
            storage.deleteLockCert(target);
            storage.resaveMobileStore();
        }

        String uuid = UUID.randomUUID().toString();
        pendingAssocs.add(new AssocManager.PendingAssoc(message, uuid));
        clientManager.getConnection().sendAssocRequest(message, uuid);
    }

    void replyAssocUpdate(String reply_uuid) throws JSONException {
        for(AssocManager.PendingAssoc pendingAssoc : pendingAssocs)
        {
            // Only the first matching entry is answered; the return straight after remove means
            // the loop never advances over the changed list.
            if(reply_uuid.equals(pendingAssoc.uuid)){
                clientManager.getConnection().sendNewMessageReply(pendingAssoc.request);
                pendingAssocs.remove(pendingAssoc);
                return;
            }
        }
        Logger.error("AssocManager", "replyAssocUpdate unknown uuid");
    }
}
