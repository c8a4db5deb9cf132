/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * Thrown when the reader cannot carry out an operation, e.g. because it is not connected.
 */
public class OperationFailureException extends Exception {

    private final String results;

    public OperationFailureException(String results, String message) {
        super(message);
        this.results = results;
    }

    public String getResults() {
        return results;
    }

    public String getVendorMessage() {
        return getMessage();
    }

    public String getStatusDescription() {
        return results + ": " + getMessage();
    }
}
