/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the attached readers. No reader is attached on this host, so the list is empty, as on a
 * handheld without a reader, until a test attaches a simulated one.
 */
public class Readers {

    private static final List<ReaderDevice> ATTACHED = new CopyOnWriteArrayList<>();
    private static final List<RFIDReaderEventHandler> HANDLERS = new CopyOnWriteArrayList<>();

    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }

    public Readers(Context context, ENUM_TRANSPORT transport) {
    }

    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        return new ArrayList<>(ATTACHED);
    }

    /**
     * Releases this instance. It holds no connection of its own here: the attached readers are
     * shared by all instances.
     */
    public void Dispose() {
    }

    public static void attach(RFIDReaderEventHandler handler) {
        if (!HANDLERS.contains(handler)) {
            HANDLERS.add(handler);
        }
    }

    /**
     * Test hook: attaches a simulated reader, which the app finds on its next search.
     */
    public static void attachSimulatedReader(ReaderDevice device) {
        ATTACHED.add(device);
        for (RFIDReaderEventHandler handler : HANDLERS) {
            handler.RFIDReaderAppeared(device);
        }
    }

    /**
     * Test hook: removes every simulated reader and disconnects it.
     */
    public static void detachSimulatedReaders() {
        for (ReaderDevice device : ATTACHED) {
            ATTACHED.remove(device);
            device.getRFIDReader().detach();
            for (RFIDReaderEventHandler handler : HANDLERS) {
                handler.RFIDReaderDisappeared(device);
            }
        }
    }
}
