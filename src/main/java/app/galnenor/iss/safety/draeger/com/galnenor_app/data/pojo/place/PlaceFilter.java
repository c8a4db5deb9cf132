/*
 * Carries one selected place for each level, 1 through 7, plus the most recently chosen place, as
 * a serializable GeneralFilter. Each level slot is a plain field with its own typed getter and
 * setter. The setters do not touch one another or lastPlace, so the caller must keep the chosen
 * levels consistent, for example a place3 whose parent is the stored place2.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.GeneralFilter;

import java.io.Serializable;

public class PlaceFilter implements Serializable, GeneralFilter {

    /**
     * Each level field starts as null until its setter is called, so a filter with nothing
     * selected returns null from every getPlaceN.
     */
    private Place1 place1;
    private Place2 place2;
    private Place3 place3;
    private Place4 place4;
    private Place5 place5;
    private Place6 place6;
    private Place7 place7;

    @Override
    public Place1 getPlace1() {
        return place1;
    }

    @Override
    public void setPlace1(Place1 place1) {
        this.place1 = place1;
    }

    @Override
    public Place2 getPlace2() {
        return place2;
    }

    @Override
    public void setPlace2(Place2 place2) {
        this.place2 = place2;
    }

    @Override
    public Place3 getPlace3() {
        return place3;
    }

    @Override
    public void setPlace3(Place3 place3) {
        this.place3 = place3;
    }

    @Override
    public Place4 getPlace4() {
        return place4;
    }

    @Override
    public void setPlace4(Place4 place4) {
        this.place4 = place4;
    }

    @Override
    public Place5 getPlace5() {
        return place5;
    }

    @Override
    public void setPlace5(Place5 place5) {
        this.place5 = place5;
    }

    @Override
    public Place6 getPlace6() {
        return place6;
    }

    @Override
    public void setPlace6(Place6 place6) {
        this.place6 = place6;
    }

    @Override
    public Place7 getPlace7() {
        return place7;
    }

    @Override
    public void setPlace7(Place7 place7) {
        this.place7 = place7;
    }

    /**
     * Each of the seven name getters returns a constant empty string and does not read the stored
     * place, so a readable name must come from the place itself, for example
     * getPlace1().getBezeich().
     */
    @Override
    public String getPlace1Name() {
        return "";
    }

    @Override
    public String getPlace2Name() {
        return "";
    }

    @Override
    public String getPlace3Name() {
        return "";
    }

    @Override
    public String getPlace4Name() {
        return "";
    }

    @Override
    public String getPlace5Name() {
        return "";
    }

    @Override
    public String getPlace6Name() {
        return "";
    }

    @Override
    public String getPlace7Name() {
        return "";
    }

    /**
     * Set independently of the seven level fields; nothing here derives it from them or clears it
     * when they change.
     */
    private Place lastPlace;

    public Place getLastPlace() {
        return lastPlace;
    }

    public void setLastPlace(Place lastPlace) {
        this.lastPlace = lastPlace;
    }
}
