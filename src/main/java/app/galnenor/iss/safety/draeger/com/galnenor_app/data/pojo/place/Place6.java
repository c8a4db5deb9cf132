/*
 * Holds the data of a level-6 place and its link to a level-5 parent. The parent is held in two
 * fields that are not kept in step: parentUUID, stored by setParentUUID, and the Place5 object,
 * stored by setParentPlace. A caller that sets one must also set the other if both are later read.
 * The columns and toString show bezeich and idBarcode in the same way as in the other levels.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.io.Serializable;

public class Place6 implements SearchableObjectInSearcher, Place, Serializable {
    private String uuid;

    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    private int deviceId;
    private int isA;
    private int sortid;
    private int bildNr;

    /**
     * Parent key; it is independent of place5 and can differ from place5's UUID.
     */
    private String parentUUID;

    /**
     * Parent object; only a Place5 fits, which the cast in setParentPlace enforces.
     */
    private Place5 place5;


    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setParentPlace(Place place) {
        // The cast throws ClassCastException for any other Place class, for example a Place4 or a
        // Place6; null passes the cast and clears the parent.
        this.place5 = (Place5) place;
    }


    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }


    /**
     * Not declared in Place, so reading the parent UUID needs a Place6 reference rather than a
     * Place reference.
     */
    public String getParentUUID() {
        return parentUUID;
    }

    @Override
    public void setParentUUID(String uuid) {
        this.parentUUID = uuid;
    }

    @Override
    public Place getParentPlace() {
        return this.place5;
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

    @Override
    public int getLevel() {
        return 6;
    }
}
