/*
 * Holds one training entry. id, typ and bemerkung have setters but no getters, so only
 * kurzbezeichnung and lehrgangsbezeichnung can be read back.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A training entry from MENULDB.
 */
public class MenuTraining {

    private int id;
    /**
     * kurzbezeichnung and lehrgangsbezeichnung are the only two values that other code can read
     * from this object.
     */
    private String kurzbezeichnung;
    private String typ;
    private String bemerkung;
    private String lehrgangsbezeichnung;

    public void setId(int id) {
        this.id = id;
    }

    public String getKurzbezeichnung() {
        return kurzbezeichnung;
    }

    public void setKurzbezeichnung(String kurzbezeichnung) {
        this.kurzbezeichnung = kurzbezeichnung;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getLehrgangsbezeichnung() {
        return lehrgangsbezeichnung;
    }

    public void setLehrgangsbezeichnung(String lehrgangsbezeichnung) {
        this.lehrgangsbezeichnung = lehrgangsbezeichnung;
    }
}
