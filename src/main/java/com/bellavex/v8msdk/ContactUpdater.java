package com.bellavex.v8msdk;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Utility class managing a contact-write operation.
 *
 * @hide
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
class ContactUpdater {

    // Sent between the command prefix and the escaped contact payload.
    private static final byte[] CONTACT_WRITE_DATA =    new byte[]{0x11, 0x10, 0x7c};    // Contact write command bytes

    // Data to write, state of reading to a tag, completionHandler to relay completion messages
    // Contact data to be uploaded to RFID tag
    private byte[] contactData;
    // Buffer of currently received scan bytes
    private byte[] readBuffer = new byte[0];
    // Current state of the updating operation, used to determine how to parse messages from reader
    private UpdateState updateState = UpdateState.starting;
    // Id of the tag to be written, compared with the id of the scanned tag before writing
    private String xpdrId;
    // Timeout timer for the current read/write operation
    private Timer operationTimer;
    // Completion handler to perform at the end of the updating op
    private UpdaterCompletionHandler completionHandler;
    // Reader used for the operation
    private WeakReference<ReaderInterface> reader;

    /**
     * Deliberately Private State machine case values.
     */
    @SuppressWarnings("JavadocReference")
    private enum UpdateState {
        starting, // Init state of the updater, ReaderInterface#writeValue has NOT been called yet
        waitingForScan, // After the scan request has been sent to the device _AND_ before scan data starting with byte 0x88 is received
        finished, // Completion handler/success or failure has been reported
        dataSent // Contact data has been written, waiting for the reader's reply
    }

    /*
        Public facing interface
     */

    /**
     * On completion of a V8M contact write operation, report the result and a status
     */
    @FunctionalInterface
    public interface UpdaterCompletionHandler {
        void execute(boolean success, V8mContactStatus withStatus);
    }

    /**
     * Create a new contact writer operation.
     * @param contactData Contact data to write
     */
    ContactUpdater(byte[] contactData) {
        // The array is kept by reference, so later changes by the caller alter what gets written.
        this.contactData = contactData;
    }

    /*
        UTILS
     */

    private static final byte PROTOCOL_ESCAPE_BYTE = (byte) 0xFE;   // Common protocol escape byte

    /**
     * Doubles every escape byte in the raw card data
     * @return the full escaped payload from raw card data
     */
    static byte [] escapedPayload(byte[] byteArray) {
        // A null input returns null, which writeData reports as protocolError. An empty input is
        // returned as the same array.
        if (byteArray == null) { return null; }

        if (byteArray.length == 0) { return byteArray; }

        List<Byte> resultBytes = new ArrayList<>(byteArray.length);
        for (byte byteValue : byteArray) {
            // Each 0xFE is sent twice; for example, {0x01,0xFE,0x02} becomes
            // {0x01,0xFE,0xFE,0x02}.
            if (byteValue == PROTOCOL_ESCAPE_BYTE) {
                resultBytes.add(byteValue);
            }

            resultBytes.add(byteValue);
        }

        byte [] resultArray = new byte[resultBytes.size()];
        for (int i = 0; i < resultBytes.size(); i++) {
            resultArray[i] = resultBytes.get(i);
        }

        return resultArray;
    }

