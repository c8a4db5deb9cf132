/*
 * Describes a place at the seventh level whose parent is a Place6, storing the usual number,
 * label, barcode, image, device, type and sort values plus two uuids. As a
 * SearchableObjectInSearcher it fills search rows with the label, the barcode and the label again,
 * using lfdNr as the id. As a Place it lets generic code walk upward through getParentPlace, which
 * returns the same object held in place6, while parentUUID is an independent string that callers
 * have to fill themselves.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Place7 implements SearchableObjectInSearcher, Place, Serializable {
    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    /**
     * Written as part of this object's serialized form, so serializing a Place7 also writes the
     * Place6 it points to, and that Place6's own place5 link.
     */
    private Place6 place6;
    private int bildNr;
    private int deviceId;
    private String parentUUID;
    private String uuid;
    private int isA;
    private int sortid;

    @Override
    public String getUUID() {
        return uuid;
    }

    public void setParentPlace(Place place) {
        // Narrows the generic Place to Place6. Passing a place of another level throws
        // ClassCastException, while null simply clears the parent.
        this.place6 = (Place6) place;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getParentUUID() {
        return parentUUID;
    }

    public void setParentUUID(String parentUUID) {
        this.parentUUID = parentUUID;
    }

    @Override
    public Place getParentPlace() {
        return place6;
    }
    /**
     * Lauf- und Kennziffer
     * @return  Kennzifferl7
     */
    public int getLfdNr() {
        return lfdNr;
    }

    /**
     * Lauf- und Kennziffer
     * @param lfdNr   Kennzifferl7
     */
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public Place6 getPlace6() {
        return place6;
    }

    public void setPlace6(Place6 place6) {
        this.place6 = place6;
    }

    public String getBezeich() {
        return bezeich;
    }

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
        return bezeich;
    }

    @Override
    public String getSecondColumnText() {
        return getIdBarcode();
    }

    @Override
    public String getThirdColumnText() {
        return getBezeich();
    }

    @Override
    public int getId() {
        // Any two entries with equal lfdNr are indistinguishable by id, even if their uuids
        // differ.
        return lfdNr;
    }

    @Override
    public String toString() {
        return this.bezeich;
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

    @Override
    public void setPlace1(Place1 place1) {

    }

    @Override
    public void setPlace2(Place2 place2) {

    }

    @Override
    public void setPlace3(Place3 place3) {

    }

    @Override
    public void setPlace4(Place4 place4) {

    }

    @Override
    public void setPlace5(Place5 place5) {

    }

    @Override
    public int getLevel() {
        // Constant 7 regardless of state, which lets code holding only a Place tell the levels
        // apart without instanceof.
        return 7;
    }
}
