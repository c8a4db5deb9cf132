/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * Antenna settings of one reader. The simulated reader has a single antenna, number 1.
 */
public class Antennas {

    private final RFIDReader reader;
    private AntennaRfConfig rfConfig = new AntennaRfConfig();
    private SingulationControl singulationControl = new SingulationControl();

    Antennas(RFIDReader reader) {
        this.reader = reader;
    }

    private void check(int antenna) throws InvalidUsageException, OperationFailureException {
        if (antenna != 1) {
            throw new InvalidUsageException("No antenna " + antenna);
        }
        reader.checkConnected();
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        return rfConfig;
    }

    /**
     * The config is only stored in this stub, while a real reader applies it to the antenna's
     * radio.
     */
    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        rfConfig = config;
    }

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        return singulationControl;
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        check(antenna);
        singulationControl = control;
    }

    public static class AntennaRfConfig {
        int transmitPowerIndex = 300;
        long rfModeTableIndex;
        long tari;

        public void setTransmitPowerIndex(int transmitPowerIndex) {
            this.transmitPowerIndex = transmitPowerIndex;
        }

        public void setrfModeTableIndex(long rfModeTableIndex) {
            this.rfModeTableIndex = rfModeTableIndex;
        }

        public void setTari(long tari) {
            this.tari = tari;
        }
    }

    public static class SingulationControl {
        SESSION session = SESSION.SESSION_S0;
        short tagPopulation = 100;
        public final SingulationAction Action = new SingulationAction();

        public void setSession(SESSION session) {
            this.session = session;
        }

        public void setTagPopulation(short tagPopulation) {
            this.tagPopulation = tagPopulation;
        }
    }

    public static class SingulationAction {
        INVENTORY_STATE inventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
        SL_FLAG slFlag = SL_FLAG.SL_ALL;

        public void setInventoryState(INVENTORY_STATE inventoryState) {
            this.inventoryState = inventoryState;
        }

        public void setSLFlag(SL_FLAG slFlag) {
            this.slFlag = slFlag;
        }
    }
}
