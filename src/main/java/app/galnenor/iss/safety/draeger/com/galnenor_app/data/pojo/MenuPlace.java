/*
 * Holds a place id and name; the id has a setter but no getter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A place entry from MENUORT.
 */
public class MenuPlace {

    private int id;
    private String ort;

    public void setId(int id) {
        this.id = id;
    }

    public String getOrt() {
        return ort;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }
}
