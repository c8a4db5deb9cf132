/*
 * Holds one device record with its identifiers, type, seven place levels and several int status
 * values, and exposes it to a searchable list through the column and lfdNr overrides. Each place
 * level is kept three ways: an id, a Place object and a name string, each set on its own, and
 * nothing here keeps them in step. getAllPlaceNames builds a display line from the Place objects
 * alone, so the ids and name strings have no effect on it. isAusgemust turns the ausgemust string
 * into a yes/no answer.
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

public class LaufkarteDevice implements SearchableObjectInSearcher {

    /**
     * Running number returned by the getLfdNr override, so it is the value the searching code
     * receives for this device.
     */
    private int lfdNr;

    private String geraeteNr;
    private String barcode;
    private String rfid;
    private String typName;
    private int typeId;
    /**
     * Place ids are plain ints defaulting to 0; they are stored alongside the Place objects but
     * read only by their getters.
     */
    private int place1Id;

    private int place2Id;

    private int place3Id;

    private int place4Id;

    private int place5Id;

    private int place6Id;

    private int place7Id;
    /**
     * Place objects filled in by callers; any of them may stay null, and getAllPlaceNames skips
     * those.
     */
    private Place1 place1;
    private Place2 place2;
    private Place3 place3;
    private Place4 place4;
    private Place5 place5;
    private Place6 place6;
    private Place7 place7;
    /**
     * Name strings per place level, independent of the Place objects and not used by
     * getAllPlaceNames.
     */
    private String place1Name, place2Name, place3Name, place4Name, place5Name, place6Name, place7Name;
    private int deviceId;

    private String kennzeichen;
    /**
     * Int flags and counts stored as given; no method in this class interprets them, so their
     * meaning lies with the code that sets them.
     */
    private int isWarning;
    private int funktion;
    private int finished;
    private int unresolvedMangels;

    private int laufkarte;
    /**
     * Read through isAusgemust as a boolean: any non-empty text means true.
     */
    private String ausgemust;
    private int wrongInterval;

    public int getUnresolvedMangels() {
        return unresolvedMangels;
    }

    public void setUnresolvedMangels(int unresolvedMangels) {
        this.unresolvedMangels = unresolvedMangels;
    }

    /**
     * Joins the bezeich of each present place from level 1 to 7 with ", ". Example: place1 "Hall
     * A" with lfdNr 5, place2 null, place3 "Room 2" with lfdNr 8 gives "Hall A, Room 2"; with no
     * usable place the result is "".
     */
    public String getAllPlaceNames() {
        StringBuilder builder = new StringBuilder();
        // The array initializer compiles only because Place1 to Place7 are all assignable to
        // Place, which lets one loop handle every level in order.
        Place[] places = {place1, place2, place3, place4, place5, place6, place7};
        for (Place place : places) {
            // An lfdNr of 0 is treated like an absent place, so a default-built Place object adds
            // nothing and no stray separator.
            if (place != null && place.getLfdNr() != 0) {
                // The separator goes before every entry except the first, so skipped levels never
                // leave a doubled or trailing ", ".
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(place.getBezeich());
            }
        }
        return builder.toString();
    }

    public String getTypName() {
        return typName;
    }

    public void setTypName(String typName) {
        this.typName = typName;
    }

    public boolean isAusgemust() {
        // "".equals is null-safe, so the null check may follow it; the result is false for null or
        // "", and true for anything else, even a single space.
        return !"".equals(this.ausgemust) && this.ausgemust != null;
    }

    public String getGeraeteNr() {
        return geraeteNr;
    }

    /**
     * The first and third column both show geraeteNr, and the second shows barcode.
     */
    @Override
    public String getFirstColumnText() {
        return this.geraeteNr;
    }

    @Override
    public String getSecondColumnText() {
        return this.barcode;
    }

    @Override
    public String getThirdColumnText() {
        return this.geraeteNr;
    }

    public void setGeraeteNr(String geraeteNr) {
        this.geraeteNr = geraeteNr;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getKennzeichen() {
        return kennzeichen;
    }

    public void setKennzeichen(String kennzeichen) {
        this.kennzeichen = kennzeichen;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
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
    }

    public Place2 getPlace2() {
        return place2;
    }

    public void setPlace2(Place2 place2) {
        this.place2 = place2;
    }

    public Place3 getPlace3() {
        return place3;
    }

    public void setPlace3(Place3 place3) {
        this.place3 = place3;
    }

    public Place4 getPlace4() {
        return place4;
    }

    public void setPlace4(Place4 place4) {
        this.place4 = place4;
    }

    public Place5 getPlace5() {
        return place5;
    }

    public void setPlace5(Place5 place5) {
        this.place5 = place5;
    }

    public Place6 getPlace6() {
        return place6;
    }

    public void setPlace6(Place6 place6) {
        this.place6 = place6;
    }

    public Place7 getPlace7() {
        return place7;
    }

    public void setPlace7(Place7 place7) {
        this.place7 = place7;
    }

    public String getPlace1Name() {
        return place1Name;
    }

    public void setPlace1Name(String place1Name) {
        this.place1Name = place1Name;
    }

    public String getPlace2Name() {
        return place2Name;
    }

    public void setPlace2Name(String place2Name) {
        this.place2Name = place2Name;
    }

    public String getPlace3Name() {
        return place3Name;
    }

    public void setPlace3Name(String place3Name) {
        this.place3Name = place3Name;
    }

    public String getPlace4Name() {
        return place4Name;
    }

    public void setPlace4Name(String place4Name) {
        this.place4Name = place4Name;
    }

    public String getPlace5Name() {
        return place5Name;
    }

    public void setPlace5Name(String place5Name) {
        this.place5Name = place5Name;
    }

    public String getPlace6Name() {
        return place6Name;
    }

    public void setPlace6Name(String place6Name) {
        this.place6Name = place6Name;
    }

    public String getPlace7Name() {
        return place7Name;
    }

    public void setPlace7Name(String place7Name) {
        this.place7Name = place7Name;
    }

    public String getAusgemust() {
        return ausgemust;
    }

    public void setAusgemust(String ausgemust) {
        this.ausgemust = ausgemust;
    }

    public int getWrongInterval() {
        return wrongInterval;
    }

    public void setWrongInterval(int wrongInterval) {
        this.wrongInterval = wrongInterval;
    }

    public int getIsWarning() {
        return this.isWarning;
    }

    public void setIsWarning(int isWarning) {
        this.isWarning = isWarning;
    }

    public int getFunktion() {
        return this.funktion;
    }

    public void setFunktion(int funktion) {
        this.funktion = funktion;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public int getLaufkarte() {
        return this.laufkarte;
    }

    public void setLaufkarte(int laufkarte) {
        this.laufkarte = laufkarte;
    }

    /**
     * Overrides the searchable interface, so the value here is the key that interface reads for
     * this device.
     */
    @Override
    public int getLfdNr() {
        return this.lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }
}
