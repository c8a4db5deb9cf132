/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A simulated reader. The app connects, configures and starts inventory or locationing; a test
 * plays the hardware with pressTrigger, tagsInField and releaseTrigger. Events reach the
 * listeners on the calling thread.
 */
public class RFIDReader {

    public final ReaderConfig Config = new ReaderConfig();
    public final ReaderEvents Events = new ReaderEvents();
    public final ReaderActions Actions = new ReaderActions();

    private final String hostName;
    private final List<RfidEventsListener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<TagData> readTags = new ArrayDeque<>();
    private volatile boolean connected;
    private boolean attached = true;
    private boolean handheldEvent;
    private boolean tagReadEvent;
    private boolean operationEndSummaryEvent;
    private TriggerInfo.Start startTrigger = new TriggerInfo().StartTrigger;
    private TriggerInfo.Stop stopTrigger = new TriggerInfo().StopTrigger;
    private boolean inventoryArmed;
    private boolean operationRunning;
    private String locateTagId;

    RFIDReader(String hostName) {
        this.hostName = hostName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        if (!attached) {
            throw new OperationFailureException("RFID_READER_NOT_ATTACHED", "Reader " + hostName + " is gone");
        }
        connected = true;
    }

    public synchronized void disconnect() throws InvalidUsageException, OperationFailureException {
        connected = false;
        inventoryArmed = false;
        operationRunning = false;
        locateTagId = null;
    }

    public String getHostName() {
        return hostName;
    }

    void checkConnected() throws OperationFailureException {
        if (!connected) {
            throw new OperationFailureException("RFID_NOT_CONNECTED", "Reader " + hostName + " is not connected");
        }
    }

    synchronized void detach() {
        attached = false;
        connected = false;
        inventoryArmed = false;
        operationRunning = false;
        locateTagId = null;
    }

    // ---- hardware side, called by a test ----

    /**
     * The trigger is pressed: a handheld start trigger begins the armed inventory.
     */
    public void pressTrigger() {
        synchronized (this) {
            if (inventoryArmed && startTrigger.type == START_TRIGGER_TYPE.START_TRIGGER_TYPE_HANDHELD) {
                operationRunning = true;
            }
        }
        if (handheldEvent) {
            fireStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
        }
    }

    /**
     * The trigger is released: a handheld stop trigger ends the running inventory, which stays
     * armed for the next press.
     */
    public void releaseTrigger() {
        if (handheldEvent) {
            fireStatus(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT, HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
        }
        boolean ended;
        synchronized (this) {
            ended = operationRunning && stopTrigger.type == STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT;
            if (ended) {
                operationRunning = false;
            }
        }
        if (ended) {
            endOperation();
        }
    }

    /**
     * These tags are now in the antenna's field. They are read if an inventory runs; while
     * locating, only the located tag is read, with its relative distance taken from its RSSI.
     */
    public void tagsInField(TagData... tags) {
        boolean read = false;
        synchronized (this) {
            for (TagData tag : tags) {
                if (locateTagId != null) {
                    if (locateTagId.equalsIgnoreCase(tag.getTagID())) {
                        int distance = Math.max(0, Math.min(100, (tag.getPeakRSSI() + 80) * 2));
                        readTags.add(new TagData(tag.getTagID(), tag.getPeakRSSI(), new TagData.Location((short) distance)));
                        read = true;
                    }
                } else if (operationRunning) {
                    readTags.add(tag);
                    read = true;
                }
            }
        }
        if (read && tagReadEvent) {
            for (RfidEventsListener listener : listeners) {
                listener.eventReadNotify(new RfidReadEvents(this));
            }
        }
    }

    private void endOperation() {
        if (operationEndSummaryEvent) {
            fireStatus(STATUS_EVENT_TYPE.OPERATION_END_SUMMARY_EVENT, null);
        }
    }

    private void fireStatus(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEventType) {
        for (RfidEventsListener listener : listeners) {
            listener.eventStatusNotify(new RfidStatusEvents(this, type, handheldEventType));
        }
    }

    // ---- app side ----

    public class ReaderConfig {
        public final Antennas Antennas = new Antennas(RFIDReader.this);
        private ENUM_TRIGGER_MODE triggerMode;
        private boolean ledBlinkEnable = true;

        public void setTriggerMode(ENUM_TRIGGER_MODE mode, boolean persist) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            triggerMode = mode;
        }

        public void setStartTrigger(TriggerInfo.Start trigger) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            synchronized (RFIDReader.this) {
                startTrigger = trigger;
            }
        }

        public void setStopTrigger(TriggerInfo.Stop trigger) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            synchronized (RFIDReader.this) {
                stopTrigger = trigger;
            }
        }

        public void setLedBlinkEnable(boolean enable) throws InvalidUsageException, OperationFailureException {
            checkConnected();
            ledBlinkEnable = enable;
        }
    }

    public class ReaderEvents {

        public void addEventsListener(RfidEventsListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void setHandheldEvent(boolean enable) {
            handheldEvent = enable;
        }

        public void setTagReadEvent(boolean enable) {
            tagReadEvent = enable;
        }

        /**
         * Tags are never attached to read events here; they are pulled with getReadTags.
         */
        public void setAttachTagDataWithReadEvent(boolean enable) {
        }

        /**
         * Reads are always delivered in batches here.
         */
        public void setBatchModeEvent(boolean enable) {
        }

        public void setOperationEndSummaryEvent(boolean enable) {
            operationEndSummaryEvent = enable;
        }
    }

    public class ReaderActions {
        public final InventoryAction Inventory = new InventoryAction();
        public final LocationingAction TagLocationing = new LocationingAction();
        public final PreFilterList PreFilters = new PreFilterList();

        /**
         * Takes up to max tags read since the last call, or null if there are none.
         */
        public TagData[] getReadTags(int max) {
            synchronized (RFIDReader.this) {
                List<TagData> tags = new ArrayList<>();
                while (tags.size() < max && !readTags.isEmpty()) {
                    tags.add(readTags.poll());
                }
                return tags.isEmpty() ? null : tags.toArray(new TagData[0]);
            }
        }
    }

    public class InventoryAction {

        /**
         * Arms the inventory; an immediate start trigger starts it at once.
         */
        public void perform() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            synchronized (RFIDReader.this) {
                inventoryArmed = true;
                operationRunning = startTrigger.type == START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;
            }
        }

        public void stop() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            boolean wasRunning;
            synchronized (RFIDReader.this) {
                wasRunning = operationRunning;
                inventoryArmed = false;
                operationRunning = false;
            }
            if (wasRunning) {
                endOperation();
            }
        }
    }

    public class LocationingAction {

        public void Perform(String tagId, String tagMask, int[] antennas) throws InvalidUsageException, OperationFailureException {
            if (tagId == null || tagId.isEmpty()) {
                throw new InvalidUsageException("No tag to locate");
            }
            checkConnected();
            synchronized (RFIDReader.this) {
                locateTagId = tagId;
            }
        }

        public void Stop() throws InvalidUsageException, OperationFailureException {
            checkConnected();
            synchronized (RFIDReader.this) {
                locateTagId = null;
            }
        }
    }

    public class PreFilterList {

        /**
         * The simulated reader keeps no prefilters, so there is nothing to delete.
         */
        public void deleteAll() throws InvalidUsageException, OperationFailureException {
            checkConnected();
        }
    }
}
