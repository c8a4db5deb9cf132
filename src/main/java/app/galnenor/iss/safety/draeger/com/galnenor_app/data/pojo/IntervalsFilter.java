/*
 * Serializable filter state holding a list of modules, an Art, a Typ, one selected place per level
 * of a seven-level hierarchy, and a separately stored last place. setPlace(Place) is the main
 * entry. It detects the level of the given place, stores it, walks parent links upward to fill
 * every higher level and clears every lower level, so the seven fields describe one path from the
 * top. The place getters return null for entries whose lfdNr is not positive, while the name
 * getters read the fields directly.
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
import java.util.List;

public class IntervalsFilter implements Serializable ,GeneralFilter{

    // Module
    private List<Modul> modules;
    private Art art;
    private Typ typ;

    private Place1 place1;
    private Place2 place2;
    private Place3 place3;
    private Place4 place4;
    private Place5 place5;
    private Place6 place6;
    private Place7 place7;

    /**
     * Stored and returned exactly as given, and setPlace(Place) never updates it, so it can differ
     * from the selected levels.
     */
    private Place lastPlace;

    public IntervalsFilter() {
    }

    /**
     * Joins each module's toString in list order, with ", " between entries and none after the
     * last. For modules A, B and C it yields "A, B, C", and an empty list yields "". A null list
     * throws NullPointerException, so setModules must be called first.
     */
    public String getModulesText() {
        StringBuilder sb = new StringBuilder();
        for (int i =0 ;i<  modules.size();i++){
            Modul modul = modules.get(i);
            sb.append(modul.toString());

            if (i < modules.size() - 1){
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    public List<Modul> getModules() {
        return modules;
    }

    public void setModules(List<Modul> modules) {
        this.modules = modules;
    }

    public Art getArt() {
        return art;
    }

    public void setArt(Art art) {
        this.art = art;
    }

    public Typ getTyp() {
        return typ;
    }

    public void setTyp(Typ typ) {
        this.typ = typ;
    }

    public Place1 getPlace1() {
        // A place with lfdNr 0 or below counts as no selection, so it comes back as null even
        // though the field holds it. The other six getters apply the same rule.
        if (place1 != null && place1.getLfdNr() > 0) {
            return place1;
        }
        return null;
    }

    public void setPlace1(Place1 place1) {
        this.place1 = place1;
    }

    public Place2 getPlace2() {
        if (place2 != null && place2.getLfdNr() > 0) {
            return place2;
        }
        return null;
    }

    public void setPlace2(Place2 place2) {
        this.place2 = place2;
    }

    public Place3 getPlace3() {
        if (place3 != null && place3.getLfdNr() > 0) {
            return place3;
        }
        return null;
    }

    public void setPlace3(Place3 place3) {
        this.place3 = place3;
    }

    public Place4 getPlace4() {
        if (place4 != null && place4.getLfdNr() > 0) {
            return place4;
        }
        return null;
    }

    public void setPlace4(Place4 place4) {
        this.place4 = place4;
    }

    public Place5 getPlace5() {
        if (place5 != null && place5.getLfdNr() > 0) {
            return place5;
        }
        return null;
    }

    public void setPlace5(Place5 place5) {
        this.place5 = place5;
    }

    public Place6 getPlace6() {
        if (place6 != null && place6.getLfdNr() > 0) {
            return place6;
        }
        return null;
    }

    public void setPlace6(Place6 place6) {
        this.place6 = place6;
    }

    public Place7 getPlace7() {
        if (place7 != null && place7.getLfdNr() > 0) {
            return place7;
        }
        return null;
    }

    public Place getLastPlace() {
        return lastPlace;
    }

    public void setLastPlace(Place lastPlace) {
        this.lastPlace = lastPlace;
    }

    public void setPlace7(Place7 place7) {
        this.place7 = place7;
    }

    @Override
    public String getPlace1Name() {
        // Reads the field without the lfdNr check used by getPlace1, so an entry with lfdNr 0
        // still yields its bezeich. Only a null field gives the empty string.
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
        return place7 != null ? place7.getBezeich() : "";
    }

    /**
     * Sets the given place and fills in all its parent levels; lower levels are cleared.
     */
    public void setPlace(Place p) {
        // Dispatch goes by runtime type, so a null p, or one matching none of the seven types,
        // leaves every field unchanged.
        if (p instanceof Place1) {
            setPlace1(((Place1) p));
            setPlace2(null);
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);

        } else if (p instanceof Place2) {
            setPlace2(((Place2) p));
            // Reads the parent from the field just set, so setPlace2 must run first. The cast
            // throws ClassCastException if the parent is not a Place1.
            setPlace1(((Place1) place2.getParentPlace()));
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);

        } else if (p instanceof Place3) {
            setPlace3(((Place3) p));
            setPlace2(((Place2) place3.getParentPlace()));
            setPlace1(((Place1) place2.getParentPlace()));
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);

        } else if (p instanceof Place4) {
            setPlace4(((Place4) p));
            // Each line reads the parent of the level set on the line before, so the order must
            // stay from p upward. For a Place4 p, level 3 becomes p's parent, level 2 that place's
            // parent and level 1 the next one up, and then levels 5 to 7 are cleared.
            setPlace3(((Place3) place4.getParentPlace()));
            // If a parent on the chain is null, this call on the null field throws
            // NullPointerException. The levels already written stay set, and the lower levels are
            // not yet cleared.
            setPlace2(((Place2) place3.getParentPlace()));
            setPlace1(((Place1) place2.getParentPlace()));
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);

        } else if (p instanceof Place5) {
            setPlace5(((Place5) p));
            setPlace4(((Place4) place5.getParentPlace()));
            setPlace3(((Place3) place4.getParentPlace()));
            setPlace2(((Place2) place3.getParentPlace()));
            setPlace1(((Place1) place2.getParentPlace()));
            setPlace6(null);
            setPlace7(null);

        } else if (p instanceof Place6) {
            setPlace6(((Place6) p));
            setPlace5(((Place5) place6.getParentPlace()));
            setPlace4(((Place4) place5.getParentPlace()));
            setPlace3(((Place3) place4.getParentPlace()));
            setPlace2(((Place2) place3.getParentPlace()));
            setPlace1(((Place1) place2.getParentPlace()));
            setPlace7(null);

        } else if (p instanceof Place7) {
            setPlace7(((Place7) p));
            setPlace6(((Place6) place7.getParentPlace()));
            setPlace5(((Place5) place6.getParentPlace()));
            setPlace4(((Place4) place5.getParentPlace()));
            setPlace3(((Place3) place4.getParentPlace()));
            setPlace2(((Place2) place3.getParentPlace()));
            setPlace1(((Place1) place2.getParentPlace()));
        }
    }
}