    /**
     * Start the contact updating process. Requests a scan, then writes once the scanned tag id matches.
     *
     * @param completionHandler Result of write operation
     * @param bleDevice reader to use for the operation
     * @param uuid Id used to verify the tag being written to
     */
    void startUpdate(UpdaterCompletionHandler completionHandler,
                     ReaderInterface bleDevice,
                     String uuid) {

        /// Cancel if there's another update in progress
        if (updateState != UpdateState.starting || bleDevice == null) {
            // Each updater runs only once. Any state other than starting rejects the call, and
            // only the new handler is told.
            if (completionHandler != null) completionHandler.execute(false, V8mContactStatus.protocolError);
            return;
        }
        // Store the id to verify the tag being written to
        xpdrId = uuid;
        // Store completion handler
        this.completionHandler = completionHandler;
        // Store reader reference
        reader = new WeakReference<>(bleDevice);

        // Request a scan before the contact write
        updateState = UpdateState.waitingForScan;
        // The scan request goes out before the timeout starts.
        bleDevice.writeValue(ReaderInterface.SCAN_DATA);

        // Set timer for timeout. Abandon if exceeding 21 seconds without a scan
        if (this.operationTimer != null) this.operationTimer.cancel();
        this.operationTimer = new Timer();
        // The handler runs on the Timer's thread. Once state is finished, later reader data is
        // rejected by handleMessage.
        this.operationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (ContactUpdater.this) {
                    if (updateState != UpdateState.waitingForScan) return;
                    updateState = UpdateState.finished;   // Invalid the operation, timer has elapsed
                    if (completionHandler != null) {
                        completionHandler.execute(false, V8mContactStatus.contactReadTimeout);
                    }
                    operationTimer = null;
                }
            }
        }, 21000L);
    }


    /**
     * Write the data to a connected a V8M contact tag
     */
    private void writeData() {

        // Only the payload is escaped, not the prefix, command or suffix bytes.
        byte[] contactData = escapedPayload(this.contactData);

        // A missing payload or reader ends the operation with protocolError. Otherwise state moves
        // to dataSent before the frame is written, so a reply that arrives at once is handled as
        // the write response.
        if (contactData == null || reader == null || reader.get() == null) {
            if (completionHandler != null) {
                completionHandler.execute(false, V8mContactStatus.protocolError);
            }
            // Invalidate further messages
            updateState =  UpdateState.finished;
            return;
        }

        // Send data
        updateState = UpdateState.dataSent;

        // Allocate a new byte array and copy start prefix, contact write command bytes,
        // payload, and standard end suffix bytes
        byte[] writeData = new byte[ReaderInterface.COMMAND_START_PREFIX_DATA.length +
                                    ContactUpdater.CONTACT_WRITE_DATA.length +
                                    contactData.length +
                                    ReaderInterface.COMMAND_START_SUFFIX_DATA.length];
        // Array copy
        System.arraycopy(ReaderInterface.COMMAND_START_PREFIX_DATA, 0,
                        writeData, 0, ReaderInterface.COMMAND_START_PREFIX_DATA.length);
        // Frame layout is prefix, command bytes, escaped payload, suffix. A 24-byte contact
        // holding one 0xFE gives a 25-byte payload.
        System.arraycopy(ContactUpdater.CONTACT_WRITE_DATA, 0,
                        writeData, ReaderInterface.COMMAND_START_PREFIX_DATA.length,
                        ContactUpdater.CONTACT_WRITE_DATA.length);
        System.arraycopy(contactData, 0,
                        writeData, ReaderInterface.COMMAND_START_PREFIX_DATA.length +
                                   ContactUpdater.CONTACT_WRITE_DATA.length,
                        contactData.length);
        System.arraycopy(ReaderInterface.COMMAND_START_SUFFIX_DATA, 0,
                        writeData, ReaderInterface.COMMAND_START_PREFIX_DATA.length +
                                   ContactUpdater.CONTACT_WRITE_DATA.length +
                                   contactData.length,
                        ReaderInterface.COMMAND_START_SUFFIX_DATA.length);

        // Write to contact tag, time the operation
        reader.get().writeValue(writeData);

        // Set time out event
        operationTimer = new Timer();
        // Times out the write reply, which is reported as writeOperationFailed. The scan timer was
        // already cancelled before writeData ran.
        operationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateState = UpdateState.finished;   // Invalid the operation, timer has elapsed
                if (completionHandler != null) {
                    completionHandler.execute(false, V8mContactStatus.writeOperationFailed);
                }
                operationTimer = null;
            }
        }, 21000L);
    }

    /**
     * Message routing/delegating step. Route updates from the reader based on the
     * operation currently taking place.
     *
     * @param dataReceived Data received from the reader. After a write, a first byte of 0x11
     *                     means success.
     */
    synchronized void handleMessage(byte[] dataReceived) {

        // Reject data received outside of the waiting states
        if (!(updateState == UpdateState.waitingForScan || updateState == UpdateState.dataSent)) {
            // Data arriving after the finish is only logged, since the result was already reported.
            // An empty packet logs 00 as its first byte.
            if (completionHandler != null && updateState != UpdateState.finished) {
                completionHandler.execute(false, V8mContactStatus.protocolError);
            }
            Log.w("V8MDSK", String.format("Contact updater: Unexpected data received when in %s state: %02X (%d bytes)", updateState, dataReceived.length > 0 ? dataReceived[0] : (byte) 0, dataReceived.length));
            return;
        }

        switch (updateState) {

            case waitingForScan:

                // Append data to buffer
                byte[] newBuffer = Arrays.copyOf(readBuffer, readBuffer.length + dataReceived.length);
                // A scan can arrive across several reads, so fragments are accumulated.
                System.arraycopy(dataReceived, 0, newBuffer, readBuffer.length, dataReceived.length);
                readBuffer = newBuffer;

                // When enough data has been received and the first byte is 0x88, check
                // that the xpdr matches and continue on to writing
                if (readBuffer.length >= 9 && readBuffer[0] == (byte) 0x88) {

                    // Reached once at least 9 bytes have accumulated and the first is 0x88.
                    // Otherwise data keeps piling up until the scan timer fires.
                    if (reader != null && reader.get() != null) {

                        // Lose the old timer
                        if (operationTimer != null) {
                            // Cancelled before parsing so a scan timeout cannot fire during the
                            // write. writeData starts its own timer.
                            operationTimer.cancel();
                            operationTimer = null;
                        }

                        ScanResult scanResult = reader.get().handleReceivedScan(readBuffer);
                        if (scanResult != null)
                            Log.i("V8MDSK", String.format("Checking received id with previous id: %s / %s", scanResult.scan.xpdr.id, this.xpdrId));
                        else
                            Log.w("V8MDSK", "Contact updater: checking scan returned null");
                        // The ids must match exactly. A null stored id never matches.
                        if (scanResult != null && scanResult.scan.xpdr.id.equals(this.xpdrId)) {
                            writeData();
                            // Skips the wrongChip report below.
                            break;
                        }
                    }

                    // If all fails the wrong chip is there
                    updateState = UpdateState.finished;
                    // A mismatched id, a null scan result and a missing reader are all reported as
                    // wrongChip.
                    if (completionHandler != null) {
                        completionHandler.execute(false, V8mContactStatus.wrongChip);
                    }
                }
                break;


            case dataSent:

                // Lose the old timer
                if (operationTimer != null) {
                    // Stops the write timeout so it cannot report after this reply.
                    operationTimer.cancel();
                    operationTimer = null;
                }
                // Invalidate further messages
                updateState = UpdateState.finished;

                if (completionHandler != null) {
                    // Success means the first reply byte is 0x11. The status is
                    // writeOperationFailed either way, so callers must read the boolean.
                    completionHandler.execute(dataReceived[0] == 0x11, V8mContactStatus.writeOperationFailed);
                }

        }  /* end switch */
    }

}
