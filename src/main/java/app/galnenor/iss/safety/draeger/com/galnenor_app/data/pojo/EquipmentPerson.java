/*
 * Links an operation and a person by their ids and keeps the person's name as text, in plain
 * mutable fields.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A person on an operation (EA_MANNS). equipmentId is EA_LFD_NR, personId PV_LFD_NR.
 */
public class EquipmentPerson {

    /**
     * The link row's own number, separate from equipmentId and personId.
     */
    private int lfdNr;
    private int equipmentId;
    private int personId;
    private String name;

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(int equipmentId) {
        this.equipmentId = equipmentId;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
