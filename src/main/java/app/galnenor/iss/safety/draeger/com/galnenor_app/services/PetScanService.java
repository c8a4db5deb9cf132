/*
 * Defines the Petscan operations that ExternalScannerService delegates to. PetScanAutoService
 * implements them through a PetScanReader, and PetScanManualService implements them through
 * BluetoothCommunicationService start intents and broadcasts.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp.BLUETOOTH_STATE;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;

public interface PetScanService {
    BLUETOOTH_STATE getBluetoothState();

    void startBluetoothService(Activity activity, BluetoothDevice device);

    BluetoothBroadcastReceiver createAndRegisterBluetoothReceiver(Activity activity);

    void initPetScan(ExternalScannerService.ExternalScannerDataHandler handler);

    void tryConnectPetScanDevice(Activity activity);

    void disconnectPetScan();

    void unregisterPetScan(ExternalScannerService.ExternalScannerDataHandler handler);

}
