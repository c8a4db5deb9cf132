/*
 * Collects the choices for one inventory run: the place by name, id and level, an optional module,
 * and whether sub-places are included.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * One inventory of a place, logged as an INSERT on INVENTUR. modulId stays null when no module is
 * chosen.
 */
public class Inventory {

    private String placeName;
    /**
     * placeId and placeLevel are ints, so each reads 0 until it is set.
     */
    private int placeId;
    private int placeLevel;
    /**
     * An Integer rather than an int, so null, meaning no module, is kept apart from a module id of
     * 0.
     */
    private Integer modulId;
    /**
     * Kept as an int; this class does not limit it to 0 and 1.
     */
    private int withSubStandorts;

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public int getPlaceLevel() {
        return placeLevel;
    }

    public void setPlaceLevel(int placeLevel) {
        this.placeLevel = placeLevel;
    }

    public Integer getModulId() {
        return modulId;
    }

    public void setModulId(Integer modulId) {
        this.modulId = modulId;
    }

    public int getWithSubStandorts() {
        return withSubStandorts;
    }

    public void setWithSubStandorts(int withSubStandorts) {
        this.withSubStandorts = withSubStandorts;
    }
}
