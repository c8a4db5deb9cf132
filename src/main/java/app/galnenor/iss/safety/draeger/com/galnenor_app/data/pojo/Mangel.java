/*
 * Holds one defect record with its device, dates, status, responsibility fields, photos and a
 * local RecordState, and maps a MangelStatus to a coloured icon or localized label. New objects
 * start as UNCHANGED and not nowCreated; callers change those through the setters. Identity rests
 * only on lfdNr through equals and hashCode, so collections treat records with the same lfdNr as
 * one.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.RecordState;

import java.io.Serializable;
import java.util.List;

/**
 * Being Serializable, the object can be passed whole; Java serialization then needs the photos
 * list and its Document elements to be serializable at runtime too.
 */
public class Mangel implements Serializable {
    private String ident;
    private String typ;
    private String standort;
    private int lfdNr;
    private int index;
    private int deviceId;
    private int mangelNr;
    private String mangelNumber;
    private String datum;
    private String uhrzeit;
    private String mangelText;
    private String bemerkung;
    /**
     * May be null; both status helpers fall back to the NEU_GEMELDET red icon or label only for
     * cases not matched earlier, as traced on each.
     */
    private MangelStatus mangelStatus;
    private String erfassOrganisation;
    private String festgevon;
    private String erledigenBis;
    private int gesperrt;
    private int prio;
    private String todoOrganisation;
    /**
     * aktKm and aktH are boxed, so null can mean no reading, unlike the int fields that default to
     * 0.
     */
    private Integer aktKm;
    private String fktStatus;
    private String erledigt;
    private String ursachencode;
    private String schadenscode;
    private Double aktH;
    /**
     * Plain flags stored as given; no method here checks them before any setter runs.
     */
    private boolean admin;
    private boolean canChange;
    private String todoUser;
    private int todoPkUser;
    private int funktion;
    private List<Document> photos;

