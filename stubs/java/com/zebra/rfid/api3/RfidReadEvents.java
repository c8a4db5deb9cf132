/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

import java.util.EventObject;

/**
 * Carries no tags: the listener pulls them with RFIDReader.Actions.getReadTags.
 */
public class RfidReadEvents extends EventObject {

    public RfidReadEvents(RFIDReader source) {
        super(source);
    }
}
