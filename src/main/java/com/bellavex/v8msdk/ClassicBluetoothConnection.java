package com.bellavex.v8msdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Classic bluetooth channel to a reader
 */
class ClassicBluetoothConnection {

    /**
     * Held weakly so this connection does not keep the callback owner alive. Every use re-checks
     * get() because the owner may have been collected.
     */
    private WeakReference<ClassicBluetoothCallbacks> callbacks;              // Callback for received data and changes in channel conditions

    private BluetoothDevice device;                     // Connected bluetooth device
    private BluetoothSocket clientSocket;               // Client socket for bluetooth channel
    private OutputStream writeBuffer;                   // Write channel

    /**
     * Set true only after the socket connects, and cleared on failure or close. write(), close()
     * and the read loop's disconnect report all depend on it.
     */
    private boolean isConnected = false;     // state

    /**
     * Callback for state and data changes on a classic bluetooth channel.
     */
    protected interface ClassicBluetoothCallbacks {
        void classicBtConnected();
        void onClassicBtRead(byte[] readBytes);
        void classicBtDisconnected(String error);
        void classicBtWriteError(String withString);
        void classicBtInitFailed(String withString);
        void classicBtConnectionFailed(String error);
    }


    /**
     * Create a new serial client for the device
     * @param device Connected bluetooth device
     * @param callbacks Callbacks for data/state
     */
    ClassicBluetoothConnection(BluetoothDevice device, ClassicBluetoothCallbacks callbacks) {
        this.device = device;
        this.callbacks = new WeakReference<>(callbacks);
    }

    /**
     * Whether the classic bluetooth channel is currently open.
     */
    boolean isConnected() {
        return isConnected;
    }

    /**
     * Get the address of the connected device
     * @return Device address or null if no device connected
     */
    String getDeviceAddress() {
        if (device != null) return device.getAddress();
        return null;
    }


    /**
     * Initialize the connection to the device. Creates a client socket (up to three attempts)
     * then attempts to open it on a separate thread
     */
    void connect() {
        // An already open channel is left as is, and no callback fires.
        if (isConnected) return;

        // With no device, connect() does nothing and reports nothing.
        if (device != null) {
            // Makes up to three attempts to create the socket and stops at the first success. Each
            // failure fires classicBtInitFailed, so that callback can fire up to three times.
            for (int i=0; i<3; i++) {

                try {
                    // An insecure RFCOMM socket does not require an authenticated link key. The
                    // UUID must match the service the reader advertises.
                    clientSocket = device.createInsecureRfcommSocketToServiceRecord(ReaderInterface.BT_SERVICE_UUID);
                }
                catch (IOException e) {
                    if (callbacks != null && callbacks.get() != null)
                        callbacks.get().classicBtInitFailed(e.getLocalizedMessage());
                    Log.e("V8MDSK", "Can't create Classic Bluetooth socket", e);
                    clientSocket = null;
                    continue;
                }

                break;
            }
            if (clientSocket == null) return;

        } else return;

        // Run socket connection process on worker thread
        new Thread(() -> {

            // Blocking connect and read work run off the caller's thread, under a thread named
            // after the device.
            final BluetoothDevice device = this.device;
            Thread.currentThread().setName("Classic Bluetooth connection to " + device.getName());

            try {
                clientSocket.connect();
                Log.i("V8MDSK", String.format("Classic BT channel with %s (%s) open",
                        device.getName(), device.getAddress()));
                // Set before run() so the read loop reports a disconnect when the channel later
                // drops.
                isConnected = true;

                // Blocks until a read fails. This worker thread ends with it.
                run();  // This blocks until the channel is closed

            } catch (IOException connectException) {
                // A failed connect is reported as classicBtConnectionFailed, never as
                // classicBtDisconnected.
                isConnected = false;
                Log.e("V8MDSK", "Can't connect to device " + device.getName(), connectException);
                if (callbacks != null && callbacks.get() != null)
                    callbacks.get().classicBtConnectionFailed(connectException.getLocalizedMessage());

                // Unable to connect; close the socket and return.
                try {
                    // Releases the socket that failed to connect. A failure here is only logged.
                    clientSocket.close();
                } catch (IOException closeException) {
                    Log.e("V8MDSK", "Can't close socket after connection failed", closeException);
                }
            }
        }).start();

    }

    /**
     * Launch read loop on current thread _after_ the connect process is completed.
     * Will fire a notification to callback when connected and disconnected, and fire data
     * messages when data is received
     */
    private void run() {

        InputStream inputStream;

        // Get the input and output streams
        try {
            // classicBtConnected fires only after both streams exist, so the callback may write
            // immediately.
            inputStream = clientSocket.getInputStream();
            writeBuffer = clientSocket.getOutputStream();

            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtConnected();

        } catch (IOException e) {
            isConnected = false;
            Log.e("V8MDSK", "Couldn't allocate streams for socket to " + device.getName(), e);
            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtConnectionFailed(e.getLocalizedMessage());
            return;
        }

        // The read loop blocks this worker thread
        byte[] readBuffer = new byte[1024];

        // Do the major receive loop here
        //noinspection InfiniteLoopStatement
        while(true) {
            try {
                // Blocks until bytes arrive or the socket fails. Only positive counts are
                // delivered.
                final int bytesRead = inputStream.read(readBuffer);
                if (bytesRead > 0) {
                    // Just worry about posting to handler if getting bytes
                    if (callbacks != null && callbacks.get() != null) {
                        // Copies the data because readBuffer is reused on the next read. One
                        // callback may hold part of a reader message or several messages, up to
                        // 1024 bytes.
                        callbacks.get().onClassicBtRead(Arrays.copyOf(readBuffer, bytesRead));
                    }
                }

            }
            // A read failure means the channel has been closed
            catch (IOException e) {
                Log.i("V8MDSK", "Classic BT channel disconnected from " + device.getName());
                // Reports only while still flagged as connected. close() clears the flag first, so
                // a local close is reported once, by close(), and not again here.
                final boolean wasConnected = isConnected;
                isConnected = false;
                try {
                    clientSocket.close();
                } catch (IOException closeException) {
                    Log.e("V8MDSK", "Can't close socket after channel dropped", closeException);
                }
                if ((callbacks != null && callbacks.get() != null) && wasConnected)
                    callbacks.get().classicBtDisconnected(e.getLocalizedMessage());
                return;
            }
        }

    }

    /**
     * Send data over the open channel
     * @param data Bytes to send
     */
    void write(byte[] data) {
        // Quietly discard any calls to write when the link isn't ready.
        if (!isConnected || data == null || data.length == 0) return;

        // Runs on the caller's thread and blocks until the bytes are flushed.
        try {
            writeBuffer.write(data);
            writeBuffer.flush();
        } catch (IOException e) {
            Log.w("V8MDSK", String.format("Couldn't send %d bytes to %s", data.length, device.getName()), e);
            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtWriteError(e.getLocalizedMessage());
        }
    }


    /**
     * Attempt to cleanly close the classic bluetooth connection to the device.
     */
    void close() {
        // Closing an unconnected channel still notifies classicBtDisconnected, with a message in
        // place of null.
        if (!isConnected) {
            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtDisconnected("Already disconnected.");
            return;
        }
        try {
            // Cleared before closing so the read failure this causes does not report a second
            // disconnect.
            isConnected = false;
            clientSocket.close();
            if (callbacks != null && callbacks.get() != null)
                callbacks.get().classicBtDisconnected(null);

        } catch (IOException e) {  Log.w("V8MDSK", "Couldn't close socket to " + device.getName(), e);
        }
    }

}
