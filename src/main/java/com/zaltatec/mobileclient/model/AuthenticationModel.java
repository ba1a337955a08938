/*
 * Guards the password-protected certificate store and an optional biometric shortcut for its
 * password. On API 23 and later the constructor prepares an AES/CBC/PKCS7 cipher whose key lives
 * in the Android keystore and can only be used after user authentication. Callers pick a direction
 * with initFingerprintCipher, mark the cipher pending once the user has authenticated, then call
 * encryptAndStore or decryptStoredPassword, each of which uses up the pending flag. Ciphertext and
 * IV are kept in AppPreferences. Password checks and store creation go to CertificateManager and
 * publish their outcome through authResult.
 */
package com.zaltatec.mobileclient.model;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.LiveData;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AuthenticationModel {

    /**
     * Keystore alias of the AES key used to encrypt the saved password.
     */
    static final String KEY_NAME = "fp_password_key";

    private Cipher cipher;
    private KeyGenerator keyGenerator;

    private boolean encryptMode;
    /**
     * True only between user authentication and the next encrypt or decrypt; both operations clear
     * it, so each authentication permits one cipher operation.
     */
    private boolean cipherPending;
    /**
     * Set to false when the key is found permanently invalidated or the saved password is cleared.
     */
    private boolean keyValid = false;

    private KeyStore keyStore;

    private androidx.lifecycle.MutableLiveData<Boolean> authResult;

    private AppPreferences cipherStorage;
    private CertificateManager storage;
    private PasswdManager passwordSender;

    private boolean authenticated = false;
    private boolean serializationNeeded = false;

    private MobileKey app;

    AuthenticationModel(MobileKey app) {
        this.app = app;

        this.storage = new CertificateManager(app);
        this.passwordSender = new PasswdManager(this);
        this.cipherStorage = AppPreferences.getInstance(this.app.getAppContext());

        authResult = new androidx.lifecycle.MutableLiveData<Boolean>();
        // postValue delivers false asynchronously, so observers start out seeing an
        // unauthenticated state.
        authResult.postValue(false);

        // Below API 23 keyStore, keyGenerator and cipher stay null, which isSavedPasswordSupported
        // reports as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }

            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }

            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }
        }
    }

    public MobileKey getApp() {
        return app;
    }

    /**
     * Generates a 256-bit AES key under keyName for encryption and decryption that can only be
     * used after user authentication. On API 24 and later it can also be made invalid when new
     * biometrics are enrolled. Every checked failure becomes a RuntimeException.
     */
    @TargetApi(23)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // Loading with null initialises the Android keystore, which must happen before keys
            // are generated or read.
            keyStore.load(null);

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setKeySize(256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the store with the password, posts the outcome to authResult and returns it;
     * synchronized with createMobileStore so the two never interleave.
     */
    public synchronized boolean verifyPassword(String password) {
        boolean result = this.getStorage().loadMobileStore(password);
        authResult.postValue(result);
        return result;
    }


    /**
     * Encryption lets the cipher choose a fresh IV, while decryption must reuse the IV saved with
     * the ciphertext in preferences. Returns false only when the key was permanently invalidated,
     * for example after new biometric enrolment, and marks keyValid false; every other failure
     * throws.
     */
    @TargetApi(23)
    private boolean initCipher(Cipher cipher, String keyName, boolean encryptMode) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            // Recorded before init, so the requested direction is kept even if init fails.
            this.encryptMode = encryptMode;

            if(encryptMode) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            else {
                byte[] iv = cipherStorage.getFingerprintIv();

                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
            return true;
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (CertificateException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (UnrecoverableKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidKeyException e) {
            if (e instanceof KeyPermanentlyInvalidatedException) {
                keyValid = false;
                return false;
            }

            throw new RuntimeException("Failed to init Cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    public boolean initFingerprintCipher(boolean encryptMode) {
        return this.initCipher(cipher, KEY_NAME, encryptMode);
    }

    public CertificateManager getStorage() {
        return storage;
    }

    /**
     * A key that cannot be read is treated like a missing one, so a fresh key is made. After a new
     * key is created, the saved password is cleared through encryptAndStore(""), because
     * ciphertext from the old key cannot be decrypted with the new one.
     */
    public void ensureFingerprintKey(boolean triggerNewEntry) {
        try {
            Key  key = null;

            keyStore.load(null);

            try {
                key = keyStore.getKey(KEY_NAME, null);
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            }

            if(triggerNewEntry || key == null) {
                createKey(KEY_NAME, true);
                encryptAndStore("");
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean createMobileStore(String password) {
        boolean result = this.getStorage().createMobileStore(password);
        authResult.postValue(result);
        return result;
    }

    public Cipher getCipher() {
        return this.cipher;
    }

    /**
     * An empty string clears the stored ciphertext and IV and marks the key invalid. Otherwise it
     * encrypts only when the cipher is pending, in encrypt mode and present. Ciphertext and IV are
     * both stored as Base64 so decryption can rebuild the IvParameterSpec. Crypto errors are
     * printed and nothing is saved.
     */
    public void encryptAndStore(String plainText) {
        if(plainText.isEmpty()) {
            cipherStorage.saveEncryptedPassword("", "");
            keyValid = false;
            return;
        }

        if(cipherPending && encryptMode && cipher != null) {
            // Cleared before doFinal, so a failed attempt still uses up the authentication.
            cipherPending = false;

            try {
                byte[] encrypted = Base64.encode(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
                // The IV is read after doFinal from the same cipher that chose it during init.
                cipherStorage.saveEncryptedPassword(new String(encrypted), Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }
    }

    public void setKeyValid(boolean valid) {
        keyValid = valid;
    }

    public LiveData<Boolean> getAuthResult() {
        return authResult;
    }

    public void setCipherPending(boolean pending) {
        this.cipherPending = pending;
    }

    public void setEncryptMode(boolean encryptMode) {
        this.encryptMode = encryptMode;
    }

    public boolean isKeyValid() {
        return keyValid;
    }

    public void setAuthenticated(boolean auth) {
        authenticated = auth;
    }

    public boolean isCipherPending() {
        return cipherPending;
    }

    public boolean isEncryptMode() {
        return encryptMode;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setSerializationNeeded(boolean needed) {
        serializationNeeded = needed;
    }

    public String getSavedPassword() {
        return cipherStorage.getEncryptedPassword();
    }

    /**
     * The cipher exists only on API 23 and later.
     */
    public boolean isSavedPasswordSupported() {
        return cipher != null;
    }

    public PasswdManager getPasswordSender() {
        return passwordSender;
    }

    /**
     * Returns the plaintext only when a pending cipher was set up for decryption, with the stored
     * IV, through initFingerprintCipher(false). In any other state, or if decryption fails, it
     * returns an empty string.
     */
    public String decryptStoredPassword() {
        if(cipherPending && !encryptMode && cipher != null) {
            cipherPending = false;

            // Decodes the Base64 text that encryptAndStore saved.
            byte[] decoded = Base64.decode(cipherStorage.getEncryptedPassword().getBytes(), Base64.DEFAULT);
            Log.d("CIPHERTEXT DECODED: ", Arrays.toString(decoded));
            try {
                byte[] decrypted = cipher.doFinal(decoded);
                return new String(decrypted);
            }
            catch (BadPaddingException e) {
                Log.e("AuthenticationModel", "Failed to encrypt the data with the generated key." + e.getMessage());
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e) {
                Log.e("AuthenticationModel", "Failed to encrypt the data with the generated key." + e.getMessage());
                e.printStackTrace();
            }
        }

        return new String();
    }
}
