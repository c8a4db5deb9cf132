/*
 * Implements PetScanService by driving BluetoothCommunicationService with start intents that carry
 * "open" true and the device in "btdevice". A connection starts either from the device stored on
 * GalnenorApp or from a device passed in. Results come back as that service's broadcasts, which
 * the receiver built here passes to the handler. Disconnect and unregister do nothing in this
 * variant, and state is only OFF or ON because connection status is not tracked here.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp.BLUETOOTH_STATE;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PetScanManualService implements PetScanService {
      private final BluetoothAdapter bluetoothAdapter;
      private static final Logger LOGGER = LoggerFactory.getLogger(PetScanManualService.class);
      private final GalnenorApp galnenorApp;

      public PetScanManualService(GalnenorApp galnenorApp) {
          this.galnenorApp = galnenorApp;
          final BluetoothManager bluetoothManager = galnenorApp.getSystemService(BluetoothManager.class);
          this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
      }

      public PetScanManualService(GalnenorApp galnenorApp, BluetoothAdapter bluetoothAdapter) {
          this.galnenorApp = galnenorApp;
          this.bluetoothAdapter = bluetoothAdapter;
      }

    @Override
    public void tryConnectPetScanDevice(Activity activity) {
        // Nothing is started when the app holds no device, so the first connection needs
        // startBluetoothService with an explicit device.
        final BluetoothDevice device = galnenorApp.getBluetoothDevice();

        if (device != null) {
            // Each start intent makes the service close any existing socket and connect again.
            Intent btIntent = new Intent(activity, BluetoothCommunicationService.class);
            btIntent.putExtra("open", true);
            btIntent.putExtra("btdevice", device);
            activity.startService(btIntent);
        }
    }

    @Override
    public void disconnectPetScan() {
    }

    @Override
    public void unregisterPetScan(ExternalScannerService.ExternalScannerDataHandler handler) {
    }

    @Override
    public BLUETOOTH_STATE getBluetoothState() {
        if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled())
            return BLUETOOTH_STATE.OFF;

        return BLUETOOTH_STATE.ON;
    }

    @Override
    public void startBluetoothService(Activity activity, BluetoothDevice device) {
        // Builds the same intent as tryConnectPetScanDevice but with the given device; the service
        // records that device on the application object when it receives the intent.
        Intent btIntent = new Intent(activity, BluetoothCommunicationService.class);
        btIntent.putExtra("open", true);
        btIntent.putExtra("btdevice", device);

        activity.startService(btIntent);
        LOGGER.debug("Bluetooth service started");
    }

    @Override
    public BluetoothBroadcastReceiver createAndRegisterBluetoothReceiver(Activity activity) {
        // The activity must also implement ExternalScannerDataHandler, otherwise this cast throws
        // ClassCastException.
        final BluetoothBroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver((ExternalScannerService.ExternalScannerDataHandler) activity);
        final IntentFilter intentFilter = new IntentFilter();
        // Listens for the three actions BluetoothCommunicationService broadcasts, plus adapter
        // state changes.
        intentFilter.addAction(BluetoothCommunicationService.CONNECTION_LOST);
        intentFilter.addAction(BluetoothCommunicationService.CONNECTION_CREATED);
        intentFilter.addAction(BluetoothCommunicationService.DATA_READ);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(bluetoothReceiver, intentFilter);

        return bluetoothReceiver;
    }

    @Override
    public void initPetScan(ExternalScannerService.ExternalScannerDataHandler handler) {
        // The handler must be an Activity here, because it is used to start the service.
        tryConnectPetScanDevice((Activity) handler);
    }
}
