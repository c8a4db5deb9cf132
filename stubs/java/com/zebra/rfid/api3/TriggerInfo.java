/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * Start and stop trigger of an inventory. A new TriggerInfo starts and stops immediately.
 */
public class TriggerInfo {

    public final Start StartTrigger = new Start();
    public final Stop StopTrigger = new Stop();

    public static class Start {
        START_TRIGGER_TYPE type = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;
        public final HandheldTrigger Handheld = new HandheldTrigger();

        public void setTriggerType(START_TRIGGER_TYPE type) {
            this.type = type;
        }
    }

    public static class Stop {
        STOP_TRIGGER_TYPE type = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE;
        public final HandheldTrigger Handheld = new HandheldTrigger();

        public void setTriggerType(STOP_TRIGGER_TYPE type) {
            this.type = type;
        }
    }

    public static class HandheldTrigger {
        HANDHELD_TRIGGER_EVENT_TYPE event;
        int timeoutMs;

        public void setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE event) {
            this.event = event;
        }

        public void setHandheldTriggerTimeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }
    }
}
