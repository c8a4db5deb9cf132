/*
 * Holds one group name for a person. id and personId have setters only, so gruppe is the only
 * value that can be read.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person;

/**
 * A person's group (PV_GRUPP).
 */
public class PersonGroup {

    private int id;
    private int personId;
    private String gruppe;

    public void setId(int id) {
        this.id = id;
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
}
