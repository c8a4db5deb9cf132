/*
 * Holds the data of a top-level place, whose level is fixed at 1 and which has no parent. Each
 * property is a plain field that its accessor sets and reads without validation, so null strings
 * and any int value are kept as given. The searcher columns come from two fields: the first and
 * third show bezeich, and the second shows idBarcode. toString also returns bezeich, so it yields
 * null when bezeich was never set. The parent methods of Place are present only as no-ops, so code
 * that handles any level can call them on this one as well.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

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

    @Override
    public String toString() {
        return bezeich;
    }

    @Override
    public int getDeviceId() {
        return deviceId;
    }

    @Override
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

    /**
     * Fixed level 1; Place2 through Place7 return 2 through 7, so the level can be read without
     * checking the concrete class.
     */
    @Override
    public int getLevel() {
        return 1;
    }

    /**
     * Ignores the value because a Place1 stores no parent UUID, and getParentPlace still returns
     * null afterwards.
     */
    @Override
    public void setParentUUID(String uuid) {

    }

    @Override
    public Place getParentPlace() {
        return null;
    }

    /**
     * Ignores the argument, so no parent can be attached to a top-level place.
     */
    @Override
    public void setParentPlace(Place place) {

    }
}
