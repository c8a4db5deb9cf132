/*
 * Reads and updates target-quantity rows of BM_STO_SOLL. Each row is tied to a location path of up
 * to seven levels (STANDORTNR, then STANDORT2 to STANDORT7) and also carries MODUL, ART, TYP and
 * SOLL. Lookups by place go through getStandortSelection, which asks PlaceHelper for the place's
 * id path and turns it into an AND-chained WHERE clause with positional arguments.
 * findByPlaceForInventory extends that clause with an optional module filter and an optional join
 * to BELADEL_EINST. Every query maps its cursor rows through rowIntoObject, and update writes back
 * the full row built by loadContentValues, keyed on the object's LfdNr.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmStoSoll;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.List;

public class BmStoSollDAO extends GenericDAO implements AbstractDAO<BmStoSoll> {

    public static final String TABLE = "BM_STO_SOLL";

    /**
     * Columns read by the plain lookups. The table is queried under the alias bm, so each name is
     * qualified, while rowIntoObject looks the values up by bare column name; "STANDORT" + 2 is
     * plain string concatenation giving STANDORT2.
     */
    protected static final String[] QUERY = new String[] {
            "bm._id",
            "bm.STANDORTNR",
            "bm.STANDORT" + 2,
            "bm.STANDORT" + 3,
            "bm.STANDORT" + 4,
            "bm.STANDORT" + 5,
            "bm.STANDORT" + 6,
            "bm.STANDORT" + 7,
            "bm.MODUL",
            "bm.ART",
            "bm.TYP",
            "bm.SOLL"
    };

    private final PlaceHelper placeHelper;

    /**
     * Builds its own PlaceHelper from the app; the second constructor lets a caller supply a
     * helper instead.
     */
    public BmStoSollDAO(GalnenorApp galnenorApp) {
        this(galnenorApp, new PlaceHelper(galnenorApp));
    }

    public BmStoSollDAO(GalnenorApp galnenorApp, PlaceHelper placeHelper) {
        super(galnenorApp);
        this.placeHelper = placeHelper;
    }

    @Override
    public void insert(BmStoSoll bmStoSoll) {
    }

    @Override
    public void update(BmStoSoll bmStoSoll) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(bmStoSoll);
        // Overwrites every mapped column, including SOLL and all location levels, of the row whose
        // _id equals getLfdNr(); if no row has that id, nothing changes.
        db.update(TABLE, values, "_id = ?", new String[] { Integer.toString(bmStoSoll.getLfdNr())});
    }

    @Override
    public void delete(int id) {
    }

    @Override
    public List<BmStoSoll> findAll() {
        return new ArrayList<>();
    }

    @Override
    public BmStoSoll find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The alias bm lets the qualified names in QUERY resolve. Only the first matching row is
        // mapped, and null is returned when the id does not exist.
        Cursor query = db.query(TABLE + " bm ", QUERY, "_id  = ?", new String[] {Integer.toString(id)}, null, null, null);
        BmStoSoll result = query.moveToFirst() ? rowIntoObject(query) : null;
        query.close();

        return result;
    }

    @Override
    public BmStoSoll findByBarcode(String barcode) {
        return null;
    }

    public List<BmStoSoll> findByPlaceForInventory(Place place, int prStammId, int modul) {

        // Same columns as QUERY plus be.OHNE_INV. This list is used only when the BELADEL_EINST
        // join is added, because the alias be does not exist otherwise.
        final String[] query = new String[] {
                "bm._id",
                "bm.STANDORTNR",
                "bm.STANDORT" + 2,
                "bm.STANDORT" + 3,
                "bm.STANDORT" + 4,
                "bm.STANDORT" + 5,
                "bm.STANDORT" + 6,
                "bm.STANDORT" + 7,
                "bm.MODUL",
                "bm.ART",
                "bm.TYP",
                "bm.SOLL",
                "be.OHNE_INV",
        };

        StringBuilder where = new StringBuilder();
        StringBuilder leftJoins = new StringBuilder();

        // With a positive prStammId, the settings for that PR_STAMM are joined in. The PR_STAMM
        // condition sits in the ON clause rather than in WHERE, so rows without a matching setting
        // are still returned instead of being dropped.
        if (prStammId > 0) {
            leftJoins.append(" LEFT OUTER JOIN BELADEL_EINST be on bm._id = be.BM_STO_SOLL AND be.PR_STAMM = ").append(prStammId);
        }

        Pair<String, String[]> standortSelection = getStandortSelection(place);
        where.append(standortSelection.first);
        String[] args = standortSelection.second;

        // A positive modul adds one more placeholder. The argument array is grown by one so its
        // order still matches the placeholders: args {"5","12"} with modul 3 become
        // {"5","12","3"}.
        if (modul > 0) {
            where.append(" AND bm.MODUL = ?");
            String[] newArr = new String[args.length + 1];
            System.arraycopy(args, 0, newArr, 0, args.length);
            newArr[args.length] = String.valueOf(modul);
            args = newArr;
        }

        final String[] columns = prStammId > 0 ? query : QUERY;

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The FROM part carries the alias and any join. Results are ordered by TYP.
        Cursor cursor = db.query(TABLE + " bm " + leftJoins, columns, where.toString(), args, null, null, "TYP");

        List<BmStoSoll> bmStoSolls = new ArrayList<>();

        while (cursor.moveToNext()) {
            BmStoSoll bmStoSoll = rowIntoObject(cursor);

            // OHNE_INV is only present in the result set when the join was added, so it is read
            // under the same condition.
            if (prStammId > 0) {
                int ohneInv = cursor.getInt(cursor.getColumnIndex("OHNE_INV"));
                bmStoSoll.setOhneInv(ohneInv);
            }

            bmStoSolls.add(bmStoSoll);
        }

        cursor.close();

        return bmStoSolls;

    }

    public List<BmStoSoll> findByPlace(Place place) {

        Pair<String, String[]> standortSelection = getStandortSelection(place);

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Unlike findByPlaceForInventory, no module filter or join applies and no ORDER BY is
        // given.
        Cursor cursor = db.query(TABLE + " bm ", QUERY, standortSelection.first, standortSelection.second, null, null, null);

        List<BmStoSoll> bmStoSolls = new ArrayList<>();

        while (cursor.moveToNext()) {
            BmStoSoll bmStoSoll = rowIntoObject(cursor);
            bmStoSolls.add(bmStoSoll);
        }

        cursor.close();

        return bmStoSolls;
    }

    /**
     * Expects getPlaceIds to return at least one id, since index 0 is written unconditionally. For
     * example, ids {5, 12, 3} give "bm.STANDORTNR = ? AND bm.STANDORT2 = ? AND bm.STANDORT3 = ?"
     * with arguments {"5","12","3"}. Levels beyond the array length are left unconstrained, so a
     * shallow place also matches rows that have any values in the deeper columns.
     */
    private Pair<String, String[]> getStandortSelection(Place place) {

        int[] arr = placeHelper.getPlaceIds(place);

        String[] args = new String[arr.length];
        StringBuilder whereBuilder = new StringBuilder();

        // the first level is STANDORTNR, deeper levels are STANDORT2..STANDORT7
        whereBuilder.append("bm.STANDORTNR = ?");
        args[0] = Integer.toString(arr[0]);

        for (int i = 1; i < arr.length; i++) {
            whereBuilder.append(" AND ").append("bm.STANDORT").append(i + 1).append(" = ?");
            args[i] = Integer.toString(arr[i]);
        }

        return new Pair<>(whereBuilder.toString(), args);
    }

    private BmStoSoll rowIntoObject(Cursor query) {
        BmStoSoll bmStoSoll = new BmStoSoll();
        bmStoSoll.setLfdNr(query.getInt(query.getColumnIndex("_id")));
        bmStoSoll.setStandortNr(query.getInt(query.getColumnIndex("STANDORTNR")));
        bmStoSoll.setStandort2(query.getInt(query.getColumnIndex("STANDORT2")));
        bmStoSoll.setStandort3(query.getInt(query.getColumnIndex("STANDORT3")));
        bmStoSoll.setStandort4(query.getInt(query.getColumnIndex("STANDORT4")));
        bmStoSoll.setStandort5(query.getInt(query.getColumnIndex("STANDORT5")));
        bmStoSoll.setStandort6(query.getInt(query.getColumnIndex("STANDORT6")));
        bmStoSoll.setStandort7(query.getInt(query.getColumnIndex("STANDORT7")));
        bmStoSoll.setModul(query.getInt(query.getColumnIndex("MODUL")));
        bmStoSoll.setArt(query.getInt(query.getColumnIndex("ART")));
        bmStoSoll.setTyp(query.getInt(query.getColumnIndex("TYP")));
        // A NULL SOLL is kept as null rather than read as a number, so an unset target stays
        // distinct from zero.
        if (query.isNull(query.getColumnIndex("SOLL"))) {
            bmStoSoll.setSoll(null);
        } else {
            bmStoSoll.setSoll(query.getInt(query.getColumnIndex("SOLL")));
        }

        return bmStoSoll;
    }

    /**
     * Mirrors rowIntoObject column for column. A row read by find and passed to update therefore
     * keeps every field that was not changed.
     */
    public ContentValues loadContentValues(BmStoSoll bmStoSoll) {
        ContentValues values = new ContentValues();
        values.put("_id", bmStoSoll.getLfdNr());
        values.put("STANDORTNR", bmStoSoll.getStandortNr());
        values.put("STANDORT2", bmStoSoll.getStandort2());
        values.put("STANDORT3", bmStoSoll.getStandort3());
        values.put("STANDORT4", bmStoSoll.getStandort4());
        values.put("STANDORT5", bmStoSoll.getStandort5());
        values.put("STANDORT6", bmStoSoll.getStandort6());
        values.put("STANDORT7", bmStoSoll.getStandort7());
        values.put("MODUL", bmStoSoll.getModul());
        values.put("ART", bmStoSoll.getArt());
        values.put("TYP", bmStoSoll.getTyp());
        values.put("SOLL", bmStoSoll.getSoll());

        return values;
    }

}
