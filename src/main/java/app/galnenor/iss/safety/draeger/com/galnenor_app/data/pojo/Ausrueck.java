/*
 * Holds one record of flat header values plus a chain of up to seven place levels, each kept both
 * as an object (place1 to place7) and as an int id. The object setters keep each id equal to that
 * place's getLfdNr(), or 0 when the level is cleared. setPlace fills a whole chain from its
 * deepest level by walking getParentPlace() upward and clearing every deeper level, and getPlace
 * reads back the deepest level that is filled. The name getters turn each level into its
 * getBezeich() text.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class Ausrueck implements Serializable{

    private int auftragn;
    private int lfdNr;
    private String datum;
    private String uhrzeit;
    private int isA;
    private String bearbeiter;
    private int setTrennen;
    private int pvLfdNr;
    private String person;
    private String abholer;
    /**
     * standortUUID is a separate String; none of the place setters nor setPlace read or change it.
     */
    private String standortUUID;
    /**
     * Id of level 1. setPlace1Id writes only this number and leaves place1 as it is, while
     * setPlace1 overwrites it from the object, so whichever call runs last decides the stored id;
     * levels 2 to 7 work the same way.
     */
    private int place1Id;
    private Place1 place1;
    private int place2Id;
    private Place2 place2;
    private int place3Id;
    private Place3 place3;
    private int place4Id;
    private Place4 place4;
    private int place5Id;
    private Place5 place5;
    private int place6Id;
    private Place6 place6;
    private int place7Id;
    private Place7 place7;

    /**
     * Stored as given; nothing in this class derives it from the place fields or any other value.
     */
    private int devicesCount;

    public String getStandortUUID() {
        return standortUUID;
    }

    public void setStandortUUID(String standortUUID) {
        this.standortUUID = standortUUID;
    }

    public int getAuftragn() {
        return auftragn;
    }

    public void setAuftragn(int auftragn) {
        this.auftragn = auftragn;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public String getUhrzeit() {
        return uhrzeit;
    }

    public void setUhrzeit(String uhrzeit) {
        this.uhrzeit = uhrzeit;
    }

    public int getIsA() {
        return isA;
    }

    public void setIsA(int isA) {
        this.isA = isA;
    }

    public String getBearbeiter() {
        return bearbeiter;
    }

    public void setBearbeiter(String bearbeiter) {
        this.bearbeiter = bearbeiter;
    }

    public int getSetTrennen() {
        return setTrennen;
    }

    public void setSetTrennen(int setTrennen) {
        this.setTrennen = setTrennen;
    }

    public int getPvLfdNr() {
        return pvLfdNr;
    }

    public void setPvLfdNr(int pvLfdNr) {
        this.pvLfdNr = pvLfdNr;
    }

    public String getPerson() {
        return person;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getAbholer() {
        return abholer;
    }

    public void setAbholer(String abholer) {
        this.abholer = abholer;
    }

    public int getPlace1Id() {
        return place1Id;
    }

    public void setPlace1Id(int place1Id) {
        this.place1Id = place1Id;
    }

    public int getPlace2Id() {
        return place2Id;
    }

    public void setPlace2Id(int place2Id) {
        this.place2Id = place2Id;
    }

    public int getPlace3Id() {
        return place3Id;
    }

    public void setPlace3Id(int place3Id) {
        this.place3Id = place3Id;
    }

    public int getPlace4Id() {
        return place4Id;
    }

    public void setPlace4Id(int place4Id) {
        this.place4Id = place4Id;
    }

    public int getPlace5Id() {
        return place5Id;
    }

    public void setPlace5Id(int place5Id) {
        this.place5Id = place5Id;
    }

    public int getPlace6Id() {
        return place6Id;
    }

    public void setPlace6Id(int place6Id) {
        this.place6Id = place6Id;
    }

    public int getPlace7Id() {
        return place7Id;
    }

    public void setPlace7Id(int place7Id) {
        this.place7Id = place7Id;
    }

    public Place1 getPlace1() {
        return place1;
    }

    public void setPlace1(Place1 place1) {
        this.place1 = place1;
        // Keeps place1Id in step with the object: a place whose lfdNr is 7 gives id 7, and null
        // gives 0, the same value getPlace treats as an empty level.
        place1Id = (place1 != null) ? place1.getLfdNr() : 0;
    }

    public Place2 getPlace2() {
        return place2;
    }

    public void setPlace2(Place2 place2) {
        this.place2 = place2;
        // Same id rule as setPlace1; levels 3 to 7 repeat it with their own field.
        place2Id = (place2 != null) ? place2.getLfdNr() : 0;
    }

    public Place3 getPlace3() {
        return place3;
    }

    public void setPlace3(Place3 place3) {
        this.place3 = place3;
        place3Id = (place3 != null) ? place3.getLfdNr() : 0;
    }

    public Place4 getPlace4() {
        return place4;
    }

    public void setPlace4(Place4 place4) {
        this.place4 = place4;
        place4Id = (place4 != null) ? place4.getLfdNr() : 0;
    }

    public Place5 getPlace5() {
        return place5;
    }

    public void setPlace5(Place5 place5) {
        this.place5 = place5;
        place5Id = (place5 != null) ? place5.getLfdNr() : 0;
    }

    public Place6 getPlace6() {
        return place6;
    }

    public void setPlace6(Place6 place6) {
        this.place6 = place6;
        place6Id = (place6 != null) ? place6.getLfdNr() : 0;
    }

    public Place7 getPlace7() {
        return place7;
    }

    public void setPlace7(Place7 place7) {
        this.place7 = place7;
        place7Id = (place7 != null) ? place7.getLfdNr() : 0;
    }

    /**
     * Return lowest existing place instance
     * @return {@link Place1}, {@link Place2}, ..., {@link Place7} or null
     */
    public Place getPlace() {
        // Levels are checked from 1 down to 7, and a level counts as empty when it is null or its
        // lfdNr is 0.
        Place[] places = { place1, place2, place3, place4, place5, place6, place7 };
        List<Place> tempList = Arrays.asList(places);
        for (int i = 0; i < tempList.size(); i++) {
            Place element = tempList.get(i);
            // An empty level 1 ends the search with null at once, whatever the deeper levels hold.
            if (i == 0 && (element == null || element.getLfdNr() == 0))
                return null;
            // The first empty level below level 1 stops the scan and returns the level just above
            // it: with levels 1 and 2 filled and place3 null, index 2 is hit and place2 comes
            // back, and levels 4 to 7 are never looked at.
            if (element == null || element.getLfdNr() == 0)
                return tempList.get(i - 1);
        }
        // Reached only when all seven levels are filled, so place7 is returned.
        return tempList.get(tempList.size() - 1);
    }

    public void setPlace(Place place) {
        // Only the seven PlaceN subtypes are handled; for null or any other Place no branch
        // matches and the stored chain stays unchanged.
        if (place instanceof Place1) {
            setPlace1((Place1) place);
            // Every level below the given one is cleared, which also resets its id to 0, so no
            // deeper level from an earlier chain is left behind.
            setPlace2(null);
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if (place instanceof Place2) {
            // The field is stored before its getParentPlace() is read on the next line, so each
            // step reads the object just set; swapping the lines would read the previous place2
            // instead.
            setPlace2((Place2) place);
            // Each parent is cast to the next higher level's type, so a parent of any other type
            // throws ClassCastException at this cast.
            setPlace1((Place1) place2.getParentPlace());
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if (place instanceof Place3) {
            // Same pattern one level deeper: store the given place, then fill level 2 from
            // place3's parent and level 1 from place2's parent, in that order.
            setPlace3((Place3) place);
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if (place instanceof Place4) {
            setPlace4((Place4) place);
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if (place instanceof Place5) {
            setPlace5((Place5) place);
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace6(null);
            setPlace7(null);
        } else if (place instanceof Place6) {
            setPlace6((Place6) place);
            setPlace5((Place5) place6.getParentPlace());
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace7(null);
        } else if (place instanceof Place7) {
            // The deepest level: all six parents are filled from the chain and nothing is cleared.
            setPlace7((Place7) place);
            setPlace6((Place6) place7.getParentPlace());
            setPlace5((Place5) place6.getParentPlace());
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
        }
    }

    public String getPlace1Name() {
        // Returns an empty string rather than null for a missing level; a present level with lfdNr
        // 0 still gives its name. The getters for levels 2 to 7 follow the same rule.
        return place1 != null ? place1.getBezeich() : "";
    }

    public String getPlace2Name() {
        return place2 != null ? place2.getBezeich() : "";
    }

    public String getPlace3Name() {
        return place3 != null ? place3.getBezeich() : "";
    }

    public String getPlace4Name() {
        return place4 != null ? place4.getBezeich() : "";
    }

    public String getPlace5Name() {
        return place5 != null ? place5.getBezeich() : "";
    }

    public String getPlace6Name() {
        return place6 != null ? place6.getBezeich() : "";
    }

    public String getPlace7Name() {
        return place7 != null ? place7.getBezeich() : "";
    }

    public int getDevicesCount() {
        return devicesCount;
    }

    public void setDevicesCount(int devicesCount) {
        this.devicesCount = devicesCount;
    }
}
