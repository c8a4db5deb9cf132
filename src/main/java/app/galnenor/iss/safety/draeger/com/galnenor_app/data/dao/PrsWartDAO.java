package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.IntervalItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.IntervalsFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Data access for PRSWART rows. Each row ties a device (STAMM) to a PR_WART job and holds its next
 * and last due date, km and hours, plus use counters.
 */
public class PrsWartDAO extends GenericDAO implements AbstractDAO<PrsWart> {

    public static final String TABLE = "PRSWART";

    /**
     * rowIntoObject reads every one of these names, so the findAll, findByDevice and device/job
     * cursors must keep all of them selected.
     */
    protected static final String[] QUERY = new String[]{
            "_id",
            "STAMM",
            "PR_WART",
            "NAECHSTE",
            "BEZEICH",
            "NAECHST_KM",
            "NAECHST_H",
            "LETZTE",
            "LETZTE_KM",
            "LETZTE_H",
            "USE_CNT",
            "USE_CNT_TOTAL"};
    public static final String WHERE_ID = "_id = ?";
    public static final String STAN_NAME = "_NAME";

    private final PlaceHelper placeHelper;

    public PrsWartDAO(GalnenorApp applicationContext) {
        super(applicationContext);
        placeHelper = new PlaceHelper(applicationContext);
    }

    @Override
    public void insert(PrsWart prsWart) {
        // loadContentValues draws a fresh _id from AutoIncrement on every call, so each insert
        // gets a new key.
        ContentValues values = loadContentValues(prsWart);
        insertWithErrorLog(TABLE, null, values);
        new ChangeLogger(galnenorApp).log(TABLE, values, ChangeType.INSERT, prsWart.getBezeich(), true);
    }

    /**
     * Loads the content values to do an upsert on PRSWART
     *
     * @param prsWart The object to retrieve the values from.
     * @return the content values to do an upsert on PRSWART
     */
    private ContentValues loadContentValues(PrsWart prsWart) {
        ContentValues values = new ContentValues();
        values.put("_id", AutoIncrement.newId(sqLiteHelper, TABLE));
        values.put("STAMM", prsWart.getDeviceId());
        values.put("PR_WART", prsWart.getPrWart());
        values.put("NAECHSTE", prsWart.getNaechste());
        values.put("NAECHST_KM", prsWart.getNaechstKm());
        values.put("NAECHST_H", prsWart.getNaechstH());
        values.put("LETZTE", prsWart.getLetzte());
        values.put("LETZTE_KM", prsWart.getLetzteKm());
        values.put("LETZTE_H", prsWart.getLetzteH());
        values.put("USE_CNT", prsWart.getUseCnt());
        values.put("USE_CNT_TOTAL", prsWart.getUseCntTotal());
        return values;
    }

