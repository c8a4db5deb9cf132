/*
 * Implements PetScanService on top of a PetScanReader, which holds the connection and delivers
 * data. State comes from the adapter and the reader's isConnected; disconnect, unregister and init
 * pass through to the reader. The receiver it registers listens for adapter state changes, found
 * devices and the end of discovery. tryConnectPetScanDevice and startBluetoothService do nothing
 * here, so this variant never starts BluetoothCommunicationService.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.IntentFilter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp.BLUETOOTH_STATE;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PetScanReader;

public class PetScanAutoService implements PetScanService{

    private final PetScanReader petScanReader;
    private final BluetoothAdapter bluetoothAdapter;

    public PetScanAutoService(GalnenorApp app) {
        this.petScanReader = new PetScanReader(app);
        // A device without Bluetooth leaves the adapter null, which getBluetoothState reports as
        // OFF.
        final BluetoothManager bluetoothManager = app.getSystemService(BluetoothManager.class);
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public PetScanAutoService(PetScanReader petScanReader, BluetoothAdapter bluetoothAdapter) {
        this.petScanReader = petScanReader;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    @Override
    public BLUETOOTH_STATE getBluetoothState() {
        // Checks run in order: a missing or disabled adapter gives OFF before the reader is asked,
        // so CONNECTED is reported only while Bluetooth is enabled.
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled())
            return BLUETOOTH_STATE.OFF;

        if (this.petScanReader.isConnected())
            return BLUETOOTH_STATE.CONNECTED;

        return BLUETOOTH_STATE.ON;
    }

    @Override
    public void tryConnectPetScanDevice(Activity activity) {
    }

    @Override
    public void disconnectPetScan() {
        this.petScanReader.disconnect();
    }

    @Override
    public void unregisterPetScan(ExternalScannerService.ExternalScannerDataHandler handler) {
        // The handler argument is unused; the reader unregisters whatever it holds.
        this.petScanReader.unregister();
    }

    @Override
    public BluetoothBroadcastReceiver createAndRegisterBluetoothReceiver(Activity activity) {
        // The receiver gets the reader so discovery results can reach it; the caller owns the
        // returned receiver and must unregister it from the activity.
        final BluetoothBroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver(activity, this.petScanReader);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        activity.registerReceiver(bluetoothReceiver, intentFilter);

        return bluetoothReceiver;
    }

    @Override
    public void initPetScan(ExternalScannerService.ExternalScannerDataHandler handler) {
        petScanReader.init(handler);
    }

    @Override
    public void startBluetoothService(Activity activity, BluetoothDevice device) {
    }
}
