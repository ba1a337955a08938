/*
 * Reads and writes app settings kept in several private SharedPreferences tables: the last server
 * host and port, an encrypted password with its IV, the developer mode flag and developer
 * addresses, and the root and wizard flags. One process-wide instance holds the Context it was
 * first built with. Every getter reads its table afresh, so a value saved by any setter is seen on
 * the next call. Each value lives in a fixed table under a fixed key, so a setter and its getter
 * must name the same pair.
 */
package com.zaltatec.mobileclient.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Set;

public class AppPreferences {
    private Context context;
    androidx.lifecycle.MutableLiveData<Boolean> developerModeLive = new androidx.lifecycle.MutableLiveData<>();

    private static AppPreferences instance;

    private AppPreferences(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call; later calls ignore their Context argument and return
     * the instance holding the first one.
     */
    public static AppPreferences getInstance(Context context) {
        if(instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Re-reads the flag from developer_table on every call and pushes it into the LiveData, so
     * observers start from the stored value. setValue must run on the main thread.
     */
    public LiveData<Boolean>getDeveloperModeLive() {
        // Load state from saved preferences
        developerModeLive.setValue(context.getSharedPreferences("developer_table", Context.MODE_PRIVATE)
                .getBoolean("developer_mode_enabled", false));
        return developerModeLive;
    }

    public void saveServerAddress(String host, int port) {
        SharedPreferences.Editor editorV2 = context.getSharedPreferences("success_table", Context.MODE_PRIVATE).edit();
        editorV2.putString("host", host);
        editorV2.putInt("port", port);
        // commit writes synchronously, so host and port are on disk together before the method
        // returns, unlike the apply calls elsewhere in this class.
        editorV2.commit();
    }

    public void saveEncryptedPassword(String enc, String ivString) {
        // The IV and the ciphertext go in two separate edits, each applied asynchronously.
        // getFingerprintIv and getEncryptedPassword read them back from the same table.
        context.getSharedPreferences("password_table", Context.MODE_PRIVATE).edit()
                .putString("fingerprint_iv_key", ivString).apply();
        context.getSharedPreferences("password_table", Context.MODE_PRIVATE).edit()
                .putString("encrypted_password_key", enc).apply();
    }

    public void setRootConfirmed(boolean isRootAccepted) {
        context.getSharedPreferences("root_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("root_confirmed", isRootAccepted).apply();
    }

    /**
     * Returns a new list, empty when nothing is stored, so callers can change it without touching
     * the stored set. Element order follows the set's iteration.
     */
    public ArrayList<String> getDeveloperAddresses() {
        Set<String> stringSetDevIp = context.getSharedPreferences("developer_table", Context.MODE_PRIVATE)
                .getStringSet("developer_address_list", null);
        if (stringSetDevIp == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(stringSetDevIp);
    }

    public byte[] getFingerprintIv() {
        return Base64.decode(context.getSharedPreferences("password_table", Context.MODE_PRIVATE)
                .getString("fingerprint_iv_key", ""), Base64.DEFAULT);
    }

    public String getSavedHost() {
        return context.getSharedPreferences("success_table", Context.MODE_PRIVATE).getString("host", null);
    }

    /**
     * Returns 0 when no port was saved, just as getSavedHost returns null in that case.
     */
    public int getSavedPort() {
        return context.getSharedPreferences("success_table", Context.MODE_PRIVATE).getInt("port", 0);
    }

    public String getEncryptedPassword() {
        return context.getSharedPreferences("password_table", Context.MODE_PRIVATE)
                .getString("encrypted_password_key", "");
    }

    public boolean isDeveloperMode() {
       return context.getSharedPreferences("developer_table", Context.MODE_PRIVATE)
                .getBoolean("developer_mode_enabled", false);
    }

    public boolean isRootConfirmed() {
        return context.getSharedPreferences("root_preferences", Context.MODE_PRIVATE)
                .getBoolean("root_confirmed", false);
    }

    /**
     * The first_time key holds true once the wizard has been shown; isWizardShown reads false
     * until this runs.
     */
    public void markWizardShown() {
        context.getSharedPreferences("wizard_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("first_time", true).apply();
    }

    public boolean isWizardShown() {
        return context.getSharedPreferences("wizard_preferences", Context.MODE_PRIVATE)
                .getBoolean("first_time", false);
    }
}
