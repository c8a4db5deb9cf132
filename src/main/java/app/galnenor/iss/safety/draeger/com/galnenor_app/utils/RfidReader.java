/*
 * Finds, connects and configures a handheld RFID reader through the RFID API3 library, then runs
 * inventory scans or tag locating and hands results to the UI. Setup runs in background tasks:
 * CreateInstanceTask builds the Readers instance, then ConnectionTask takes the first available
 * device, connects it and configures trigger, events, antennas and prefilters. When setup
 * succeeds, inventory starts unless isTC53eRFIDZebra() is true; in that case the trigger press and
 * release status events start and stop it. During inventory, read events add tag IDs to the shared
 * receivedRfidData set, and the operation-end summary event empties the set and delivers it once
 * to the registered handler on the UI thread. While locating, read events instead pass each
 * relative distance to the LocateTagActivity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;

import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.ENUM_TRIGGER_MODE;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered through Readers.attach in getAvailableReader; the appear and disappear callbacks
 * below are empty, so connecting happens only through initRfidReader.
 */
public class RfidReader implements Readers.RFIDReaderEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("RfidReader");

    /**
     * Created by CreateInstanceTask; it is null before that, and set back to null after creation
     * fails or no device is found, so the next initRfidReader starts over.
     */
    private Readers readers;
    private ArrayList<ReaderDevice> availableRFIDReaderList;
    /**
     * The first device of the available list; public actions check isReaderConnected before
     * touching it.
     */
    private RFIDReader reader;

    private final EventHandler eventHandler = new EventHandler();
    /**
     * Tag IDs gathered across the read events of one inventory; the set drops repeats of the same
     * tag, and it is only touched inside synchronized blocks on itself.
     */
    private final Set<String> receivedRfidData = new HashSet<>();

    private final GalnenorApp galnenorApp;

    /**
     * Set by initRfidReader; used for menu refreshes and for posting inventory results to the UI
     * thread.
     */
    private Activity activity;
    /**
     * When null, inventory results are not delivered, and read events go to locate mode if it is
     * active.
     */
    private ExternalScannerService.ExternalScannerDataHandler responseHandler;

    // Other
    private boolean inventoryPerformed;

    // Locate Tag
    private LocateTagActivity locateTagActivity;

    /**
     * Only stores the application, which supplies the context for preferences and toasts; no
     * reader work starts until initRfidReader.
     */
    public RfidReader(GalnenorApp application) {
        this.galnenorApp = application;
    }

    /**
     * On non-TC53e devices, a running inventory is stopped first so that the handheld trigger and
     * the antenna power re-read from preferences are applied, and then inventory is restarted. On
     * TC53e devices, both setup calls write nothing to the reader, and inventory is left to the
     * trigger events. When the reader is disconnected, stop and perform return at once.
     */
    public void registerRfidResponseHandler(ExternalScannerService.ExternalScannerDataHandler responseHandler) {
        this.responseHandler = responseHandler;
        if (inventoryPerformed && !GalnenorApp.isTC53eRFIDZebra()) {
            stopInventory();
        }
        setHandheldTrigger();
        configureAntennaPower();
        if (!inventoryPerformed && !GalnenorApp.isTC53eRFIDZebra()) {
            //perform inventory
            performInventory();
        }
    }

    /**
     * Deliveries already posted recheck the field on the UI thread, so they are dropped after this
     * call.
     */
    public void unregisterRfidResponseHandler() {
        responseHandler = null;
    }

    public void initRfidReader(Activity activity) {
        this.activity = activity;
        initReaders();
    }

    /**
     * The first call creates Readers in the background, and that task then calls connectReader;
     * later calls go straight to connecting.
     */
    private void initReaders() {
        if (readers == null) {
            new CreateInstanceTask().execute();
        } else {
            this.connectReader();
        }
    }

    /**
     * Does nothing while a connected reader is held; otherwise the connection is started in a
     * background task.
     */
    private synchronized void connectReader() {
        if (!isReaderConnected()) {
            new ConnectionTask().execute();
        }
    }

    /**
     * Called after setRfidConnected so that the options menu is rebuilt on the UI thread from the
     * new connection state.
     */
    private void requestMenuRefresh() {
        if (activity != null) {
            activity.runOnUiThread(() -> activity.invalidateOptionsMenu());
        }
    }

    /**
     * Attaches this handler and picks the first device in the list. A null or empty list leaves
     * the previous list and reader unchanged. An InvalidUsageException is logged, and
     * ConnectionTask then goes on with whatever reader is still held.
     */
    private synchronized void getAvailableReader() {
        try {
            if (readers != null) {
                Readers.attach(this);
                ArrayList<ReaderDevice> list = readers.GetAvailableRFIDReaderList();
                if (list != null && !list.isEmpty()) {
                    availableRFIDReaderList = list;
                    if (!availableRFIDReaderList.isEmpty()) {
                        reader = availableRFIDReaderList.get(0).getRFIDReader();
                    }
                }
            }
        } catch (InvalidUsageException e) {
            LOGGER.error("Cannot get available readers: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs only on a connected reader, in this order: trigger, event listener, antennas, then
     * deletion of all prefilters so that no leftover filter limits the reads. Exceptions propagate
     * to connect, which disconnects the reader.
     */
    private void configureReader() throws InvalidUsageException, OperationFailureException {
        if (reader.isConnected()) {
            configureTrigger();
            configureEvents();
            configureAntennas();
            reader.Actions.PreFilters.deleteAll();
        }
    }

    /**
     * setHandheldTrigger logs its own errors; like every other trigger write, the RFID_MODE
     * trigger mode is skipped on TC53e devices.
     */
    private void configureTrigger() throws InvalidUsageException, OperationFailureException {
        setHandheldTrigger();
        if (!GalnenorApp.isTC53eRFIDZebra()) {
            reader.Config.setTriggerMode(ENUM_TRIGGER_MODE.RFID_MODE, false);
        }
    }

    /**
     * Inventory runs while the trigger is held. It starts on press and stops on release, or when
     * the 60000 handheld timeout expires, whichever comes first.
     */
    private void setHandheldTrigger() {
        TriggerInfo triggerInfo = new TriggerInfo();
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_HANDHELD);
        triggerInfo.StartTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED);
        triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT);
        triggerInfo.StopTrigger.Handheld.setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
        triggerInfo.StopTrigger.Handheld.setHandheldTriggerTimeout(60000);
        setTrigger(triggerInfo);
    }

    /**
     * Used by locate mode so that the operation starts without waiting for a trigger press.
     */
    private void setImmediateTrigger() {
        TriggerInfo triggerInfo = new TriggerInfo();
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
        triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
        setTrigger(triggerInfo);
    }

    /**
     * Does nothing on TC53e devices or when there is no reader or config. Failures are logged
     * rather than thrown, so callers go on with whatever trigger the reader still holds.
     */
    private void setTrigger(TriggerInfo triggerInfo) {
        if (GalnenorApp.isTC53eRFIDZebra()) {
            return;
        }
        try {
            if (reader != null && reader.Config != null) {
                reader.Config.setStartTrigger(triggerInfo.StartTrigger);
                reader.Config.setStopTrigger(triggerInfo.StopTrigger);
            }
        } catch (InvalidUsageException | OperationFailureException e) {
            if (e instanceof OperationFailureException) {
                OperationFailureException ofe = (OperationFailureException) e;
                LOGGER.error("Cannot set trigger. Result={}, VendorMessage={}", ofe.getResults(), ofe.getVendorMessage());
            } else {
                LOGGER.error("Cannot set trigger: {}", e.getMessage());
            }
        }
    }

    /**
     * Tag data is not attached to read events, so processRfidReadEvent pulls the tags itself with
     * getReadTags. The operation-end summary event is what flushes the collected IDs.
     */
    private void configureEvents() throws InvalidUsageException, OperationFailureException {
        reader.Events.addEventsListener(eventHandler);
        reader.Events.setHandheldEvent(true);
        reader.Events.setTagReadEvent(true);
        reader.Events.setAttachTagDataWithReadEvent(false);
        reader.Events.setBatchModeEvent(true);
        reader.Events.setOperationEndSummaryEvent(true);
    }

    /**
     * Reads the singulation control of antenna 1, sets session S0, a tag population of 200,
     * inventory state A and SL_ALL, and writes it back; antenna 1 is also the one whose power is
     * set.
     */
    private void configureAntennas() throws InvalidUsageException, OperationFailureException {
        configureAntennaPower();

        Antennas.SingulationControl s1_singulationControl = reader.Config.Antennas.getSingulationControl(1);
        s1_singulationControl.setSession(SESSION.SESSION_S0);
        s1_singulationControl.setTagPopulation((short) 200);
        s1_singulationControl.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
        s1_singulationControl.Action.setSLFlag(SL_FLAG.SL_ALL);
        reader.Config.Antennas.setSingulationControl(1, s1_singulationControl);
    }

    /**
     * Reads the RF config of antenna 1 and sets the power index from preferences, RF mode table
     * index 0 and tari 0. The config is written back only on non-TC53e devices, so on TC53e this
     * changes nothing on the reader. Errors are logged and never rethrown.
     */
    private void configureAntennaPower() {
        if (reader != null && reader.Config.Antennas != null) {
            try {
                final Antennas.AntennaRfConfig config = reader.Config.Antennas.getAntennaRfConfig(1);
                config.setTransmitPowerIndex(getAntennaPowerIndex());
                config.setrfModeTableIndex(0);
                config.setTari(0);
                if (!GalnenorApp.isTC53eRFIDZebra()) {
                    reader.Config.Antennas.setAntennaRfConfig(1, config);
                }
            } catch (InvalidUsageException ex) {
                LOGGER.error("InvalidUsageException while setting antenna config: {}", ex.getMessage(), ex);
            } catch (OperationFailureException ex) {
                LOGGER.error("OperationFailureException while setting antenna config. Status: {}, VendorMsg: {}, Details: {}",
                        ex.getStatusDescription(), ex.getVendorMessage(), ex.getResults(), ex);
            } catch (Exception ex) {
                LOGGER.error("Unexpected error while setting antenna config: {}", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Reads key "RfidAntennaPower" from the private "local_settings" preferences; the result is
     * 300 when the key is unset or there is no application.
     */
    private int getAntennaPowerIndex() {
        if (galnenorApp != null) {
            SharedPreferences sharedPref = galnenorApp.getApplicationContext().getSharedPreferences("local_settings", Context.MODE_PRIVATE);
            return sharedPref.getInt("RfidAntennaPower", 300);
        }
        return 300;
    }

    /**
     * inventoryPerformed becomes true only after perform() returns; a failure is logged and leaves
     * the flag unchanged. Shares its lock with stopInventory, so a start and a stop from trigger
     * tasks do not interleave.
     */
    public synchronized void performInventory() {
        if (!isReaderConnected()) {
            return;
        }
        try {
            reader.Actions.Inventory.perform();
            inventoryPerformed = true;
        } catch (OperationFailureException ofe) {
            String result = ofe.getResults() != null ? ofe.getResults().toString() : "null";
            String vendorMsg = ofe.getVendorMessage() != null ? ofe.getVendorMessage() : "";
            LOGGER.error("Cannot start inventory. Result={}, VendorMessage={}", result, vendorMsg);
        } catch (InvalidUsageException e) {
            LOGGER.error("Cannot start inventory: Invalid usage - {}", e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Unexpected error while starting inventory: {}", e.getMessage(), e);
        }
    }

    /**
     * Clears the flag only on a successful stop; when disconnected, it returns and leaves the flag
     * as it was.
     */
    public synchronized void stopInventory() {
        if (!isReaderConnected()) {
            return;
        }
        try {
            reader.Actions.Inventory.stop();
            inventoryPerformed = false;
        } catch (OperationFailureException ofe) {
            String result = ofe.getResults() != null ? ofe.getResults().toString() : "null";
            String vendorMsg = ofe.getVendorMessage() != null ? ofe.getVendorMessage() : "";
            LOGGER.error("Cannot stop inventory. Result={}, VendorMessage={}", result, vendorMsg);
        } catch (InvalidUsageException e) {
            LOGGER.error("Cannot stop inventory: Invalid usage - {}", e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Unexpected error while stopping inventory: {}", e.getMessage(), e);
        }
    }


    /**
     * Keeps read order and repeats; the set removes repeats later. An empty array gives an empty
     * list.
     */
    private List<String> extractTagData(TagData[] tagDataArray) {
        List<String> rfid = new LinkedList<>();
        for (TagData tagData : tagDataArray) {
            rfid.add(tagData.getTagID());
        }
        return rfid;
    }

    /**
     * Stops any running inventory so the reader is free. The target is stored before Perform so
     * the first location reads find it, then the trigger is set to immediate, LED blinking is
     * turned off and locating starts for tagId. Read events reach locate mode only while
     * responseHandler is null, so the inventory handler must be unregistered first.
     */
    public void startLocateTag(String tagId, LocateTagActivity locateTagActivity) {
        if (!isReaderConnected()) {
            return;
        }
        try {
            if (inventoryPerformed) {
                stopInventory();
            }
            this.locateTagActivity = locateTagActivity;
            setImmediateTrigger();
            reader.Config.setLedBlinkEnable(false);
            reader.Actions.TagLocationing.Perform(tagId, null, null);

        } catch (OperationFailureException ofe) {
            String result = ofe.getResults() != null ? ofe.getResults().toString() : "null";
            String vendorMsg = ofe.getVendorMessage() != null ? ofe.getVendorMessage() : "";
            LOGGER.error("Cannot start locate tag. Result={}, VendorMessage={}", result, vendorMsg, ofe);
        } catch (InvalidUsageException e) {
            LOGGER.error("Cannot start locate tag: Invalid usage - {}", e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Unexpected error while starting locate tag: {}", e.getMessage(), e);
        }
    }

    /**
     * Undoes startLocateTag in reverse order, then resumes inventory on every device type. The
     * immediate trigger stays set here; registerRfidResponseHandler is what reapplies the handheld
     * trigger.
     */
    public void stopLocateTag() {
        if (!isReaderConnected()) {
            return;
        }
        try {
            reader.Config.setLedBlinkEnable(true);
            reader.Actions.TagLocationing.Stop();
            this.locateTagActivity = null;
            performInventory();
        } catch (OperationFailureException ofe) {
            String result = ofe.getResults() != null ? ofe.getResults().toString() : "null";
            String vendorMsg = ofe.getVendorMessage() != null ? ofe.getVendorMessage() : "";
            LOGGER.error("Cannot stop locate tag. Result={}, VendorMessage={}", result, vendorMsg, ofe);
        } catch (InvalidUsageException e) {
            LOGGER.error("Cannot stop locate tag: Invalid usage - {}", e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("Unexpected error while stopping locate tag: {}", e.getMessage(), e);
        }
    }

    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {
    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {
    }

    /**
     * Both checks are needed, because a held reader can exist while disconnected.
     */
    private boolean isReaderConnected() {
        return reader != null && reader.isConnected();
    }

    /**
     * Routes library callbacks: read notifications pull buffered tags, and status events either
     * flush the collected IDs or start and stop inventory.
     */
    public class EventHandler implements RfidEventsListener {

        /**
         * The event object is ignored because no tag data is attached to it.
         */
        @Override
        public void eventReadNotify(RfidReadEvents e) {
            processRfidReadEvent();
        }

        /**
         * The end-summary event flushes the set on every device. On TC53e devices, trigger press
         * and release start and stop inventory in background tasks rather than on the callback
         * thread.
         */
        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            STATUS_EVENT_TYPE statusEventType = rfidStatusEvents.StatusEventData.getStatusEventType();
            if (statusEventType == STATUS_EVENT_TYPE.OPERATION_END_SUMMARY_EVENT) {
                processReceivedData();
            } else if (GalnenorApp.isTC53eRFIDZebra() && statusEventType == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                // trigger pressed event
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            performInventory();
                            return null;
                        }
                    }.execute();
                }
                // trigger released event
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            stopInventory();
                            return null;
                        }
                    }.execute();
                }
            }
        }

        /**
         * Fetches up to 100 buffered tags. The inventory handler takes precedence over locate
         * mode, and when neither is set the fetched tags are dropped.
         */
        private void processRfidReadEvent() {
            TagData[] tagDataArray = reader.Actions.getReadTags(100);
            if (tagDataArray != null) {
                if (responseHandler != null) {
                    processReceivedRfidTags(tagDataArray);
                } else if (locateTagActivity != null) {
                    processLocateTags(tagDataArray);
                }
            }
        }

        /**
         * Only accumulates; nothing is delivered until the operation-end summary arrives.
         */
        private void processReceivedRfidTags(TagData[] tagDataArray) {
            final List<String> rfids = extractTagData(tagDataArray);
            synchronized (receivedRfidData) {
                receivedRfidData.addAll(rfids);
            }
        }

        /**
         * Copies and clears the set under the lock, so later reads start a fresh batch. For
         * example, tag A read five times and tag B read once give a list of two IDs. An empty set
         * is still delivered as an empty list, and the handler is rechecked on the UI thread.
         */
        private void processReceivedData() {
            synchronized (receivedRfidData) {
                final List<String> rfids = new LinkedList<>(receivedRfidData);
                receivedRfidData.clear();
                if (responseHandler != null) {
                    activity.runOnUiThread(() -> {
                        if (responseHandler != null) {
                            responseHandler.handleScannerData(rfids);
                        }
                    });
                }
            }
        }

        /**
         * Takes a local copy of the target so the null check and the post use the same object.
         * Each tag that has location info posts its relative distance, and the field is rechecked
         * inside the post, so results arriving after stopLocateTag are dropped.
         */
        private void processLocateTags(TagData[] tagDataArray) {
            final LocateTagActivity target = locateTagActivity;
            if (target == null) {
                return;
            }
            for (TagData tagData : tagDataArray) {
                if (tagData.isContainsLocationInfo()) {
                    final short relativeDistance = tagData.LocationInfo.getRelativeDistance();
                    target.runOnUiThread(() -> {
                        if (locateTagActivity != null) {
                            locateTagActivity.handleLocateTagResponse(relativeDistance);
                        }
                    });
                }
            }
        }
    }

    /**
     * Picks and connects a reader in the background and keeps any exception so onPostExecute can
     * report it on the UI thread. The result is the host name on success, and null when there is
     * no reader or it is already connected.
     */
    private class ConnectionTask extends AsyncTask<Void, Void, String> {

        private Exception exception;

        @Override
        protected String doInBackground(Void... voids) {
            try {

                getAvailableReader();
                if (reader != null) {
                    return connect();
                }
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
            return null;
        }

        /**
         * A null result with no exception, meaning no reader or already connected, changes no
         * state.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (exception != null) {
                galnenorApp.setRfidConnected(false);
                if (exception instanceof OperationFailureException) {
                    OperationFailureException ofe = (OperationFailureException) exception;
                    LOGGER.error("RFID connect/config failed. results={} vendorMessage={}", ofe.getResults(), ofe.getVendorMessage(), ofe);
                } else {
                    LOGGER.error("Cannot connect RFID scanner: {}",  exception.getMessage(), exception);
                }
                Toaster.show(galnenorApp.getApplicationContext(), galnenorApp.getApplicationContext().getString(R.string.RFID_scanner_not_connected));
                requestMenuRefresh();

            } else if (result != null) {
                galnenorApp.setRfidConnected(true);
                requestMenuRefresh();
                if (!GalnenorApp.isTC53eRFIDZebra()) {
                    performInventory();
                }
            }
        }

        /**
         * If configuration fails, the reader is disconnected so it is not left half configured,
         * and the original error is rethrown; a failure to disconnect is only logged.
         */
        private synchronized String connect() throws InvalidUsageException, OperationFailureException {
            if (reader != null && !reader.isConnected()) {
                reader.connect();
                try {
                    configureReader();
                } catch (InvalidUsageException | OperationFailureException e) {
                    try {
                        reader.disconnect();
                    } catch (InvalidUsageException | OperationFailureException de) {
                        LOGGER.error("Cannot disconnect RFID reader: {}", de.getMessage(), de);
                    }
                    throw e;
                }
                return reader.getHostName();
            }
            return null;
        }
    }

    /**
     * Creates Readers over all transports and lists the devices. After that, a creation error or
     * an empty list disposes Readers and clears it, and otherwise the task moves on to connecting.
     */
    private class CreateInstanceTask extends AsyncTask<Void, Void, Void> {

        private InvalidUsageException invalidUsageException = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                readers = new Readers(galnenorApp.getApplicationContext(), ENUM_TRANSPORT.ALL);
                availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                if (!availableRFIDReaderList.isEmpty()) {
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                }
            } catch (InvalidUsageException e) {
                invalidUsageException = e;
                LOGGER.error(e.getVendorMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (invalidUsageException != null) {
                if (readers != null) {
                    readers.Dispose();
                }
                readers = null;
                galnenorApp.setRfidConnected(false);
                requestMenuRefresh();
            } else if (availableRFIDReaderList.isEmpty()) {
                readers.Dispose();
                readers = null;
                galnenorApp.setRfidConnected(false);
                requestMenuRefresh();
            } else {
                connectReader();
            }
        }
    }

}
