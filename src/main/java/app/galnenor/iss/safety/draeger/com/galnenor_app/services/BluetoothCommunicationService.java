/*
 * Runs an Android service that opens an RFCOMM socket to a Bluetooth scanner device handed in by
 * intent and turns its text stream into broadcasts. onStartCommand either records the device and
 * calls openSocket, or tears everything down. openSocket first calls closeEverything, then runs
 * ConnectRunnable on its own thread; that runnable connects and, on success, starts an InputReader
 * on a second thread that uses the same socket. Status goes out as CONNECTION_CREATED and
 * CONNECTION_LOST broadcasts, and each parsed tag goes out as a DATA_READ broadcast with a "data"
 * extra. The connector, connectorThread and inputThread fields are shared between the main thread
 * and these worker threads.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service manages RFID detection thru external bluetooth RFID scanner
 */
public class BluetoothCommunicationService extends Service {
    /**
     * Broadcast action sent once the socket connects; PetScanManualService registers its receiver
     * for this action and the two below.
     */
    public static final String CONNECTION_CREATED = "CONNECTION_CREATED";
    public static final String CONNECTION_LOST = "CONNECTION_LOST";
    /**
     * Broadcast action carrying one parsed tag in the "data" extra.
     */
    public static final String DATA_READ = "DATA_READ";
    private static final Logger LOGGER = LoggerFactory.getLogger(BluetoothCommunicationService.class);
    /**
     * Holds the current connection attempt; its cancel closes the socket that the reader thread
     * also reads from.
     */
    private ConnectRunnable connector;
    private Thread inputThread;
    private Thread connectorThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("BLUETOOTH - starting service");
        // A null intent arrives when the system restarts a sticky service; nothing is reopened
        // then, and the service simply stays started.
        if (intent == null) return START_STICKY;

        // A missing "open" extra counts as true, so only an explicit false closes the connection.
        boolean open = intent.getBooleanExtra("open", true);
        if (open) {
            BluetoothDevice device = IntentCompatEx.getParcelableExtra(intent, "btdevice", BluetoothDevice.class);
            if (device == null) {
                LOGGER.error("BLUETOOTH - missing btdevice extra");
                // Without a device there is nothing to connect to, so the service stops and asks
                // not to be restarted.
                stopSelf();
                return START_NOT_STICKY;
            }
            final GalnenorApp application = (GalnenorApp) getApplication();
            application.setBluetoothDevice(device);
            openSocket(device);
        } else {
            closeEverything();
            stopSelf();
        }

