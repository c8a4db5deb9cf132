/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * Thrown when a call does not fit the reader's state or arguments.
 */
public class InvalidUsageException extends Exception {

    public InvalidUsageException(String message) {
        super(message);
    }

    public String getVendorMessage() {
        return getMessage();
    }
}
