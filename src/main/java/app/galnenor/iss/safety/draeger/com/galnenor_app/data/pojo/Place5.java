/*
 * Holds one node of level 5 in a place hierarchy, carrying its own number, label, barcode, image
 * number, device id, type code and sort position along with a link to its Place4 parent. The
 * parent is kept twice: as an object in place4 and as the string parentUUID. Nothing here keeps
 * the two in step, so code that builds the tree must set both. Search lists read the node through
 * the column-text methods, which show the label and barcode, and getId exposes the running number
 * as its identity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Place5 implements SearchableObjectInSearcher, Place, Serializable {
    private int lfdNr;
    private String bezeich;
    private String idBarcode;
    /**
     * Shared by setParentPlace, setPlace4, getParentPlace and getPlace4. As a non-transient field,
     * it is written along with this object when the object is serialized.
     */
    private Place4 place4;
    private int deviceId;
    private int bildNr;
    private String parentUUID;
    private String uuid;
    private int isA;
    private int sortid;

    @Override
    public String getUUID() {
        return uuid;
    }

    public void setParentPlace(Place place) {
        // The cast throws ClassCastException unless the argument is a Place4 or null, so callers
        // holding only the generic Place interface must pass a place of the right level.
        this.place4 = (Place4) place;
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
        return place4;
    }

    /**
     * Lauf- und Kennziffer
     * @return  Kennzifferl5
     */
    public int getLfdNr() {
        return lfdNr;
    }

    /**
     * Lauf- und Kennziffer
     * @param lfdNr   Kennzifferl5
     */
    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public Place4 getPlace4() {
        return place4;
    }

    public void setPlace4(Place4 place4) {
        this.place4 = place4;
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
        // The running number doubles as the id, so two Place5 objects with the same lfdNr report
        // the same id whatever their uuid.
        return lfdNr;
    }

    @Override
    public String toString() {
        // Returns the label as is, so a Place5 with no bezeich set gives null here.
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
    public void setPlace5(Place5 place5) {

    }

    @Override
    public void setPlace6(Place6 place6) {

    }

    @Override
    public int getLevel() {
        return 5;
    }

}
