/*
 * Holds one department name for a person. id and personId can be set but not read back, so
 * abteilung is the only value returned.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person;

/**
 * A person's department (PV_ABT).
 */
public class PersonDepartment {

    private int id;
    private int personId;
    private String abteilung;

    public void setId(int id) {
        this.id = id;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getAbteilung() {
        return abteilung;
    }

    public void setAbteilung(String abteilung) {
        this.abteilung = abteilung;
    }
}
