/*
 * Represents the third level of the place hierarchy, holding a typed link to its Place2 parent and
 * a separate parent UUID string. setParentPlace and setPlace2 write the same place2 field, which
 * getParentPlace returns. setParentUUID only stores the string, with no lookup or consistency
 * check against place2. getLevel returns 3, and the setters for other levels, including setPlace1,
 * have empty bodies, so a grandparent can be reached only through place2.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Place3 implements SearchableObjectInSearcher, Place, Serializable {
    private String uuid;
    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    private String parentUUID;
    private Place2 place2;

    private int deviceId;
    private int isA;
    private int sortid;
    private int bildNr;

    public Place3() {
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * Accepts only a Place2 or null; any other Place makes the cast throw ClassCastException
     * before place2 changes.
     */
    @Override
    public void setParentPlace(Place parent) {
        this.place2 = (Place2) parent;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getParentUUID() {
        return parentUUID;
    }

    /**
     * Stores the string only; place2 stays as it was, and getParentPlace keeps returning whatever
     * was last set there.
     */
    @Override
    public void setParentUUID(String parentUUID) {
        this.parentUUID = parentUUID;
    }

    @Override
    public Place getParentPlace() {
        return place2;
    }

    @Override
    public int getLfdNr() {
        return lfdNr;
    }

    @Override
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public Place2 getPlace2() {
        return place2;
    }

    @Override
    public void setPlace2(Place2 place2) {
        this.place2 = place2;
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

    /**
     * Returns lfdNr, so the search id ignores both the uuid and the parent.
     */
    @Override
    public int getId() {
        return lfdNr;
    }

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

    /**
     * Fixed at 3; following getParentPlace from a fully linked Place3 gives levels 2 and 1 and
     * then null.
     */
    @Override
    public int getLevel() {
        return 3;
    }

    @Override
    public void setPlace1(Place1 parent) {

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
