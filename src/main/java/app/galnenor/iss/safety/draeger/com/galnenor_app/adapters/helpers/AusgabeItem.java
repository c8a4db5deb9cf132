/*
 * Holds one selectable item with barcode, charge data, a count that starts at 1, a nullable Double
 * bestand and a chain of seven place ids from standortNr down to standort7, plus the notEnough,
 * wrongStandort and createdInWareneingang flags that callers set. createPlaceString turns the
 * usable place ids into comma-separated names by looking each id up in the PlaceHelper DAO for its
 * level, 1 to 7. placeString has no setter, so getPlaceString returns null until that method has
 * run. setPlace fills all seven ids from an array, and getPlace returns the deepest positive one.
 * equals and hashCode cover identity, charge, place and stock fields, but not count, the flags,
 * etStamm, kkStamm or verwOrt.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.io.Serializable;
import java.util.Objects;

public class AusgabeItem implements CommonChooseItem, Serializable {
    private Integer itemId;
    private String barcode;
    private String bezeich;
    private String schluessel;
    private String charge;
    private String ablaufDatum;
    private String eigenSchaften;
    /**
     * Starts at 1, so a newly built item counts as one unit until setCount changes it. It does not
     * take part in equals or hashCode.
     */
    private double count = 1d;
    /**
     * Level-1 place id; standort2 to standort7 hold levels 2 to 7, matching the level that
     * createPlaceString passes to getPlaceDAO. Null and 0 both count as unset there, while
     * getPlace also skips negative values.
     */
    private Integer standortNr;
    private Integer standort2;
    private Integer standort3;
    private Integer standort4;
    private Integer standort5;
    private Integer standort6;
    private Integer standort7;
    /**
     * Derived text, written only by createPlaceString and addPlaceString. Because it takes part in
     * equals and hashCode, it must be rebuilt whenever the place ids change.
     */
    private String placeString;
    private Integer chargen;
    /**
     * Nullable. equals compares it through Double.equals, so two NaN values are equal and 0.0
     * differs from -0.0.
     */
    private Double bestand;
    private ConsumerGoodsType type;
    private boolean notEnough;
    private boolean wrongStandort;
    private int etStamm;
    private int kkStamm;
    private Integer verwOrt;
    private boolean createdInWareneingang;

    public Integer getVerwOrt() {
        return verwOrt;
    }

    public void setVerwOrt(Integer verwOrt) {
        this.verwOrt = verwOrt;
    }

    public boolean isCreatedInWareneingang() {
        return createdInWareneingang;
    }

    public void setCreatedInWareneingang(boolean createdInWareneingang) {
        this.createdInWareneingang = createdInWareneingang;
    }

    public int getKkStamm() {
        return kkStamm;
    }

    public void setKkStamm(int kkStamm) {
        this.kkStamm = kkStamm;
    }

    public boolean isNotEnough() {
        return notEnough;
    }

    public void setNotEnough(boolean notEnough) {
        this.notEnough = notEnough;
    }

    public boolean isWrongStandort() {
        return wrongStandort;
    }

    public void setWrongStandort(boolean wrongStandort) {
        this.wrongStandort = wrongStandort;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getSchluessel() {
        return schluessel;
    }

    public void setSchluessel(String schluessel) {
        this.schluessel = schluessel;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getAblaufDatum() {
        return ablaufDatum;
    }

    public void setAblaufDatum(String ablaufDatum) {
        this.ablaufDatum = ablaufDatum;
    }

    public String getEigenSchaften() {
        return eigenSchaften;
    }

    public void setEigenSchaften(String eigenSchaften) {
        this.eigenSchaften = eigenSchaften;
    }

    public double getCount() {
        return count;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public Integer getStandortNr() {
        return standortNr;
    }

    public void setStandortNr(Integer standortNr) {
        this.standortNr = standortNr;
    }

    public Integer getStandort2() {
        return standort2;
    }

    public void setStandort2(Integer standort2) {
        this.standort2 = standort2;
    }

    public Integer getStandort3() {
        return standort3;
    }

    public void setStandort3(Integer standort3) {
        this.standort3 = standort3;
    }

    public Integer getStandort4() {
        return standort4;
    }

    public void setStandort4(Integer standort4) {
        this.standort4 = standort4;
    }

    public Integer getStandort5() {
        return standort5;
    }

    public void setStandort5(Integer standort5) {
        this.standort5 = standort5;
    }

    public Integer getStandort6() {
        return standort6;
    }

    public void setStandort6(Integer standort6) {
        this.standort6 = standort6;
    }

    public Integer getStandort7() {
        return standort7;
    }

    public void setStandort7(Integer standort7) {
        this.standort7 = standort7;
    }

    public String getPlaceString() {
        return placeString;
    }

    public Integer getChargen() {
        return chargen;
    }

    public void setChargen(Integer chargen) {
        this.chargen = chargen;
    }

    public Double getBestand() {
        return bestand;
    }

    public void setBestand(Double bestand) {
        this.bestand = bestand;
    }

    public ConsumerGoodsType getType() {
        return type;
    }

    public void setType(ConsumerGoodsType type) {
        this.type = type;
    }

    public void createPlaceString(PlaceHelper ph) {
        // Reset first, so a repeated call rebuilds the text instead of appending to the previous
        // result.
        placeString = null;
        // Level 1 is looked up inline with DAO level 1. It can start the text directly because
        // placeString was just cleared.
        if (standortNr != null && standortNr != 0) {
            Place place = ph.getPlaceDAO(1).find(standortNr);
            if (place != null) {
                placeString = place.getBezeich();
            }
        }
        // Levels 2 to 7 are appended in order, so the names read from level 1 downwards. Example:
        // standortNr=4 named A, standort2=0 and standort3=9 named C give "A, C". An id that is
        // null, 0 or not found by the DAO leaves no entry.
        addPlaceString(ph, 2, standort2);
        addPlaceString(ph, 3, standort3);
        addPlaceString(ph, 4, standort4);
        addPlaceString(ph, 5, standort5);
        addPlaceString(ph, 6, standort6);
        addPlaceString(ph, 7, standort7);
    }

    /**
     * The int parameter named type is the place level passed to getPlaceDAO. It hides the
     * ConsumerGoodsType field of the same name inside this method.
     */
    private void addPlaceString(PlaceHelper ph, int type, Integer standort) {
        if (standort != null && standort != 0) {
            Place place = ph.getPlaceDAO(type).find(standort);
            if (place != null) {
                // If no earlier level produced a name, the first one found starts the text, so the
                // result never begins with a comma.
                placeString = placeString == null ? place.getBezeich() : placeString + ", " + place.getBezeich();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain AusgabeItem.
        if (o == null || getClass() != o.getClass()) return false;
        AusgabeItem that = (AusgabeItem) o;
        if (type != that.type) return false;
        if (!Objects.equals(itemId, that.itemId)) return false;
        if (!Objects.equals(barcode, that.barcode)) return false;
        if (!Objects.equals(bezeich, that.bezeich)) return false;
        if (!Objects.equals(schluessel, that.schluessel)) return false;
        if (!Objects.equals(charge, that.charge)) return false;
        if (!Objects.equals(ablaufDatum, that.ablaufDatum)) return false;
        if (!Objects.equals(eigenSchaften, that.eigenSchaften)) return false;
        if (!Objects.equals(standortNr, that.standortNr)) return false;
        if (!Objects.equals(standort2, that.standort2)) return false;
        if (!Objects.equals(standort3, that.standort3)) return false;
        if (!Objects.equals(standort4, that.standort4)) return false;
        if (!Objects.equals(standort5, that.standort5)) return false;
        if (!Objects.equals(standort6, that.standort6)) return false;
        if (!Objects.equals(standort7, that.standort7)) return false;
        // Because placeString is compared, two items with the same ids differ if createPlaceString
        // has run on only one of them.
        if (!Objects.equals(placeString, that.placeString)) return false;
        if (!Objects.equals(chargen, that.chargen)) return false;
        return Objects.equals(bestand, that.bestand);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. Calling createPlaceString or changing any place id after
        // the item has been put in a HashSet or used as a HashMap key leaves it stored under its
        // old hash.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + (barcode != null ? barcode.hashCode() : 0);
        result = 31 * result + (bezeich != null ? bezeich.hashCode() : 0);
        result = 31 * result + (schluessel != null ? schluessel.hashCode() : 0);
        result = 31 * result + (charge != null ? charge.hashCode() : 0);
        result = 31 * result + (ablaufDatum != null ? ablaufDatum.hashCode() : 0);
        result = 31 * result + (eigenSchaften != null ? eigenSchaften.hashCode() : 0);
        result = 31 * result + (standortNr != null ? standortNr.hashCode() : 0);
        result = 31 * result + (standort2 != null ? standort2.hashCode() : 0);
        result = 31 * result + (standort3 != null ? standort3.hashCode() : 0);
        result = 31 * result + (standort4 != null ? standort4.hashCode() : 0);
        result = 31 * result + (standort5 != null ? standort5.hashCode() : 0);
        result = 31 * result + (standort6 != null ? standort6.hashCode() : 0);
        result = 31 * result + (standort7 != null ? standort7.hashCode() : 0);
        result = 31 * result + (placeString != null ? placeString.hashCode() : 0);
        result = 31 * result + (chargen != null ? chargen.hashCode() : 0);
        result = 31 * result + (bestand != null ? bestand.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public int getEtStamm() {
        return etStamm;
    }

    public void setEtStamm(int etStamm) {
        this.etStamm = etStamm;
    }

    /**
     * Expects at least seven entries, with index 0 for standortNr through index 6 for standort7. A
     * shorter array throws ArrayIndexOutOfBoundsException after the earlier ids have already been
     * set. The ints are boxed, so after this call the ids are 0, never null. placeString is not
     * rebuilt here.
     */
    public void setPlace(int[] places) {
        setStandortNr(places[0]);
        setStandort2(places[1]);
        setStandort3(places[2]);
        setStandort4(places[3]);
        setStandort5(places[4]);
        setStandort6(places[5]);
        setStandort7(places[6]);
    }

    /**
     * Scans from standort7 up to standortNr and returns the id of the deepest level holding a
     * positive value. Example: standortNr=5, standort2=8 and the rest 0 or null give 8. It returns
     * 0 when no level is positive, and only the id is returned, not its level.
     */
    public int getPlace() {
        if (standort7 != null && standort7 > 0)
            return standort7;
        if (standort6 != null && standort6 > 0)
            return standort6;
        if (standort5 != null && standort5 > 0)
            return standort5;
        if (standort4 != null && standort4 > 0)
            return standort4;
        if (standort3 != null && standort3 > 0)
            return standort3;
        if (standort2 != null && standort2 > 0)
            return standort2;
        if (standortNr != null && standortNr > 0)
            return standortNr;
        return 0;
    }
}
