/*
 * Holds one selectable menu entry: ids and ints, a menuName string, nullable sort and interval
 * values, and the text the entry shows. The displayed text lives in textMenuOption, reached
 * through getMenuOption and setMenuOption and returned by toString; menuName is a separate field
 * that toString never reads. A default-built entry shows as an empty string, so a list adapter
 * that calls toString gets "" rather than null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class MenuOption {

    private int id;

    private int modul;

    private int art;

    private int typ;

    private String menuName;


    /**
     * Boxed Integers, so each of these may stay null when never set, unlike the int fields above,
     * which default to 0.
     */
    private Integer sortId;

    private Integer intervall;

    private Integer intervall2;

    private Integer intervalltyp;

    private Integer intervallalter;
    private String textMenuOption;

    public MenuOption() {

    }

    /**
     * Sets only the display text, leaving every id at 0 and every Integer at null.
     */
    public MenuOption(String textMenuOption) {
        this.textMenuOption = textMenuOption;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getModul() {
        return modul;
    }

    public void setModul(int modul) {
        this.modul = modul;
    }

    public int getArt() {
        return art;
    }

    public void setArt(int art) {
        this.art = art;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuOption() {
        return textMenuOption;
    }

    public void setMenuOption(String textMenuOption) {
        this.textMenuOption = textMenuOption;
    }

    public Integer getSortId() {
        return sortId;
    }

    public void setSortId(Integer sortId) {
        this.sortId = sortId;
    }

    public Integer getIntervall() {
        return intervall;
    }

    public void setIntervall(Integer intervall) {
        this.intervall = intervall;
    }

    public Integer getIntervall2() {
        return intervall2;
    }

    public void setIntervall2(Integer intervall2) {
        this.intervall2 = intervall2;
    }

    public Integer getIntervalltyp() {
        return intervalltyp;
    }

    public void setIntervalltyp(Integer intervalltyp) {
        this.intervalltyp = intervalltyp;
    }

    public Integer getIntervallalter() {
        return intervallalter;
    }

    public void setIntervallalter(Integer intervallalter) {
        this.intervallalter = intervallalter;
    }

    /**
     * A null text yields "" so that views calling toString never get null. Example: new
     * MenuOption() prints as "", new MenuOption("A") as "A".
     */
    @Override
    public String toString() {
        return textMenuOption == null ? "" : textMenuOption;
    }
}
