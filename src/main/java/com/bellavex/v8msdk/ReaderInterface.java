/*
 * Connects to a reader over Bluetooth LE or classic Bluetooth and runs a byte-level request and
 * reply protocol with it through one state machine held in m_state. connectToReader tries classic
 * Bluetooth first when AppPreferences holds a reader address; otherwise it scans for BLE devices
 * and falls back to classic after 10 seconds. Once a channel opens, a 2.5-second watchdog pings
 * the reader, and the first reply whose lead byte is 0x80 marks the link connected. Incoming bytes
 * from either transport go through readValue to the updater, the contact writer or readData, which
 * gathers them in m_buffer and dispatches on the buffer's first byte. After connecting, the code
 * asks for the version, checks the micro app (possibly updating it), then asks for the battery
 * level before going idle. Bluetooth callbacks, Timer tasks and the BLE writer thread all read and
 * change the same fields.
 */
package com.bellavex.v8msdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Establishes and manages the bluetooth connection between the Android device and a reader.
 *
 * An instance of this class is intended to be used application-wide, to ensure a single
 * bluetooth connection.
 */
@SuppressWarnings("WeakerAccess")
public class ReaderInterface implements BluetoothAdapter.LeScanCallback, ClassicBluetoothConnection.ClassicBluetoothCallbacks {
    @SuppressWarnings("ProtectedMemberInFinalClass")
    protected static final UUID BT_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @SuppressWarnings({"ProtectedMemberInFinalClass", "SameParameterValue"})
    protected static final UUID BTLE_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

    /**
     * Narrows each int to a byte, keeping its low eight bits, so table values above 0x7f become
     * negative bytes (0xfe becomes -2); this lets the protocol tables below be written as unsigned
     * hex.
     */
    static byte[] ConvertToByteArray(int[] intArray) {
        byte[] byteArray = new byte[intArray.length];

        for (int i = 0; i < intArray.length; i++)
            byteArray[i] = (byte) intArray[i];

        return byteArray;
    }

    // True if the first `length` bytes of both arrays are equal
    private static boolean CompareArrays(byte[] first, byte[] second, int length) {
        // A length larger than either array yields false rather than an index error; a length of
        // zero yields true.
        if (length > Math.min(first.length, second.length))
            return false;

        for (int i = 0; i < length; i++) {
            if (first[i] != second[i])
                return false;
        }
        return true;
    }

