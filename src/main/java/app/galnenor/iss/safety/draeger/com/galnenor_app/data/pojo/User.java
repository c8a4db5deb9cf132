/*
 * Holds one user account row as plain mutable fields: the short login name, the name, the stored
 * password data, the organisation, a linked person number and the time of the last password
 * change. Unlike several sibling records, it is not Serializable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A row of FXUSER. pkUser is the _id; PW and ENCRYPTION are kept as stored.
 */
public class User {

    private int pkUser;
    private String kuerzel;
    private String name;
    private String schnell;
    /**
     * Nothing in this class hashes, checks or compares the password; it only holds the value.
     */
    private String password;
    /**
     * An Integer, so a missing value stays null instead of turning into 0.
     */
    private Integer encryption;
    private String organisat;
    private String ausgabeUUID;
    /**
     * An int, so it reads 0 until it is set.
     */
    private int pvLfdNr;
    /**
     * Text as supplied; no date is parsed or compared here.
     */
    private String lastPwChange;

    public int getPkUser() {
        return pkUser;
    }

    public void setPkUser(int pkUser) {
        this.pkUser = pkUser;
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public void setKuerzel(String kuerzel) {
        this.kuerzel = kuerzel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchnell() {
        return schnell;
    }

    public void setSchnell(String schnell) {
        this.schnell = schnell;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getEncryption() {
        return encryption;
    }

    public void setEncryption(Integer encryption) {
        this.encryption = encryption;
    }

    public String getOrganisat() {
        return organisat;
    }

    public void setOrganisat(String organisat) {
        this.organisat = organisat;
    }

    public String getAusgabeUUID() {
        return ausgabeUUID;
    }

    public void setAusgabeUUID(String ausgabeUUID) {
        this.ausgabeUUID = ausgabeUUID;
    }

    public int getPvLfdNr() {
        return pvLfdNr;
    }

    public void setPvLfdNr(int pvLfdNr) {
        this.pvLfdNr = pvLfdNr;
    }

    public String getLastPwChange() {
        return lastPwChange;
    }

    public void setLastPwChange(String lastPwChange) {
        this.lastPwChange = lastPwChange;
    }
}
