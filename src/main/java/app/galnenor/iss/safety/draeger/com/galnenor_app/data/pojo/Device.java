/*
 * Holds one device record: its Modul, Art and Typ, the matching numeric ids, free-text master
 * data, a place hierarchy of up to seven levels, and lists of Mangel, PrsWart and Test entries,
 * plus flags for lists, search and drag-and-drop. The setters that take a Modul, Art, Typ or
 * PlaceN object also write the matching id, while the plain id setters change only the id.
 * setPlace fills a whole place chain from its deepest level, and getPlace reads the deepest filled
 * level back. setPrswartList sets the interval and warning flags from the next-due dates. Equality
 * and hashing use lfdNr alone.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as an entry in searchers and choose lists through its two interfaces: getLfdNr is the
 * shared key, and the three column texts show the device number, the barcode, then the device
 * number again.
 */
public class Device implements SearchableObjectInSearcher, CommonChooseItem {

    /**
     * Lfd.Nr. des Gerätes
     */
    private int lfdNr;
    /**
     * Gehört das Gerät zu einem Modul?
     */
    private Modul modul;
    /**
     * Um das Modul in dem Gerät anzuzeigen
     */
    private int modulId;
    /**
     * Es wird die Art des Gerätes abgegeben.
     */
    private Art art;
    /**
     * Es wird die artId des Gerätes abgegeben.
     */
    private int artId;
    /**
     * Es wird der Typ des Gerätes abgegeben.
     */
    private Typ typ;
    /**
     * Es wird der typId des Gerätes abgegeben.
     */
    private int typId;
    /**
     * Zueweisung eines Barcodes zum Gerät
     */
    private String barcode;
    /**
     * Radio Identification
     */
    private String rfid;
    /**
     * Gerätenummer
     */
    private String geraetenr;
    /**
     * Inventarnummer des Gerätes
     */
    private String inventarnr;
    /**
     * Funktion des Gerätes, 1 = funktionsfähig
     */
    private int funktion;
    /**
     * Abschreibung oder Verkauf -> String mit Jahr
     */
    private String ausgemust;
    /**
     * Grund für Ausmusterung
     */
    private String ausgegrund;
    /**
     * Seriennummer des Gerätes
     */
    private String seriennr;
    /**
     * Userid des Eigentümers
     */
    private String besitzer;
    /**
     * Kassenzeichen der Firma
     */
    private String besitzerka;
    /**
     * Name des Herstellers
     */
    private String herstell;
    /**
     * Name des Lieferanten
     */
    private String lieferan;
    /**
     * Eigentümer
     */
    private String eigentue;
    /**
     * Herstellungsdatum des Artikels
     */
    private String herstelld;
    /**
     * Lieferdatum
     */
    private String lieferd;
    /**
     * Bemerkung, die mit dem Gerät verbunden ist
     */
    private String bemerkung;
    /**
     * Wiedervorlage ax Tage nach Abnahme
     */
    private int wiedervorlage;
    /**
     * Datum der Objekt-Abnahme
     */
    private String abgenommen;
    /**
     * Datum der Inbetriebnahme
     */
    private String indienst;
    /**
     * Garantiedatum
     */
    private String garantie;
    /**
     * Unter-Hierarchie Objekt (Aufzugsanlage, etc.)
     */
    private Place1 place1;
    /**
     * Lfd.Nr. der Hierarchie Stufe 1
     */
    private int place1Id;
    /**
     * Unter-Hierarchie Objekt (Aufzug 1)
     */
    private Place2 place2;
    /**
     * Lfd.Nr. der Hierarchie Stufe 2
     */
    private int place2Id;
    /**
     * Unter-Hierarchie Objekt (Maschinenraum, etc.)
     */
    private Place3 place3;
    /**
     * Lfd.Nr. der Hierarchie Stufe 3
     */
    private int place3Id;
    /**
     * Unter-Hierarchie Objekt (Motor 1, 2,etc.)
     */
    private Place4 place4;
    /**
     * Lfd.Nr. der Hierarchie Stufe 4
     */
    private int place4Id;
    /**
     * Unter-Hierarchie Objekt (Umlenkseite, etc.)
     */
    private Place5 place5;
    /**
     * Lfd.Nr. der Hierarchie Stufe 5
     */
    private int place5Id;
    /**
     * Unter-Hierarchie Objekt
     */
    private Place6 place6;
    /**
     * Lfd.Nr. der Hierarchie Stufe 6
     */
    private int place6Id;
    /**
     * Unter-Hierarchie Objekt
     */
    private Place7 place7;
    /**
     * Lfd.Nr. der Hierarchie Stufe 7
     */
    private int place7Id;
    /**
     * Aktuelle Zählerstand
     */
    private int aktstand;
    /**
     * Datum der letzten Änderung
     */
    private String modiD;
    /**
     * Zeit der letzten Änderung
     */
    private String modiZ;
    /**
     * Bearbeiter der letzten Änderung
     */
    private String bearbeiter;
    /**
     * Laufzeit seit Abnahmedatum?
     */
    private String lauflD;
    /**
     * Kilometerstand
     */
    private String aktKm;
    /**
     * Betriebsstunden
     */
    private String aktBetrH;
    /**
     * Liste aller an dem Gerät gemachten Mangels
     */
    private List<Mangel> mangelList = new ArrayList<>();
    /**
     * Liste aller an dem Gerät gemachten PrsWart-Eintragungen
     */
    private List<PrsWart> prswartList = new ArrayList<>();
    /**
     * Liste aller am Gerät gemachten Prüfungen
     */
    private List<Test> testList = new ArrayList<>();
    /**
     * Außendiensteinstellung des Personen, bei der das Gerät registriert ist
     */
    private String attachedPerson;
    /**
     * Außendiensteinstellung des Kennzeichen, bei der das Gerät registriert ist
     */
    private String kennzeichen;
    /**
     * ID der Personen, der diesem Geräte angehört
     */
    private Integer personId;
    /**
     * Eigenschaften, die zu diesem Geräte gehören
     */
    private String eigenSchaften;
    /**
     * A flag that shows whether an item is selected by user
     */
    private boolean selected;
    /**
     * Visible in search result
     */
    private boolean added;
    /**
     * Read and written only through its accessors and the copy constructor; nothing in this class
     * sets it from other fields.
     */
    private boolean additionalObjectExists;
    /**
     * Mangel that will be assigned back to the device after detachment return
     */
    private Mangel returnMangel;
    /**
     * The place that represents the device position in the Hierarchy. If an item is dragged from some device/place,
     * the parent Place will be included here.
     */
    private Place representingPlace;
    /*
     * Flag for device to be discarded or not on drag and drop
     */
    private boolean isDiscarded;
    /**
     * In case of sets, a device can have another device which is included in it. When a set is being created,
     * each device is marked with its level depth. For example, a normal device will have level of 0, a set
     * direct device will have 1, a set sub device will have 2, etc. This way we can perfom opening of nested
     * devices in a layered set.
     */
    private int levelInSet;
    /**
     * In case of sets, a device can be a sub-device to a parent device, so this field saves a parentId
     * of device and is used when a set is being created. If a device is the top device in set,
     * then this id will be null.
     */
    private Integer parentIdInSet;
    /**
     * If any test has wrong interval, this field will be true and an intervalwarning icon will be shown in
     * at the device in a list.
     */
    private boolean hasWrongInterval;
    /**
     * if any test is expiring soon, the device should have a warning
     */
    private boolean isWarning;
    /**
     * Whether the device is allowed for test
     */
    private boolean allowedForTest;

