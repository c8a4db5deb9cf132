/*
 * Routes Bluetooth adapter, discovery and custom scanner broadcasts to the right target. The first
 * constructor serves an activity that searches for PetScan devices and leaves dataHandler null.
 * The second serves a scanner data handler that must itself be an Activity and leaves
 * petScanReader null. onReceive matches the intent action: scanner data goes to the handler,
 * connection and state changes go to the application as events, and discovery results drive the
 * reader's search and connection attempts.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.receivers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionCreatedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionLostEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothStateChangedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PetScanReader;

import java.util.Collections;

/**
 * Receiver for Bluetooth and external scanner broadcasts.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final GalnenorApp application;
    private ExternalScannerService.ExternalScannerDataHandler dataHandler;
    private PetScanReader petScanReader;

    public BluetoothBroadcastReceiver(Activity activity, PetScanReader petScanReader) {
        this.activity = activity;
        this.petScanReader = petScanReader;
        this.application = (GalnenorApp) activity.getApplication();
    }

    public BluetoothBroadcastReceiver(ExternalScannerService.ExternalScannerDataHandler dataHandler) {
        this.dataHandler = dataHandler;
        // The handler is cast to Activity, so passing a handler that is not an Activity throws a
        // ClassCastException.
        this.activity = (Activity) dataHandler;
        this.application = (GalnenorApp) activity.getApplication();
    }

    /**
     * Handle the broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("DATA_READ")) {
            // The single "data" string is wrapped in a one-element list to fit the handler's
            // list-based method.
            dataHandler.handleScannerData(Collections.singletonList(intent.getStringExtra("data")));
        } else if (intent.getAction().equals("CONNECTION_CREATED")) {
            application.processEvent(new BluetoothConnectionCreatedEvent(activity));
        } else if (intent.getAction().equals("CONNECTION_LOST")) {
            application.processEvent(new BluetoothConnectionLostEvent(activity));
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            application.processEvent(new BluetoothStateChangedEvent(activity));
            // The reader is null when the receiver was built from a data handler, so state changes
            // then only raise the event.
            if(petScanReader != null){
                petScanReader.startSearchDevices();
            }
        } else if(intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
            // Restarting the search when discovery ends keeps looking for devices until a
            // connection is made or the receiver stops getting broadcasts.
            petScanReader.startSearchDevices();
        } else if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND)){
            BluetoothDevice device = IntentCompatEx.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            if(device != null){
                // Every discovered device is passed to the reader, which decides whether to
                // connect to it.
                petScanReader.tryConnectPetScanDevice(device);
            }
        }
    }
}
