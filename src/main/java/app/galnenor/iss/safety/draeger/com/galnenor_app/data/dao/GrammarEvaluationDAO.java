/*
 * Runs read-only lookups against the local SQLite database to decide single conditions for a given
 * running number lfdNr. Most evaluate methods report only whether a matching row exists;
 * evaluateMindestalter instead returns an age or null. The course check first resolves a short
 * name to full names through getLgBez, then looks for a successful PV_AUSB row. The single-value
 * and list requirement checks add the same date-validity filters. Every method opens and closes
 * its own cursor, so calls share no state beyond the inherited sqLiteHelper.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class GrammarEvaluationDAO extends GenericDAO implements AbstractDAO<Boolean>{
    public GrammarEvaluationDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * The inherited CRUD methods do nothing here: nothing is written, findAll gives an empty list
     * and the find methods give false, so results come only from the query methods below.
     */
    @Override
    public void insert(Boolean entity) {

    }

    @Override
    public void delete(int id) {

    }

    @Override
    public List<Boolean> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Boolean find(int id) {
        return false;
    }

    @Override
    public void update(Boolean entity) {

    }

    @Override
    public Boolean findByBarcode(String code) {
        return false;
    }

    public List<String> getGenderMenuValues(String menuPunkt, String gender){
        // Only menuPunkt is upper-cased. gender is compared as given against UPPER(MENUNAME), so
        // only an upper-case gender can match.
        menuPunkt = menuPunkt.toUpperCase();

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                "MENUGDB",
                new String[]{"*"},
                "UPPER(MENUNAME) = ? AND (UPPER(MENUPUNKT_M) = ? OR UPPER(MENUPUNKT_F) = ? OR UPPER(MENUPUNKT_J) = ?)",
                new String[]{gender, menuPunkt, menuPunkt, menuPunkt},
                null,
                null,
                null
        );

        List<String> result = new ArrayList<>();

        // Only the first matching row is read. Its three variants are added in M, F, J order, with
        // null and empty ones left out. For example, M="Leiter", F="Leiterin", J="" gives
        // ["Leiter", "Leiterin"].
        if (cursor.moveToFirst()){
            Optional.ofNullable(cursor.getString(cursor.getColumnIndex("MENUPUNKT_M")))
                    .filter(str -> !str.isEmpty())
                    .ifPresent(result::add);

            Optional.ofNullable(cursor.getString(cursor.getColumnIndex("MENUPUNKT_F")))
                    .filter(str -> !str.isEmpty())
                    .ifPresent(result::add);

            Optional.ofNullable(cursor.getString(cursor.getColumnIndex("MENUPUNKT_J")))
                    .filter(str -> !str.isEmpty())
                    .ifPresent(result::add);
        }

        cursor.close();
        return result;
    }

    public boolean evaluateLehrgang(String lehrgangBuchung, int lfdNr){
        // An empty result means no course name matched, and it also keeps the IN clause below from
        // having zero placeholders.
        List<String> lgBez = getLgBez(lehrgangBuchung);

        if (lgBez.isEmpty()){
            return false;
        }

        String[] names = lgBez.toArray(new String[0]);
        // The arguments must follow the placeholder order: first one per course name for IN(...),
        // then lfdNr. For example, names [A, B] and lfdNr 7 give ["A", "B", "7"] with "IN(?,?) AND
        // PV_LFD_NR = ?".
        String[] whereArgs = new String[names.length + 1];
        System.arraycopy(names, 0, whereArgs, 0, names.length);
        whereArgs[names.length] = String.valueOf(lfdNr);

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                "PV_AUSB",
                new String[]{"_id"},
                "UPPER(AUSBILDG) IN(" + generateQuestionMarks(names) + ") AND PV_LFD_NR = ? AND ERFOLG = 1",
                whereArgs,
                null,
                null,
                null
        );

        // True as soon as any row has ERFOLG = 1 for one of the names.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Resolves a short name to its LEHRGANGSBEZEICHNUNG values. "*" becomes the LIKE wildcard "%",
     * so "AS*" matches every short name starting with "AS". The names come back upper-cased; if
     * nothing matches, the result is an empty list.
     */
    private List<String> getLgBez(String lfGes){
        // lfGes is bound as given against upper-cased columns, so it must already be upper case to
        // match.
        String where = lfGes.contains("*") ? "UPPER(KURZBEZEICHNUNG) LIKE ?" : "UPPER(KURZBEZEICHNUNG) = ?";
        Cursor cursor = sqLiteHelper.getReadableDatabase().query("MENULDB", new String[]{"LEHRGANGSBEZEICHNUNG"}, where, new String[]{
                lfGes.replace("*", "%")}, null, null, null);

        // Fall back to matching the full course name
        if(cursor.getCount() == 0) {
            cursor.close();
            // This fallback binds lfGes unchanged, so a "*" here is matched literally rather than
            // as a wildcard.
            cursor = sqLiteHelper.getReadableDatabase().query("MENULDB", new String[]{"LEHRGANGSBEZEICHNUNG"}, "UPPER(LEHRGANGSBEZEICHNUNG) = ?", new String[] {lfGes}, null, null, null);
        }

        List<String> names = new ArrayList<>();

        while (cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndex("LEHRGANGSBEZEICHNUNG"));
            if (name != null) {
                names.add(name.toUpperCase());
            }
        }

        cursor.close();
        return names;
    }

    /**
     * True if PV_ABT has any row whose ABTEILUNG equals abteilungBuchung exactly, with no case
     * folding, for this lfdNr.
     */
    public boolean evaluateAktiveJahre(String abteilungBuchung, int lfdNr) {
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                "PV_ABT",
                new String[]{"_id", "ABTEILUNG", "PV_LFD_NR"},
                "ABTEILUNG = ? AND PV_LFD_NR = ?",
                new String[]{abteilungBuchung, String.valueOf(lfdNr)},
                null,
                null,
                null
        );

        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * table and colName are placed into the SQL text directly; only lfdNr and feature are bound. A
     * "*" in feature switches to LIKE and becomes "%", so "GO*" matches values starting with "GO".
     */
    public boolean evaluateGeneralRequirements(String table, String colName, String feature, boolean isGodaBC, int lfdNr){
        String where;
        if (feature.contains("*")){
            where = "PV_LFD_NR = ? AND " + colName.toUpperCase() + " LIKE ?";
        } else {
            where = "PV_LFD_NR = ? AND " + colName.toUpperCase() + " = ?";
        }

        where = isGodaBC ? where  + " AND (AM IS NULL OR AM <= DATE())" : where + " AND (BIS IS NULL OR BIS >= DATE()) AND (VON IS NULL OR VON <= DATE())";

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                table,
                new String[]{"_id", colName},
                where,
                new String[]{String.valueOf(lfdNr), feature.replace("*", "%")},
                null,
                null,
                null
        );

        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public Integer evaluateMindestalter(int lfdNr){
        // The person row is looked up by _id, not by PV_LFD_NR.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                "PV_DB",
                new String[]{"_id", "GEBURT"},
                "_id = ?",
                new String[]{String.valueOf(lfdNr)},
                null,
                null,
                null
        );

        Date geburt = null;

        if (cursor.moveToFirst()){
            geburt = DateConverter.extractDateFromDbDate(cursor.getString(cursor.getColumnIndex("GEBURT")));
        }

        cursor.close();

        if (geburt != null){
            return DateUtils.getAgeFromBirthDate(geburt);
        }

        // Null when no row exists or the stored GEBURT could not be turned into a date.
        return null;
    }

    public boolean evaluateGeneralRequirementsList(String table, String colName, List<String> gender, boolean isGodaBC, int lfdNr){
        // lfdNr goes first at index 0 and the list values follow from index 1, matching "PV_LFD_NR
        // = ? AND COL IN (...)". For example, lfdNr 7 and [M, F] give ["7", "M", "F"].
        String[] whereArgs = new String[gender.size() + 1];
        String[] array = gender.toArray(new String[0]);
        System.arraycopy(array, 0, whereArgs, 1, array.length);
        whereArgs[0] = String.valueOf(lfdNr);

        String where;

        where = "PV_LFD_NR = ? AND " + colName.toUpperCase() + " IN (" + generateQuestionMarks(array) + ")";

        where = isGodaBC ? where  + " AND (AM IS NULL OR AM <= DATE())" : where + " AND (BIS IS NULL OR BIS >= DATE()) AND (VON IS NULL OR VON <= DATE())";

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(
                table,
                new String[]{"_id"},
                where,
                whereArgs,
                null,
                null,
                null
        );

        boolean result = cursor.moveToFirst();
        cursor.close();

        return result;
    }

    /**
     * Builds one "?" per array element, separated by commas, so 3 elements give "?,?,?".
     */
    public static String generateQuestionMarks(String[] array) {
        StringBuilder builder = new StringBuilder(array.length);
        int lastIndex = array.length - 1;
        for (int i = 0; i<= lastIndex; i++) {
            if (i == lastIndex)
                builder.append("?");
            else
                builder.append("?,");
        }

        return builder.toString();
    }

    /**
     * The shared where clause for PLAUSIBNEU lookups. The first argument is the IS_A kind and the
     * second is the BEZEICHNUNG key.
     */
    public static final String IS_A_AND_BEZEICHNUNG = "IS_A = ? AND BEZEICHNUNG = ? ";

    /**
     * Returns PLAUSIB from the first matching row, or null when none exists.
     */
    public String checkPlausib(String is_a, String bezeichnung) {
        Cursor cursor = sqLiteHelper.getReadableDatabase().query("PLAUSIBNEU", new String[] {"PLAUSIB"}, IS_A_AND_BEZEICHNUNG,new String[] {is_a, bezeichnung}, null, null, null);

        String result = null;

        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("PLAUSIB"));
        }

        cursor.close();
        return result;
    }

    public String checkPlausibForMat(Device device) {
        // Falls back from the most specific key to broader ones: for modul 2, art 5 and typ 9 it
        // tries "2.5.9", then "2.5.0", then "2.0.0". If none exists, the final query uses "2.0.0"
        // and the result is null.
        String bezeichnung = device.getModulId() + "." + device.getArtId() + "." + device.getTypId();
        if (!existsPlausibForMat(bezeichnung)) {
            bezeichnung = device.getModulId() + "." + device.getArtId() + ".0";
        }

        if (!existsPlausibForMat(bezeichnung)) {
            bezeichnung = device.getModulId() + ".0.0";
        }

        Cursor cursor = sqLiteHelper.getReadableDatabase().query("PLAUSIBNEU", new String[] {"PLAUSIB"}, IS_A_AND_BEZEICHNUNG,new String[] {"MAT", bezeichnung}, null, null, null);

        String result = null;

        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("PLAUSIB"));
        }

        cursor.close();
        return result;
    }

    public boolean existsPlausibForMat(String bezeichnung) {
        // Only row existence matters here; the PLAUSIB value is not read.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query("PLAUSIBNEU", new String[] {"PLAUSIB"}, IS_A_AND_BEZEICHNUNG, new String[] {"MAT", bezeichnung}, null, null, null);
        boolean result = cursor.moveToFirst();

        cursor.close();
        return result;
    }


}