    @Override
    public void update(PrsWart prsWart) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(prsWart);
        // This replaces the freshly drawn _id with the existing key. It must follow
        // loadContentValues, or the logged values would carry a different id than the row being
        // updated.
        values.put("_id", prsWart.getLfdNr());
        // The full value set, including _id, is logged before the row is written.
        new ChangeLogger(galnenorApp).log(TABLE, values, ChangeType.UPDATE, null, true);
        db.update(TABLE, values, WHERE_ID, new String[]{Integer.toString(prsWart.getLfdNr())});
    }

    @Override
    public void delete(int id) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        // Only the _id, as a string, goes into the change log for a delete.
        db.delete(TABLE, WHERE_ID, new String[]{Integer.toString(id)});
        ContentValues deleteValues = new ContentValues();
        deleteValues.put("_id", Integer.toString(id));
        new ChangeLogger(galnenorApp).log(TABLE, deleteValues, ChangeType.DELETE, "");
    }

    @Override
    public PrsWart findByBarcode(String barcode) {
        return null;
    }

    @Override
    public PrsWart find(int id) {
        return null;
    }

    @Override
    public List<PrsWart> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // An empty selection with no arguments returns every row, ordered by _id.
        Cursor cursor = db.query(TABLE, QUERY, "", new String[]{}, null, null, "_id");
        List<PrsWart> prsWarts = new ArrayList<>();
        while (cursor.moveToNext()) {
            prsWarts.add(rowIntoObject(cursor));
        }
        cursor.close();
        return prsWarts;
    }


    /**
     * Returns all overdue wartungsjobs on the device that we also have read or change permission for
     *
     * @param orderBy  - sorting string
     * @param morddays - value bound to MODUL_RIGHTS.PKUSER
     * @return list of IntervalItem
     */
    public List<IntervalItem> findAllOrderedByDate(String orderBy, int morddays, IntervalsFilter filter) {

        // A value of "0" means no warning window, and is also the value used when none is
        // configured. Then only jobs due today or earlier are selected.
        String warnDays = "0";

        if (galnenorApp.getSystemInfo().getIntervalWarning() != null) {
            warnDays = galnenorApp.getSystemInfo().getIntervalWarning();
        }

        List<String> args = new ArrayList<>();
        String query;
        // With a warning window, rows are kept when their DAYDIFF from the SELECT is below the
        // configured value. Overdue jobs have a negative DAYDIFF.
        if (!warnDays.equals("0")) {
            args.add(warnDays);
            query = "WHERE NAECHSTE <> '' AND  DAYDIFF < ? ";
        } else {
            query = "WHERE NAECHSTE <> '' AND NAECHSTE <= DATE() ";
        }
        // Arguments must follow the order of the ? placeholders in strSQL: warnDays (only when a
        // window is set), then PKUSER, then place ids, then module, art and typ ids.
        args.add(String.valueOf(morddays));

        // Both helpers append to args as they build their fragments. They must run in the same
        // order their fragments are concatenated below.
        String standortSelection = getStandortSelection(filter, args);
        String matSelection = getMatSelection(filter, args);

        String[] argsArray = args.toArray(new String[]{});

        // The inner join on MODUL_RIGHTS drops devices whose module has no rights row. The outer
        // joins keep a device when art, typ, place or person is missing, leaving those names null.
        // DAYDIFF truncates toward zero: a job due today, queried at 15:00 local time, gives
        // -0.625, which becomes 0. The AUSGEMUST condition keeps devices with no date or a date
        // after today. At most 1000 rows are returned.
        String strSQL = "SELECT x._id, x.STAMM, x.PR_WART, x.NAECHSTE, w.BEZEICH, x.NAECHST_KM, x.NAECHST_H, x.LETZTE, x.LETZTE_KM " +
                ", + LETZTE_H, USE_CNT, USE_CNT_TOTAL, d.GERAETENR,d.FUNKTION,d.BARCODE ,d.AUSGEMUST, d.MODUL, a.BEZEICH as ART_NAME, t.BEZEICH as TYP_NAME," +
                "s1.BEZEICH as STAN1_NAME,s2.BEZEICH as STAN2_NAME,s3.BEZEICH as STAN3_NAME," +
                "s4.BEZEICH as STAN4_NAME,s5.BEZEICH as STAN5_NAME,s6.BEZEICH as STAN6_NAME," +
                "s7.BEZEICH as STAN7_NAME, p.VORNAME, p.NACHNAME, d.AUSGABE_AN, d.MANGEL, mr.PKUSER, CAST(JULIANDAY(NAECHSTE) - JULIANDAY('now','localtime') AS INTEGER) as DAYDIFF " +
                "from PRSWART x " +
                "JOIN PR_STAMM d ON d._id = x.STAMM " +
                "JOIN PR_WART w ON w._id = x.PR_WART " +
                "JOIN MODUL_RIGHTS mr on mr.MODUL = d.MODUL " +
                "LEFT OUTER JOIN PR_MODUL m on m._id = d.MODUL " +
                "LEFT OUTER JOIN PR_ART a on a._id = d.ART " +
                "LEFT OUTER JOIN PR_TYP t on t._id = d.TYP " +
                "LEFT OUTER JOIN BM_STO1 s1 ON s1._id = d.STANDORTNR " +
                "LEFT OUTER JOIN BM_STO2 s2 ON s2._id = d.STANDORT2 " +
                "LEFT OUTER JOIN BM_STO3 s3 ON s3._id = d.STANDORT3 " +
                "LEFT OUTER JOIN BM_STO4 s4 ON s4._id = d.STANDORT4 " +
                "LEFT OUTER JOIN BM_STO5 s5 ON s5._id = d.STANDORT5 " +
                "LEFT OUTER JOIN BM_STO6 s6 ON s6._id = d.STANDORT6 " +
                "LEFT OUTER JOIN BM_STO7 s7 ON s7._id = d.STANDORT7 " +
                "LEFT OUTER JOIN PV_DB p ON p._id = d.PV_LFD_NR " +
                query +
                " AND ((AUSGEMUST IS NOT NULL AND AUSGEMUST <> '' AND AUSGEMUST > DATE()) OR" +
                " AUSGEMUST IS NULL OR AUSGEMUST = '')" +
                " AND mr.PKUSER = ? AND (mr.PERM_READ = 1 OR mr.PERM_CHANGE = 1)" +
                standortSelection + matSelection + " ORDER BY " + orderBy + " LIMIT 1000";


        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(strSQL, argsArray);
        List<IntervalItem> wartos = new LinkedList<>();


        while (cursor.moveToNext()) {
            wartos.add(addInterval(cursor));
        }
        cursor.close();

        wartos.removeAll(Collections.singleton(null));

        return wartos;
    }

    /**
     * This adds conditions for place levels 1..n, where n is the deepest level set in the filter.
     * Unset levels above n are bound as 0. Example: levels 1 and 3 set give STANDORTNR, STANDORT2
     * and STANDORT3 conditions with args id1, "0", id3. Level 1's column is STANDORTNR; the others
     * are STANDORT2..7. With no level set, it returns "" and adds no args.
     */
    private String getStandortSelection(IntervalsFilter filter, List<String> args) {
        StringBuilder query = new StringBuilder();
        for (int i = 7; i >= 1; i--) {
            // find the last standort that has an id in filter
            if (placeHelper.getPlaceFromFilter(filter, i) != null) {
                for (int j = 1; j <= i; j++) {
                    Place place = placeHelper.getPlaceFromFilter(filter, j);
                    int standortID = place != null ? place.getLfdNr() : 0;
                    query.append(" AND d.STANDORT").append(j == 1 ? "NR" : j).append(" = ? ");
                    args.add(String.valueOf(standortID));
                }

                break;
            }
        }

        return query.toString();
    }

    /**
     * filter must not be null. Each condition is added only when set. An art or typ id of 0 or
     * less adds no restriction.
     */
    private String getMatSelection(IntervalsFilter filter, List<String> args) {

        String query = "";
        if (filter.getModules() != null && !filter.getModules().isEmpty()) {
            query += " AND d.MODUL IN(" + getModuleSelection(filter.getModules(), args) + ")";
        }

        if (filter.getArt() != null && filter.getArt().getLfdNr() > 0) {
            args.add(String.valueOf(filter.getArt().getLfdNr()));
            query += " AND d.ART = ?";
        }

        if (filter.getTyp() != null && filter.getTyp().getLfdNr() > 0) {
            args.add(String.valueOf(filter.getTyp().getLfdNr()));
            query += " AND d.TYP = ?";
        }

        return query;
    }

    /**
     * This emits one ? per module, comma separated, with ids appended in the same order. Three
     * modules give " ? ,  ? ,  ? ". The caller only passes a non-empty list.
     */
    private String getModuleSelection(List<Modul> modules, List<String> args) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < modules.size(); i++) {
            args.add(String.valueOf(modules.get(i).getLfdNr()));
            query.append(" ? ");
            if (i < modules.size() - 1) {
                query.append(", ");
            }
        }

        return query.toString();
    }

    /**
     * Maps one row of the joined query. BEZEICH here is the job name from PR_WART.
     */
    private IntervalItem addInterval(Cursor cursor) {
        IntervalItem item = new IntervalItem();
        item.setNaechste(cursor.getString(cursor.getColumnIndex("NAECHSTE")));
        item.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        item.setIdentifikation(cursor.getString(cursor.getColumnIndex("GERAETENR")));
        item.setDeviceId(cursor.getInt(cursor.getColumnIndex("STAMM")));

        if (cursor.getString(cursor.getColumnIndex("ART_NAME")) == null) {
            item.setArt("");
        } else {
            item.setArt(cursor.getString(cursor.getColumnIndex("ART_NAME")));
        }

        if (cursor.getString(cursor.getColumnIndex("TYP_NAME")) == null) {
            item.setTyp("");
        } else {
            item.setTyp(cursor.getString(cursor.getColumnIndex("TYP_NAME")));
        }

        item.setAusgabe(cursor.getString(cursor.getColumnIndex("AUSGABE_AN")));
        item.setAusgemust(cursor.getString(cursor.getColumnIndex("AUSGEMUST")));
        item.setDeviceFunc(cursor.getInt(cursor.getColumnIndex("FUNKTION")));
        item.setDeviceBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));

        // Place names of the levels present are joined with ", ". Levels 1 and 2 named "Hall" and
        // "Shelf" give "Hall, Shelf". A null level is skipped without leaving a gap.
        for (int i = 1; i <= 7; i++) {
            if (cursor.getString(cursor.getColumnIndex("STAN" + i + STAN_NAME)) != null) {
                if (i == 1) {
                    item.setStandort(cursor.getString(cursor.getColumnIndex("STAN" + i + STAN_NAME)));
                } else {
                    item.setStandort(item.getStandort() + ", " + cursor.getString(cursor.getColumnIndex("STAN" + i + STAN_NAME)));
                }

            }
        }
        item.setHasMangels(cursor.getInt(cursor.getColumnIndex("MANGEL")));

        return item;
    }

    /**
     * Finds all PRS_Wart objects for a specified {@link Device} object.
     *
     * @param device A {@link Device} object.
     * @return A list of all PRS_Wart objects for a specified {@link Device} object.
     */
    public List<PrsWart> findByDeviceAndMAT(Device device) {

        List<PrWartData> prWartsData = getPrWartsData(
                device.getModulId(),
                device.getArtId(),
                device.getTypId());

        List<PrsWart> prsWarts = new LinkedList<>();

        for (PrWartData prWartData : prWartsData) {

            prsWarts.addAll(getPrsWartsByDeviceAndPrWart(device, prWartData));
        }

        return prsWarts;
    }

    /**
     * Retrieves wartung jobs data for a specified module, article, and type.
     *
     * @param modulId The ID of the module.
     * @param artId   The ID of the article.
     * @param typId   The ID of the type.
     * @return A list of {@link PrWartData} containing information about wartung jobs.
     */
    private List<PrWartData> getPrWartsData(int modulId, int artId, int typId) {
        // There are three match levels: exact module/art/typ, then module and art with TYP 0, then
        // module alone with ART and TYP 0. The first non-empty level wins, and levels are never
        // merged.
        List<PrWartData> prWartsData = fetchPrWartsData(modulId, artId, typId);
        if (prWartsData.isEmpty()) {
            prWartsData = fetchPrWartsData(modulId, artId, 0);
            if (prWartsData.isEmpty()) {
                prWartsData = fetchPrWartsData(modulId, 0, 0);
            }
        }

        return prWartsData;
    }

    /**
     * Fetches wartung jobs data from the database for the specified module, article, and type.
     *
     * @param modulId The ID of the module.
     * @param artId   The ID of the article.
     * @param typId   The ID of the type.
     * @return A list of {@link PrWartData} containing information about wartung jobs retrieved from the database.
     */
    private List<PrWartData> fetchPrWartsData(int modulId, int artId, int typId) {
        Cursor cursor = sqLiteHelper.getReadableDatabase().query("PR_WART",
                new String[]{"_id, BEZEICH"},
                "MODUL = ? AND ART = ? AND TYP = ?",
                new String[]{
                        Integer.toString(modulId),
                        Integer.toString(artId),
                        Integer.toString(typId)
                }, null, null, null);

        List<PrWartData> prWartsData = new LinkedList<>();

        while (cursor.moveToNext()) {
            prWartsData.add(createPrWartData(cursor));
        }
        cursor.close();
        return prWartsData;
    }

    /**
     * Creates a {@link PrWartData} object from the provided cursor.
     *
     * @param cursor The cursor pointing to the database row containing wartung jobs data.
     * @return A {@link PrWartData} object representing wartung job information.
     */
    private PrWartData createPrWartData(Cursor cursor) {
        PrWartData prWartData = new PrWartData();
        prWartData.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        prWartData.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        return prWartData;
    }

    /**
     * Retrieves a list of PRS warts associated with a specific device and PR wart index.
     *
     * @param device     The device for which PRS warts are retrieved.
     * @param prWartData The PR wart data specifying the index and other details.
     * @return A list of PRS warts associated with the given device and PR wart index.
     */
    private List<PrsWart> getPrsWartsByDeviceAndPrWart(Device device, PrWartData prWartData) {
        Cursor cursor = getFindByDeviceAndPrWartCursor(device.getLfdNr(), prWartData.getId());

        List<PrsWart> prsWarts = new ArrayList<>();

        while (cursor.moveToNext()) {
            PrsWart prsWart = rowIntoObject(cursor);
            // The name comes from the PR_WART row already loaded. This avoids the per-row lookup
            // that rowIntoObjectWithBezeich does.
            prsWart.setBezeich(prWartData.getBezeich());

            prsWarts.add(prsWart);
        }

        cursor.close();
        return prsWarts;

    }


    /**
     * Finds all PRS_Wart objects for a specified LfdNr.
     *
     * @param deviceId The LfdNr of the {@link Device} to search for.
     * @return A list of all PRS_Wart objects for a specified LfdNr.
     */
    public List<PrsWart> findByDevice(int deviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "STAMM = ?",
                new String[]{
                        Integer.toString(deviceId)
                }, null, null, null);

        List<PrsWart> prsWarts = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row costs one extra PR_WART query for its name.
            prsWarts.add(rowIntoObjectWithBezeich(cursor));
        }
        cursor.close();
        return prsWarts;
    }

    public List<PrsWart> findByDeviceAndPrWart(int deviceId, int prWartId) {
        Cursor cursor = getFindByDeviceAndPrWartCursor(deviceId, prWartId);

        List<PrsWart> prsWarts = new ArrayList<>();
        while (cursor.moveToNext()) {
            prsWarts.add(rowIntoObjectWithBezeich(cursor));
        }
        cursor.close();
        return prsWarts;
    }

    private Cursor getFindByDeviceAndPrWartCursor(int deviceId, int prWartId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        return db.query(TABLE,
                QUERY,
                "STAMM = ? AND PR_WART = ?",
                new String[]{
                        Integer.toString(deviceId),
                        Integer.toString(prWartId)
                },
                null, null, null);
    }

    /**
     * Converts the current row and looks up its BEZEICH in PR_WART.
     */
    private PrsWart rowIntoObjectWithBezeich(Cursor cursor) {
        PrsWart prsWart = rowIntoObject(cursor);
        prsWart.setBezeich(getBezeich(prsWart.getPrWart()));
        return prsWart;
    }

    /**
     * Converts the cursor to a PrsWart POJO.
     *
     * @param cursor The cursor returned by the DB.
     * @return Current row converted into a PrsWart POJO.
     */
    private PrsWart rowIntoObject(Cursor cursor) {
        // Nullable numeric columns are set only when not NULL. The POJO then keeps its own
        // defaults instead of whatever getInt or getDouble return for NULL.
        PrsWart prsWart = new PrsWart();
        prsWart.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        prsWart.setNaechste(cursor.getString(cursor.getColumnIndex("NAECHSTE")));
        if (!cursor.isNull(cursor.getColumnIndex("NAECHST_KM"))) {
            prsWart.setNaechstKm(cursor.getInt(cursor.getColumnIndex("NAECHST_KM")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("NAECHST_H"))) {
            prsWart.setNaechstH(cursor.getDouble(cursor.getColumnIndex("NAECHST_H")));
        }
        prsWart.setDeviceId(cursor.getInt(cursor.getColumnIndex("STAMM")));
        prsWart.setPrWart(cursor.getInt(cursor.getColumnIndex("PR_WART")));
        prsWart.setLetzte(cursor.getString(cursor.getColumnIndex("LETZTE")));
        if (!cursor.isNull(cursor.getColumnIndex("LETZTE_KM"))) {
            prsWart.setLetzteKm(cursor.getInt(cursor.getColumnIndex("LETZTE_KM")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("LETZTE_H"))) {
            prsWart.setLetzteH(cursor.getDouble(cursor.getColumnIndex("LETZTE_H")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("USE_CNT"))) {
            prsWart.setUseCnt(cursor.getInt(cursor.getColumnIndex("USE_CNT")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("USE_CNT_TOTAL"))) {
            prsWart.setUseCntTotal(cursor.getInt(cursor.getColumnIndex("USE_CNT_TOTAL")));
        }
        return prsWart;
    }

    /**
     * Retrieves the BEZEICH value from the PR_WART table in the SQLite database for a given PR_WART ID.
     *
     * @param prWart The ID of the PR_WART for which the BEZEICH value is requested.
     * @return The BEZEICH value corresponding to the given PR_WART ID or null if not found.
     */
    private String getBezeich(int prWart) {
        // Stays null when no PR_WART row has this id.
        String description = null;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query("PR_WART", new String[]{"BEZEICH"}, WHERE_ID, new String[]{Integer.toString(prWart)}, null, null, null);

        if (cursor.moveToFirst()) {
            description = cursor.getString(cursor.getColumnIndex("BEZEICH"));
        }

        cursor.close();
        return description;
    }

    /**
     * Helper class for loading wartung jobs objects out of the DB.
     */
    private static class PrWartData {
        private int id;

        private String bezeich;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getBezeich() {
            return bezeich;
        }

        public void setBezeich(String bezeich) {
            this.bezeich = bezeich;
        }
    }
}
