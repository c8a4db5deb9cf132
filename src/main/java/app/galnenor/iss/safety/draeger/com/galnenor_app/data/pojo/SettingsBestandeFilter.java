/*
 * Holds a set of filter choices: yes/no options, a from/to date pair kept as plain strings, seven
 * place levels, and module, Art and Typ selections. Setters store values as given. The place
 * getters and the module getter treat a null value, or one whose LfdNr is zero or negative, as no
 * selection and return null. The name getters only check for null, so they still return the
 * Bezeich of a place that its plain getter hides. Because the class implements Serializable, Java
 * serialization of a filter also needs every referenced place, Modul, Art and Typ object to be
 * serializable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

import java.io.Serializable;

public class SettingsBestandeFilter implements Serializable, GeneralFilter {
    private boolean alleOption;
    /**
     * The dates are neither parsed nor checked here, so their format is whatever the caller passed
     * to the setter.
     */
    private String dateFrom;
    private String dateTo;
    /**
     * The place fields keep raw values, including entries with a LfdNr of zero or less; only the
     * getters below filter them out.
     */
    private Place1 place1;
    private Place2 place2;
    private Place3 place3;
    private Place4 place4;
    private Place5 place5;
    private Place6 place6;
    private Place7 place7;
    private boolean meldeOption;
    private boolean mindestOption;
    private boolean sollOption;
    private app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul modulFilter;
    private app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art artFilter;
    private app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ typFilter;

    public boolean isAlleOption() {
        return alleOption;
    }

    public void setAlleOption(boolean alleOption) {
        this.alleOption = alleOption;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    @Override
    public Place1 getPlace1() {
        // A LfdNr of 0 or less counts as no selection. For example, a place1 with LfdNr 0 gives
        // null, and one with LfdNr 3 is returned as is.
        if(place1 == null || place1.getLfdNr() <= 0){
            return null;
        } else {
            return place1;
        }
    }

    @Override
    public void setPlace1(Place1 place1) {
        // The value is stored unchecked, so a place with LfdNr 0 is kept but reads back as null
        // through getPlace1.
        this.place1 = place1;
    }

    @Override
    public Place2 getPlace2() {
        if(place2 == null || place2.getLfdNr() <= 0){
            return null;
        } else {
            return place2;
        }
    }

    @Override
    public void setPlace2(Place2 place2) {
        this.place2 = place2;
    }

    @Override
    public Place3 getPlace3() {
        if(place3 == null || place3.getLfdNr() <= 0){
            return null;
        } else {
            return place3;
        }
    }

    @Override
    public void setPlace3(Place3 place3) {
        this.place3 = place3;
    }

    @Override
    public Place4 getPlace4() {
        if(place4 == null || place4.getLfdNr() <= 0){
            return null;
        } else {
            return place4;
        }
    }

    @Override
    public void setPlace4(Place4 place4) {
        this.place4 = place4;
    }

    @Override
    public Place5 getPlace5() {
        if(place5 == null || place5.getLfdNr() <= 0){
            return null;
        } else {
            return place5;
        }
    }

    @Override
    public void setPlace5(Place5 place5) {
        this.place5 = place5;
    }

    @Override
    public Place6 getPlace6() {
        if(place6 == null || place6.getLfdNr() <= 0){
            return null;
        } else {
            return place6;
        }
    }

    @Override
    public void setPlace6(Place6 place6) {
        this.place6 = place6;
    }

    @Override
    public Place7 getPlace7() {
        // The same rule as the other levels: a null value or a LfdNr of 0 or less gives null.
        if(place7 == null || place7.getLfdNr() <= 0){
            return null;
        } else {
            return place7;
        }
    }

    @Override
    public void setPlace7(Place7 place7) {
        this.place7 = place7;
    }

    public boolean isMeldeOption() {
        return meldeOption;
    }

    public void setMeldeOption(boolean meldeOption) {
        this.meldeOption = meldeOption;
    }

    public boolean isMindestOption() {
        return mindestOption;
    }

    public void setMindestOption(boolean mindestOption) {
        this.mindestOption = mindestOption;
    }

    public boolean isSollOption() {
        return sollOption;
    }

    public void setSollOption(boolean sollOption) {
        this.sollOption = sollOption;
    }

    public app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul getModulFilter() {
        // The module uses the same rule as the places. A Modul with a non-positive LfdNr reads
        // back as null.
        if(modulFilter == null || modulFilter.getLfdNr() <= 0){
            return null;
        } else {
            return modulFilter;
        }
    }

    public void setModulFilter(app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul modulFilter) {
        this.modulFilter = modulFilter;
    }

    public app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art getArtFilter() {
        // Unlike the module, Art is returned without any LfdNr check, so callers get whatever was
        // set, placeholder values included.
        return artFilter;
    }

    public void setArtFilter(app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art artFilter) {
        this.artFilter = artFilter;
    }

    public app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ getTypFilter() {
        // Typ is also returned unfiltered, the same as Art.
        return typFilter;
    }

    public void setTypFilter(app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ typFilter) {
        this.typFilter = typFilter;
    }

    /**
     * Only place1 is consulted. With place1 empty or at LfdNr 0, this returns false even if place2
     * to place7 hold valid selections.
     */
    public boolean hasAtLeastOneStandortActive(){
        if(place1 == null || place1.getLfdNr() <= 0){
            return false;
        }
        return true;
    }

    @Override
    public String getPlace1Name() {
        // Only null gives an empty string. A place1 with LfdNr 0 still returns its Bezeich here,
        // although getPlace1 returns null for it.
        return place1 != null ? place1.getBezeich() : "";
    }

    @Override
    public String getPlace2Name() {
        return place2 != null ? place2.getBezeich() : "";
    }

    @Override
    public String getPlace3Name() {
        return place3 != null ? place3.getBezeich() : "";
    }

    @Override
    public String getPlace4Name() {
        return place4 != null ? place4.getBezeich() : "";
    }

    @Override
    public String getPlace5Name() {
        return place5 != null ? place5.getBezeich() : "";
    }

    @Override
    public String getPlace6Name() {
        return place6 != null ? place6.getBezeich() : "";
    }

    @Override
    public String getPlace7Name() {
        // Same as the other name getters: null gives "", and any other place7 gives its Bezeich
        // whatever its LfdNr.
        return place7 != null ? place7.getBezeich() : "";
    }
}
