/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

public enum ENUM_TRIGGER_MODE {
    RFID_MODE
}
