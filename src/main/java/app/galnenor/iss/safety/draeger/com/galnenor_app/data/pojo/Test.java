/*
 * Holds one test record as a serializable bean: a device id, date and time strings, a tester,
 * several int result fields, a note, up to seven numbered Standort slots, optional readings and
 * two Standort UUIDs. It has no logic: each getter returns its field and each setter overwrites
 * it. Until set, int fields read 0 and object fields read null. Implementing Serializable lets an
 * instance be written and read back with Java serialization, since every field is a String, a
 * primitive or a boxed number.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Test implements Serializable {
    /**
     * Set only through setLfdNr, because no constructor fills any field; a fresh Test therefore
     * has lfdNr 0 and every String null.
     */
    private int lfdNr;
    private String uhrzeit;
    private String datum;
    private int prufanlassId;
    private String prufanlass;
    private String pr_organis;
    private int deviceId;
    private String tester;
    /**
     * sicht, belas, funktional and funktionstuchtig are plain ints, so this class imposes no range
     * on them, and an unset one cannot be told apart from one set to 0.
     */
    private int sicht;
    private int belas;
    private int funktional;
    private int funktionstuchtig;
    private String note;
    private String lauflD;
    /**
     * Seven Standort slots, each an Nr and Name pair set independently; nothing keeps a Name in
     * step with its Nr, so a caller that changes one must also set the other.
     */
    private int standortNr;
    private String standortName;
    private int standort2Nr;
    private String standort2Name;
    private int standort3Nr;
    private String standort3Name;
    private int standort4Nr;
    private String standort4Name;
    private int standort5Nr;
    private String standort5Name;
    private int standort6Nr;
    private String standort6Name;
    private int standort7Nr;
    private String standort7Name;
    /**
     * These are boxed types, unlike the int fields, so null can mean that no reading was given.
     */
    private Double aktBetrH;
    private Integer aktKm;
    /**
     * standortUUID and newStandortUUID are separate fields, and setting one never changes the
     * other.
     */
    private String standortUUID;
    private String newStandortUUID;

    public String getStandortUUID() {
        return standortUUID;
    }

    public void setStandortUUID(String standortUUID) {
        this.standortUUID = standortUUID;
    }

    public String getNewStandortUUID() {
        return newStandortUUID;
    }

    public void setNewStandortUUID(String newStandortUUID) {
        this.newStandortUUID = newStandortUUID;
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

    public int getPrufanlassId() {
        return prufanlassId;
    }

    public void setPrufanlassId(int prufanlassId) {
        this.prufanlassId = prufanlassId;
    }

    public String getPrufanlass() {
        return prufanlass;
    }

    public void setPrufanlass(String prufanlass) {
        this.prufanlass = prufanlass;
    }

    public int getFunktionstuchtig() {
        return funktionstuchtig;
    }

    public void setFunktionstuchtig(int funktionstuchtig) {
        this.funktionstuchtig = funktionstuchtig;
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

    public String getTester() {
        return tester;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

    public int getSicht() {
        return sicht;
    }

    public void setSicht(int sicht) {
        this.sicht = sicht;
    }

    public int getBelas() {
        return belas;
    }

    public void setBelas(int belas) {
        this.belas = belas;
    }

    public int getFunktional() {
        return funktional;
    }

    public void setFunktional(int funktional) {
        this.funktional = funktional;
    }

    /**
     * Returns null if setAktKm was never called; unboxing that result into an int throws
     * NullPointerException.
     */
    public Integer getAktKm() {
        return aktKm;
    }

    /**
     * Takes a primitive int that is autoboxed when stored, so this setter can never put null back
     * into aktKm.
     */
    public void setAktKm(int aktKm) {
        this.aktKm = aktKm;
    }

    /**
     * Unlike the int getters, this may return null when no value was set.
     */
    public Double getAktBetrH() {
        return aktBetrH;
    }

    public void setAktBetrH(Double aktBetrH) {
        this.aktBetrH = aktBetrH;
    }

    public String getLauflD() {
        return lauflD;
    }

    public void setLauflD(String lauflD) {
        this.lauflD = lauflD;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getStandortNr() {
        return standortNr;
    }

    public void setStandortNr(int standortNr) {
        this.standortNr = standortNr;
    }

    public String getStandortName() {
        return standortName;
    }

    public void setStandortName(String standortName) {
        this.standortName = standortName;
    }

    public int getStandort2Nr() {
        return standort2Nr;
    }

    public void setStandort2Nr(int standort2Nr) {
        this.standort2Nr = standort2Nr;
    }

    public String getStandort2Name() {
        return standort2Name;
    }

    public void setStandort2Name(String standort2Name) {
        this.standort2Name = standort2Name;
    }

    public int getStandort3Nr() {
        return standort3Nr;
    }

    public void setStandort3Nr(int standort3Nr) {
        this.standort3Nr = standort3Nr;
    }

    public String getStandort3Name() {
        return standort3Name;
    }

    public void setStandort3Name(String standort3Name) {
        this.standort3Name = standort3Name;
    }

    public int getStandort4Nr() {
        return standort4Nr;
    }

    public void setStandort4Nr(int standort4Nr) {
        this.standort4Nr = standort4Nr;
    }

    public String getStandort4Name() {
        return standort4Name;
    }

    public void setStandort4Name(String standort4Name) {
        this.standort4Name = standort4Name;
    }

    public int getStandort5Nr() {
        return standort5Nr;
    }

    public void setStandort5Nr(int standort5Nr) {
        this.standort5Nr = standort5Nr;
    }

    public String getStandort5Name() {
        return standort5Name;
    }

    public void setStandort5Name(String standort5Name) {
        this.standort5Name = standort5Name;
    }

    public int getStandort6Nr() {
        return standort6Nr;
    }

    public void setStandort6Nr(int standort6Nr) {
        this.standort6Nr = standort6Nr;
    }

    public String getStandort6Name() {
        return standort6Name;
    }

    public void setStandort6Name(String standort6Name) {
        this.standort6Name = standort6Name;
    }

    public int getStandort7Nr() {
        return standort7Nr;
    }

    public void setStandort7Nr(int standort7Nr) {
        this.standort7Nr = standort7Nr;
    }

    public String getStandort7Name() {
        return standort7Name;
    }

    public void setStandort7Name(String standort7Name) {
        this.standort7Name = standort7Name;
    }

    /**
     * The field is named pr_organis, while its accessors use PrOrganis; both accessors read and
     * write that same field.
     */
    public void setPrOrganis(String pr_organis) {
        this.pr_organis = pr_organis;
    }

    public String getPrOrganis() {
        return pr_organis;
    }
}
