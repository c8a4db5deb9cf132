/*
 * Mutable carrier for one inventory outcome. It pairs an old and a new amount with references to a
 * stock entry, a place given by id and level, module, art, typ, an optional soll and a parent id
 * within a set.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class InventoryResult {

    /**
     * All ids and soll are boxed and start as null, so an unset reference can be told apart from
     * 0.
     */
    private Integer prStammId;
    private Integer btLaId;
    private Integer kklagerId;
    /**
     * The two amounts are primitives that start at 0.0 and are kept independently. No difference
     * is computed here, so a caller that needs the change must subtract them itself.
     */
    private double oldAmount;
    private double newAmount;
    private Integer placeId;
    private Integer placeLevel;
    private Integer modul;
    private Integer art;
    private Integer typ;
    private Double soll;
    private Integer parentIdInSet;

    public Integer getParentIdInSet() {
        return parentIdInSet;
    }

    public void setParentIdInSet(Integer parentIdInSet) {
        this.parentIdInSet = parentIdInSet;
    }

    public Integer getPrStammId() {
        return prStammId;
    }

    public void setPrStammId(Integer prStammId) {
        this.prStammId = prStammId;
    }

    public Integer getBtLaId() {
        return btLaId;
    }

    public void setBtLaId(Integer btLaId) {
        this.btLaId = btLaId;
    }

    public Integer getKklagerId() {
        return kklagerId;
    }

    public void setKklagerId(Integer kklagerId) {
        this.kklagerId = kklagerId;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public Integer getPlaceId() {
        return placeId;
    }

    public void setPlaceId(Integer placeId) {
        this.placeId = placeId;
    }

    public Integer getPlaceLevel() {
        return placeLevel;
    }

    public void setPlaceLevel(Integer placeLevel) {
        this.placeLevel = placeLevel;
    }

    public Integer getModul() {
        return modul;
    }

    public void setModul(Integer modul) {
        this.modul = modul;
    }

    public Integer getArt() {
        return art;
    }

    public void setArt(Integer art) {
        this.art = art;
    }

    public Integer getTyp() {
        return typ;
    }

    public void setTyp(Integer typ) {
        this.typ = typ;
    }

    public Double getSoll() {
        return soll;
    }

    public void setSoll(Double soll) {
        this.soll = soll;
    }
}
