/*
 * Uploads the bundled raw resource v8m to a reader in steps: a lock request carrying the first 16
 * bytes, then the rest in 80-byte slices, then an unlock. startUpdate() sends the lock request,
 * and each reply passed to handleMessage() moves updateState on and triggers the next write, so
 * the caller must feed every reader reply into handleMessage() in order. Writes go through
 * reader.writeValue, mostly on short-lived background threads. Progress goes to the weakly held
 * callbacks, and the outcome goes to the handler given with each reply.
 */
package com.bellavex.v8msdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

class ReaderUpdater {
    /**
     * Steps of the exchange. Only starting allows startUpdate(); finished and updated are end
     * states from which handleMessage only logs.
     */
    private enum UpdateState {
        starting,
        finished,
        waitingForLock,
        sendNextSlice,
        sliceSent,
        sendUnlock,
        unlockSent,
        updated
    }

    /**
     * Frame pieces: each message is a prefix, an escaped payload and SUFFIX_DATA, except the
     * unlock message, which is sent whole.
     */
    private static final byte[] LOCK_PREFIX_DATA = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x00});
    private static final byte[] SUFFIX_DATA = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x01});
    private static final byte[] SLICE_PREFIX_DATA = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x01});
    private static final byte[] UNLOCK_DATA = ReaderInterface.ConvertToByteArray(new int[]{0xFE, 0x00, 0x02, 0xFE, 0x01});

    private WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks;
    private ReaderInterface reader;
    private UpdateState updateState = UpdateState.starting;
    /**
     * Whole micro app image; it stays null when loading fails, and then startUpdate() refuses to
     * run.
     */
    private byte[] microAppData;

    /**
     * Number of slices acknowledged so far; slice n starts at byte 16 + 80 * n.
     */
    private int sliceCounter;

    /**
     * Set only when the last slice is acknowledged; it decides what the unlock reply reports.
     */
    private boolean success;

    ReaderUpdater(Context context, ReaderInterface reader) {
        sliceCounter = 0;
        success = false;

        this.reader = reader;

        // initialize micro app data
        InputStream is = context.getResources().openRawResource(R.raw.v8m);
        // Reads the resource into memory in 1024-byte chunks; on IOException the constructor
        // returns with microAppData still null.
        ByteArrayOutputStream oos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        try {
            while((length = is.read(buffer)) != -1) {
                oos.write(buffer, 0, length);
            }
            is.close();
            oos.close();
        } catch ( IOException e ) {
            Log.w(V8mApplication.TAG, String.format("Cannot load micro app in memory, aborting. %s", e.getLocalizedMessage() ));
            return;
        }
        microAppData = oos.toByteArray();
    }

    private void setState(UpdateState newState ) {
        Log.i(V8mApplication.TAG, String.format("New Reader Updater state: %s", newState));
        updateState = newState;
    }

    /**
     * Stores the callbacks even when it then refuses. Returns false unless the state is still
     * starting and the image holds at least the 16 header bytes. Otherwise the state is set to
     * waitingForLock before the writer thread starts, so the reply is recognised.
     */
    boolean startUpdate(WeakReference<ReaderInterface.ReaderInterfaceCallbacks> callbacks ) {
        this.callbacks = callbacks;

        if ( updateState != UpdateState.starting )
            return false;

        if ( microAppData == null || microAppData.length < 16 )
            return false;

        byte[] reqLockData = Arrays.copyOf(microAppData, 16);
        setState(UpdateState.waitingForLock);
        (new Thread( ()-> {
            // asking for lock
            reader.writeValue(LOCK_PREFIX_DATA);
            reader.writeValue(ContactUpdater.escapedPayload(reqLockData));
            reader.writeValue(SUFFIX_DATA);
        } )).start();

        return true;
    }

    protected interface UpdaterCompletionHandler {
        void execute(boolean success, V8mDeviceUpdateStatus errorCode);
    }

    /**
     * Called with each reply from the reader; only status[0] is read, and an empty reply is
     * ignored. The switch checks the reply against the current state, then the block after it
     * sends whatever the new state asks for, so one call can both consume a reply and start the
     * next write.
     */
    void handleMessage(byte[] status, UpdaterCompletionHandler handler ) {
        if ( status.length==0)
            return;

        switch (updateState) {
            case waitingForLock:
                if (status[0] == (byte) 0x81) {
                    setState(UpdateState.sendNextSlice);
                    // The slice count is rounded up: a 216-byte image gives (200 + 79) / 80 = 3
                    // slices.
                    if ( callbacks.get() != null )
                        callbacks.get().startUpdate( (microAppData.length - 16 + 79)/80 );
                } else {
                    // unable to lock the reader
                    setState(UpdateState.finished);
                    if ( handler != null )
                        handler.execute(false, V8mDeviceUpdateStatus.readerLockingFailed);
                }
                break;

            case sliceSent:
                if (status[0] == (byte) 0x82) {
                    Log.i(V8mApplication.TAG, String.format("Successfully sent slice #%d", sliceCounter + 1));

                    if ( callbacks.get() != null )
                        callbacks.get().updateStatus(sliceCounter);

                    // Once the next slice would start at or past the end, the upload is done; with
                    // 216 bytes, after the third ack 3 * 80 + 16 = 256 >= 216, so the unlock is
                    // sent.
                    sliceCounter++;
                    if (sliceCounter * 80 + 16 >= microAppData.length) {
                        success = true;
                        setState(UpdateState.sendUnlock);
                    } else {
                        setState(UpdateState.sendNextSlice);
                    }
                } else if ( status[0] == (byte) 0x7F ) {
                    // A reply of 0x7F leaves sliceCounter unchanged, so the same slice is sent
                    // again.
                    Log.w(V8mApplication.TAG, String.format("Error sending slice %d, retrying.", sliceCounter + 1 ) );
                    setState(UpdateState.sendNextSlice);
                } else {
                    // Any other reply reports sliceUploadFailed at once but still unlocks the
                    // reader; since success stays false, the unlock reply then reports
                    // readerUnlockingFailed as well.
                    setState(UpdateState.sendUnlock);
                    Log.e(V8mApplication.TAG, String.format("Error sending slice %d : response = %02X", sliceCounter, status[0]));

                    if ( handler != null )
                        handler.execute(false, V8mDeviceUpdateStatus.sliceUploadFailed);
                }
                break;

            case unlockSent:
                // Only 0x83 ends the exchange; any other reply here leaves the state at
                // unlockSent.
                if ( status[0] == (byte) 0x83 ) {
                    if (success) {
                        if ( handler != null )
                            handler.execute(true, null );
                        setState(UpdateState.updated);
                    } else {
                        if ( handler != null )
                            handler.execute(false, V8mDeviceUpdateStatus.readerUnlockingFailed );
                        setState(UpdateState.finished);
                    }
                }
                break;

            default:
                Log.w(V8mApplication.TAG, String.format("Unexpected reply while updating reader. State = %s Response = %02X", updateState, status[0]));
                break;
        }

        if (updateState == UpdateState.sendNextSlice) {
            // copyOfRange pads with zero bytes past the image end, so every slice is 80 bytes; for
            // 216 bytes the third slice copies bytes 176 to 256, of which the last 40 are zeros.
            byte[] sliceData = Arrays.copyOfRange(microAppData, sliceCounter * 80 + 16, sliceCounter * 80 + 16 + 80);
            setState(UpdateState.sliceSent);
            (new Thread( ()-> {
                reader.writeValue(SLICE_PREFIX_DATA);
                reader.writeValue(ContactUpdater.escapedPayload(sliceData));
                reader.writeValue(SUFFIX_DATA);
            } ) ).start();
        } else if ( updateState	== UpdateState.sendUnlock ) {
            // The unlock is written on the calling thread, unlike the lock request and the slices.
            setState(UpdateState.unlockSent);
            reader.writeValue(UNLOCK_DATA);
        }
    }
}
