/*
 * Represents a level 6 place that hangs under a Place5 parent and appears in search lists through
 * the column-text methods, with its label in the first and third columns and its barcode in the
 * second. The parent is reachable two ways, as the object in place5 and as the identifier string
 * parentUUID; each has its own setter and neither updates the other. The id used in lists comes
 * from lfdNr via getId, while uuid is a separate key returned by getUUID.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Place6 implements SearchableObjectInSearcher, Place, Serializable {

    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    private Place5 place5;
    private int deviceId;
    private int bildNr;
    private String uuid;
    private String parentUUID;
    private int isA;
    private int sortid;

    @Override
    public String getUUID() {
        return uuid;
    }

    public void setParentPlace(Place place) {
        // Accepts only a Place5 or null; any other Place throws ClassCastException at runtime even
        // though the parameter type allows it.
        this.place5 = (Place5) place;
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
        return place5;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public Place5 getPlace5() {
        return place5;
    }

    public void setPlace5(Place5 place5) {
        this.place5 = place5;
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
        return lfdNr;
    }

    @Override
    public String toString() {
        // Gives the label directly, so a Place6 without a bezeich returns null here and shows as
        // "null" when concatenated into a string.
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
        this.sortid =sortid;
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
    public void setPlace6(Place6 place6) {

    }

    @Override
    public int getLevel() {
        // Fixed at 6 for every instance; the level is tied to the class, not to any field.
        return 6;
    }

}
