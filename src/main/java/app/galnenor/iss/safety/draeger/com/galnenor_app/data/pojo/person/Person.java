/*
 * Holds one person's record as mutable fields and exposes it to a searcher through the
 * SearchableObjectInSearcher methods. getLfdNr supplies the id, and the three column texts supply
 * the combined name, the surname and persNr. getFullName builds the name text used both for the
 * first column and for toString, so lists and search results show the same string. The class is
 * Serializable, and every instance field is a String, int or Integer.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.io.Serializable;

public class Person implements SearchableObjectInSearcher, Serializable {
    public static final int BCRYPT_ENCRYPTION = 3;
    /**
     * The id has no getId; readers get it through getLfdNr, and it stays 0 until setId is called.
     */
    private int id;
    private String vorname;
    private String nachname;
    private String persNr;
    private String barcode;
    private String geburt;
    private String email;
    /**
     * The Integer fields asUeberwach and encryption may be null, unlike the int id.
     */
    private Integer asUeberwach;
    private String password;
    private String lastPwChange;
    private Integer encryption;
    private String ausgabeUUID;

    public String getLastPwChange() {
        return lastPwChange;
    }

    public void setLastPwChange(String lastPwChange) {
        this.lastPwChange = lastPwChange;
    }

    public Integer getEncryption() {
        return encryption;
    }

    public void setEncryption(Integer encryption) {
        this.encryption = encryption;
    }

    public String getAusgabeUUID() {
        return ausgabeUUID;
    }

    public void setAusgabeUUID(String ausgabeUUID) {
        this.ausgabeUUID = ausgabeUUID;
    }

    /**
     * Maps the searcher's running number onto the person's id, so the searcher sees exactly the
     * value given to setId.
     */
    @Override
    public int getLfdNr() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVorname() {
        return vorname;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    public String getNachname() {
        return nachname;
    }

    public void setNachname(String nachname) {
        this.nachname = nachname;
    }

    public String getPersNr() {
        return persNr;
    }

    public void setPersNr(String persNr) {
        this.persNr = persNr;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGeburt() {
        return geburt;
    }

    public void setGeburt(String geburt) {
        this.geburt = geburt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getAsUeberwach() {
        return asUeberwach;
    }

    public void setAsUeberwach(Integer asUeberwach) {
        this.asUeberwach = asUeberwach;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getFirstColumnText() {
        return this.getFullName();
    }

    @Override
    public String getSecondColumnText() {
        return this.nachname;
    }

    @Override
    public String getThirdColumnText() {
        return this.persNr;
    }

    /**
     * Joins surname, a comma and a space, then first name: nachname X and vorname Y give "X, Y". A
     * null part prints as the text null rather than throwing.
     */
    public String getFullName() {
        return nachname + ", " + vorname;
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
