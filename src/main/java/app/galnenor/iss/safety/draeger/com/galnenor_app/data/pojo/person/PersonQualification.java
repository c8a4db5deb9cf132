/*
 * Holds one qualification entry linked to a person through personId, with text fields, date-like
 * strings, numeric fields and an attached file. copy and equalsQualification work as a pair: copy
 * produces a field-for-field duplicate, and equalsQualification compares two entries field by
 * field, so a caller can keep a snapshot and later tell whether the entry was edited. Dates such
 * as von, bis and ende are kept as Strings, so they compare as text, not as points in time. Two
 * spellings of the same day count as different.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class PersonQualification implements Serializable {
    private int id;
    private int personId;
    private String gruppe;
    private String untersuch;
    private String von;
    private String bis;
    private String ende;
    private String ort;
    private String kurzbezeichnung;
    private String ewUnter1;
    private String uasInfo;
    private String auflage;
    private String angem;
    private String tatigkeit;
    /**
     * The Integer fields from here on may be null, unlike id and personId, which default to 0.
     */
    private Integer erfolg;
    private Integer eaIntJahrnr;
    private Integer eaIntEinsatznr;
    private Integer dauerMin;
    private String fileDesc;
    /**
     * Raw file content. The getter and setter hand over the array object itself, so changing its
     * bytes through either side changes this entry too.
     */
    private byte[] fileData;
    private Integer inTermine;
    private Integer eaUasLfdNr;
    /**
     * Carried over by copy but left out of equalsQualification, so two entries that differ only
     * here compare equal.
     */
    private Integer local;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getGruppe() {
        return gruppe;
    }

    public void setGruppe(String gruppe) {
        this.gruppe = gruppe;
    }

    public String getUntersuch() {
        return untersuch;
    }

    public void setUntersuch(String untersuch) {
        this.untersuch = untersuch;
    }

    public String getVon() {
        return von;
    }

    public void setVon(String von) {
        this.von = von;
    }

    public String getBis() {
        return bis;
    }

    public void setBis(String bis) {
        this.bis = bis;
    }

    public String getEnde() {
        return ende;
    }

    public void setEnde(String ende) {
        this.ende = ende;
    }

    public String getOrt() {
        return ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    public String getKurzbezeichnung() {
        return kurzbezeichnung;
    }

    public void setKurzbezeichnung(String kurzbezeichnung) {
        this.kurzbezeichnung = kurzbezeichnung;
    }

    public String getEwUnter1() {
        return ewUnter1;
    }

    public void setEwUnter1(String ewUnter1) {
        this.ewUnter1 = ewUnter1;
    }

    public String getUasInfo() {
        return uasInfo;
    }

    public void setUasInfo(String uasInfo) {
        this.uasInfo = uasInfo;
    }

    public String getAuflage() {
        return auflage;
    }

    public void setAuflage(String auflage) {
        this.auflage = auflage;
    }

    public String getAngem() {
        return angem;
    }

    public void setAngem(String angem) {
        this.angem = angem;
    }

    public String getTatigkeit() {
        return tatigkeit;
    }

    public void setTatigkeit(String tatigkeit) {
        this.tatigkeit = tatigkeit;
    }

    public Integer getErfolg() {
        return erfolg;
    }

    public void setErfolg(Integer erfolg) {
        this.erfolg = erfolg;
    }

    public Integer getEaIntJahrnr() {
        return eaIntJahrnr;
    }

    public void setEaIntJahrnr(Integer eaIntJahrnr) {
        this.eaIntJahrnr = eaIntJahrnr;
    }

    public Integer getEaIntEinsatznr() {
        return eaIntEinsatznr;
    }

    public void setEaIntEinsatznr(Integer eaIntEinsatznr) {
        this.eaIntEinsatznr = eaIntEinsatznr;
    }

    public Integer getDauerMin() {
        return dauerMin;
    }

    public void setDauerMin(Integer dauerMin) {
        this.dauerMin = dauerMin;
    }

    public String getFileDesc() {
        return fileDesc;
    }

    public void setFileDesc(String fileDesc) {
        this.fileDesc = fileDesc;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public Integer getInTermine() {
        return inTermine;
    }

    public void setInTermine(Integer inTermine) {
        this.inTermine = inTermine;
    }

    public Integer getEaUasLfdNr() {
        return eaUasLfdNr;
    }

    public void setEaUasLfdNr(Integer eaUasLfdNr) {
        this.eaUasLfdNr = eaUasLfdNr;
    }

    public Integer getLocal() {
        return local;
    }

    public void setLocal(Integer local) {
        this.local = local;
    }

    /**
     * Builds a shallow copy by direct field assignment, including local. Strings and Integers
     * cannot be changed, so sharing them does not tie the two objects together. fileData, however,
     * is the same array object, so editing its bytes in the copy also changes the original. Give
     * the copy a new array through setFileData to separate them.
     */
    public PersonQualification copy() {
        PersonQualification copy = new PersonQualification();
        copy.id = this.id;
        copy.personId = this.personId;
        copy.gruppe = this.gruppe;
        copy.untersuch = this.untersuch;
        copy.von = this.von;
        copy.bis = this.bis;
        copy.ende = this.ende;
        copy.ort = this.ort;
        copy.kurzbezeichnung = this.kurzbezeichnung;
        copy.ewUnter1 = this.ewUnter1;
        copy.uasInfo = this.uasInfo;
        copy.auflage = this.auflage;
        copy.angem = this.angem;
        copy.tatigkeit = this.tatigkeit;
        copy.erfolg = this.erfolg;
        copy.eaIntJahrnr = this.eaIntJahrnr;
        copy.eaIntEinsatznr = this.eaIntEinsatznr;
        copy.dauerMin = this.dauerMin;
        copy.fileDesc = this.fileDesc;
        copy.fileData = this.fileData;
        copy.inTermine = this.inTermine;
        copy.eaUasLfdNr = this.eaUasLfdNr;
        copy.local = this.local;
        return copy;
    }

    /**
     * Returns true only if every field except local matches. The ints use ==, and the other
     * objects use Objects.equals, where two nulls match. fileData uses Arrays.equals, which
     * compares contents, so two distinct arrays {1,2} and {1,2} match. A null other throws
     * NullPointerException on the first field access. This is not an equals override, so
     * hash-based collections do not use it.
     */
    public boolean equalsQualification(PersonQualification other) {
        return this.id == other.id &&
                this.personId == other.personId &&
                Objects.equals(this.gruppe, other.gruppe) &&
                Objects.equals(this.untersuch, other.untersuch) &&
                Objects.equals(this.von, other.von) &&
                Objects.equals(this.bis, other.bis) &&
                Objects.equals(this.ende, other.ende) &&
                Objects.equals(this.ort, other.ort) &&
                Objects.equals(this.kurzbezeichnung, other.kurzbezeichnung) &&
                Objects.equals(this.ewUnter1, other.ewUnter1) &&
                Objects.equals(this.uasInfo, other.uasInfo) &&
                Objects.equals(this.auflage, other.auflage) &&
                Objects.equals(this.angem, other.angem) &&
                Objects.equals(this.tatigkeit, other.tatigkeit) &&
                Objects.equals(this.erfolg, other.erfolg) &&
                Objects.equals(this.eaIntJahrnr, other.eaIntJahrnr) &&
                Objects.equals(this.eaIntEinsatznr, other.eaIntEinsatznr) &&
                Objects.equals(this.dauerMin, other.dauerMin) &&
                Objects.equals(this.fileDesc, other.fileDesc) &&
                Arrays.equals(this.fileData, other.fileData) &&
                Objects.equals(this.inTermine, other.inTermine) &&
                Objects.equals(this.eaUasLfdNr, other.eaUasLfdNr);
    }
}