    public List<Document> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Document> photos) {
        this.photos = photos;
    }

    public int getFunktion() {
        return funktion;
    }

    public void setFunktion(int funktion) {
        this.funktion = funktion;
    }

    public int getTodoPkUser() {
        return todoPkUser;
    }

    public void setTodoPkUser(int todoPkUser) {
        this.todoPkUser = todoPkUser;
    }

    public String getTodoUser() {
        return todoUser;
    }

    public void setTodoUser(String todoUser) {
        this.todoUser = todoUser;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isCanChange() {
        return canChange;
    }

    public void setCanChange(boolean canChange) {
        this.canChange = canChange;
    }

    public String getFktStatus() {
        return fktStatus;
    }

    public void setFktStatus(String fktStatus) {
        this.fktStatus = fktStatus;
    }

    public Double getAktH() {
        return aktH;
    }

    public void setAktH(Double aktH) {
        this.aktH = aktH;
    }

    public String getErledigt() {
        return erledigt;
    }

    public void setErledigt(String erledigt) {
        this.erledigt = erledigt;
    }

    public String getUrsachencode() {
        return ursachencode;
    }

    public void setUrsachencode(String ursachencode) {
        this.ursachencode = ursachencode;
    }

    public String getSchadenscode() {
        return schadenscode;
    }

    public void setSchadenscode(String schadenscode) {
        this.schadenscode = schadenscode;
    }

    /**
     * Every new instance starts as UNCHANGED; this class never changes it, only setState does.
     */
    private RecordState state = RecordState.UNCHANGED;

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getStandort() {
        return standort;
    }

    public void setStandort(String standort) {
        this.standort = standort;
    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getMangelNr() {
        return mangelNr;
    }

    public void setMangelNr(int mangelNr) {
        this.mangelNr = mangelNr;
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

    public String getMangelText() {
        return mangelText;
    }

    public void setMangelText(String mangelText) {
        this.mangelText = mangelText;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public MangelStatus getMangelStatus() {
        return mangelStatus;
    }

    public void setMangelStatus(MangelStatus mangelStatus) {
        this.mangelStatus = mangelStatus;
    }

    public String getErfassOrganisation() {
        return erfassOrganisation;
    }

    public void setErfassOrganisation(String erfassOrganisation) {
        this.erfassOrganisation = erfassOrganisation;
    }

    public String getFestgevon() {
        return festgevon;
    }

    public void setFestgevon(String festgevon) {
        this.festgevon = festgevon;
    }

    public String getErledigenBis() {
        return erledigenBis;
    }

    public void setErledigenBis(String erledigenBis) {
        this.erledigenBis = erledigenBis;
    }

    public int getGesperrt() {
        return gesperrt;
    }

    public void setGesperrt(int gesperrt) {
        this.gesperrt = gesperrt;
    }

    public int getPrio() {
        return prio;
    }

    public void setPrio(int prio) {
        this.prio = prio;
    }

    public String getTodoOrganisation() {
        return todoOrganisation;
    }

    public void setTodoOrganisation(String todoOrganisation) {
        this.todoOrganisation = todoOrganisation;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * False unless a caller marks the record through setNowCreated.
     */
    private boolean nowCreated;

    public boolean isNowCreated() {
        return nowCreated;
    }

    public void setNowCreated(boolean nowCreated) {
        this.nowCreated = nowCreated;
    }

    public RecordState getState() {
        return state;
    }

    public void setState(RecordState state) {
        this.state = state;
    }

    public String getMangelNumber() {
        return mangelNumber;
    }

    public void setMangelNumber(String mangelNumber) {
        this.mangelNumber = mangelNumber;
    }

    public Integer getAktKm() {
        return aktKm;
    }

    public void setAktKm(Integer aktKm) {
        this.aktKm = aktKm;
    }

    /**
     * Static so callers can pick an icon from a status alone. ERLEDIGT and null both fall to the
     * last branch, so either gives ic_green, just as an unmatched status would.
     */
    public static int getIconResourceId(MangelStatus mangelStatus) {
        if (MangelStatus.NEU_GEMELDET == mangelStatus) {
            return R.drawable.ic_red;
        } else if (MangelStatus.RUECKFRAGEN == mangelStatus) {
            return R.drawable.ic_purple;
        } else if (MangelStatus.IN_PLANUNG == mangelStatus) {
            return R.drawable.ic_blue;
        } else if (MangelStatus.BEAUFTRAGT == mangelStatus) {
            return R.drawable.ic_orange;
        } else if (MangelStatus.IN_ARBEIT == mangelStatus) {
            return R.drawable.ic_yellow;
        } else {
            return R.drawable.ic_green;
        }
    }

    /**
     * Needs an Activity only to resolve string resources. ERLEDIGT has its own branch here, unlike
     * the icon method; a null status skips every branch and gets the NEU_GEMELDET text, so a new
     * record with no status shows as newly reported.
     */
    public String getMangelStatusString(Activity activity) {
        if (MangelStatus.NEU_GEMELDET == mangelStatus) {
            return activity.getString(R.string.NEU_GEMELDET);
        } else if (MangelStatus.RUECKFRAGEN == mangelStatus) {
            return activity.getString(R.string.RUECKFRAGEN);
        } else if (MangelStatus.IN_PLANUNG == mangelStatus) {
            return activity.getString(R.string.IN_PLANUNG);
        } else if (MangelStatus.BEAUFTRAGT == mangelStatus) {
            return activity.getString(R.string.BEAUFTRAGT);
        } else if (MangelStatus.IN_ARBEIT == mangelStatus) {
            return activity.getString(R.string.IN_ARBEIT);
        } else if (MangelStatus.ERLEDIGT == mangelStatus) {
            return activity.getString(R.string.ERLEDIGT);
        }
        return activity.getString(R.string.NEU_GEMELDET);
    }

    /**
     * getClass rather than instanceof means a subclass instance never equals a Mangel. Only lfdNr
     * is compared, so two records with the same lfdNr, for example two unsaved ones both at 0,
     * count as equal whatever their other fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Mangel mangel = (Mangel) o;
        return lfdNr == mangel.lfdNr;
    }

    @Override
    public int hashCode() {
        // Returns lfdNr itself, matching equals so equal records land in the same hash bucket.
        return lfdNr;
    }
}
