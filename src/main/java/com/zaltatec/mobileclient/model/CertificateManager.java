/*
 * Keeps the device's credentials in two BKS key stores. One is read-only, bundled as an app asset,
 * and holds CA certificates. The other is a per-device file in the app's private files directory
 * that holds the mobile private key with its two-certificate chain, the key certificate, and one
 * trusted certificate per lock under a "lock." alias. The constructor loads the asset store, but
 * the device store exists only after createMobileStore or loadMobileStore, and every accessor of
 * it reads mobileKeyStore, so one of those calls must come first. Store passwords are always run
 * through hashPassword before use, and lock changes stay in memory until a save or
 * resaveMobileStore writes the file.
 */
package com.zaltatec.mobileclient.model;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CertificateManager {
	/**
	 * Filled by setCredentials for createMobileStore; saveMobileStore refills all three from the
	 * loaded store.
	 */
	private X509Certificate mobileCertificate = null;
	private PrivateKey mobilePrivateKey = null;
	private X509Certificate keyCertificate = null;
	/**
	 * Hashed store password wrapped as protection for the private-key entry; null until a store is
	 * created, loaded or saved.
	 */
	private KeyStore.PasswordProtection pinCache = null;

	/**
	 * Unhashed password of the last successful create, load or save, which resaveMobileStore
	 * hashes again.
	 */
	private String password;
	private MobileKey mobileKeyRef;
	private Context context;

	public KeyStore staticKeyStore = null;
	public KeyStore mobileKeyStore = null;


	/**
	 * A failure in loadStaticStore is only logged, so the CA getters then return null rather than
	 * throwing.
	 */
	CertificateManager(MobileKey mobileKey) {
		mobileKeyRef = mobileKey;
		loadStaticStore(mobileKey.getAppContext());
	}


	/**
	 * Reads an entry with the given protection; if the store throws UnsupportedOperationException,
	 * as the default KeyStore implementation does when a password is given for a
	 * trusted-certificate entry, it retries with no protection. Any other exception, or a failure
	 * of the retry, goes to the caller.
	 */
	private KeyStore.Entry getEntryWithFallback(KeyStore ks, String alias, KeyStore.ProtectionParameter protParam) throws Exception {
		try {
			return ks.getEntry(alias, protParam);
		} catch (Exception e) {
			if (e instanceof UnsupportedOperationException) {
				try {
					return ks.getEntry(alias, null);
				} catch (Exception e2) {
					throw e2;
				}
			} else {
				throw e;
			}
		}
	}



	/**
	 * Returns true once the asset loads; the constructor ignores the result, and a store created
	 * but not loaded makes later getCertificate calls throw, which the getters catch.
	 */
	private boolean loadStaticStore(Context appContext) {
		context = appContext;
		boolean ok = false;
		try {
			staticKeyStore = KeyStore.getInstance("BKS");
			InputStream in = appContext.getAssets().open("staticStore.bks");
			staticKeyStore.load(in, null);
			ok = true;
		} catch (Exception e) {
			Logger.error("CertificateManager", "Failed to init: " + e.getMessage());
		}
		return ok;
	}


	/**
	 * Deletes only the file; mobileKeyStore and pinCache keep their old entries, so the getters
	 * still answer from memory.
	 */
	void clearMobileStore() {
		try {
			File file = new File(context.getFilesDir(), "mobileStore.bks");
			if (file.exists()) file.delete();
		} catch (Exception e) {
			Logger.error("CertificateManager", "clearMobileStore fail", e);
		}
	}


	/**
	 * Changes the in-memory store only, and needs a created or loaded store; the file keeps the
	 * entry until the next save or resave.
	 */
	void deleteLockCert(String lockUid) {
		try {
			mobileKeyStore.deleteEntry("lock." + lockUid);
		} catch (KeyStoreException e) {
			Logger.error("CertificateManager", "delLockCert fail", e);
		}
	}


	/**
	 * Stores the certificate as an unprotected trusted entry, replacing any entry at the same
	 * alias: lockUid "A1" is kept under "lock.A1". Like deleteLockCert, it touches memory only.
	 */
	synchronized void putLockCert(String lockUid, Certificate cert) {
		// Trusted entries need no password, so a missing pinCache is only logged and the write
		// goes on.
		if (pinCache == null) Logger.debug("CertificateManager", "putLockCert pinCache null");
		KeyStore.Entry trustEntry = new KeyStore.TrustedCertificateEntry(cert);
		try {
			mobileKeyStore.setEntry("lock." + lockUid, trustEntry, null);
		} catch (KeyStoreException e) {
			Logger.error("CertificateManager", "putLockCert", e);
		}
	}


	/**
	 * Only holds the values for createMobileStore; nothing is written to a store here.
	 */
	public void setCredentials(PrivateKey mobilePrivateKey, X509Certificate mobileCertificate, X509Certificate keyCertificate) {
		this.mobilePrivateKey = mobilePrivateKey;
		this.mobileCertificate = mobileCertificate;
		this.keyCertificate = keyCertificate;
	}

	
	/**
	 * Checks that the file exists, not that it is loaded or that any password fits it.
	 */
	public boolean hasMobileStore(Context appContext) {
		try {
			return new File(appContext.getFilesDir(), "mobileStore.bks").exists();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "Not serialized!");
		}
		return false;
	}


	public boolean isForThisDevice(X509Certificate cert) {
		byte[] bext = cert.getExtensionValue("2.5.29.17");
		// A certificate without the extension is never treated as this device's.
		if (bext == null) return false;
		try {
			ASN1Primitive p = JcaX509ExtensionUtils.parseExtensionValue(bext);
			Logger.debug("CertificateManager", "isForDevice " + p.toString());

			// subject alternative name: sequence -> tagged -> sequence -> tagged -> string
			String tw = "";
			if (p instanceof ASN1Sequence) {
				// Walks the first GeneralName as a tagged otherName, whose content is a sequence;
				// element 1 of that sequence is the tagged value that follows the type identifier.
				ASN1Encodable dval = ((ASN1Sequence) p).getObjectAt(0);
				if (dval instanceof ASN1TaggedObject) {
					p = ((ASN1TaggedObject) dval).getBaseObject().toASN1Primitive();
					if (p instanceof ASN1Sequence) {
						dval = ((ASN1Sequence) p).getObjectAt(1);
						if (dval instanceof ASN1TaggedObject) {
							p = ((ASN1TaggedObject) dval).getBaseObject().toASN1Primitive();
							if (p instanceof DERUTF8String) {
								tw = p.toString();
							}
						}
					}
				}
			}

			// tw is on the left, so a null Android ID gives false rather than an exception.
			if (tw.equals(Settings.Secure.getString(mobileKeyRef.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID))) return true;
		} catch (IOException e) {
			Logger.error("CertificateManager", "isForThisDevice fail", e);
		}
		return false;
	}
	

	/**
	 * Digests the password's default-encoding bytes with SHA-256 and turns the 32 raw bytes back
	 * into a String with the default charset. Every store password passes through this, so any
	 * change makes existing store files unreadable. A null password or a digest failure returns
	 * null, and callers calling toCharArray on that then fail inside their own catch.
	 */
	public String hashPassword(String password) {
		try {
			java.security.MessageDigest dig = java.security.MessageDigest.getInstance("SHA-256");
			byte[] ba = dig.digest(password.getBytes());
			return new String(ba);
		} catch (Exception e) {
			Logger.error("CertificateManager", "Failed to create hash: " + e.getMessage());
		}
		return null;
	}


	/**
	 * Null when the bundled store did not load or lacks "ca_tokens"; a missing entry gives a null
	 * certificate, whose getPublicKey call throws inside the catch.
	 */
	PublicKey getCaTokensPublicKey() {
		PublicKey publicKey = null;
		try {
			publicKey = ((X509Certificate)staticKeyStore.getCertificate("ca_tokens")).getPublicKey();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "Failed to get ca-tokens public key: " + e.getMessage());
		}
		return publicKey;
	}


	/**
	 * Null when the static store did not load or has no "combined_ca_zaltatec" entry.
	 */
	X509Certificate getCombinedCaCertificate() {
		X509Certificate combinedCa = null;
		try {
			combinedCa = (X509Certificate)staticKeyStore.getCertificate("combined_ca_zaltatec");
		} catch (Exception e) {
			Logger.debug("CertificateManager", "Failed to get ca-tokens public key: " + e.getMessage());
		}
		return combinedCa;
	}


	/**
	 * Null when no store is loaded, the alias is absent (getEntry returns null and the next call
	 * throws), or the entry is not a trusted certificate.
	 */
	synchronized X509Certificate getLockCert(String lockId) {
		X509Certificate certificate = null;
		try {
			// pinCache is passed although trusted entries take no password; getEntryWithFallback
			// retries without it when the store refuses one.
			KeyStore.Entry keyEntry = getEntryWithFallback(mobileKeyStore, "lock." + lockId, pinCache);
			KeyStore.TrustedCertificateEntry trustEntry = (KeyStore.TrustedCertificateEntry)keyEntry;
			certificate = (X509Certificate)trustEntry.getTrustedCertificate();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "getLockCert fail" + e.getMessage());
		}
		return certificate;
	}


	/**
	 * Reads the "keycert" entry from the store, not the keyCertificate field; it is null in the
	 * same cases as getLockCert.
	 */
	synchronized X509Certificate getKeyCertificate() {
		X509Certificate certificate = null;
		try {
			KeyStore.Entry keyEntry = getEntryWithFallback(mobileKeyStore, "keycert", pinCache);
			KeyStore.TrustedCertificateEntry trustEntry = (KeyStore.TrustedCertificateEntry)keyEntry;
			certificate = (X509Certificate)trustEntry.getTrustedCertificate();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "Failed to get key certificate: " + e.getMessage());
		}
		return certificate;
	}


	/**
	 * A missing file returns false and leaves mobileKeyStore untouched. The file's integrity is
	 * checked with the hashed storePassword, so a wrong one fails. A failure leaves mobileKeyStore
	 * null, but pinCache may already be replaced.
	 */
	public synchronized boolean loadMobileStore(String storePassword) {
		boolean loaded = false;
		try {
			File storeFile = new File(context.getFilesDir(), "mobileStore.bks");
			if (storeFile.exists()) {
				FileInputStream in = new FileInputStream(storeFile);
				mobileKeyStore = KeyStore.getInstance("BKS");
				// The hash is computed once for entry protection and once for the file check; both
				// must equal what createMobileStore or saveMobileStore wrote.
				pinCache = new KeyStore.PasswordProtection(hashPassword(storePassword).toCharArray());
				mobileKeyStore.load(in, hashPassword(storePassword).toCharArray());
				in.close();
				// Remembered only after a successful load, because resaveMobileStore reuses it.
				password = storePassword;
				loaded = true;
			}
		} catch (Exception e) {
			mobileKeyStore = null;
			Logger.error("CertificateManager", "Failed to load mobile store: " + e.getMessage());
		}
		return loaded;
	}


	/**
	 * Needs a loaded store. It strips the five-character "lock." prefix from matching aliases, so
	 * "lock.A1" gives "A1", and "mobileKey" and "keycert" are skipped.
	 */
	public List<String> getLocks() {
		Vector<String> locks = new Vector<String>();
		try {
			Enumeration<String> aliases = mobileKeyStore.aliases();
			while (aliases.hasMoreElements()) {
				String als = aliases.nextElement();
				if (als.startsWith("lock.")) locks.add(als.substring(5));
			}
		} catch (KeyStoreException e) {
			Logger.error("CertificateManager", "getLocks fail", e);
		}
		return locks;
	}


	/**
	 * Rewrites the store under a new password from the credentials already in it. The three
	 * getters read with the current pinCache, so they must run before pinCache is replaced below,
	 * and any missing credential ends the call with false. Lock entries are kept as they are.
	 */
	synchronized boolean saveMobileStore(String storePassword) {
		mobilePrivateKey = getMobileKey();
		mobileCertificate = getMobileCertificate();
		keyCertificate = getKeyCertificate();
		if (mobilePrivateKey == null || mobileCertificate == null || keyCertificate == null) {
			Logger.error("CertificateManager", "saveMobileStore certs not in store");
			return false;
		}
		boolean saved = false;
		try {
			// The chain holds the mobile certificate first, then the key certificate.
			java.security.cert.Certificate[] chain = new java.security.cert.Certificate[] { mobileCertificate, keyCertificate };
			pinCache = new KeyStore.PasswordProtection(hashPassword(storePassword).toCharArray());
	
			KeyStore.PrivateKeyEntry privateEntry = new KeyStore.PrivateKeyEntry(mobilePrivateKey, chain);
			// Re-adding the entry protects the private key with the new password.
			mobileKeyStore.setEntry("mobileKey", privateEntry, pinCache);
	
			KeyStore.Entry trustEntry = new KeyStore.TrustedCertificateEntry(keyCertificate);
			mobileKeyStore.setEntry("keycert", trustEntry, null);
	
			// MODE_PRIVATE replaces the whole file, so it ends up holding exactly what is in
			// memory, lock entries included.
			FileOutputStream out = context.openFileOutput("mobileStore.bks", Context.MODE_PRIVATE);
			mobileKeyStore.store(out, hashPassword(storePassword).toCharArray());
			out.flush();
			out.close();
			password = storePassword;
			saved = true;
		} catch (Exception e) {
			Logger.error("CertificateManager", "Failed to save certificates: " + e.getMessage());
		}
		return saved;
	}


	/**
	 * Leaf certificate of the "mobileKey" chain; null when no store is loaded, the entry is
	 * missing, or pinCache does not unlock it.
	 */
	public synchronized X509Certificate getMobileCertificate() {
		X509Certificate certificate = null;
		try {
			KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)getEntryWithFallback(mobileKeyStore, "mobileKey", pinCache);
			certificate = (X509Certificate)keyEntry.getCertificate();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "getMobileCertificate Failed to get mobile certificate: " + e.getMessage());
		}
		return certificate;
	}


	/**
	 * Builds a new empty store from the setCredentials values, so setCredentials must run first;
	 * null credentials make the entry constructors throw, and the method returns false.
	 * mobileKeyStore is replaced at once, so a failure still drops any store loaded before, and a
	 * success overwrites any existing file.
	 */
	public synchronized boolean createMobileStore(String storePassword) {
		boolean saved = false;
		try {
			mobileKeyStore = KeyStore.getInstance("BKS");
			mobileKeyStore.load(null, null);
			java.security.cert.Certificate[] chain = new java.security.cert.Certificate[] { mobileCertificate, keyCertificate };
			pinCache = new KeyStore.PasswordProtection(hashPassword(storePassword).toCharArray());

			KeyStore.PrivateKeyEntry privateEntry = new KeyStore.PrivateKeyEntry(mobilePrivateKey, chain);
			mobileKeyStore.setEntry("mobileKey", privateEntry, pinCache);

			KeyStore.Entry trustEntry = new KeyStore.TrustedCertificateEntry(keyCertificate);
			mobileKeyStore.setEntry("keycert", trustEntry, null);

			FileOutputStream out = context.openFileOutput("mobileStore.bks", Context.MODE_PRIVATE);
			mobileKeyStore.store(out, hashPassword(storePassword).toCharArray());
			out.flush();
			out.close();
			password = storePassword;
			saved = true;
		} catch (Exception e) {
			Logger.error("CertificateManager", "Failed to save certificates: " + e.getMessage(), e);
		}
		return saved;
	}


	/**
	 * Same lookup as getMobileCertificate but returns the private key; this entry does need
	 * pinCache to open.
	 */
	synchronized PrivateKey getMobileKey() {
		PrivateKey key = null;
		try {
			KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)getEntryWithFallback(mobileKeyStore, "mobileKey", pinCache);
			key = keyEntry.getPrivateKey();
		} catch (Exception e) {
			Logger.debug("CertificateManager", "getMobileKey Failed to get mobile private key: " + e.getMessage());
		}
		return key;
	}


	/**
	 * Takes the text between the first and second '-' of the subject name: "CN=M-1234-x" gives
	 * "1234". Null when there is no certificate; with no '-', the whole subject name.
	 */
	public String getMobileSerial() {
		String serial = null;
		try {
			X509Certificate cert = getMobileCertificate();
			serial = cert.getSubjectX500Principal().getName();
			String[] parts = serial.split("-");
			serial = parts[1];
		} catch (Exception e) {
			Logger.debug("CertificateManager", "Failed to get mobile serial: " + e.getMessage());
		}
		return serial;
	}


	/**
	 * Returns the hashed password chars, and needs pinCache set by a create, load or save.
	 */
	synchronized char[] getPasswordChars() {
		return pinCache.getPassword();
	}


	/**
	 * The unhashed password, null until a create, load or save succeeds.
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * Writes the in-memory store, lock changes included, back under the remembered password,
	 * leaving pinCache alone. With no password yet, the hash is null, toCharArray throws, and
	 * false is returned.
	 */
	boolean resaveMobileStore() {
		boolean saved = false;
		try {
			FileOutputStream out = context.openFileOutput("mobileStore.bks", Context.MODE_PRIVATE);
			mobileKeyStore.store(out, hashPassword(password).toCharArray());
			out.flush();
			out.close();
			saved = true;
		} catch (Exception e) {
			Logger.error("CertificateManager", "reSaveMobileStore Failed to save certificates: " + e.getMessage());
		}
		return saved;
	}
}
