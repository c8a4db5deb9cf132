/*
 * Connects a Bluetooth tag reader through the ReaderInterface library and forwards each tag id it
 * reads to a registered handler. init must run first: it stores the handler, which must also be
 * the Activity, makes this object the library's callback target, asks for missing permissions and
 * starts a device search. tryConnectPetScanDevice connects only to the paired device whose MAC is
 * in the app's system info, after copying that MAC into the default preferences. Connection
 * callbacks clear the connecting flag, post events to the app and stop or restart the search;
 * unregister detaches it all again.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.content.pm.PackageManager;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionCreatedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.BluetoothConnectionLostEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.BluetoothService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;

import com.bellavex.v8msdk.ReaderInterface;
import com.bellavex.v8msdk.ScanResult;
import com.bellavex.v8msdk.V8mBluetoothError;
import com.bellavex.v8msdk.V8mConnectionError;
import com.bellavex.v8msdk.V8mDeviceUpdateStatus;
import com.bellavex.v8msdk.V8mDisconnectionCause;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PetScanReader implements ReaderInterface.ReaderInterfaceCallbacks {
    private static final Logger LOGGER = LoggerFactory.getLogger(PetScanReader.class);
    /**
     * Passed with the permission request so the activity can tell which request its result belongs
     * to.
     */
    private static final int PERMISSION_REQUEST_CODE = 1802;

    private final GalnenorApp app;
    private final BluetoothService bluetoothService;
    private final ReaderInterface reader;
    private ExternalScannerService.ExternalScannerDataHandler dataHandler;
    /**
     * Set by connect() and cleared by connected() or connectionError(), so no second attempt
     * starts while one is pending.
     */
    private boolean connecting;
    /**
     * Comes from the handler cast in registerHandler; serves as the connect context, the event
     * source and the UI thread target.
     */
    private Activity activity;

    /**
     * The reader gets no callbacks here; they are attached only when a handler is registered.
     */
    public PetScanReader(GalnenorApp app) {
        this.app = app;
        reader = new ReaderInterface();
        bluetoothService = new BluetoothService(app.getApplicationContext());
    }

    /**
     * Unregisters callbacks for current activity and handler.
     */
    public void unregister() {
        // Once callbacks and handler are cleared, startSearchDevices does nothing, and a scan
        // still queued on the UI thread finds no handler and is dropped.
        this.bluetoothService.stopSearchDevices();
        this.dataHandler = null;
        this.activity = null;
        this.reader.setCallbacks(null);
    }

    public void init(ExternalScannerService.ExternalScannerDataHandler handler) {
        // Registration must come first, since checkPermissions uses the activity set there.
        registerHandler(handler);
        checkPermissions(activity);
        startSearchDevices();
    }

    private void registerHandler(ExternalScannerService.ExternalScannerDataHandler handler) {
        this.reader.setCallbacks(this);
        // A handler that is not an Activity makes this cast throw ClassCastException.
        this.activity = (Activity) handler;
        this.dataHandler = handler;
    }

    private boolean isHandlerRegistered() {
        return this.dataHandler != null;
    }

    public void tryConnectPetScanDevice(BluetoothDevice device) {
        if (canConnect(device.getAddress())) {
            connect();
        }
    }

    private boolean canConnect(String address) {
        // The MAC is null-checked before equals, and a device is accepted only when it is the
        // paired one stored in system info.
        return !reader.isConnected()
                && bluetoothService.isBluetoothActive()
                && isHandlerRegistered()
                && !connecting
                && app.getSystemInfo().getBluetoothDeviceMAC() != null
                && app.getSystemInfo().getBluetoothDeviceMAC().equals(address)
                && bluetoothService.checkPairedDevices(address);
    }

    private void connect() {
        // The MAC is written to preferences before connecting so the library finds the current
        // address.
        updateDeviceAddress();
        connecting = true;
        reader.connectToReader(activity, null);
    }

    /**
     * Requests location and Bluetooth permissions if any of them is missing.
     */
    private void checkPermissions(Activity self) {
        if ((self.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (self.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                || (self.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
            final String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
            // Also asks for ACCESS_FINE_LOCATION; the activity receives the outcome with code
            // 1802.
            self.requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    private void updateDeviceAddress() {
        SharedPreferences mPrefs;
        // The reader library (AppPreferences) reads the address from the default preferences.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this.app);
        String mac = app.getSystemInfo().getBluetoothDeviceMAC();
        // apply() saves in the background, but the new value can be read from these preferences at
        // once.
        mPrefs.edit().putString("scan.bt.device.mac", mac).apply();
    }

    public void disconnect() {
        if (reader.isConnected()) reader.disconnectFromReader();
    }

    @Override
    public void btError(V8mBluetoothError bte) {
        LOGGER.error("Bluetooth error: {}", bte);
    }

    @Override
    public void connecting() {
        LOGGER.info("Connecting to device");
    }

    @Override
    public void connectionError(V8mConnectionError e) {
        LOGGER.error("Connection error: {}", e);
        // Clearing the flag lets canConnect pass again once the search finds the device.
        connecting = false;
        startSearchDevices();
    }

    @Override
    public void connected() {
        LOGGER.info("Connected to device");
        connecting = false;
        this.app.processEvent(new BluetoothConnectionCreatedEvent(activity));
        this.bluetoothService.stopSearchDevices();
    }

    @Override
    public void disconnected(V8mDisconnectionCause v8mDisconnectionCause) {
        LOGGER.info("Disconnected from device");
        // The search restarts only if a handler is still registered and the reader reports no
        // connection.
        this.app.processEvent(new BluetoothConnectionLostEvent(activity));
        startSearchDevices();
    }

    /**
     * Update, version, export, battery and feedback callbacks only satisfy
     * ReaderInterfaceCallbacks; connection state and scan results are all this class uses.
     */
    @Override
    public void startUpdate(int i) {
        // empty
    }

    @Override
    public void endUpdate(boolean b, V8mDeviceUpdateStatus v8mDeviceUpdateStatus) {
        // empty
    }

    @Override
    public void scanFailure() {
        // empty
    }

    @Override
    public void scanFeedback(boolean b) {
        // empty
    }

    @Override
    public void version(String s) {
        // empty
    }

    @Override
    public void updateStatus(int i) {
        // empty
    }

    @Override
    public void export(ScanResult scanResult, int i) {
        // empty
    }

    @Override
    public void battery(int i) {
        // empty
    }

    public void startSearchDevices() {
        if (!reader.isConnected() && isHandlerRegistered()) {
            bluetoothService.startSearchDevices();
        }
    }

    @Override
    public void scan(ScanResult scanResult, boolean b) {
        // Only results flagged true with a transponder present are passed on.
        if (scanResult != null && b && scanResult.scan != null && scanResult.scan.xpdr != null) {
            String id = scanResult.scan.xpdr.id;
            activity.runOnUiThread(() -> {
                // The handler is read again on the UI thread, as unregister may have cleared it
                // after posting.
                ExternalScannerService.ExternalScannerDataHandler handler = dataHandler;
                // The trimmed id is sent as a one-element list.
                if (handler != null) handler.handleScannerData(Collections.singletonList(id.trim()));
            });
        }
    }

    public boolean isConnected() {
        return reader.isConnected();
    }
}
