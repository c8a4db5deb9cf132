package com.bellavex.v8msdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Handle recording/reading persistent app preferences
 *
 */
class AppPreferences {

    /**
     * Preference flags
     */
    protected static final String BT_LE_SCAN_SUCCEEDED = "scan.btle.success";

    /**
     * Previously paired bluetooth device id
     */
    protected static final String BT_PAIRED_DEVICE_MAC = "scan.bt.device.mac";


    /*
        Binding to system level preferences
     */

    private SharedPreferences preferences;

    /**
     * Create app preferences store for the given context
     * @param context Context used to open the default shared preferences
     */
    AppPreferences(Context context) {
        // Create settings for this application
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /*
        Custom accessors/mutators
     */

    /**
     * Setter for preference indicating that LE scanning has succeeded on the device.
     * @param succeeded The flag value to set.
     */
    protected void setBtLeScanSucceeded(boolean succeeded) {
        // Writes are silently dropped when no store is open. apply() updates the in-memory value
        // at once and persists it in the background.
        if (preferences != null) {
            preferences.edit().putBoolean(BT_LE_SCAN_SUCCEEDED, succeeded).apply();
        }
    }

    /**
     * Getter for preference indicating that LE scanning has succeeded on the device.
     * Defaults to false.
     * @return boolean value indicating success/failure
     */
    protected boolean btLeScanSucceeded() {
        // Returns false both when the flag was never set and when no store is open.
        return preferences != null && preferences.getBoolean(BT_LE_SCAN_SUCCEEDED, false);
    }

    /**
     * Setter for device mac/address of the last bluetooth device to be successfully paired.
     * @param mac MAC address of the device
     */
    protected void setBtPairedDeviceMac(String mac) {
        // The write is dropped silently when no store is open.
        if (preferences != null) {
            preferences.edit().putString(BT_PAIRED_DEVICE_MAC, mac).apply();
        }
    }

    /**
     * Getter for device mac/address of the last bluetooth device to be successfully paired.
     * @return Mac address of last successfully paired device, or an empty string.
     */
    protected String btPairedDeviceMac() {
        // An empty string means either that no device was recorded or that no store is open.
        return (preferences != null) ? preferences.getString(BT_PAIRED_DEVICE_MAC, "") : "";
    }
}
