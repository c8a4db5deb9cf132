/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

import java.util.EventObject;

public class RfidStatusEvents extends EventObject {

    public final StatusData StatusEventData;

    public RfidStatusEvents(RFIDReader source, STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
        super(source);
        StatusEventData = new StatusData(type, handheldEvent);
    }

    public static class StatusData {
        private final STATUS_EVENT_TYPE type;
        public final HandheldTriggerData HandheldTriggerEventData;

        StatusData(STATUS_EVENT_TYPE type, HANDHELD_TRIGGER_EVENT_TYPE handheldEvent) {
            this.type = type;
            this.HandheldTriggerEventData = new HandheldTriggerData(handheldEvent);
        }

        public STATUS_EVENT_TYPE getStatusEventType() {
            return type;
        }
    }

    public static class HandheldTriggerData {
        private final HANDHELD_TRIGGER_EVENT_TYPE event;

        HandheldTriggerData(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        /**
         * Null unless the status event is a HANDHELD_TRIGGER_EVENT.
         */
        public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
            return event;
        }
    }
}
