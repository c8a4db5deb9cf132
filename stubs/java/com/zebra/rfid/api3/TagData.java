/*
 * Stand-in for the Zebra RFID SDK (package com.zebra.rfid.api3): a device SDK that no public
 * repository serves, so it cannot be had here. Written from the calls in utils/RfidReader only.
 */
package com.zebra.rfid.api3;

/**
 * One read of a tag. Location info is filled only for reads made while locating that tag.
 */
public class TagData {

    private final String tagId;
    private final short peakRssi;
    public final Location LocationInfo;

    /**
     * @param peakRssi signal strength in dBm, e.g. -40 near the antenna, -80 far away
     */
    public TagData(String tagId, short peakRssi) {
        this(tagId, peakRssi, null);
    }

    TagData(String tagId, short peakRssi, Location locationInfo) {
        this.tagId = tagId;
        this.peakRssi = peakRssi;
        this.LocationInfo = locationInfo;
    }

    public String getTagID() {
        return tagId;
    }

    public short getPeakRSSI() {
        return peakRssi;
    }

    public boolean isContainsLocationInfo() {
        return LocationInfo != null;
    }

    public static class Location {
        private final short relativeDistance;

        Location(short relativeDistance) {
            this.relativeDistance = relativeDistance;
        }

        /**
         * 0 (far away) to 100 (at the antenna).
         */
        public short getRelativeDistance() {
            return relativeDistance;
        }
    }
}
