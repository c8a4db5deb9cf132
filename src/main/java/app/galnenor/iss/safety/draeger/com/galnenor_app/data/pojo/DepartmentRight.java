/*
 * Holds one String key, twenty-two int permission values and an int user value as a mutable bean,
 * read and written only through paired getters and setters. The twenty-two permission fields share
 * their names and order with the constants of DepartmentRightEnum. They come four per group (read,
 * create, change, delete), except the last group, which has only read and change. Nothing here
 * maps an enum constant to its field, checks a value's range or ties the key to the user, so
 * callers decide what each int means.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class DepartmentRight {
    /**
     * This is the only reference field, so it stays null until setAbteilung is called, while every
     * int field below starts at 0.
     */
    private String abteilung;
    /**
     * Java zero-initialises int fields, so a fresh instance reports 0 for each of these values
     * until a setter is called; a caller cannot tell an unset value from one set to 0.
     */
    private int permPersRead;
    private int permPersCreate;
    private int permPersChange;
    private int permPersDelete;
    private int permAbtRead;
    private int permAbtCreate;
    private int permAbtChange;
    private int permAbtDelete;
    private int permAusbRead;
    private int permAusbCreate;
    private int permAusbChange;
    private int permAusbDelete;
    private int permUntsuRead;
    private int permUntsuCreate;
    private int permUntsuChange;
    private int permUntsuDelete;
    private int permGruppRead;
    private int permGruppCreate;
    private int permGruppChange;
    private int permGruppDelete;
    /**
     * This group breaks the four-member pattern, with no create or delete field after
     * permAusrRead, matching the two PERM_AUSR constants in DepartmentRightEnum.
     */
    private int permAusrRead;
    private int permAusrChange;
    /**
     * An int, not an object reference; this class stores no link to any user object and does not
     * check that the number refers to one.
     */
    private int user;

    public String getAbteilung() {
        return abteilung;
    }

    public void setAbteilung(String abteilung) {
        this.abteilung = abteilung;
    }

    public int getPermPersRead() {
        return permPersRead;
    }

    /**
     * Like every setter here, stores its argument as given, so a negative or any other int value
     * is kept without complaint.
     */
    public void setPermPersRead(int permPersRead) {
        this.permPersRead = permPersRead;
    }

    public int getPermPersCreate() {
        return permPersCreate;
    }

    public void setPermPersCreate(int permPersCreate) {
        this.permPersCreate = permPersCreate;
    }

    public int getPermPersChange() {
        return permPersChange;
    }

    public void setPermPersChange(int permPersChange) {
        this.permPersChange = permPersChange;
    }

    public int getPermPersDelete() {
        return permPersDelete;
    }

    public void setPermPersDelete(int permPersDelete) {
        this.permPersDelete = permPersDelete;
    }

    public int getPermAbtRead() {
        return permAbtRead;
    }

    public void setPermAbtRead(int permAbtRead) {
        this.permAbtRead = permAbtRead;
    }

    public int getPermAbtCreate() {
        return permAbtCreate;
    }

    public void setPermAbtCreate(int permAbtCreate) {
        this.permAbtCreate = permAbtCreate;
    }

    public int getPermAbtChange() {
        return permAbtChange;
    }

    public void setPermAbtChange(int permAbtChange) {
        this.permAbtChange = permAbtChange;
    }

    public int getPermAbtDelete() {
        return permAbtDelete;
    }

    public void setPermAbtDelete(int permAbtDelete) {
        this.permAbtDelete = permAbtDelete;
    }

    public int getPermAusbRead() {
        return permAusbRead;
    }

    public void setPermAusbRead(int permAusbRead) {
        this.permAusbRead = permAusbRead;
    }

    public int getPermAusbCreate() {
        return permAusbCreate;
    }

    public void setPermAusbCreate(int permAusbCreate) {
        this.permAusbCreate = permAusbCreate;
    }

    public int getPermAusbChange() {
        return permAusbChange;
    }

    public void setPermAusbChange(int permAusbChange) {
        this.permAusbChange = permAusbChange;
    }

    public int getPermAusbDelete() {
        return permAusbDelete;
    }

    public void setPermAusbDelete(int permAusbDelete) {
        this.permAusbDelete = permAusbDelete;
    }

    public int getPermUntsuRead() {
        return permUntsuRead;
    }

    public void setPermUntsuRead(int permUntsuRead) {
        this.permUntsuRead = permUntsuRead;
    }

    public int getPermUntsuCreate() {
        return permUntsuCreate;
    }

    public void setPermUntsuCreate(int permUntsuCreate) {
        this.permUntsuCreate = permUntsuCreate;
    }

    public int getPermUntsuChange() {
        return permUntsuChange;
    }

    public void setPermUntsuChange(int permUntsuChange) {
        this.permUntsuChange = permUntsuChange;
    }

    public int getPermUntsuDelete() {
        return permUntsuDelete;
    }

    public void setPermUntsuDelete(int permUntsuDelete) {
        this.permUntsuDelete = permUntsuDelete;
    }

    public int getPermGruppRead() {
        return permGruppRead;
    }

    public void setPermGruppRead(int permGruppRead) {
        this.permGruppRead = permGruppRead;
    }

    public int getPermGruppCreate() {
        return permGruppCreate;
    }

    public void setPermGruppCreate(int permGruppCreate) {
        this.permGruppCreate = permGruppCreate;
    }

    public int getPermGruppChange() {
        return permGruppChange;
    }

    public void setPermGruppChange(int permGruppChange) {
        this.permGruppChange = permGruppChange;
    }

    public int getPermGruppDelete() {
        return permGruppDelete;
    }

    public void setPermGruppDelete(int permGruppDelete) {
        this.permGruppDelete = permGruppDelete;
    }

    public int getPermAusrRead() {
        return permAusrRead;
    }

    public void setPermAusrRead(int permAusrRead) {
        this.permAusrRead = permAusrRead;
    }

    public int getPermAusrChange() {
        return permAusrChange;
    }

    public void setPermAusrChange(int permAusrChange) {
        this.permAusrChange = permAusrChange;
    }

    /**
     * Returns the stored number unchanged, which is 0 if setUser was never called.
     */
    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }
}
