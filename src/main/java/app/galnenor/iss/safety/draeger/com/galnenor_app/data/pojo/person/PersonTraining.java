/*
 * Holds one training entry tied to a person through personId, with text fields, date-like strings,
 * counts and an attached file. copy duplicates an entry and equalsTraining checks every field of
 * two entries, so an unchanged copy compares equal to its source. Unlike the qualification entry,
 * all fourteen fields here take part in both copying and comparison. Dates such as von and bis are
 * plain Strings and compare as text.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class PersonTraining implements Serializable {
    private int id;
    private int personId;
    private String ausbildg;
    private String von;
    private String bis;
    private String kurzbezeichnung;
    private String lehrgort;
    private String ewAusb1;
    private String ewAusb2;
    private String angem;
    /**
     * anmAnzahl and erfolg are Integer and may be null; the comparison treats two nulls as equal.
     */
    private Integer anmAnzahl;
    private Integer erfolg;
    private String fileDesc;
    /**
     * Raw file content, handed out and taken in as the array object itself, so outside changes to
     * its bytes show up in this entry.
     */
    private byte[] fileData;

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

    public String getAusbildg() {
        return ausbildg;
    }

    public void setAusbildg(String ausbildg) {
        this.ausbildg = ausbildg;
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

    public String getKurzbezeichnung() {
        return kurzbezeichnung;
    }

    public void setKurzbezeichnung(String kurzbezeichnung) {
        this.kurzbezeichnung = kurzbezeichnung;
    }

    public String getLehrgort() {
        return lehrgort;
    }

    public void setLehrgort(String lehrgort) {
        this.lehrgort = lehrgort;
    }

    public String getEwAusb1() {
        return ewAusb1;
    }

    public void setEwAusb1(String ewAusb1) {
        this.ewAusb1 = ewAusb1;
    }

    public String getEwAusb2() {
        return ewAusb2;
    }

    public void setEwAusb2(String ewAusb2) {
        this.ewAusb2 = ewAusb2;
    }

    public String getAngem() {
        return angem;
    }

    public void setAngem(String angem) {
        this.angem = angem;
    }

    public Integer getAnmAnzahl() {
        return anmAnzahl;
    }

    public void setAnmAnzahl(Integer anmAnzahl) {
        this.anmAnzahl = anmAnzahl;
    }

    public Integer getErfolg() {
        return erfolg;
    }

    public void setErfolg(Integer erfolg) {
        this.erfolg = erfolg;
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

    /**
     * Shallow copy of every field. fileData points to the same array as the source, so changing
     * those bytes changes both entries, and they still compare equal under equalsTraining. Replace
     * the array with setFileData when the copy must hold different content.
     */
    public PersonTraining copy() {
        PersonTraining training = new PersonTraining();
        training.id = this.id;
        training.personId = this.personId;
        training.ausbildg = this.ausbildg;
        training.von = this.von;
        training.bis = this.bis;
        training.kurzbezeichnung = this.kurzbezeichnung;
        training.lehrgort = this.lehrgort;
        training.ewAusb1 = this.ewAusb1;
        training.ewAusb2 = this.ewAusb2;
        training.angem = this.angem;
        training.anmAnzahl = this.anmAnzahl;
        training.erfolg = this.erfolg;
        training.fileDesc = this.fileDesc;
        training.fileData = this.fileData;
        return training;
    }

    /**
     * Compares the ints with ==, and the String and Integer fields with Objects.equals, where null
     * matches null. fileData is compared by content with Arrays.equals. A null other throws
     * NullPointerException at the first field read.
     */
    public boolean equalsTraining(PersonTraining other) {
        return this.id == other.id &&
                this.personId == other.personId &&
                Objects.equals(this.ausbildg, other.ausbildg) &&
                Objects.equals(this.von, other.von) &&
                Objects.equals(this.bis, other.bis) &&
                Objects.equals(this.kurzbezeichnung, other.kurzbezeichnung) &&
                Objects.equals(this.lehrgort, other.lehrgort) &&
                Objects.equals(this.ewAusb1, other.ewAusb1) &&
                Objects.equals(this.ewAusb2, other.ewAusb2) &&
                Objects.equals(this.angem, other.angem) &&
                Objects.equals(this.anmAnzahl, other.anmAnzahl) &&
                Objects.equals(this.erfolg, other.erfolg) &&
                Objects.equals(this.fileDesc, other.fileDesc) &&
                Arrays.equals(this.fileData, other.fileData);
    }
}
