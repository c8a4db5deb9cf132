/*
 * Carries an id, an int user key, an int module value and twenty-three further int values as a
 * mutable bean with one getter and one setter per field. Every field is a primitive int, so a new
 * instance holds 0 everywhere until set. No method validates or combines values; each accessor
 * reads or writes exactly its own field. Accessor order differs from field order, with the
 * tragezeiten and artikel accessors placed first.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class ModuleRight {

    /**
     * Kept apart from pkUser and modul; nothing in this class derives one from another, so all
     * three must be set individually.
     */
    private int id;
    private int pkUser;
    private int modul;
    /**
     * These three generic values sit beside the more specific ones below, and the class does not
     * combine them, so read gives no information about artikelRead or mangelRead.
     */
    private int read;
    private int create;
    private int change;
    private int collectiveChange;
    private int locationSwap;
    private int test;
    /**
     * standort, standortChange and standortCreate are three independent fields whose accessors are
     * spread across the class; setting one leaves the others at their previous value.
     */
    private int standort;
    private int standortChange;

    /**
     * An int of its own named like the class; getModuleRight returns just this field, not a
     * summary of the others.
     */
    private int moduleRight;
    private int mangelRead;
    private int mangelCreate;
    private int mangelChange;
    private int ausgabe;
    private int ruckgabe;
    private int ausmusterung;
    private int admin;
    private int inventory;
    private int flaschenfullung;
    /**
     * Declared after flaschenfullung, but its getter and setter are the first methods in the
     * class.
     */
    private int tragezeiten;
    private int standortCreate;

    /**
     * The three artikel values are independent ints; setting artikelChange does not set or imply
     * artikelRead.
     */
    private int artikelRead;
    private int artikelCreate;
    private int artikelChange;

    public int getTragezeiten() {
        return tragezeiten;
    }

    public void setTragezeiten(int tragezeiten) {
        this.tragezeiten = tragezeiten;
    }

    public int getArtikelRead() {
        return artikelRead;
    }

    public void setArtikelRead(int artikelRead) {
        this.artikelRead = artikelRead;
    }

    public int getArtikelCreate() {
        return artikelCreate;
    }

    public void setArtikelCreate(int artikelCreate) {
        this.artikelCreate = artikelCreate;
    }

    public int getArtikelChange() {
        return artikelChange;
    }

    public void setArtikelChange(int artikelChange) {
        this.artikelChange = artikelChange;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPkUser() {
        return pkUser;
    }

    public void setPkUser(int pkUser) {
        this.pkUser = pkUser;
    }

    public int getModul() {
        return modul;
    }

    public void setModul(int modul) {
        this.modul = modul;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getCreate() {
        return create;
    }

    public void setCreate(int create) {
        this.create = create;
    }

    public int getChange() {
        return change;
    }

    public void setChange(int change) {
        this.change = change;
    }

    public int getCollectiveChange() {
        return collectiveChange;
    }

    public void setCollectiveChange(int collectiveChange) {
        this.collectiveChange = collectiveChange;
    }

    public int getLocationSwap() {
        return locationSwap;
    }

    public void setLocationSwap(int locationSwap) {
        this.locationSwap = locationSwap;
    }

    public int getTest() {
        return test;
    }

    public void setTest(int test) {
        this.test = test;
    }

    public int getStandort() {
        return standort;
    }

    public void setStandort(int standort) {
        this.standort = standort;
    }

    public int getStandortChange() {
        return standortChange;
    }

    public void setStandortChange(int standortChange) {
        this.standortChange = standortChange;
    }

    public int getModuleRight() {
        return moduleRight;
    }

    public void setModuleRight(int moduleRight) {
        this.moduleRight = moduleRight;
    }

    public int getMangelRead() {
        return mangelRead;
    }

    public void setMangelRead(int mangelRead) {
        this.mangelRead = mangelRead;
    }

    public int getMangelCreate() {
        return mangelCreate;
    }

    public void setMangelCreate(int mangelCreate) {
        this.mangelCreate = mangelCreate;
    }

    public int getMangelChange() {
        return mangelChange;
    }

    public void setMangelChange(int mangelChange) {
        this.mangelChange = mangelChange;
    }

    public int getAusgabe() {
        return ausgabe;
    }

    public void setAusgabe(int ausgabe) {
        this.ausgabe = ausgabe;
    }

    public int getRuckgabe() {
        return ruckgabe;
    }

    public void setRuckgabe(int ruckgabe) {
        this.ruckgabe = ruckgabe;
    }

    public int getAusmusterung() {
        return ausmusterung;
    }

    public void setAusmusterung(int ausmusterung) {
        this.ausmusterung = ausmusterung;
    }

    public int getAdmin() {
        return admin;
    }

    /**
     * Stores any int; no code here restricts admin to a range or links it to the other fields.
     */
    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getFlaschenfullung() {
        return flaschenfullung;
    }

    public void setFlaschenfullung(int flaschenfullung) {
        this.flaschenfullung = flaschenfullung;
    }

    public int getStandortCreate() {
        return standortCreate;
    }

    public void setStandortCreate(int standortCreate) {
        this.standortCreate = standortCreate;
    }
}
