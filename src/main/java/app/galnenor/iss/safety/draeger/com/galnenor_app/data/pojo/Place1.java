/*
 * Represents the top level of the place hierarchy: getLevel returns 1 and getParentPlace returns
 * null. Every parent setter, including setParentUUID and setParentPlace, has an empty body, so no
 * parent can be attached. The remaining fields are plain values behind getters and setters, and
 * the search-column methods expose bezeich and idBarcode for display.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Place1 implements SearchableObjectInSearcher, Place, Serializable {
    private String uuid;
    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    private int deviceId;
    private int isA;
    private int sortid;
    private int bildNr;

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int getLfdNr() {
        return lfdNr;
    }

    @Override
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    @Override
    public String getBezeich() {
        return bezeich;
    }

    @Override
    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    @Override
    public String getIdBarcode() {
        return idBarcode;
    }

    @Override
    public void setIdBarcode(String idBarcode) {
        this.idBarcode = idBarcode;
    }

    /**
     * The first and third columns both show bezeich and the second shows idBarcode, so a search
     * listing repeats the name; each returns null if its field was never set.
     */
    @Override
    public String getFirstColumnText() {
        return this.bezeich;
    }

    @Override
    public String getSecondColumnText() {
        return this.getIdBarcode();
    }

    @Override
    public String getThirdColumnText() {
        return this.getBezeich();
    }

    /**
     * Uses lfdNr as the search identifier, so two places with the same lfdNr share an id; the uuid
     * is not used here.
     */
    @Override
    public int getId() {
        return lfdNr;
    }

    /**
     * Returns bezeich directly, so it yields null rather than a string for an instance whose
     * bezeich was never set.
     */
    @Override
    public String toString() {
        return bezeich;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int getIsA() {
        return isA;
    }

    @Override
    public void setSortId(int sortid) {
        this.sortid = sortid;
    }

    @Override
    public void setIsA(int isA) {
        this.isA = isA;
    }

    @Override
    public int getSortId() {
        return sortid;
    }

    @Override
    public int getBildNr() {
        return bildNr;
    }

    @Override
    public void setBildNr(int bildNr) {
        this.bildNr = bildNr;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    /**
     * Always null at this level, which ends any walk up a getParentPlace chain started from
     * Place2, Place3 or Place4.
     */
    @Override
    public Place getParentPlace() {
        return null;
    }

    @Override
    public void setParentUUID(String parent) {

    }

    @Override
    public void setParentPlace(Place parent) {

    }

    @Override
    public void setPlace1(Place1 parent) {

    }

    @Override
    public void setPlace2(Place2 parent) {

    }

    @Override
    public void setPlace3(Place3 parent) {

    }

    @Override
    public void setPlace4(Place4 parent) {

    }

    @Override
    public void setPlace5(Place5 parent) {

    }

    @Override
    public void setPlace6(Place6 parent) {

    }

}