    /**
     * An int held apart from mangelList; no method here fills it from the list or updates it when
     * the list changes, so the two can differ.
     */
    private int mangel;

    /**
     * Leaves lfdNr at 0, so isLoaded returns false until an id is set, and the three lists start
     * as empty ArrayLists.
     */
    public Device() {
    }

    /**
     * Enough for lookups and removals in collections, since equals and hashCode compare lfdNr
     * only.
     */
    public Device(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    /**
     * Modul, Art and Typ are rebuilt through their own copy constructors, while places, the three
     * lists, returnMangel and representingPlace are the same objects as in the source. Adding a
     * Mangel to the copy's list therefore also adds it to the source's list. The ids are copied as
     * they stand and are not read from the new Modul, Art or Typ.
     */
    public Device(Device device) {
        this.modul = new Modul(device.modul);
        this.art = new Art(device.art);
        this.typ = new Typ(device.typ);
        this.lfdNr = device.lfdNr;
        this.modulId = device.modulId;
        this.artId = device.artId;
        this.typId = device.typId;
        this.barcode = device.barcode;
        this.rfid = device.rfid;
        this.geraetenr = device.geraetenr;
        this.inventarnr = device.inventarnr;
        this.funktion = device.funktion;
        this.ausgemust = device.ausgemust;
        this.ausgegrund = device.ausgegrund;
        this.seriennr = device.seriennr;
        this.besitzer = device.besitzer;
        this.besitzerka = device.besitzerka;
        this.herstell = device.herstell;
        this.lieferan = device.lieferan;
        this.eigentue = device.eigentue;
        this.herstelld = device.herstelld;
        this.lieferd = device.lieferd;
        this.bemerkung = device.bemerkung;
        this.wiedervorlage = device.wiedervorlage;
        this.abgenommen = device.abgenommen;
        this.indienst = device.indienst;
        this.garantie = device.garantie;
        this.place1 = device.place1;
        this.place1Id = device.place1Id;
        this.place2 = device.place2;
        this.place2Id = device.place2Id;
        this.place3 = device.place3;
        this.place3Id = device.place3Id;
        this.place4 = device.place4;
        this.place4Id = device.place4Id;
        this.place5 = device.place5;
        this.place5Id = device.place5Id;
        this.place6 = device.place6;
        this.place6Id = device.place6Id;
        this.place7 = device.place7;
        this.place7Id = device.place7Id;
        this.aktstand = device.aktstand;
        this.modiD = device.modiD;
        this.modiZ = device.modiZ;
        this.bearbeiter = device.bearbeiter;
        this.lauflD = device.lauflD;
        this.aktKm = device.aktKm;
        this.aktBetrH = device.aktBetrH;
        this.mangelList = device.mangelList;
        this.prswartList = device.prswartList;
        this.testList = device.testList;
        this.attachedPerson = device.attachedPerson;
        this.kennzeichen = device.kennzeichen;
        this.personId = device.personId;
        this.eigenSchaften = device.eigenSchaften;
        this.selected = device.selected;
        this.added = device.added;
        this.additionalObjectExists = device.additionalObjectExists;
        this.returnMangel = device.returnMangel;
        this.representingPlace = device.representingPlace;
        this.isDiscarded = device.isDiscarded;
        this.levelInSet = device.levelInSet;
        this.parentIdInSet = device.parentIdInSet;
        this.hasWrongInterval = device.hasWrongInterval;
        this.isWarning = device.isWarning;
        this.allowedForTest = device.allowedForTest;
        this.mangel = device.mangel;
    }

    public String getEigenSchaften() {
        return eigenSchaften;
    }

    public void setEigenSchaften(String eigenSchaften) {
        this.eigenSchaften = eigenSchaften;
    }

    public int getMangel() {
        return mangel;
    }

    public void setMangel(int mangel) {
        this.mangel = mangel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public Modul getModul() {
        return modul;
    }

    public void setModul(Modul modul) {
        // Keeps modulId in step with the object, with 0 standing for no Modul. setArt and setTyp
        // below follow the same rule for artId and typId.
        modulId = (modul != null) ? modul.getLfdNr() : 0;
        this.modul = modul;
    }

    public Art getArt() {
        return art;
    }

    public void setArt(Art art) {
        artId = (art != null) ? art.getLfdNr() : 0;
        this.art = art;
    }

    public Typ getTyp() {
        return typ;
    }

    public void setTyp(Typ typ) {
        typId = (typ != null) ? typ.getLfdNr() : 0;
        this.typ = typ;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String _barcode) {
        barcode = _barcode;
    }

    public String getRFID() {
        return rfid;
    }

    public void setRFID(String _rfid) {
        rfid = _rfid;
    }

    public String getGeraetenr() {
        return geraetenr;
    }

    public void setGeraetenr(String geraetenr) {
        this.geraetenr = geraetenr;
    }

    public int getFunktion() {
        return funktion;
    }

    public void setFunktion(int funktion) {
        this.funktion = funktion;
    }

    public String getAusgemust() {
        return ausgemust;
    }

    public void setAusgemust(String ausgemust) {
        this.ausgemust = ausgemust;
    }

    public String getAusgegrund() {
        return ausgegrund;
    }

    public void setAusgegrund(String ausgegrund) {
        this.ausgegrund = ausgegrund;
    }

    public String getSeriennr() {
        return seriennr;
    }

    public void setSeriennr(String seriennr) {
        this.seriennr = seriennr;
    }

    public String getBesitzer() {
        return besitzer;
    }

    public void setBesitzer(String besitzer) {
        this.besitzer = besitzer;
    }

    public String getBesitzerka() {
        return besitzerka;
    }

    public void setBesitzerka(String besitzerka) {
        this.besitzerka = besitzerka;
    }

    public String getHerstell() {
        return herstell;
    }

    public void setHerstell(String herstell) {
        this.herstell = herstell;
    }

    public String getLieferan() {
        return lieferan;
    }

    public void setLieferan(String lieferan) {
        this.lieferan = lieferan;
    }

    public String getEigentue() {
        return eigentue;
    }

    public void setEigentue(String eigentue) {
        this.eigentue = eigentue;
    }

    public String getHerstelld() {
        return herstelld;
    }

    public void setHerstelld(String herstelld) {
        this.herstelld = herstelld;
    }

    public String getLieferd() {
        return lieferd;
    }

    public void setLieferd(String lieferd) {
        this.lieferd = lieferd;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public int getWiedervorlage() {
        return wiedervorlage;
    }

    public void setWiedervorlage(int wiedervorlage) {
        this.wiedervorlage = wiedervorlage;
    }

    public String getAbgenommen() {
        return abgenommen;
    }

    public void setAbgenommen(String abgenommen) {
        this.abgenommen = abgenommen;
    }

    public String getIndienst() {
        return indienst;
    }

    public void setIndienst(String indienst) {
        this.indienst = indienst;
    }

    public String getGarantie() {
        return garantie;
    }

    public void setGarantie(String garantie) {
        this.garantie = garantie;
    }

    /**
     * A place whose lfdNr is 0 or negative counts as unset, so callers get null and never see a
     * placeholder entry. getPlace2 to getPlace7 below apply the same test, but the getPlaceNName
     * methods read the raw fields and do not.
     */
    public Place1 getPlace1() {
        if (place1 != null && place1.getLfdNr() > 0) {
            return place1;
        }
        else {
            return null;
        }
    }

    /**
     * Writes place1Id from the object, or 0 for null, so both stay in step; setPlace2 to setPlace7
     * work the same way. setPlace1Id alone changes only the number.
     */
    public void setPlace1(Place1 place1) {
        this.place1 = place1;
        place1Id = (place1 != null) ? place1.getLfdNr() : 0;
    }

    public Place2 getPlace2() {
        if (place2 != null && place2.getLfdNr() > 0) {
            return place2;
        }
        else {
            return null;
        }
    }

    public void setPlace2(Place2 place2) {
        this.place2 = place2;
        place2Id = (place2 != null) ? place2.getLfdNr() : 0;
    }

    public Place3 getPlace3() {
        if (place3 != null && place3.getLfdNr() > 0) {
            return place3;
        }
        else {
            return null;
        }
    }

    public void setPlace3(Place3 place3) {
        this.place3 = place3;
        place3Id = (place3 != null) ? place3.getLfdNr() : 0;
    }

    public Place4 getPlace4() {
        if (place4 != null && place4.getLfdNr() > 0) {
            return place4;
        }
        else {
            return null;
        }
    }

    public void setPlace4(Place4 place4) {
        this.place4 = place4;
        place4Id = (place4 != null) ? place4.getLfdNr() : 0;
    }

    public Place5 getPlace5() {
        if (place5 != null && place5.getLfdNr() > 0) {
            return place5;
        }
        else {
            return null;
        }
    }

    public void setPlace5(Place5 place5) {
        this.place5 = place5;
        place5Id = (place5 != null) ? place5.getLfdNr() : 0;
    }

    public Place6 getPlace6() {
        if (place6 != null && place6.getLfdNr() > 0) {
            return place6;
        }
        else {
            return null;
        }
    }

    public void setPlace6(Place6 place6) {
        this.place6 = place6;
        place6Id = (place6 != null) ? place6.getLfdNr() : 0;
    }

    public Place7 getPlace7() {
        if (place7 != null && place7.getLfdNr() > 0) {
            return place7;
        }
        else {
            return null;
        }
    }

    public void setPlace7(Place7 place7) {
        this.place7 = place7;
        place7Id = (place7 != null) ? place7.getLfdNr() : 0;
    }

    /**
     * Joins the names of every level from 1 to 7 that is non-null and has a non-zero lfdNr, with
     * ", " between them. A gap does not stop the loop: levels 1 "A", 2 null and 3 "C" give "A, C".
     * Unlike the getPlaceN getters, a negative lfdNr is not filtered here.
     */
    public String getAllPlaceNames() {
        StringBuilder builder = new StringBuilder();
        List<Place> places = Arrays.asList(place1, place2, place3, place4, place5, place6, place7);
        for (Place place : places) {
            if (place != null && place.getLfdNr() != 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(place.getBezeich());
            }
        }
        return builder.toString();
    }

    /**
     * Returns the deepest selected place of this device
     */
    public Place getPlace(){
        // Stops at the first empty level, so places after a gap are ignored. With levels 1 to 3
        // set and level 4 null, i reaches 3 and places.get(2), the Place3, is returned. An empty
        // level 1 gives null, and all seven levels filled give place7.
        List<Place> places = Arrays.asList(place1, place2, place3, place4, place5, place6, place7);
        for (int i = 0; i < places.size(); i++) {
            Place place = places.get(i);
            if(i == 0 && (place == null || place.getLfdNr() == 0)){
                return null;
            }
            if(place == null || place.getLfdNr() == 0){
                return places.get(i-1);
            }
        }
        return places.get(places.size()-1);
    }

    /**
     * Sets the deepest place of the Device and all of its parents
     */
    public void setPlace(Place place){
        // Sets the given level and then walks up through getParentPlace, so each field must be
        // written before its parent is read on the next line. Every parent must be of the next
        // higher level type and present up to Place1: a null parent leaves a null field that the
        // next step dereferences, and a parent of another type fails the cast. Levels deeper than
        // the given one are cleared, and the matching ids follow through the setters. A null
        // place, or any other Place type, changes nothing.
        if(place instanceof Place1){
            setPlace1((Place1) place);
            setPlace2(null);
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if(place instanceof Place2){
            setPlace2((Place2) place);
            setPlace1((Place1) place2.getParentPlace());
            setPlace3(null);
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if(place instanceof Place3){
            setPlace3((Place3) place);
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace4(null);
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if(place instanceof Place4){
            setPlace4((Place4) place);
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace5(null);
            setPlace6(null);
            setPlace7(null);
        } else if(place instanceof Place5){
            setPlace5((Place5) place);
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace6(null);
            setPlace7(null);
        } else if(place instanceof Place6){
            setPlace6((Place6) place);
            setPlace5((Place5) place6.getParentPlace());
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
            setPlace7(null);
        } else if(place instanceof Place7){
            setPlace7((Place7) place);
            setPlace6((Place6) place7.getParentPlace());
            setPlace5((Place5) place6.getParentPlace());
            setPlace4((Place4) place5.getParentPlace());
            setPlace3((Place3) place4.getParentPlace());
            setPlace2((Place2) place3.getParentPlace());
            setPlace1((Place1) place2.getParentPlace());
        }
    }

    public int getAktstand() {
        return aktstand;
    }

    public void setAktstand(int aktstand) {
        this.aktstand = aktstand;
    }

    public String getModiD() {
        return modiD;
    }

    public void setModiD(String modiD) {
        this.modiD = modiD;
    }

    public String getModiZ() {
        return modiZ;
    }

    public void setModiZ(String modiZ) {
        this.modiZ = modiZ;
    }

    public String getBearbeiter() {
        return bearbeiter;
    }

    public void setBearbeiter(String bearbeiter) {
        this.bearbeiter = bearbeiter;
    }

    public String getLauflD() {
        return lauflD;
    }

    public void setLauflD(String lauflD) {
        this.lauflD = lauflD;
    }

    public String getAktKm() {
        return aktKm;
    }

    public void setAktKm(String aktKm) {
        this.aktKm = aktKm;
    }

    public String getAktBetrH() {
        return aktBetrH;
    }

    public void setAktBetrH(String aktBetrH) {
        this.aktBetrH = aktBetrH;
    }

    /**
     * Returns the stored list itself, so changes made by callers are seen by
     * isDeviceFunctionalWithNonDoneMangels.
     */
    public List<Mangel> getMangelList() {
        return mangelList;
    }

    public List<Test> getTestList() {
        return testList;
    }

    /**
     * Stores the reference only; unlike setPrswartList, no flags are derived from the tests.
     */
    public void setTestList(List<Test> testList) {
        this.testList = testList;
    }

    public int getModulId() {
        return modulId;
    }

    /**
     * Changes only the id. After setModulId(5), getModul still returns the earlier object, so
     * callers must keep the two in step themselves. The other id setters below behave the same.
     */
    public void setModulId(int modulId) {
        this.modulId = modulId;
    }

    public int getArtId() {
        return artId;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public int getTypId() {
        return typId;
    }

    public void setTypId(int typId) {
        this.typId = typId;
    }

    /**
     * The place ids are separate from the PlaceN objects. getPlace and getAllPlaceNames read only
     * the objects, so changing an id here does not move the device in the hierarchy.
     */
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

    /**
     * The list must not be null: isDeviceFunctionalWithNonDoneMangels calls isEmpty on it whenever
     * funktion is 1.
     */
    public void setMangelList(List<Mangel> mangelList) {
        this.mangelList = mangelList;
    }

    public List<PrsWart> getPrswartList() {
        return prswartList;
    }

    /**
     * Scans the entries in list order and stops at the first one that is either a bad interval or
     * a warning relative to searchedDate, so at most one flag is set per call. For example, with
     * entries ok, warning, bad, only isWarning becomes true. The flags are only ever set to true
     * here, never reset, so earlier results remain. An empty list changes no flag, and a null list
     * throws in the loop.
     */
    public void setPrswartList(List<PrsWart> prswartList, String searchedDate) {
        this.prswartList = prswartList;
        for (PrsWart prsWart: prswartList) {
            if(DateUtils.isBadInterval(prsWart.getNaechste())){
                hasWrongInterval = true;
                break;
            } else if(DateUtils.isWarning(prsWart.getNaechste(), searchedDate)) {
                isWarning = true;
                break;
            }
        }
    }

    public String getInventarnr() {
        return inventarnr;
    }

    public void setInventarnr(String inventarnr) {
        this.inventarnr = inventarnr;
    }

    @Override
    public String getFirstColumnText() {
        return geraetenr;
    }

    @Override
    public String getSecondColumnText() {
        return barcode;
    }

    @Override
    public String getThirdColumnText() {
        return geraetenr;
    }

    /**
     * Reads the field directly, so it returns the name even when getPlace1 would return null
     * because lfdNr is 0 or less. It gives "" only for a null field. getPlace2Name to
     * getPlace7Name do the same.
     */
    public String getPlace1Name() {
        return (place1 != null) ? place1.getBezeich() : "";
    }

    public String getPlace2Name() {
        return (place2 != null) ? place2.getBezeich() : "";
    }

    public String getPlace3Name() {
        return (place3 != null) ? place3.getBezeich() : "";
    }

    public String getPlace4Name() {
        return (place4 != null) ? place4.getBezeich() : "";
    }

    public String getPlace5Name() {
        return (place5 != null) ? place5.getBezeich() : "";
    }

    public String getPlace6Name() {
        return (place6!= null) ? place6.getBezeich() : "";
    }

    public String getPlace7Name() {
        return (place7 != null) ? place7.getBezeich() : "";
    }

    /**
     * Any non-zero lfdNr counts as loaded, including a negative one.
     */
    public boolean isLoaded() {
        return lfdNr != 0;
    }

    /**
     * Ignores this instance and copies the argument, so it shares the argument's lists and places
     * as the copy constructor does.
     */
    public Device cloneDevice(Device device) {
        return new Device(device);
    }

    /**
     * True for any non-empty value, whatever date it holds. A value dated after today makes this
     * true while isAusgemustert stays false.
     */
    public boolean isAusgemust() {
        return !("".equals(ausgemust)) && !(ausgemust == null);
    }

    /**
     * Same value as isHasWrongInterval. It is set by setPrswartList or setHasWrongInterval.
     */
    public boolean showIntervalIcon() {
        return hasWrongInterval;
    }

    public boolean isWarning(){
        return isWarning;
    }

    /**
     * Only lfdNr is compared, and the classes must match exactly, so a subclass instance is never
     * equal to a Device. Two devices that are not yet loaded, both with lfdNr 0, compare as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return lfdNr == device.lfdNr;
    }

    @Override
    public int hashCode() {

        // Uses lfdNr directly, matching equals, so equal devices always share a hash.
        return lfdNr;
    }

    @Override
    public String toString() {
        // Shows the device number, which is null when geraetenr is unset.
        return geraetenr;
    }

    public String getAttachedPerson() {
        return attachedPerson;
    }

    public void setAttachedPerson(String attachedPerson) {
        this.attachedPerson = attachedPerson;
    }

    public String getKennzeichen() {
        return kennzeichen;
    }

    public void setKennzeichen(String kennzeichen) {
        this.kennzeichen = kennzeichen;
    }

    public Integer getPersonId() {
        return personId;
    }

    public void setPersonId(Integer personId) {
        this.personId = personId;
    }

    public boolean isAdditionalObjectExists() {
        return additionalObjectExists;
    }

    public void setAdditionalObjectExists(boolean additionalObjectExists) {
        this.additionalObjectExists = additionalObjectExists;
    }

    /**
     * True only when funktion is 1, at least one Mangel exists, and at least one Mangel is not
     * ERLEDIGT. With funktion 1 and Mangels ERLEDIGT plus OFFEN, the helper returns false and the
     * result is true. With all of them ERLEDIGT, the result is false.
     */
    public boolean isDeviceFunctionalWithNonDoneMangels() {
        return funktion == 1 && !mangelList.isEmpty() && !hasDeviceAllNotDoneMangels();
    }

    /**
     * Returns true if every Mangel of this device is done
     */
    private boolean hasDeviceAllNotDoneMangels() {
        // An empty list returns true, which is why the caller checks isEmpty first.
        for (Mangel mangel : mangelList) {
            if (MangelStatus.ERLEDIGT != mangel.getMangelStatus()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAusgemustert() {
        // Null or empty means not retired. Otherwise the date part of the stored database value is
        // compared with today, so a retirement dated today counts and a later one does not yet.
        if (ausgemust != null && !ausgemust.isEmpty()) {
            return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ausgemust));
        }
        return false;
    }

    public Mangel getReturnMangel() {
        return returnMangel;
    }

    public void setReturnMangel(Mangel returnMangel) {
        this.returnMangel = returnMangel;
    }

    /**
     * Set from outside, for example when an item is dragged from a place; this class never reads
     * it apart from copying it.
     */
    public Place getRepresentingPlace() {
        return representingPlace;
    }

    public void setRepresentingPlace(Place representingPlace) {
        this.representingPlace = representingPlace;
    }

    public boolean isDiscarded() {
        return isDiscarded;
    }

    public void setDiscarded(boolean discarded) {
        isDiscarded = discarded;
    }

    /**
     * 0 for a plain device, 1 for a direct member of a set, and one more for each level of nesting
     * below that.
     */
    public int getLevelInSet() {
        return levelInSet;
    }

    public void setLevelInSet(int levelInSet) {
        this.levelInSet = levelInSet;
    }

    /**
     * Null for the top device of a set; otherwise it holds the parent's id within the set.
     */
    public Integer getParentIdInSet() {
        return parentIdInSet;
    }

    public void setParentIdInSet(Integer parentIdInSet) {
        this.parentIdInSet = parentIdInSet;
    }

    public boolean isHasWrongInterval() {
        return hasWrongInterval;
    }

    /**
     * Apart from constructing a new object, this is the only way to clear a flag that
     * setPrswartList has set. isWarning has no setter, so once set it stays set.
     */
    public void setHasWrongInterval(boolean hasWrongInterval) {
        this.hasWrongInterval = hasWrongInterval;
    }

    /**
     * Only stored and copied here; no method in this class sets it from the tests or Mangels.
     */
    public boolean isAllowedForTest() {
        return allowedForTest;
    }

    public void setAllowedForTest(boolean allowedForTest) {
        this.allowedForTest = allowedForTest;
    }
}
