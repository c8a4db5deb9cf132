/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * A reader found by Readers. Only a test creates one (a simulated reader) and hands it to
 * Readers.attachSimulatedReader.
 */
public class ReaderDevice {

    private final RFIDReader rfidReader;

    public ReaderDevice(String name) {
        this.rfidReader = new RFIDReader(name);
    }

    public RFIDReader getRFIDReader() {
        return rfidReader;
    }
}