        return START_STICKY;
    }

    private void openSocket(BluetoothDevice device) {
        LOGGER.debug("BLUETOOTH - opening");
        // Closing first makes each open replace any earlier connection instead of running two
        // sockets to the device.
        closeEverything();

        connector = new ConnectRunnable(device);
        connectorThread = new Thread(connector);
        connectorThread.start();
    }

    private void closeEverything() {
        if (connector != null) {
            // Closing the socket is what ends a read blocked in InputReader, because interrupt
            // alone does not unblock a socket read; the reader then takes its IOException path.
            connector.cancel();
            connector = null;
        }
        if (inputThread != null) {
            inputThread.interrupt();
            // Clearing inputThread before the old reader fails lets that reader see it is no
            // longer current, so it will not stop the service.
            inputThread = null;
        }
        if (connectorThread != null) {
            connectorThread.interrupt();
            connectorThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        closeEverything();
        super.onDestroy();
    }

    /**
     * Reads the socket on its own thread and publishes tags until the thread is interrupted, the
     * Petscan setting is 0, or a read fails.
     */
    class InputReader implements Runnable {
        private final BluetoothSocket socket;

        public InputReader(BluetoothSocket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream inputStream = this.socket.getInputStream();

                byte[] buffer = new byte[1024];  // buffer store for the stream
                StringBuilder stringBuilder = new StringBuilder();

                // Keep listening to the InputStream until interrupted, disabled or an exception occurs
                int len;
                while (!Thread.currentThread().isInterrupted()) {

                    GalnenorApp application = (GalnenorApp) getApplication();

                    // The setting is checked on each pass of the loop, so turning Petscan off
                    // closes the socket and ends the reader before its next read.
                    if (application.getSystemInfo().getUsePetscan() == 0) {
                        this.cancel();
                        return;
                    }

                    len = inputStream.read(buffer);

                    // A negative count means end of stream; it is treated like a read failure so
                    // that the same disconnect path runs.
                    if (len < 0)
                        throw new IOException("stream closed");
                    // Bytes are decoded as US-ASCII and accumulated, since one message may arrive
                    // over several reads.
                    stringBuilder.append(new String(Arrays.copyOfRange(buffer, 0, len), StandardCharsets.US_ASCII));

                    if (stringBuilder.length() < 31)//not enough buffer to have one complete line
                        continue;
                    int eol = stringBuilder.indexOf("*");

                    String line;

                    // Only a '*' past index 1 yields a line: the first character is dropped and
                    // the text up to the '*' is kept. For example, with 31 or more characters
                    // buffered, a buffer starting "Xabc 12345*" gives "abc 12345", and its last
                    // space-separated token "12345" is published.
                    if (eol > 1) {
                        line = stringBuilder.substring(1, eol);
                        LOGGER.debug("output - {}", line);
                        int spaceIndex = line.lastIndexOf(" ");
                        if (spaceIndex >= 0)
                            line = line.substring(spaceIndex + 1);
                        this.publishRFID(line);
                    }
                    // The whole buffer is cleared after each parse attempt, including anything
                    // after the '*' and any buffer without a usable '*'.
                    stringBuilder.setLength(0);
                }
            } catch (IOException e) {
                LOGGER.error("BLUETOOTH - exception while reading input (device disconnected?)", e);
                sendBroadcast(new Intent(CONNECTION_LOST));
                // Only the current reader stops the service; a reader replaced through
                // closeEverything finds inputThread changed and exits without stopping the newer
                // connection.
                if (BluetoothCommunicationService.this.inputThread == Thread.currentThread())
                    stopSelf();
            }
        }

        /**
         * Closes the socket and reports CONNECTION_LOST; run reaches this when the Petscan setting
         * is 0.
         */
        public void cancel() {
            try {
                this.socket.close();
            } catch (IOException e) {
                LOGGER.info(e.getMessage());
            }
            sendBroadcast(new Intent(CONNECTION_LOST));
        }

        public void publishRFID(String rfid) {
            Intent dataReadIntent = new Intent(DATA_READ);
            dataReadIntent.putExtra("data", rfid);
            sendBroadcast(dataReadIntent);
        }
    }

    /**
     * Creates the socket in the constructor, on the calling thread, and connects on its own thread
     * because connect blocks.
     */
    class ConnectRunnable implements Runnable {
        private BluetoothSocket socket;

        public ConnectRunnable(BluetoothDevice device) {
            try {
                // createRfcommSocket is looked up by reflection and called with channel 1; any
                // reflection failure leaves socket null, which run reports as a lost connection.
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                this.socket = (BluetoothSocket) m.invoke(device, 1);
            } catch (NoSuchMethodException e) {
                LOGGER.error("BLUETOOTH - createRfcommSocket method not found", e);
                socket = null;
            } catch (IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                LOGGER.error("BLUETOOTH - could not create bluetooth socket", e);
                socket = null;
            }
        }

        @Override
        public void run() {
            if (socket == null) {
                sendBroadcast(new Intent(CONNECTION_LOST));
                stopSelf();
                return;
            }

            try {
                this.socket.connect();
            } catch (IOException e) {
                LOGGER.error("BLUETOOTH - could not connect to socket", e);
                // A failed connect closes the socket, reports the loss and stops the service, so
                // no reader is started.
                this.closeSocket(this.socket);
                sendBroadcast(new Intent(CONNECTION_LOST));
                stopSelf();

                return;
            }

            sendBroadcast(new Intent(CONNECTION_CREATED));

            // The reader gets this same socket object, so cancel on this runnable also ends that
            // reader's reads.
            startListeningForInput(this.socket);

        }

        private void startListeningForInput(BluetoothSocket s) {
            InputReader inputReader = new InputReader(s);
            // Written from this worker thread, while closeEverything reads and clears it on the
            // main thread.
            BluetoothCommunicationService.this.inputThread = new Thread(inputReader);
            BluetoothCommunicationService.this.inputThread.start();
        }

        private void closeSocket(BluetoothSocket s) {
            try {
                s.close();
            } catch (IOException e) {
                LOGGER.debug("BLUETOOTH - could not close existing socket", e);
            }
        }

        public void cancel() {
            if (socket != null)
                this.closeSocket(socket);
        }


    }
}