    /**
     * Request frames sent unchanged through writeValue; readerInfo, pingReader, scan and
     * checkMicroApp each send one of them.
     */
    private static byte[] PING_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0xfe, 0x01});
    private static byte[] VERSION_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0x07, 0xfe, 0x01});
    private static byte[] BATTERY_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0x0e, 0xfe, 0x01});
    static byte[] SCAN_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0x08, 0x0f, 0xfe, 0x01});

    @SuppressWarnings("ProtectedMemberInFinalClass")
    protected static byte[] LAST_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0x0f, 0xfe, 0x01});
    /**
     * Body of the contact-read command; readContact wraps it between COMMAND_START_PREFIX_DATA and
     * COMMAND_START_SUFFIX_DATA.
     */
    private static byte[] CONTACT_READ_DATA = ConvertToByteArray(new int[]{0x10, 0x10, 0x7c});

    static byte[] COMMAND_START_PREFIX_DATA = ConvertToByteArray(new int[]{0xfe, 0x00, 0x03});
    static byte[] COMMAND_START_SUFFIX_DATA = ConvertToByteArray(new int[]{0xfe, 0x01});

    private static byte[] CHECK_MICRO_APP_DATA = ConvertToByteArray((new int[]{0xfe, 0x00, 0x04, 0xfe, 0x01}));
    /**
     * Compared with the first five bytes of a message that starts with 0x55; a match makes the
     * sixth byte a trigger-feedback code, otherwise the message is taken as the start of an
     * incoming scan.
     */
    private static byte[] START_SCAN_DATA = ConvertToByteArray(new int[] {0x55, 0x56, 0x38, 0x2c, 0x53});

    private BluetoothAdapter m_bluetoothAdapter;
    /**
     * Set only once the reader answers with a leading 0x80 byte in readValue, not when the
     * Bluetooth link opens; cleared by the disconnection callbacks, by a bad first answer and by
     * disconnectFromReader when no transport exists.
     */
    private boolean m_isConnected = false;
    /**
     * True while a BLE device scan started by startLeConnection is running; onLeScan clears it
     * when it stops the scan at the first matching device.
     */
    private boolean m_isScanning = false;
    private AppPreferences m_preferences;
    /**
     * Held weakly, so every notification checks both the reference and its referent; once the
     * listener is collected, events are dropped without notice.
     */
    private WeakReference<ReaderInterfaceCallbacks> m_callbacks;
    /**
     * Held weakly; it must be an Activity when the device selection dialog is shown, because
     * initiateClassicBtConnection casts it.
     */
    private WeakReference<Context> m_context;
    private BluetoothGatt m_bluetoothGatt;
    private BluetoothGattCharacteristic m_readerCharacteristic;
    private ClassicBluetoothConnection m_classicBluetoothConnection;
    /**
     * m_watchdogTimer runs watchdog every 2.5 seconds while a channel is open; m_connectionTimer
     * bounds a BLE connection attempt to 10 seconds; m_scanTimer and m_contactTimer bound the wait
     * for a scan and for contact data to 21 seconds each.
     */
    private Timer m_watchdogTimer;
    private Timer m_connectionTimer;
    private Timer m_scanTimer;
    private Timer m_contactTimer;
    /**
     * Last version string reported by the reader, set in handleVersion.
     */
    protected String version;
    /**
     * Last percentage computed by handleBattery, always between 0 and 100.
     */
    int batteryLevel;
    /**
     * Protocol phase: watchdog acts only in idle, readValue routes by updatingMicroApp and
     * writingContact, and readData uses it to decide whether a partial message is kept.
     */
    private enum State {idle, pingSent, waitingForVersion, waitingForBattery, waitingForScan, receivingScan, receivingExport, waitingForContact, receivingContact, incomingScan, checkMicroApp, updatingMicroApp, writingContact}
    private State m_state = State.idle;
    private ScanResult m_currentScan;
    /**
     * Pings sent while connected minus lone 0x80 replies received; watchdog disconnects when it
     * reaches 10. Reset to zero when the connection is confirmed.
     */
    private int m_pingCounter = 0;
    /**
     * Counts idle watchdog ticks; every 100th tick requests the battery level instead of pinging.
     */
    private int m_msgCounter = 0;
    /**
     * Bytes of the message being assembled; null means the next chunk starts a new message, and
     * the buffer's first byte decides how readData reads the whole of it.
     */
    private byte[] m_buffer = new byte[0];
    /**
     * Non-null only while a micro app update runs; updateMicroApp creates and clears it.
     */
    private ReaderUpdater m_readerUpdater;
    private ContactUpdater contactUpdater;
    /**
     * BLE writes go one at a time: the writer thread takes a permit before each chunk and
     * onCharacteristicWrite gives it back, so at most one characteristic write is outstanding.
     */
    private Thread m_btLeCharacteristicWriter;
    private BlockingQueue<CharacteristicWriteData> m_btLeCharacteristicWriteQueue;
    private Semaphore m_btLeCharacteristicSemaphore;

    /**
     * One chunk of at most 20 bytes queued by writeValue for the BLE writer thread.
     */
    private static class CharacteristicWriteData {
        protected byte[] data;
    }

    /**
     * Callback interface
     */
    public interface ReaderInterfaceCallbacks {
        /**
         * Called when connecting to the reader
         */
        void connecting();
        /**
         * Called when bluetooth connection is established with the reader
         */
        void connected();
        /**
         * Called when the reader is disconnected from the application
         */
        void disconnected(V8mDisconnectionCause cause);
        /**
         * Called for each scan the reader decodes
         * @param scanResult the current scan decoded by the reader
         * @param lastOfSeries true if contact data is still to be read for this scan
         */
        void scan(ScanResult scanResult, boolean lastOfSeries);
        /**
         * Called with a scan result from the reader's Last Scans export
         * @param scanResult the current scan
         * @param idx the index reported by the reader for this scan
         */
        void export(ScanResult scanResult, int idx);
        /**
         * Called on receiving the internal version number of the reader
         * @param version the version number as a string
         */
        void version(String version);
        /**
         * Called on receiving the battery level, given as a percentage (0 to 100)
         * @param batteryLevel percentage charged
         */
        void battery(int batteryLevel);
        /**
         * Called when a connection error occurs
         * @param error the error encountered
         */
        void connectionError(V8mConnectionError error);
        /**
         * Called when a bluetooth error occurs
         * @param error the error encountered
         */
        void btError(V8mBluetoothError error);
        /**
         * Called when a scan fails (i.e. the reader does not report a complete scan in 21 seconds)
         */
        void scanFailure();
        /**
         * Called when micro app update starts
         * @param maxProgress the number of steps to be completed for the update
         */
        void startUpdate(int maxProgress);
        /**
         * Called to report update status
         * @param progress the number of steps completed for the update
         */
        void updateStatus(int progress);
        /**
         * Called when micro app update ends
         * @param success true if update completed successfully
         * @param status the status code at end of update
         */
        void endUpdate(boolean success, V8mDeviceUpdateStatus status);
        /**
         * Called when the reader trigger has been pressed
         * @param scan true if the press initiated a scan, false if the press ended a scan
         */
        void scanFeedback(boolean scan);
    }

    /**
     * Drives the BLE path: state changes start service discovery or tear the link down, discovery
     * locates the reader characteristic, write acknowledgments free the writer thread, and
     * notifications feed readValue.
     */
    private BluetoothGattCallback m_gattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A drop before the reader ever answered is reported as a connection timeout, a drop
            // after it as an interrupted connection.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (m_isConnected) {
                    m_isConnected = false;
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
                } else if (m_callbacks != null && m_callbacks.get() != null) {
                    m_callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
                }

                // Both the stored GATT object and the one passed in are closed, without closing
                // the same one twice, and the watchdog stops pinging.
                if (m_bluetoothGatt != null) {
                    m_bluetoothGatt.close();
                }
                if (gatt != null && gatt != m_bluetoothGatt) {
                    gatt.close();
                }
                m_bluetoothGatt = null;
                m_readerCharacteristic = null;
                if (m_watchdogTimer != null) {
                    m_watchdogTimer.cancel();
                    m_watchdogTimer = null;
                }
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Services must be discovered before the reader characteristic can be found; if
                // discovery cannot even start, the link is dropped and the failure reported.
                boolean discovering = gatt.discoverServices();
                if (!discovering) {
                    gatt.disconnect();
                    m_isConnected = false;
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().connectionError(
                                V8mConnectionError.bluetoothServicesDiscoveryFailed);
                }
            }
            // Any connection state change discards a partly received message and resets the state
            // to idle and the battery-poll tick count to zero.
            m_msgCounter = 0;
            m_buffer = null;
            setState(State.idle);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Services and characteristics are matched by the first eight hex characters of their
            // lowercase UUID strings; the first match returns early, so reaching the lines after
            // the loops means none was found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().toString().toLowerCase().substring(0, 8).equals("0000ffe0")) {
                        for (BluetoothGattCharacteristic characteristic:service.getCharacteristics()) {
                            if (characteristic.getUuid().toString().toLowerCase().substring(0, 8).equals("0000ffe1")) {
                                m_bluetoothGatt = gatt;
                                m_readerCharacteristic = characteristic;
                                gatt.setCharacteristicNotification(characteristic, true);
                                // The watchdog starts at once and repeats every 2500 ms; its pings
                                // are what draw the reader's first 0x80 reply that confirms the
                                // connection.
                                m_watchdogTimer = new Timer();
                                m_watchdogTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        watchdog();
                                    }
                                }, 0, 2500);
                                Log.i("V8MDSK", String.format("BTLE channel with %s (%s) open.",
                                        gatt.getDevice().getName(),
                                        gatt.getDevice().getAddress()));
                                return;
                            }
                        }
                    }
                }
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().connectionError(V8mConnectionError.bluetoothServiceUnavailable);
                gatt.disconnect();
            } else {
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().connectionError(V8mConnectionError.bluetoothServicesDiscoveryFailed);
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each acknowledged write returns the permit the writer thread took, letting it send
            // the next queued chunk.
            if (m_btLeCharacteristicSemaphore != null)
                m_btLeCharacteristicSemaphore.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications from the reader carry the inbound protocol bytes and take the same
            // path as classic Bluetooth reads.
            byte[] data = characteristic.getValue();
            readValue(data);
        }
    };

    public ReaderInterface() {
        Log.w("V8MDSK", 
                "READER INTERFACE CREATION (more than one occurrence of this message during app lifespan should be investigated.)");
    }

    /**
     * The classic connection object is dropped so a later attempt creates a new one.
     */
    @Override
    public void classicBtInitFailed(String message) {
        if (m_callbacks != null && m_callbacks.get()  != null) {
            m_callbacks.get().connectionError(V8mConnectionError.connectionRefused);
        }
        m_classicBluetoothConnection = null;
    }

    /**
     * With a stored reader address, the failure clears it and falls back to a BLE scan with its
     * own 10-second timer; unlike the timer in connectToReader, this one reports a timeout rather
     * than trying classic Bluetooth again.
     */
    @Override
    public void classicBtConnectionFailed(String message) {
        if (m_preferences == null || m_preferences.btPairedDeviceMac().equals("")) {
            if (m_callbacks != null && m_callbacks.get()  != null) {
                m_callbacks.get().connectionError(V8mConnectionError.connectionRefused);
            }
        } else {
            m_preferences.setBtPairedDeviceMac("");
            startLeConnection();
            Log.i("V8MDSK", "Classic BT connection failed, falling back to BTLE");
            m_connectionTimer = new Timer();
            m_connectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (m_isScanning)
                        m_bluetoothAdapter.stopLeScan(ReaderInterface.this);
                    if (!m_isConnected) {
                        if (m_preferences != null)
                            m_preferences.setBtLeScanSucceeded(false);
                        if (m_bluetoothGatt != null) {
                            m_bluetoothGatt.disconnect();
                            m_bluetoothGatt = null;
                        }
                        m_readerCharacteristic = null;

                        if (m_callbacks != null && m_callbacks.get() != null)
                            m_callbacks.get().connectionError(V8mConnectionError.connectionTimeout);
                    }

                    setState(State.idle);
                }
            }, 10000L);
        }
        m_classicBluetoothConnection = null;
    }

    @Override
    public void classicBtConnected() {
        // The link is open but not yet confirmed; as on the BLE path, the watchdog's pings must
        // draw a 0x80 reply before m_isConnected is set.
        m_msgCounter = 0;
        m_buffer = null;
        setState(State.idle);
        m_watchdogTimer = new Timer();
        m_watchdogTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                watchdog();
            }
        }, 0, 2500);
    }

    @Override
    public void classicBtDisconnected(String message) {
        // Same rule as the BLE disconnect: before confirmation the drop is reported as a refused
        // connection.
        if (m_isConnected) {
            m_isConnected = false;
            if (m_callbacks != null && m_callbacks.get() != null)
                m_callbacks.get().disconnected(V8mDisconnectionCause.connectionInterrupted);
        } else if (m_callbacks != null && m_callbacks.get() != null) {
            m_callbacks.get().connectionError(V8mConnectionError.connectionRefused);
        }

        m_classicBluetoothConnection = null;
        if (m_watchdogTimer != null) {
            m_watchdogTimer.cancel();
            m_watchdogTimer = null;
        }
    }

    @Override
    public void onClassicBtRead(byte[] message) {
        readValue(message);
    }

    @Override
    public void classicBtWriteError(String message) {
        // Ignored
    }

    /**
     * Sets the callbacks to be notified of reader events
     * @param callbacks the {@link ReaderInterfaceCallbacks} interface to use
     */
    public void setCallbacks(ReaderInterfaceCallbacks callbacks) {
        // Replaces any previous listener; only a weak reference is kept, so the caller must hold
        // the callbacks object for as long as events are wanted.
        m_callbacks = new WeakReference<>(callbacks);
    }

    /**
     * Returns true only when a BLE scan was started, the one case for which connectToReader arms
     * its 10-second timer; false covers an existing connection, missing Bluetooth, and the classic
     * path taken when AppPreferences holds a reader address. A disabled adapter is reported
     * through btError(null), but the attempt still goes ahead.
     */
    private boolean startBluetoothInterface(Context context, String qrcodeCharset) {
        if (m_isConnected) return false;

        m_context = new WeakReference<>(context);
        m_preferences = new AppPreferences(context);

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            if (m_callbacks != null && m_callbacks.get() != null)
                m_callbacks.get().btError(V8mBluetoothError.unavailable);
            return false;
        }
        m_bluetoothAdapter = btManager.getAdapter();
        if (m_bluetoothAdapter == null) {
            if (m_callbacks != null && m_callbacks.get() != null)
                m_callbacks.get().btError(V8mBluetoothError.unavailable);
            return false;
        } else if (!m_bluetoothAdapter.isEnabled()) {
            if (m_callbacks != null && m_callbacks.get() != null)
                m_callbacks.get().btError(null);
        }

        if (m_preferences != null) {
            String btPairedDeviceMac = m_preferences.btPairedDeviceMac();
            if (!(btPairedDeviceMac.equals(""))) {
                initiateClassicBtConnection(qrcodeCharset);
                return false;
            } else {
                startLeConnection();
            }
        } else {
            startLeConnection();
        }

        return true;
    }

    /**
     * Replaces any previous writer thread and semaphore, keeps the one queue but empties it, then
     * starts a fresh writer before scanning.
     */
    private void startLeConnection() {
        Log.i("V8MDSK", "Starting BTLE connection");

        if (m_btLeCharacteristicSemaphore != null) {
            m_btLeCharacteristicSemaphore.release();
            m_btLeCharacteristicSemaphore = null;
        }
        // Interrupting ends the old writer: acquire and take both throw InterruptedException,
        // which leaves its loop.
        if (m_btLeCharacteristicWriter != null) {
            m_btLeCharacteristicWriter.interrupt();
            m_btLeCharacteristicWriter = null;
        }
        if (m_btLeCharacteristicWriteQueue != null) {
            m_btLeCharacteristicWriteQueue.clear();
        } else {
            m_btLeCharacteristicWriteQueue = new LinkedBlockingQueue<>();
        }

        m_btLeCharacteristicSemaphore = new Semaphore(1);
        // Loops until interrupted: takes a permit, then the next chunk, and writes it; the permit
        // comes back only through onCharacteristicWrite, so a second chunk waits until the first
        // is acknowledged. It reads m_readerCharacteristic and m_bluetoothGatt at write time,
        // which onServicesDiscovered sets.
        m_btLeCharacteristicWriter = new Thread(() -> {
            try {
                while (true) {
                    m_btLeCharacteristicSemaphore.acquire();
                    CharacteristicWriteData toWrite = m_btLeCharacteristicWriteQueue.take();
                    if (m_readerCharacteristic.setValue(toWrite.data)) {
                        if (!m_bluetoothGatt.writeCharacteristic(m_readerCharacteristic)) {
                            Log.e("V8MDSK", String.format(
                                    "Error writing %d bytes to reader, disconnecting.",
                                    toWrite.data.length));
                            // A rejected write disconnects and reports a communication error; the
                            // GATT disconnection callback then clears the connection fields.
                            disconnectFromReader();
                            if (m_callbacks != null && m_callbacks.get() != null)
                                m_callbacks.get().disconnected(V8mDisconnectionCause.communicationError);
                        }
                    } else {
                        Log.e("V8MDSK", String.format("Could not prepare %d bytes to be sent to reader.", toWrite.data.length));
                    }
                }
            } catch (InterruptedException e) {
                Log.i("V8MDSK", "BTLE writer interrupted.");
            }
        });
        m_btLeCharacteristicWriter.start();

        m_isScanning = true;
        m_bluetoothAdapter.startLeScan(this);
    }

    /**
     * Every advertisement is logged; the first whose name contains one of the fixed substrings
     * stops the scan and opens a GATT connection with autoConnect set. Unnamed devices are
     * ignored.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] advertising) {
        String advertisingName = device.getName();
        Log.i("V8MDSK", String.format("BTLE device advertised: %s (%s)",
                advertisingName != null ? advertisingName : "(unnamed)",
                device.getAddress()));
        if (advertisingName == null) return;
        if (advertisingName.contains("CC41-A") ||
                advertisingName.contains("REALTRACE") ||
                advertisingName.contains("V8-BT4") ||
                advertisingName.contains("RT-BT4") ||
                advertisingName.contains("RT250-BT4")) {
            Log.i("V8MDSK", String.format("Found BTLE device: %s (address: %s)",
                    advertisingName, device.getAddress()));
            if (m_isScanning) {
                m_isScanning = false;
                m_bluetoothAdapter.stopLeScan(ReaderInterface.this);
                // Without a live context the GATT connection cannot be opened, which is reported
                // as a discovery failure.
                if (m_context != null && m_context.get() != null) {
                    device.connectGatt(m_context.get(), true, m_gattCallbacks);
                } else {
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().connectionError(
                                V8mConnectionError.bluetoothServicesDiscoveryFailed);
                }
            }
        }
    }

    /**
     * Looks for a bonded device whose upper-cased address equals the stored address, so the stored
     * value must be upper case to match. With no match, including an empty stored address, a
     * DeviceListDialog lets the user pick a device; it is built on the UI thread, and only while
     * both callbacks and context are alive, otherwise nothing further happens.
     */
    private void initiateClassicBtConnection(String qrcodeCharset) {
        Log.i("V8MDSK", "Starting Classic BT connection");
        Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter.getBondedDevices();
        String btPairedDeviceMac = m_preferences != null ? m_preferences.btPairedDeviceMac() : null;

        BluetoothDevice candidate = null;
        if (pairedDevices.size() > 0 && btPairedDeviceMac != null) {
            // Do we have a known candidate device?
            for (BluetoothDevice device : pairedDevices) {
                String addr = device.getAddress();
                if (addr != null &&
                        btPairedDeviceMac.equals(device.getAddress().toUpperCase())) {
                    candidate = device;
                    Log.i("V8MDSK", String.format("Candidate paired device: %s (address: %s)",
                            candidate.getName(), addr));
                    break;
                }
            }
        }
        if (candidate != null) {
            startClassicBtConnection(candidate);
        } else {
            if (m_callbacks != null && m_callbacks.get() != null && m_context != null &&
                    m_context.get() != null) {
                Context ctxt = m_context.get();
                ((Activity)ctxt).runOnUiThread(() -> {
                    DeviceListDialog dialog = new DeviceListDialog(ctxt, m_bluetoothAdapter, qrcodeCharset,
                            device -> {
                                Log.i("V8MDSK", String.format("User selected device: %s", device.getName()));
                                m_bluetoothAdapter.cancelDiscovery();
                                startClassicBtConnection(device);
                            },
                            () -> {
                                m_bluetoothAdapter.cancelDiscovery();
                                if (m_callbacks != null && m_callbacks.get() != null)
                                    m_callbacks.get().disconnected(V8mDisconnectionCause.bluetoothStatusChanged);
                                m_classicBluetoothConnection = null;
                            });
                    dialog.show();
                });
            }
        }
    }

    /**
     * Results arrive through this class's ClassicBluetoothCallbacks methods, since it passes
     * itself as the listener.
     */
    private void startClassicBtConnection(BluetoothDevice btDevice) {
        m_classicBluetoothConnection = new ClassicBluetoothConnection(btDevice, this);
        m_classicBluetoothConnection.connect();
    }

    // Called on every 'read' from any interface, for both BTLE notifications and Classic BT
    private void readValue(byte[] data) {
        // Null or empty reads are ignored.
        if (data == null || data.length < 1) {
            return;
        }
        // Until confirmation, the only accepted answer has 0x80 as its first byte, the reply to
        // the watchdog's pings; anything else tears down both transports and timers and reports
        // badAnswer.
        if (!m_isConnected) {
            if ((data[0] & 0xFF) != 0x80) {
                if (m_bluetoothGatt != null) {
                    m_bluetoothGatt.disconnect();
                    m_bluetoothGatt = null;
                }
                if (m_classicBluetoothConnection != null) {
                    m_classicBluetoothConnection.close();
                    m_classicBluetoothConnection = null;
                }
                if (m_watchdogTimer != null) {
                    m_watchdogTimer.cancel();
                    m_watchdogTimer = null;
                }
                if (m_connectionTimer != null) {
                    m_connectionTimer.cancel();
                    m_connectionTimer = null;
                }
                setState(State.idle);
                m_isConnected = false;
                m_isScanning = false;
                m_buffer = null;

                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().connectionError(V8mConnectionError.badAnswer);
            } else {
                // Confirmation starts the startup sequence: connected is reported, the version is
                // requested, handleVersion (or the 0x7f case) then checks the micro app, and that
                // check leads to the battery request.
                Log.i("V8MDSK", "Reader Interface: connection established");
                m_isConnected = true;
                // Now that reader is connected, record MAC address of Classic BT connection
                // so that subsequent connections can go straight there
                if (m_preferences != null) {
                    // A BLE connection clears the stored address, so the next connectToReader
                    // scans for BLE again rather than going to classic Bluetooth.
                    if (m_classicBluetoothConnection != null &&
                            m_classicBluetoothConnection.getDeviceAddress() != null &&
                            m_classicBluetoothConnection.isConnected()) {
                        m_preferences.setBtPairedDeviceMac(m_classicBluetoothConnection.getDeviceAddress());
                    } else {
                        m_preferences.setBtPairedDeviceMac("");
                    }
                }

                setState(State.idle);

                m_pingCounter = 0;
                m_msgCounter = 0;
                if (m_connectionTimer != null) {
                    m_connectionTimer.cancel();
                    m_connectionTimer = null;
                }
                if (m_callbacks != null && m_callbacks.get() != null) {
                    m_callbacks.get().connected();
                }
                // The state must be set before readerInfo, which picks the request from it.
                setState(State.waitingForVersion);
                readerInfo();
            }
        } else {
            // During an update or a contact write, every read goes to that component instead of
            // readData.
            if (m_state == State.updatingMicroApp) {
                updateMicroApp(data);
            } else if (m_state == State.writingContact) {
                if (contactUpdater != null)
                    contactUpdater.handleMessage(data);
            } else
                readData(data);
        }
    }

    /**
     * Splits data into chunks of at most 20 bytes and sends them on whichever transport is open,
     * preferring BLE. For 45 bytes the loop runs i = 0 to 2 and sends 20, 20 and 5 bytes; for
     * exactly 40 bytes the third pass finds nothing left and breaks. With no open transport the
     * data is dropped without error. BLE chunks are only queued, so the method returns before they
     * are written.
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    void writeValue(byte[] data) {
        if (data.length == 0) {
            // No data to send, nothing to do
            return;
        }

        boolean btLe;
        if (m_bluetoothGatt != null && m_readerCharacteristic != null) {
            btLe = true;
        } else if (m_classicBluetoothConnection != null && m_classicBluetoothConnection.isConnected()) {
            btLe = false;
        } else {
            return;
        }

        // Data is sent in chunks of at most 20 bytes
        for (int i = 0; i < data.length / 20 + 1; i++) {
            if (data.length - i * 20 == 0) break;
            byte[] sent = new byte[Math.min(20, data.length - i * 20)];
            System.arraycopy(data, i * 20, sent, 0, Math.min(20, data.length - i * 20));

            if (btLe) {
                CharacteristicWriteData toQueue = new CharacteristicWriteData();
                toQueue.data = sent;
                m_btLeCharacteristicWriteQueue.offer(toQueue);
            } else {
                m_classicBluetoothConnection.write(sent);
            }
        }
    }

    /**
     * True if connected to a reader. False otherwise.
     */
    public boolean isConnected() {
        return m_isConnected;
    }

    /**
     * Only entries into idle are logged, and not when leaving or entering pingSent, so the regular
     * ping round trip stays out of the log.
     */
    private void setState(State state) {
        if (state != State.pingSent && m_state != State.pingSent)
            if (state == State.idle)
                Log.i("V8MDSK", String.format("State changed to: %s", state));
        m_state = state;
    }

    /**
     * Parses m_buffer once enough bytes have arrived for the current receiving state; while it is
     * still short, the buffer is kept and the next read appends to it.
     */
    private void handleData() {
        if (m_state == State.receivingExport) {
            // An export record is 37 bytes. Its index is the decimal text of buffer bytes 1 to 4,
            // and bytes 6 to 35 become a 31-byte scan block whose last byte stays zero, just long
            // enough for handleIncomingScan. Integer.valueOf throws NumberFormatException if those
            // four bytes are not digits.
            if (m_buffer.length >= 37) {
                byte[] uid_temp = new byte[37];
                System.arraycopy(m_buffer, 1, uid_temp, 0, 36);
                uid_temp[4] = 0;

                byte[] data_temp = new byte[31];
                System.arraycopy(m_buffer, 6, data_temp, 0, 30);
                m_currentScan = handleIncomingScan(data_temp);
                if (m_currentScan != null) {
                    int idx = Integer.valueOf(new String(uid_temp).substring(0, 4));
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().export(m_currentScan, idx);
                }
                // Bytes beyond one record stay as the start of the next, with the state still
                // receivingExport; the next read appends to them and readData dispatches on their
                // first byte, so each call consumes one record.
                if (m_buffer.length > 37) {
                    byte[] tmp = new byte[m_buffer.length - 37];
                    System.arraycopy(m_buffer, 37, tmp, 0, tmp.length);
                    m_buffer = tmp;
                } else {
                    setState(State.idle);
                    m_buffer = null;
                }
            }
        } else if (m_state == State.receivingScan || m_state == State.incomingScan) {
            // A direct scan reply needs 9 bytes and an unsolicited scan 31; the scan timer is
            // cancelled once either is parsed.
            if (m_state == State.receivingScan) {
                if (m_buffer.length < 9) return;
                m_currentScan = handleReceivedScan();
                m_buffer = null;
            } else {
                if (m_buffer.length < 31) return;
                m_currentScan = handleIncomingScan(null);
                m_buffer = null;
            }
            if (m_scanTimer != null) {
                m_scanTimer.cancel();
                m_scanTimer = null;
            }

            // A scan with a transponder is reported with lastOfSeries true and contact data is
            // requested; otherwise the scan counts as failed.
            if (m_currentScan == null || m_currentScan.scan == null
                    || m_currentScan.scan.xpdr == null) {
                setState(State.idle);
                m_buffer = null;
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().scanFailure();
            } else {
                setState(State.waitingForContact);
                m_buffer = null;
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().scan(m_currentScan, true);
                readContact();
            }
        } else if (m_state == State.receivingContact) {
            // Contact data needs 25 bytes; the same scan is then reported again with lastOfSeries
            // false and its contact attached.
            if (m_buffer.length >= 25) {
                m_currentScan.contact = handleContact();
                m_buffer = null;
                setState(State.idle);
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().scan(m_currentScan, false);
            }
        }
    }

    // Appends incoming data to m_buffer and dispatches on its first byte
    private void readData(byte[] data) {
        // A null buffer means this chunk starts a message; only such starts are logged, and ping
        // replies are left out.
        if (m_buffer == null && (data[0] & 0xFF) != 0x80) {
            Log.i("V8MDSK", String.format("Incoming %d byte(s) starting with 0x%02x (state: %s)",
                    data.length, data[0], m_state));
        }

        if (m_buffer != null) {
            // Later chunks are appended, and the switch below dispatches again on the first byte
            // of the whole message, so its state change is repeated on every chunk.
            m_buffer = Arrays.copyOf(m_buffer, m_buffer.length + data.length);
            System.arraycopy(data, 0, m_buffer, m_buffer.length - data.length, data.length);
            Log.i("V8MDSK", String.format("Received next block of data. New size = %d. State = %s", m_buffer.length, m_state));
        } else {
            m_buffer = data;
        }

        switch (m_buffer[0] & 0xFF) {
            case 0x80:
                // A lone 0x80 byte answers a ping, lowering m_pingCounter by one and closing the
                // message.
                if (m_state == State.pingSent) setState(State.idle);
                if (m_buffer.length == 1) {
                    m_pingCounter--;
                    m_buffer = null;
                }
                break;
            case 0xaa: // Last read export
                setState(State.receivingExport);
                break;
            case 0x8f: // Scan
                setState(State.receivingScan);
                break;
            case 0x88: // Incoming scan
                // A 0x88 message starts a scan only when one was requested; otherwise the check
                // after the switch discards it.
                if (m_state == State.waitingForScan) {
                    setState(State.receivingScan);
                }
                break;
            case 0x55: // Trigger feedback or incoming scan
                // The trigger message is recognised only once at least six bytes are present; a
                // shorter or non-matching 0x55 message is treated as an unsolicited scan. A press
                // restarts the 21-second scan timer just as scan() does, and a release is ignored
                // while contact data is awaited.
                if (m_buffer.length >= 6 && CompareArrays(m_buffer, START_SCAN_DATA, START_SCAN_DATA.length)) {
                    switch (m_buffer[5]) {
                        case 0x42: // Start scan
                            setState(State.waitingForScan);
                            if (m_scanTimer != null) {
                                m_scanTimer.cancel();
                                m_scanTimer = null;
                            }
                            m_scanTimer = new Timer();
                            m_scanTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (m_state == State.waitingForScan) {
                                        setState(State.idle);
                                        if (m_callbacks != null && m_callbacks.get() != null)
                                            m_callbacks.get().scanFailure();
                                    }
                                    m_scanTimer = null;
                                }
                            }, 21000L);
                            if (m_callbacks != null && m_callbacks.get() != null) {
                                m_callbacks.get().scanFeedback(true);
                            }
                            break;
                        case 0x45:
                            if (m_state != State.waitingForContact) {
                                setState(State.idle);
                                if (m_callbacks != null && m_callbacks.get() != null) {
                                    m_callbacks.get().scanFeedback(false);
                                }
                            }
                            break;
                    }
                    m_buffer = null;
                } else {
                    setState(State.incomingScan);
                }
                break;
            case 0x7e:
                // 0x7e answers a scan or contact request without data: a pending scan fails, and a
                // pending contact read ends by reporting the scan without contact.
                if (m_state == State.waitingForScan) {
                    setState(State.idle);
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().scanFailure();
                } else if (m_state == State.waitingForContact) {
                    if (m_contactTimer != null) {
                        m_contactTimer.cancel();
                        m_contactTimer = null;
                    }
                    setState(State.idle);
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().scan(m_currentScan, false);
                }
                m_buffer = null;
                break;
            case 0x8e: // Battery level
                handleBattery();
                break;
            case 0x87:
                handleVersion();
                break;
            case 0x7f:
                // The effect of 0x7f depends on the state: during the micro app check it starts an
                // update, during the version request the version is reported as the text
                // "Connected" and the micro app check follows, and during the battery request the
                // startup sequence ends in idle.
                if (m_state == State.checkMicroApp) {
                    updateMicroApp(data);
                } else if (m_state == State.waitingForVersion) {
                    Log.w("V8MDSK", "This reader does not report version.");
                    if (m_callbacks != null && m_callbacks.get() != null) {
                        m_callbacks.get().version("Connected");
                    }
                    m_buffer = null;
                    checkMicroApp();
                } else if (m_state == State.waitingForBattery) {
                    Log.w("V8MDSK", "This reader does not report battery level.");
                    m_buffer = null;
                    setState(State.idle);
                }
                break;
            case 0x84: // Micro app check
                // A reply whose second and third bytes are 0x00 and 0x01 moves on to the battery
                // request; any other reply of three or more bytes hands the chunk to
                // updateMicroApp, which starts an update. Shorter replies are only logged and stay
                // buffered.
                if (m_buffer.length >= 3) {
                    if (m_buffer[1] == 0x00 && m_buffer[2] == 0x01) {
                        setState(State.waitingForBattery);
                        readerInfo();
                    } else {
                        updateMicroApp(data);
                    }
                } else {
                    Log.w("V8MDSK", String.format("Received Micro App check response while in %s state", m_state));
                }
                break;
            case 0x10: // Contact
                setState(State.receivingContact);
                break;
            default:
                Log.i("V8MDSK", String.format("Unexpected data received when %s : 0x%02X", m_state, data[0]));
                m_buffer = null;
                break;
        }
        // Multi-byte messages are parsed when a receiving state is active; in waitingForVersion
        // and checkMicroApp the partial reply is kept for the next read, and in any other state it
        // is discarded.
        if (m_buffer != null && m_buffer.length > 1) {
            if (m_state == State.receivingExport || m_state == State.receivingScan
                    || m_state == State.incomingScan || m_state == State.receivingContact) {
                handleData();
            } else if (!(m_state == State.waitingForVersion || m_state == State.checkMicroApp)) {
                m_buffer = null;
            }
        }
    }

    /**
     * Every outcome leads to the battery request in waitingForBattery: when the updater reports
     * its end through the handler, when starting fails, or when no callbacks or context are left
     * to start with. While the updater exists, the state is updatingMicroApp, so readValue routes
     * all reads here.
     */
    private void updateMicroApp(byte[] data) {
        if (m_readerUpdater != null) {
            m_readerUpdater.handleMessage(data, (success, message) -> {
                if (m_callbacks != null && m_callbacks.get() != null)
                    m_callbacks.get().endUpdate(success, message);
                m_readerUpdater = null;
                m_buffer = null;
                setState(State.waitingForBattery);
                readerInfo();
            });
        } else if (m_callbacks != null && m_callbacks.get() != null && m_context != null &&
                m_context.get() != null) {
            m_readerUpdater = new ReaderUpdater(m_context.get(), this);
            setState(State.updatingMicroApp);
            if (!m_readerUpdater.startUpdate(m_callbacks)) {
                m_callbacks.get().endUpdate(false, V8mDeviceUpdateStatus.initializationError);
                m_readerUpdater = null;
                m_buffer = null;
                setState(State.waitingForBattery);
                readerInfo();
            }
        } else {
            Log.w("V8MDSK", "Cannot check for micro app version, callbacks are null");
            m_readerUpdater = null;
            m_buffer = null;
            setState(State.waitingForBattery);
            readerInfo();
        }
    }

    /**
     * Parses a text-form scan of at least 31 bytes: bytes 1 to 7 are decoded by
     * Transponder.decode_type, and bytes 9 up to the last six form the id, so a 31-byte block
     * yields a 16-character id. With no argument it reads m_buffer; shorter data yields an empty
     * ScanResult. Bytes become text with the platform default charset.
     */
    private ScanResult handleIncomingScan(byte[] data) {
        if (data == null)
            data = m_buffer;
        if (data == null || data.length < 31)
            return new ScanResult();

        byte xpdr_type = Transponder.decode_type(new String(Arrays.copyOfRange(data, 1, 8)));
        String xpdr_id = new String(Arrays.copyOfRange(data, 9, data.length - 6));

        Scan scan = new Scan();
        Transponder xpdr = new Transponder();
        xpdr.id = xpdr_id;
        xpdr.type = xpdr_type;
        scan.xpdr = xpdr;

        ScanResult r = new ScanResult();
        r.scan = scan;

        return r;
    }

    // Call the overload with test_data to handle this data, not m_buffer
    @SuppressWarnings("SameReturnValue")
    private ScanResult handleReceivedScan() {
        return handleReceivedScan(m_buffer);
    }

    /**
     * Parses a binary scan: after the lead byte come the transponder type, a two-byte big-endian
     * value capped at 999, and a five-byte serial number. For bytes 1 to 8 of 0x05, 0x00, 0x2a,
     * 0x01, 0x00, 0x00, 0x00, 0x00 the id is "042 000000000001" with type 5. Data under 9 bytes
     * yields an empty ScanResult.
     */
    ScanResult handleReceivedScan(byte[] test_data) {
        if (test_data == null || test_data.length < 9)
            return new ScanResult();

        byte[] bcd = Arrays.copyOfRange(test_data, 1, 9);

        int year = ((bcd[1] & 0xff) << 8) | (bcd[2] & 0xff);
        if (year > 999) year = 999;
        long serno = 0;
        // Bytes 3 to 7 are read from the highest index down, so bcd[7] ends up most significant.
        for (int i = 0; i <= 4; i++) {
            serno = (serno << 8) | (bcd[7 - i] & 0xff);
        }

        Scan scan = new Scan();
        Transponder xpdr = new Transponder();
        xpdr.id = String.format(Locale.getDefault(), "%03d %012d", year, serno);
        xpdr.type = bcd[0];

        scan.xpdr = xpdr;
        ScanResult r = new ScanResult();
        r.scan = scan;

        return r;
    }

    /**
     * Decodes everything after the lead byte; it also clears the buffer and the state itself,
     * which handleData repeats.
     */
    private Contact handleContact() {
        if (m_buffer == null || m_buffer.length < 25) return null;

        Contact contact = Contact.decode(Arrays.copyOfRange(m_buffer, 1, m_buffer.length));
        m_buffer = null;
        setState(State.idle);
        return contact;
    }

    /**
     * The reply is complete only when its last byte is 0x00; until then the buffer is left to
     * grow, which readData allows in waitingForVersion. The version is the text after the lead
     * byte, with one long model name shortened, and reporting it starts the micro app check.
     */
    private void handleVersion() {
        if (m_buffer == null || m_buffer.length < 2) return;
        if (m_buffer[m_buffer.length - 1] != 0x00) return;
        m_buffer[m_buffer.length - 1] = 0x00;
        version = new String(m_buffer).substring(1).replace("REALTRACE RT100 MOBILE", "RT100-M");
        if (m_callbacks != null && m_callbacks.get() != null)
            m_callbacks.get().version(version);
        m_buffer = null;

        checkMicroApp();
    }

    /**
     * Scales the third byte to a percentage with 134 as full: a raw 67 gives 50, and a raw 200
     * gives 149, capped to 100. Reporting it ends the startup sequence or a periodic poll in idle.
     */
    private void handleBattery() {
        if (m_buffer == null || m_buffer.length < 3) return;

        batteryLevel = Math.min(100, (int) ((m_buffer[2] & 0xFF) / 134D * 100));
        if (m_callbacks != null && m_callbacks.get() != null)
            m_callbacks.get().battery(batteryLevel);

        m_buffer = null;
        setState(State.idle);
    }

    /**
     * Does nothing outside idle, so it never interrupts a scan, contact read, update or startup
     * step. Ten net unanswered pings disconnect; otherwise every 100th idle tick, about every 250
     * seconds if the link stays idle, requests the battery level and the other ticks ping.
     */
    private void watchdog() {
        if (m_state != State.idle) return;

        if (m_pingCounter >= 10) {
            disconnectFromReader();
        } else {
            m_msgCounter++;
            if (m_msgCounter % 100 == 0) {
                setState(State.waitingForBattery);
                readerInfo();
            } else {
                pingReader();
            }
        }
    }

    /**
     * Starts the connection with the reader.
     *
     * Results of the connection attempt are reported via the callbacks.
     * @param activity the UI context within which the connection is to be attempted
     * @param qrcodeCharset passed to the device selection dialog shown when no paired reader is known
     */
    public void connectToReader(Activity activity, String qrcodeCharset) {
        // Does nothing when already connected. A pending connection timer is cancelled first, so
        // an older attempt cannot fall back to classic Bluetooth during this one.
        if (m_isConnected) return;

        if (m_callbacks != null && m_callbacks.get() != null)
            m_callbacks.get().connecting();

        if (m_connectionTimer != null) {
            m_connectionTimer.cancel();
            m_connectionTimer = null;
        }
        if (startBluetoothInterface(activity, qrcodeCharset)) {
            m_connectionTimer = new Timer();
            // If the BLE attempt is not confirmed after 10 seconds, the scan is stopped, BLE is
            // marked as failed in AppPreferences, any GATT link is dropped and classic Bluetooth
            // is tried, which shows the device list when no reader address is stored.
            m_connectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (m_isScanning)
                        m_bluetoothAdapter.stopLeScan(ReaderInterface.this);
                    if (!m_isConnected) {
                        if (m_preferences != null)
                            m_preferences.setBtLeScanSucceeded(false);
                        if (m_bluetoothGatt != null) {
                            m_bluetoothGatt.disconnect();
                            m_bluetoothGatt = null;
                        }
                        m_readerCharacteristic = null;
                        initiateClassicBtConnection(qrcodeCharset);
                    }

                    setState(State.idle);
                }
            }, 10000L);
        }
    }

    /**
     * Disconnects the application from the reader.
     */
    public void disconnectFromReader() {
        // Only starts the disconnection; the connection flag and callbacks are updated by
        // onConnectionStateChange or classicBtDisconnected. With neither transport present, the
        // flags are reset here directly.
        if (m_bluetoothGatt != null) {
            //noinspection MissingPermission
            m_bluetoothGatt.disconnect();
        } else if (m_classicBluetoothConnection != null) {
            m_classicBluetoothConnection.close();
        } else {
            m_isConnected = false;
            setState(State.idle);
        }
    }

    /**
     * Sends the request that matches the current state, version or battery; in any other state, or
     * without an open channel, nothing is sent.
     */
    private void readerInfo() {
        if ((m_classicBluetoothConnection != null && m_classicBluetoothConnection.isConnected())
                || (m_bluetoothGatt != null && m_readerCharacteristic != null)) {
            switch (m_state) {
                case waitingForVersion:
                    writeValue(VERSION_DATA);
                    break;
                case waitingForBattery:
                    writeValue(BATTERY_DATA);
                    break;
            }
        }
    }

    /**
     * The state is set before writing so readData interprets the reader's reply as a micro app
     * check result.
     */
    private void checkMicroApp() {
        setState(State.checkMicroApp);
        writeValue(CHECK_MICRO_APP_DATA);
    }

    /**
     * Before confirmation, pings are sent on every call and not counted; after it, they are sent
     * only from idle, and each is counted until a lone 0x80 reply takes it back.
     */
    private void pingReader() {
        if (m_isConnected) {
            if (m_state == State.idle) {
                m_pingCounter++;
                setState(State.pingSent);
                writeValue(PING_DATA);
            }
        } else {
            writeValue(PING_DATA);
        }
    }

    /**
     * Triggers a scan.
     */
    public void scan() {
        // A scan can start from idle or while a ping is outstanding; any other state reports
        // failure at once. The 21-second timer fails the scan only if no reply has moved the state
        // away from waitingForScan.
        if (m_state == State.idle || m_state == State.pingSent) {
            setState(State.waitingForScan);
            writeValue(SCAN_DATA);
            if (m_scanTimer != null) {
                m_scanTimer.cancel();
                m_scanTimer = null;
            }
            m_scanTimer = new Timer();
            m_scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (m_state == State.waitingForScan) {
                        setState(State.idle);
                        if (m_callbacks != null && m_callbacks.get() != null)
                            m_callbacks.get().scanFailure();
                    }
                    m_scanTimer = null;
                }
            }, 21000L);
        } else {
            if (m_callbacks != null && m_callbacks.get() != null)
                m_callbacks.get().scanFailure();
        }
    }

    /**
     * Joins prefix, body and suffix into one 8-byte frame (3 + 3 + 2) and starts a 21-second
     * timer; if no contact data arrives in time, the scan is reported with lastOfSeries false and
     * no contact.
     */
    private void readContact() {
        byte[] data = new byte[(COMMAND_START_PREFIX_DATA.length
                + CONTACT_READ_DATA.length + COMMAND_START_SUFFIX_DATA.length)];
        System.arraycopy(COMMAND_START_PREFIX_DATA, 0, data, 0,
                COMMAND_START_PREFIX_DATA.length);
        System.arraycopy(CONTACT_READ_DATA, 0, data,
                COMMAND_START_PREFIX_DATA.length, CONTACT_READ_DATA.length);
        System.arraycopy(COMMAND_START_SUFFIX_DATA, 0, data,
                (COMMAND_START_PREFIX_DATA.length
                        + CONTACT_READ_DATA.length), COMMAND_START_SUFFIX_DATA.length);
        writeValue(data);

        if (m_contactTimer != null) {
            m_contactTimer.cancel();
            m_contactTimer = null;
        }
        m_contactTimer = new Timer();
        m_contactTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_state == State.waitingForContact) {
                    setState(State.idle);
                    if (m_callbacks != null && m_callbacks.get() != null)
                        m_callbacks.get().scan(m_currentScan, false);
                }
                m_contactTimer = null;
            }
        }, 21000L);
    }

    /**
     * Transfers contact data to the reader.
     *
     * @param firstName the data to be recorded in the first name field
     * @param lastName the data to be recorded in the last name field
     * @param handler a handler to report the completion status of the transfer
     * @param writerAddress if not null, the bluetooth address of the reader the update is targetted
     */
    public void writeContact(String firstName, String lastName,
                             ContactUpdater.UpdaterCompletionHandler handler,
                             String writerAddress) {
        // Empty strings replace null names. A null encoding is reported as badData without
        // touching the state. Otherwise writingContact routes every read to the ContactUpdater and
        // keeps the watchdog from pinging until the handler returns the state to idle; this object
        // is passed as the writer, and writerAddress is handed on unchanged.
        byte[] content = Contact.encode(lastName != null ? lastName : "",
                firstName != null ? firstName : "");
        if (content == null) {
            if (handler != null)
                handler.execute(false, V8mContactStatus.badData);
            return;
        }

        setState(State.writingContact);
        contactUpdater = new ContactUpdater(content);

        contactUpdater.startUpdate((success, status) -> {
            if (handler != null)
                handler.execute(success, status);
            contactUpdater = null;
            setState(State.idle);
        }, this, writerAddress);
    }
}
