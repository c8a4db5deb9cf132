/*
 * Wraps the device's BluetoothAdapter for listing bonded devices and for starting or stopping
 * discovery. Both constructors allow a null adapter; every method then answers as if Bluetooth
 * were off or no devices were paired. Methods that touch paired devices or discovery first check
 * the BLUETOOTH_CONNECT or BLUETOOTH_SCAN runtime permission, and they do nothing or return an
 * empty set when it is not granted.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.Context.BLUETOOTH_SERVICE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BluetoothService.class);
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;

    public BluetoothService(Context context) {
        // Keeping the application context rather than the caller's context means the service holds
        // no reference to an activity.
        Context appcontext = context.getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) appcontext.getSystemService(BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        this.context = appcontext;
    }

    /**
     * Takes a ready adapter, which may be null, and uses the activity as the context for
     * permission checks.
     */
    public BluetoothService(BluetoothAdapter bluetoothAdapter, Activity context) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.context = context;
    }

    public boolean isBluetoothActive() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public Set<BluetoothDevice> getPairedDevices() {
        if (bluetoothAdapter == null) return Collections.emptySet();

        if (ContextCompat.checkSelfPermission(context, BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return Collections.emptySet();
        }
        return bluetoothAdapter.getBondedDevices();
    }

    public Set<String> getPairedDevicesAddresses() {
        final Set<BluetoothDevice> btdevices = getPairedDevices();
        final Set<String> addresses = new HashSet<>();
        // Collects MAC addresses; the empty set returned when permission is missing makes
        // checkPairedDevices answer false.
        for (BluetoothDevice btdevice : btdevices) addresses.add(btdevice.getAddress());
        return addresses;
    }

    public boolean checkPairedDevices(String address) {
        // Null or empty addresses are rejected before any adapter lookup.
        if (address == null || address.isEmpty()) return false;
        return getPairedDevicesAddresses().contains(address);
    }

    public void startSearchDevices() {

        if (ContextCompat.checkSelfPermission(context, BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The isDiscovering check keeps a repeated call from restarting a discovery that is
        // already running.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
            LOGGER.info("PETSCAN - Start searching");
            bluetoothAdapter.startDiscovery();
        }
    }

    public void stopSearchDevices() {

        if (ContextCompat.checkSelfPermission(context, BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Cancelling is attempted only while a discovery is running, so calling this when idle
        // does nothing.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.isDiscovering()) {
            LOGGER.info("PETSCAN - Stop searching");
            bluetoothAdapter.cancelDiscovery();
        }
    }
}
