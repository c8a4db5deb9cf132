/*
 * Reads menu entries from two SQLite tables, BM_ALL and MENUDB, and returns them either as
 * MenuOption objects or as plain option strings. Each finder opens the readable database from the
 * inherited sqLiteHelper, runs a query filtered by a menu name or by a fixed menu, walks the
 * cursor to its end and closes it before returning. BM_ALL rows use the spellings MENUENAME and
 * MENUEPUNKT and go through rowIntoObject, while MENUDB rows use MENUNAME and MENUPUNKT and go
 * through rowMenuDbIntoObject. Every list finder returns a new list, which is empty when no row
 * matches.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MenuOptionDAO extends GenericDAO implements AbstractDAO<MenuOption> {

    public static final String TABLE_NAME = "BM_ALL";
    public static final String MENUDB = "MENUDB";
    /**
     * Placeholder for the menu name, so the name is bound as a parameter rather than spliced into
     * the SQL text.
     */
    public static final String WEHERE_MENUENAME = "MENUENAME = ?";
    /**
     * Sorts by SORTID first, then by option text ignoring ASCII case, so two entries with equal
     * SORTID such as 'b' and 'A' come out as 'A', 'b'.
     */
    public static final String ORDER_BY_MENUE = "SORTID, MENUEPUNKT COLLATE NOCASE";
    /**
     * Same ordering for MENUDB, whose option column is spelled MENUPUNKT.
     */
    public static final String ORDER_BY_MENU = "SORTID, MENUPUNKT COLLATE NOCASE";

    /**
     * Projection for BM_ALL queries; rowIntoObject finds its columns by name in this list, and
     * getColumnIndex returns -1 for any column left out.
     */
    private static final String[] QUERY = {"_id", "MODUL", "ART", "TYP", "MENUENAME", "MENUEPUNKT", "KUERZEL", "SORTID"};
    /**
     * Projection for MENUDB queries, including the four interval columns that rowMenuDbIntoObject
     * copies.
     */
    private static final String[] QUERY_MENUDB = {"_id", "MENUNAME", "MENUPUNKT", "SORTID", "INTERVALL", "INTERVALL2", "INTERVALLTYP","INTERVALLALTER"};

    public MenuOptionDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(MenuOption object) {

    }

    @Override
    public void update(MenuOption object) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public List<MenuOption> findAll() {


        return Collections.emptyList();
    }

    @Override
    public MenuOption find(int id) {


        return null;
    }

    /**
     * Matches BM_ALL rows whose MENUENAME equals menuName.toString(), so that string form must
     * equal the stored text exactly; a null menuName throws before the query runs.
     */
    public List<MenuOption> findByMenuName(MenuName menuName) {
        List<MenuOption> list;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, WEHERE_MENUENAME, new String[]{menuName.toString()}, null, null, ORDER_BY_MENUE);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    /**
     * Same query as the MenuName overload but with the name taken as given; the match is
     * case-sensitive because = uses SQLite's default binary comparison.
     */
    public List<MenuOption> findByMenuName(String menuName) {
        List<MenuOption> list;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, WEHERE_MENUENAME, new String[]{menuName}, null, null, ORDER_BY_MENUE);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    /**
     * Runs the same BM_ALL query but keeps only the MENUEPUNKT text of each row, in SORTID then
     * case-insensitive text order.
     */
    public List<String> findOptionByMenuNameAndMat(String menuName) {
        List<String> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, QUERY, WEHERE_MENUENAME, new String[]{menuName}, null, null, ORDER_BY_MENUE);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            String menuOption = this.addMenuOption(cursor,"MENUEPUNKT");

            list.add(menuOption);
        }

        cursor.close();

        return list;
    }

    /**
     * Reads option texts from MENUDB; the argument is upper-cased first, so 'ereignis' and
     * 'Ereignis' both look up MENUNAME 'EREIGNIS'.
     */
    public List<String> findMenuOptionByMenuName(String menuName) {
        List<String> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(MENUDB, QUERY_MENUDB, "MENUNAME = ?", new String[]{menuName.toUpperCase()}, null, null, ORDER_BY_MENU);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            String menuOption = this.addMenuOption(cursor,"MENUPUNKT");

            list.add(menuOption);
        }

        cursor.close();

        return list;
    }

    /**
     * Unlike findMenuOptionByMenuName, the name is not upper-cased here, so the caller must pass
     * the stored spelling exactly.
     */
    public List<MenuOption> findByMenuNameInMenuDB(String menuName) {
        List<MenuOption> list;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(MENUDB, QUERY_MENUDB, "MENUNAME = ?", new String[]{menuName}, null, null, ORDER_BY_MENU);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowMenuDbIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    @Override
    public MenuOption findByBarcode(String barcode) {
        return null;
    }

    /**
     * The menu name is written into the SQL as a literal, so no selection arguments are passed.
     */
    public List<MenuOption> findAllEventOption() {
        List<MenuOption> list;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(MENUDB, QUERY_MENUDB, "MENUNAME = 'EREIGNIS'", null, null, null, ORDER_BY_MENU);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowMenuDbIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    public List<MenuOption> findAllQualification() {
        List<MenuOption> list;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Also requires TRAGEZEITEN = 1; a column can filter rows without being part of the
        // projection.
        Cursor cursor = db.query(MENUDB, QUERY_MENUDB, "MENUNAME = 'BEZEICHNUNG DER UNTERSUCHUNG' AND TRAGEZEITEN = 1", null, null, null, ORDER_BY_MENU);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowMenuDbIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    public List<MenuOption> findAllProtection() {
        List<MenuOption> list;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // The literal contains a Java Unicode escape; the stored MENUNAME must equal the resulting
        // text exactly.
        Cursor cursor = db.query(MENUDB, QUERY_MENUDB, "MENUNAME = 'SCHUTZAUSR\u00dcSTUNG'", null, null, null, ORDER_BY_MENU);

        list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowMenuDbIntoObject(cursor));
        }

        cursor.close();

        return list;
    }

    /**
     * Builds a MenuOption from the cursor's current BM_ALL row, looking up each column by name, so
     * the cursor must have been created with QUERY.
     */
    private MenuOption rowIntoObject(Cursor cursor) {

        MenuOption menuOption = new MenuOption();
        menuOption.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        menuOption.setModul(cursor.getInt(cursor.getColumnIndex("MODUL")));
        menuOption.setArt(cursor.getInt(cursor.getColumnIndex("ART")));
        menuOption.setTyp(cursor.getInt(cursor.getColumnIndex("TYP")));
        menuOption.setMenuName(cursor.getString(cursor.getColumnIndex("MENUENAME")));
        menuOption.setMenuOption(cursor.getString(cursor.getColumnIndex("MENUEPUNKT")));
        menuOption.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));

        return menuOption;
    }
    /**
     * Builds a MenuOption from the current MENUDB row; QUERY_MENUDB selects no MODUL, ART or TYP,
     * so those fields are set to 0, and the four interval values are copied in addition.
     */
    private MenuOption rowMenuDbIntoObject(Cursor cursor) {

        MenuOption menuOption = new MenuOption();
        menuOption.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        menuOption.setModul(0);
        menuOption.setArt(0);
        menuOption.setTyp(0);
        menuOption.setMenuName(cursor.getString(cursor.getColumnIndex("MENUNAME")));
        menuOption.setMenuOption(cursor.getString(cursor.getColumnIndex("MENUPUNKT")));
        menuOption.setSortId(cursor.getInt(cursor.getColumnIndex("SORTID")));
        menuOption.setIntervall(cursor.getInt(cursor.getColumnIndex("INTERVALL")));
        menuOption.setIntervall2(cursor.getInt(cursor.getColumnIndex("INTERVALL2")));
        menuOption.setIntervalltyp(cursor.getInt(cursor.getColumnIndex("INTERVALLTYP")));
        menuOption.setIntervallalter(cursor.getInt(cursor.getColumnIndex("INTERVALLALTER")));


        return menuOption;
    }

    /**
     * Returns the string in the named column of the current row; the name must be one that the
     * query selected.
     */
    private String addMenuOption(Cursor cursor, String columnName){

        return  cursor.getString(cursor.getColumnIndex(columnName));

    }

}
