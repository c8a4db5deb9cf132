/*
 * Holds one record of what a person did on an operation, as plain mutable fields with a getter and
 * setter for each.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * What a person did on an operation (EA_UAS). personId is EA_MANNS_LFD_NR, duration is in minutes.
 */
public class EquipmentDetails {

    private int lfdNr;
    /**
     * This is the EA_MANNS row number, not the PV_LFD_NR that EquipmentPerson.personId holds.
     */
    private int personId;
    private String qualification;
    /**
     * A whole number of minutes; for example, 90 stands for an hour and a half.
     */
    private int duration;
    private String note;
    /**
     * Free text; nothing here checks it against a list of allowed values.
     */
    private String protection;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getProtection() {
        return protection;
    }

    public void setProtection(String protection) {
        this.protection = protection;
    }
}
