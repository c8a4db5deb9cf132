/*
 * Reads and writes stock rows of the BT_LA table. Each row ties an article (ET_STAMM, a BM_TEILE
 * id) to a place path of up to seven STANDORT levels, and can also carry a charge, an expiry date,
 * a barcode and a person. Queries join BM_TEILE for article data, and often PR_MODUL for the
 * module's INT_NR, then map cursor rows into BtLa, Artikel, AusgabeItem, AbgangItem,
 * InventoryRecordWrapper or PersonEquipmentItem objects. Writes build ContentValues from the bean
 * plus a STANDORT_UUID from PlaceHelper and add the seven place columns in a separate step, so
 * ChangeLogger entries carry the UUID but not the place ids. Selections are often assembled from
 * helper fragments that push their bind values onto one shared list, so the order of fragment
 * calls decides which value meets which placeholder.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.ItemWithPlace;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.PersonEquipmentItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Adds many screen-specific lookups to the AbstractDAO contract for BtLa. sqLiteHelper and
 * galnenorApp are not declared here and are inherited from GenericDAO.
 */
public class BtLaDAO extends GenericDAO implements AbstractDAO<BtLa> {

    public static final String TABLE = "BT_LA";
    /**
     * Sorts by article, then by place path from the top level down, then by charge and expiry.
     * SQLite sorts NULL before any value in ascending order, so for one article and place the row
     * without a charge comes ahead of its charge rows.
     */
    public static final String ORDER_BY = "ET_STAMM,STANDORTNR, STANDORT2, STANDORT3, STANDORT4, STANDORT5, STANDORT6, STANDORT7, CHARGE, ABLAUFD";
    public static final String WHERE_ID = "_id = ?";
    /**
     * Starts with the alias " bl" so it can be appended directly to TABLE, giving "BT_LA bl JOIN
     * BM_TEILE bt ON ...". Every query built on it must refer to stock columns through bl and to
     * article columns through bt.
     */
    public static final String JOIN_BM_TEILE = " bl JOIN BM_TEILE bt ON (ET_STAMM = bt._id) ";
    /**
     * PR_MODUL is a left join, so rows whose article has no module still appear, with INT_NR null;
     * getItemType then reports them as spare parts.
     */
    public static final String JOIN_BM_TEILE_AND_PR_MODUL = JOIN_BM_TEILE + "LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id";
    /**
     * Plain BT_LA columns. rowIntoObject reads every one of them, PV_LFD_NR and OHNE_INV included,
     * so any cursor passed to it needs all of these names.
     */
    protected static final String[] QUERY = {
            "_id",
            "ET_STAMM",
            "BESTAND",
            "MELDE",
            "MINDEST",
            "STANDORTNR",
            "STANDORT2",
            "STANDORT3",
            "STANDORT4",
            "STANDORT5",
            "STANDORT6",
            "STANDORT7",
            "CHARGE",
            "ABLAUFD",
            "BARCODE",
            "SOLL",
            "VERW_ORT",
            "PV_LFD_NR",
            "OHNE_INV"
    };
    /**
     * Columns for rowIntoObjectArtikel. DISTINCT applies to the whole selected row. The article
     * barcode is aliased to ARTIKEL_BARCODE so it does not clash with the row's own BARCODE, and
     * the alias can be named in WHERE clauses.
     */
    protected static final String[] ARTIKEL_QUERY = {
            "DISTINCT bl._id",
            "bl.ET_STAMM",
            "bl.BESTAND",
            "bl.MELDE",
            "bl.MINDEST",
            "bl.STANDORTNR",
            "bl.STANDORT2",
            "bl.STANDORT3",
            "bl.STANDORT4",
            "bl.STANDORT5",
            "bl.STANDORT6",
            "bl.STANDORT7",
            "bl.CHARGE",
            "bl.ABLAUFD",
            "bl.BARCODE",
            "bl.SOLL",
            "bl.VERW_ORT",
            "bt.SCHLUESSEL",
            "bt.CHARGEN",
            "bt.MODUL",
            "bt.BEZEICH",
            "bt.BARCODE as ARTIKEL_BARCODE",
            "bt.RFID",
            "bt.E_PREIS",
            "bt.MWST",
            "bt.EINHEIT"
    };
    /**
     * Same columns as ARTIKEL_QUERY, without DISTINCT but with prm.INT_NR. The query therefore
     * needs a join that brings in PR_MODUL as prm, and getItemType reads INT_NR from these rows.
     */
    protected static final String[] CHARGE_QUERY = {
            "bl._id",
            "bl.ET_STAMM",
            "bl.BESTAND",
            "bl.MELDE",
            "bl.MINDEST",
            "bl.STANDORTNR",
            "bl.STANDORT2",
            "bl.STANDORT3",
            "bl.STANDORT4",
            "bl.STANDORT5",
            "bl.STANDORT6",
            "bl.STANDORT7",
            "bl.CHARGE",
            "bl.ABLAUFD",
            "bl.BARCODE",
            "bl.SOLL",
            "bl.VERW_ORT",
            "bt.SCHLUESSEL",
            "bt.CHARGEN",
            "bt.MODUL",
            "bt.BEZEICH",
            "bt.BARCODE as ARTIKEL_BARCODE",
            "bt.RFID",
            "prm.INT_NR",
            "bt.E_PREIS",
            "bt.MWST",
            "bt.EINHEIT"
    };


    /**
     * Only article-level columns, so DISTINCT folds the several stock rows of one article into a
     * single result. Here _id is the article's bt._id, which rowIntoObjectDeliveryArtikel stores
     * as lfdNr.
     */
    protected static final String[] ARTIKEL_DELIVERY_QUERY = {
            "DISTINCT bt.BEZEICH",
            "bt.BARCODE",
            "bt.SCHLUESSEL",
            "bt.CHARGEN",
            "bt._id"
    };
    /**
     * Prefixes for place conditions. The caller appends "NR" for level 1 or the digit 2 to 7; for
     * example, AND_BL_STANDORT + 3 + " = ?" gives " AND bl.STANDORT3 = ?". The bl variant needs
     * the table alias, and the plain variant is for queries on BT_LA alone or with unambiguous
     * columns.
     */
    public static final String AND_BL_STANDORT = " AND bl.STANDORT";
    public static final String AND_STANDORT = " AND STANDORT";
    /**
     * Wrapping both sides in DATE() compares by calendar day in SQLite. The fragment takes one
     * bind value, the lower bound.
     */
    public static final String AND_DATE_BL_ABLAUFD_DATE = " AND DATE(bl.ABLAUFD) >= DATE(?)";
    /**
     * Movement-type key that in this class goes only into change-log values. updateFromBestande
     * removes it before the row update.
     */
    public static final String BEWART = "BEWART";

    /**
     * Resolves place ids, place UUIDs and place display strings for every query and write path in
     * this class.
     */
    private final PlaceHelper placeHelper;
    /**
     * Used to resolve the module filter in getModulSelection and the medication module in
     * getMedicationsCondition.
     */
    private final ModulDAO modulDAO;

    public BtLaDAO(GalnenorApp galnenorApp) {
        // Builds its own PlaceHelper; the two-argument constructor lets a caller supply one
        // instead.
        this(galnenorApp, new PlaceHelper(galnenorApp));
    }

    public BtLaDAO(GalnenorApp galnenorApp, PlaceHelper placeHelper) {
        super(galnenorApp);
        this.placeHelper = placeHelper;
        this.modulDAO = new ModulDAO(galnenorApp);
    }

    @Override
    public void insert(BtLa bean) {
        ContentValues contentValues = this.loadContentValues(bean);
        // The copy receives the seven place columns and is inserted as the row. The original,
        // without place ids, goes to the change log as an INSERT entry after the insert call.
        ContentValues rowValues = new ContentValues(contentValues);
        addStandortsToContentValues(rowValues, bean);
        insertWithErrorLog(TABLE, null, rowValues);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        changeLogger.log(TABLE, contentValues, ChangeType.INSERT, null);
    }

    /**
     * The row and the change log receive the same values, including STANDORT_UUID; only the row
     * also receives the seven place ids.
     */
    public void insert(Artikel artikelToInsert) {
        ContentValues contentValues = this.loadContentValuesFromArtikelWithType(artikelToInsert);
        ContentValues rowValues = new ContentValues(contentValues);
        addStandortsToContentValues(rowValues, artikelToInsert);
        insertWithErrorLog(TABLE, null, rowValues);
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        changeLogger.log(TABLE, contentValues, ChangeType.INSERT, null);
    }

    @Override
    public void delete(int id) {

    }

    @Override
    public void update(BtLa bean) {
        // Overwrites the row whose _id equals the bean's lfdNr with every value from
        // loadContentValues plus the place columns. Unlike insert, no change-log entry is written.
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = this.loadContentValues(bean);
        addStandortsToContentValues(contentValues, bean);

        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(bean.getLfdNr())});
    }

    public void updateForDelivery(Artikel artikel) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Example: stock 10 and newCount 3 store 7. Stock 2 and newCount 5 store -3, and if the
        // article has no charges VERW_ORT also becomes 99. Only BESTAND, possibly VERW_ORT, and
        // the place columns are written, and nothing is logged.
        double bestand = artikel.getBestand() - artikel.getNewCount();
        contentValues.put("BESTAND", bestand);
        // an article without charges whose stock is used up gets usage place 99
        if ((artikel.getChargen() == null || artikel.getChargen() == 0) && bestand <= 0) {
            contentValues.put("VERW_ORT", 99);
        }

        addStandortsToContentValues(contentValues, artikel);
        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(artikel.getLfdNr())});
    }

    public void updateFromBestande(Artikel artikel, String bewart) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        // bewart must not be null because equals is called on it. It is compared with localized
        // string resources, so a value matching neither resource logs the row values without
        // BEWART or BEWMENGE.
        ContentValues contentValues = this.loadContentValuesFromArtikelWithType(artikel);

        if (bewart.equals(galnenorApp.getString(R.string.bestandskorr))) {
            contentValues.put(BEWART, 1);
        } else if (bewart.equals(galnenorApp.getString(R.string.umbuchung))) {
            contentValues.put(BEWART, 4);
            contentValues.put("BEWMENGE", artikel.getDestinationMenge());
        }

        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // Logged as an INSERT entry even though the row itself is updated. At this point the
        // values hold STANDORT_UUID and the movement keys but no place columns.
        changeLogger.log(TABLE, contentValues, ChangeType.INSERT, null);

        // The movement keys are removed only after logging, so they reach the change log but not
        // the BT_LA update. Removing them earlier would drop them from the log; keeping them would
        // send them into the row update.
        contentValues.remove(BEWART);
        contentValues.remove("BEWMENGE");
        addStandortsToContentValues(contentValues, artikel);

        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(artikel.getLfdNr())});
    }

    public void updateFromBestandeWithoutLog(Artikel artikel) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        // Writes the same row update as updateFromBestande, with no movement type and no
        // change-log entry.
        ContentValues contentValues = this.loadContentValuesFromArtikelWithType(artikel);
        addStandortsToContentValues(contentValues, artikel);
        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(artikel.getLfdNr())});
    }

    public void updateFromLagerort(Artikel artikel, boolean logging) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        ContentValues contentValues = this.loadContentValuesFromArtikelWithType(artikel);
        // The log entry is written before the place columns are added, so it holds STANDORT_UUID
        // but not the seven place ids. It is logged as UPDATE, unlike updateFromBestande.
        if (logging) {
            ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
            changeLogger.log(TABLE, contentValues, ChangeType.UPDATE, null);
        }

        addStandortsToContentValues(contentValues, artikel);
        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(artikel.getLfdNr())});
    }

    public void updateFromAusgabeItem(final AusgabeItem item) {
        SQLiteDatabase database = sqLiteHelper.getWritableDatabase();
        // Sets only id, article, stock, charge, expiry, barcode, STANDORT_UUID and the place
        // columns. MELDE, MINDEST, SOLL, VERW_ORT, PV_LFD_NR and OHNE_INV therefore keep their
        // stored values, and nothing is logged.
        ContentValues contentValues = this.loadContentValuesFromAusgabeItem(item);

        addStandortsToContentValues(contentValues, item);
        database.update(TABLE, contentValues, WHERE_ID, new
                String[]{Integer.toString(item.getItemId())});
    }

    @Override
    public List<BtLa> findAll() {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // Reads every row, ordered by place path only, so rows of different articles at the same
        // place come out next to each other.
        Cursor cursor = database.query(TABLE, QUERY, null, null, null, null,
                " STANDORTNR, STANDORT2, STANDORT3, STANDORT4, STANDORT5, STANDORT6, STANDORT7");

        List<BtLa> records = new LinkedList<>();
        while (cursor.moveToNext()) {
            records.add(rowIntoObject(cursor));
        }
        cursor.close();
        return records;
    }

    public Artikel findArtikel(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // A row matches by its own barcode or by its article's barcode, through the
        // ARTIKEL_BARCODE alias, and only if VERW_ORT is null, 0 or 2. With several matches the
        // first in ORDER_BY order is returned; with none the result is null.
        String selection = "(bl.BARCODE = ? OR ARTIKEL_BARCODE = ?) AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )";
        String[] selectionArgs = new String[]{barcode, barcode};

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        Artikel artikel = null;
        if (cursor.moveToFirst()) {
            artikel = rowIntoObjectArtikel(cursor);
        }
        cursor.close();
        return artikel;
    }

    public List<Artikel> findArtikels(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // Matches by row barcode or article key SCHLUESSEL, only among rows without a charge. The
        // row also needs positive stock unless its article uses charges (CHARGEN = 1), so a charge
        // article's parent row can be returned with zero stock.
        String selection = "(bl.BARCODE = ? OR bt.SCHLUESSEL = ?) AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 ) AND bl.CHARGE IS NULL AND (bt.CHARGEN = 1 OR bl.BESTAND > 0)";
        String[] selectionArgs = new String[]{barcode, barcode};

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        List<Artikel> artikels = new ArrayList<>();
        while (cursor.moveToNext()) {
            artikels.add(rowIntoObjectArtikel(cursor));
        }
        cursor.close();
        return artikels;
    }

    public Artikel findCharge(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // Unlike findArtikel, only the row's own barcode counts, stock must be positive, and the
        // expiry must be later than today. A charge whose ABLAUFD equals today's DATE() value is
        // excluded by the strict comparison.
        String selection = "bl.BARCODE = ? AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 ) AND bl.BESTAND > 0 AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD > DATE())";
        String[] selectionArgs = new String[]{barcode};

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        Artikel artikel = null;
        if (cursor.moveToFirst()) {
            artikel = rowIntoObjectArtikel(cursor);
        }
        cursor.close();
        return artikel;
    }

    public List<Artikel> findWarehousesByArticleId(Integer id) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        // Same conditions as findArtikels, keyed on the article id instead of a barcode; the id is
        // bound as a string.
        String selection = "bt._id = ? AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 ) AND bl.CHARGE IS NULL AND (bt.CHARGEN = 1 OR bl.BESTAND > 0)";

        String[] selectionArgs = new String[]{String.valueOf(id)};

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        List<Artikel> artikels = new ArrayList<>();
        while (cursor.moveToNext()) {
            artikels.add(rowIntoObjectArtikel(cursor));
        }
        cursor.close();
        return artikels;
    }

    public Artikel findArtikelWithType(String code, Place place) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String[] columns = {
                "bl._id",
                "bl.ET_STAMM",
                "bl.BESTAND",
                "bl.MELDE",
                "bl.MINDEST",
                "bl.STANDORTNR",
                "be.OHNE_INV",
                "bl.STANDORT2",
                "bl.STANDORT3",
                "bl.STANDORT4",
                "bl.STANDORT5",
                "bl.STANDORT6",
                "bl.STANDORT7",
                "bl.CHARGE",
                "bl.ABLAUFD",
                "bl.BARCODE",
                "bl.SOLL",
                "bl.VERW_ORT",
                "bt.SCHLUESSEL",
                "bt.CHARGEN",
                "bt.MODUL",
                "bt.BEZEICH",
                "bt.BARCODE as ARTIKEL_BARCODE",
                "bt.RFID",
                "prm.INT_NR",
                "bt.E_PREIS",
                "bt.MWST",
                "bt.EINHEIT"
        };

        // The three code values must come first because their placeholders come before the place
        // conditions, which getStandortsConditions appends to the same list.
        List<String> arguments = new ArrayList<>();
        arguments.add(code);
        arguments.add(code);
        arguments.add(code);
        // The scanned code may match the row barcode, the article barcode or the article RFID. The
        // place must equal the given place for the configured number of levels, and deeper levels
        // are not constrained.
        String selection = "(bl.BARCODE = ? OR ARTIKEL_BARCODE = ? OR bt.RFID = ?) AND " + getStandortsConditions(place, galnenorApp.getSystemInfo().getPlaceLevels(), arguments);
        String[] selectionArgs = arguments.toArray(new String[0]);

        // BELADEL_EINST is left-joined only to supply OHNE_INV, which is null when no setting row
        // exists. With no ORDER BY, the first row is whatever SQLite returns first.
        String joinCondition = TABLE + JOIN_BM_TEILE_AND_PR_MODUL + " LEFT OUTER JOIN BELADEL_EINST be on bl._id = be.BT_LA ";
        Cursor cursor = database.query(joinCondition, columns, selection, selectionArgs, null, null, null);

        Artikel artikel = null;
        if (cursor.moveToFirst()) {
            artikel = rowIntoObjectArtikel(cursor);
            artikel.setType(getItemType(cursor));
            artikel.setOhneInv(cursor.getInt(cursor.getColumnIndex("OHNE_INV")));
        }

        cursor.close();

        return artikel;
    }

    /**
     * Returns rows without a charge, each with the charge rows of the same article and place in
     * its charges list. A filtered subquery Q picks article-and-place combinations, and the outer
     * query joins back to every usable BT_LA row at those places, so the filters decide which
     * places appear, not which of their rows. A null filter selects all combinations; scanned
     * narrows Q to the given barcode.
     */
    public List<Artikel> findAllArtikelsByFilter(SettingsBestandeFilter filter, boolean scanned, String barcode) {
        List<String> arguments = new ArrayList<>();
        int barcodeArgumentIndex = 0;

        String modulSelection = "";
        String selectionInArticles = "";
        String selectionInWarehouses = "";

        if (filter != null) {
            if (filter.getModulFilter() != null) {
                // Opens "IN (SELECT ... WHERE", which getModulSelection closes with ")". Its bind
                // values are added before any others, matching its place at the start of Q's
                // conditions.
                modulSelection = "AND bt._id IN (SELECT DISTINCT bm.FK_BM_XX FROM BM_ERBEN bm WHERE " + getModulSelection(filter, arguments);
            }

            // Records where the barcode values must go: after the module values and before the
            // place and date values. This matches the order modulSelection, innerBarcodeSelection,
            // selectionInArticles in Q's WHERE clause.
            barcodeArgumentIndex = arguments.size();

            if (filter.hasAtLeastOneStandortActive()) {
                selectionInArticles += getStandortSelection(filter, arguments);
            }

            // When a date bound is set, the date conditions replace the stock-threshold
            // conditions. The inner part filters Q by expiry; the outer part filters the returned
            // rows and keeps rows that have no expiry.
            if (filter.getDateFrom() != null || filter.getDateTo() != null) {
                String[] dateSelections = getDateSelections(filter, arguments);

                selectionInArticles += dateSelections[0];
                selectionInWarehouses += dateSelections[1];
            } else {
                // Without dates, the GROUP BY/HAVING fragment ends Q's WHERE clause, so it must be
                // the last thing appended to selectionInArticles.
                selectionInArticles += getCountsSelection(filter);
            }
        }

        String innerBarcodeSelection = "";
        if (scanned) {
            innerBarcodeSelection = " AND (bl.BARCODE = ? OR bt.BARCODE = ?)";
            // Inserting twice at the same index places both barcode values there. For example, [m,
            // p1, p2] with index 1 becomes [m, b, b, p1, p2], matching the two barcode
            // placeholders between the module and place conditions.
            arguments.add(barcodeArgumentIndex, barcode);
            arguments.add(barcodeArgumentIndex, barcode);
        }

        // Arguments are bound by position, so each fragment's values must be placed in the same
        // order as its placeholders appear in the final SQL.
        String[] selectionArgs = arguments.toArray(new String[0]);

        // Q lists distinct article-and-place combinations. With the LEFT JOIN, articles without a
        // usable row still appear in Q, with null place columns. The usable-row test sits in the
        // ON clause, so it limits which stock rows join rather than which articles appear.
        final String innerJoinCondition = "(SELECT DISTINCT bl.ET_STAMM, bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bl.VERW_ORT,bt.BARCODE FROM BM_TEILE"
                + " AS bt LEFT JOIN BT_LA AS bl"
                + " ON (bl.ET_STAMM = bt._id"
                + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )"
                + ")"
                + " WHERE (1=1)" + modulSelection + innerBarcodeSelection + selectionInArticles + ") AS Q"
                + " JOIN BM_TEILE AS bt"
                + " ON Q.ET_STAMM = bt._id"
                + " JOIN BT_LA AS bl"
                + " ON Q.ET_STAMM = bl.ET_STAMM"
                + " AND bl.STANDORTNR = Q.STANDORTNR"
                + " AND bl.STANDORT2 = Q.STANDORT2"
                + " AND bl.STANDORT3 = Q.STANDORT3"
                + " AND bl.STANDORT4 = Q.STANDORT4"
                + " AND bl.STANDORT5 = Q.STANDORT5"
                + " AND bl.STANDORT6 = Q.STANDORT6"
                + " AND bl.STANDORT7 = Q.STANDORT7"
                + " WHERE (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )";

        // Rows come back ordered by article, place, charge and expiry. Since NULL sorts first, the
        // chargeless row of a place comes before its charges, and the grouping loop below depends
        // on that.
        final String query = "SELECT DISTINCT bt.SCHLUESSEL"
                + ", bt.BEZEICH"
                + ", bt._id AS STAMMLFDNR"
                + ", bt.CHARGEN"
                + ", bl.BARCODE"
                + ", bl.BESTAND"
                + ", bl.SOLL"
                + ", bl.MELDE"
                + ", bl.MINDEST"
                + ", bl.CHARGE"
                + ", bl.ABLAUFD"
                + ", bl._id AS _id"
                + ", bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ",bl.STANDORT5"
                + ",bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bl.ET_STAMM"
                + ", bl.VERW_ORT"
                + ", bt.MODUL"
                + ", bt.RFID"
                + ", bt.E_PREIS"
                + ", bt.EINHEIT"
                + ", bt.MWST"

                + " FROM " + innerJoinCondition + selectionInWarehouses

                + " ORDER BY bl.ET_STAMM,bl.STANDORTNR, bl.STANDORT2, bl.STANDORT3, bl.STANDORT4, bl.STANDORT5, bl.STANDORT6, bl.STANDORT7, bl.CHARGE, bl.ABLAUFD;";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, selectionArgs);

        List<Artikel> artikels = new ArrayList<>();

        // charges follow the article row they belong to
        int parentPosition = 0;
        while (cursor.moveToNext()) {
            Artikel artikel = rowIntoObjectArtikel(cursor);

            // A row without a charge starts a new parent. A charge row is appended to the most
            // recent parent. For example, rows (A, place 1, no charge), (A, place 1, charge X) and
            // (A, place 1, charge Y) give one Artikel with two charges.
            if (artikel.getCharge() == null) {
                artikel.setCharges(new ArrayList<>());
                artikels.add(artikel);
                parentPosition = artikels.size() - 1;
            } else {
                artikel = rowIntoObjectArtikel(cursor);
                artikels.get(parentPosition).getCharges().add(artikel);
            }
        }

        cursor.close();

        return artikels;
    }

    /**
     * Builds exactly the same filter query as findAllArtikelsByFilter, so the two must change
     * together. It counts joined rows, with each charge row counted separately. One parent with
     * two charges therefore counts 3 here but appears once in the grouped list.
     */
    public int findAllArtikelsByFilterCount(SettingsBestandeFilter filter, boolean scanned, String barcode) {
        List<String> arguments = new ArrayList<>();
        int barcodeArgumentIndex = 0;

        String modulSelection = "";
        String selectionInArticles = "";
        String selectionInWarehouses = "";

        if (filter != null) {
            if (filter.getModulFilter() != null) {
                modulSelection = "AND bt._id IN (SELECT DISTINCT bm.FK_BM_XX FROM BM_ERBEN bm WHERE " + getModulSelection(filter, arguments);
            }

            barcodeArgumentIndex = arguments.size();

            if (filter.hasAtLeastOneStandortActive()) {
                selectionInArticles += getStandortSelection(filter, arguments);
            }

            if (filter.getDateFrom() != null || filter.getDateTo() != null) {
                String[] dateSelections = getDateSelections(filter, arguments);

                selectionInArticles += dateSelections[0];
                selectionInWarehouses += dateSelections[1];
            } else {
                selectionInArticles += getCountsSelection(filter);
            }
        }

        String innerBarcodeSelection = "";
        if (scanned) {
            innerBarcodeSelection = " AND (bl.BARCODE = ? OR bt.BARCODE = ?)";
            arguments.add(barcodeArgumentIndex, barcode);
            arguments.add(barcodeArgumentIndex, barcode);
        }

        String[] selectionArgs = arguments.toArray(new String[0]);

        final String innerJoinCondition = "(SELECT DISTINCT bl.ET_STAMM, bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bl.VERW_ORT,bt.BARCODE FROM BM_TEILE"
                + " AS bt LEFT JOIN BT_LA AS bl"
                + " ON (bl.ET_STAMM = bt._id"
                + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )"
                + ")"
                + " WHERE (1=1)" + modulSelection + innerBarcodeSelection + selectionInArticles + ") AS Q"
                + " JOIN BM_TEILE AS bt"
                + " ON Q.ET_STAMM = bt._id"
                + " JOIN BT_LA AS bl"
                + " ON Q.ET_STAMM = bl.ET_STAMM"
                + " AND bl.STANDORTNR = Q.STANDORTNR"
                + " AND bl.STANDORT2 = Q.STANDORT2"
                + " AND bl.STANDORT3 = Q.STANDORT3"
                + " AND bl.STANDORT4 = Q.STANDORT4"
                + " AND bl.STANDORT5 = Q.STANDORT5"
                + " AND bl.STANDORT6 = Q.STANDORT6"
                + " AND bl.STANDORT7 = Q.STANDORT7"
                + " WHERE (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 ) ";

        // The ORDER BY does not change the single COUNT row.
        final String query = "SELECT COUNT(*) as count FROM " + innerJoinCondition + selectionInWarehouses
                + " ORDER BY bl.ET_STAMM,bl.STANDORTNR, bl.STANDORT2, bl.STANDORT3, bl.STANDORT4, bl.STANDORT5, bl.STANDORT6, bl.STANDORT7, bl.CHARGE, bl.ABLAUFD;";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, selectionArgs);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * Builds the inner WHERE of the BM_ERBEN subquery plus its closing parenthesis, adding values
     * in placeholder order: module id, then ART, then TYP. A module whose INT_NR is "950", the
     * value getItemType maps to MEDICATION, is matched on the article's own MODUL column; any
     * other module is matched on BM_ERBEN.MODUL.
     */
    private String getModulSelection(SettingsBestandeFilter filter, List<String> arguments) {
        String selection = "bm.TABLE_TYP = 0";

        Modul modul = modulDAO.find(filter.getModulFilter().getLfdNr());

        if (modul.getIntNr() != null && modul.getIntNr().equals("950")) {
            selection = " bt.MODUL = ? AND " + selection;
            arguments.add(String.valueOf(modul.getLfdNr()));
        } else {
            selection = " bm.MODUL = ? AND " + selection;
            arguments.add(String.valueOf(modul.getLfdNr()));
        }

        // ART alone is added when there is no type filter and the art id is positive. A type
        // filter with a positive id adds both ART and TYP and reads the art filter's id as well.
        if (filter.getArtFilter() != null && filter.getArtFilter().getLfdNr() > 0 && filter.getTypFilter() == null) {
            selection += " AND bm.ART = ?";
            arguments.add(String.valueOf(filter.getArtFilter().getLfdNr()));
        } else if (filter.getTypFilter() != null && filter.getTypFilter().getLfdNr() > 0) {
            selection += " AND bm.ART = ? AND bm.TYP = ?";
            arguments.add(String.valueOf(filter.getArtFilter().getLfdNr()));
            arguments.add(String.valueOf(filter.getTypFilter().getLfdNr()));
        }

        selection += ")";

        return selection;
    }

    /**
     * Finds the deepest level, searching from 7 down to 1, that has a place in the filter, then
     * requires every level from 1 down to that one. Levels without a place are bound to 0. For
     * example, places at levels 1 and 3 give STANDORTNR = id1, STANDORT2 = 0, STANDORT3 = id3. If
     * no level has a place, the result is empty.
     */
    private String getStandortSelection(SettingsBestandeFilter filter, List<String> arguments) {
        StringBuilder selectionInArticleBuilder = new StringBuilder();

        final int depth = 7;
        for (int standortLevel = depth; standortLevel >= 1; standortLevel--) {
            final Place place = placeHelper.getPlaceFromFilter(filter, standortLevel);
            if (place == null) {
                continue;
            }

            for (int level = 1; level <= standortLevel; level++) {
                final Place currentPlace = placeHelper.getPlaceFromFilter(filter, level);
                final int placeId = currentPlace != null ? currentPlace.getLfdNr() : 0;

                selectionInArticleBuilder.append(AND_BL_STANDORT).append(level == 1 ? "NR" : level).append(" = ? ");
                arguments.add(String.valueOf(placeId));
            }

            // Only the deepest set level produces conditions, because its inner loop already
            // covers all shallower levels.
            break;
        }

        return selectionInArticleBuilder.toString();
    }

    /**
     * Returns the inner condition for Q and the outer condition for the returned rows, adding
     * inner values before outer values, which is the order both appear in the SQL. For example,
     * bounds F and T give arguments [F, T, F, T]. The final branch is not reached from the two
     * callers, which only call here when a bound is set.
     */
    private String[] getDateSelections(SettingsBestandeFilter filter, List<String> arguments) {
        boolean isDateFrom = filter.getDateFrom() != null;
        boolean isDateTo = filter.getDateTo() != null;
        boolean isDateRange = isDateFrom && isDateTo;

        String innerDateSelection;
        String outerDateSelection;
        if (isDateRange) {
            innerDateSelection = AND_DATE_BL_ABLAUFD_DATE + " AND DATE(bl.ABLAUFD) <= DATE(?) ";
            // The outer condition also keeps rows with no expiry. The inner one drops them,
            // because comparisons with DATE(NULL) are never true.
            outerDateSelection = " AND (bl.ABLAUFD IS NULL OR (DATE(bl.ABLAUFD) >= DATE(?) AND DATE(bl.ABLAUFD) <= DATE(?)))";
            arguments.add(filter.getDateFrom());
            arguments.add(filter.getDateTo());
            arguments.add(filter.getDateFrom());
            arguments.add(filter.getDateTo());
        } else if (isDateFrom) {
            innerDateSelection = AND_DATE_BL_ABLAUFD_DATE;
            outerDateSelection = " AND (bl.ABLAUFD IS NULL OR DATE(bl.ABLAUFD) >= DATE(?))";
            arguments.add(filter.getDateFrom());
            arguments.add(filter.getDateFrom());
        } else if (isDateTo) {
            innerDateSelection = " AND DATE(bl.ABLAUFD) <= DATE(?)";
            outerDateSelection = " AND (bl.ABLAUFD IS NULL OR DATE(bl.ABLAUFD) <= DATE(?))";
            arguments.add(filter.getDateTo());
            arguments.add(filter.getDateTo());
        } else {
            innerDateSelection = null;
            outerDateSelection = null;
        }

        return new String[]{innerDateSelection, outerDateSelection};
    }

    /**
     * Groups Q by article and place and keeps groups whose summed stock is at or below a summed
     * threshold. Only one threshold applies, checked in the order MINDEST, MELDE, SOLL. SUM skips
     * NULLs and is NULL when every value is NULL, so a group with no threshold fails HAVING. For
     * example, stocks 3 and 2 with MINDEST 10 and NULL give 5 <= 10, which keeps the group. With
     * no option set, the result is empty.
     */
    private String getCountsSelection(SettingsBestandeFilter filter) {
        String selectionInArticles = "";
        if (filter.isMeldeOption() || filter.isMindestOption() || filter.isSollOption()) {
            selectionInArticles += " GROUP BY bl.ET_STAMM, bl.STANDORTNR"
                    + ", bl.STANDORT2"
                    + ", bl.STANDORT3"
                    + ", bl.STANDORT4"
                    + ", bl.STANDORT5"
                    + ", bl.STANDORT6"
                    + ", bl.STANDORT7";
        }

        if (filter.isMindestOption()) {
            selectionInArticles += " HAVING (SUM(MINDEST)>=0) AND (SUM(BESTAND) <= SUM(MINDEST))";
        } else if (filter.isMeldeOption()) {
            selectionInArticles += " HAVING (SUM(MELDE)>=0) AND (SUM(BESTAND) <= SUM(MELDE))";
        } else if (filter.isSollOption()) {
            selectionInArticles += " HAVING (SUM(SOLL)>=0) AND (SUM(BESTAND) <= SUM(SOLL))";
        }

        return selectionInArticles;
    }

    /**
     * Finds the chargeless row of the parent's article at exactly the same seven place values,
     * which is the row a charge at that place belongs to. Only the first match is read; the result
     * is null when there is none.
     */
    public Artikel findArtikelByCharge(Artikel parentArtikel) {

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String selection = "CHARGE IS NULL AND ET_STAMM = ?"
                + AND_BL_STANDORT + "NR" + " = ?"
                + AND_BL_STANDORT + 2 + " = ?"
                + AND_BL_STANDORT + 3 + " = ?"
                + AND_BL_STANDORT + 4 + " = ?"
                + AND_BL_STANDORT + 5 + " = ?"
                + AND_BL_STANDORT + 6 + " = ?"
                + AND_BL_STANDORT + 7 + " = ?";

        String[] selectionArgs = new String[]{
                String.valueOf(parentArtikel.getEtStamm()),
                String.valueOf(parentArtikel.getStandortNr()),
                String.valueOf(parentArtikel.getStandort2()),
                String.valueOf(parentArtikel.getStandort3()),
                String.valueOf(parentArtikel.getStandort4()),
                String.valueOf(parentArtikel.getStandort5()),
                String.valueOf(parentArtikel.getStandort6()),
                String.valueOf(parentArtikel.getStandort7()),

        };

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, null);

        Artikel artikel = null;
        while (cursor.moveToNext()) {
            artikel = rowIntoObjectArtikel(cursor);
            break;
        }

        cursor.close();

        return artikel;

    }


    /**
     * Same lookup as findArtikelByCharge, for a BtLa. The result is built as an Artikel, which the
     * assignment shows is a BtLa.
     */
    public BtLa findWarehouseByCharge(BtLa parentArtikel) {

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String selection = "CHARGE IS NULL AND ET_STAMM = ?"
                + AND_BL_STANDORT + "NR" + " = ?"
                + AND_BL_STANDORT + 2 + " = ?"
                + AND_BL_STANDORT + 3 + " = ?"
                + AND_BL_STANDORT + 4 + " = ?"
                + AND_BL_STANDORT + 5 + " = ?"
                + AND_BL_STANDORT + 6 + " = ?"
                + AND_BL_STANDORT + 7 + " = ?";

        String[] selectionArgs = new String[]{
                String.valueOf(parentArtikel.getEtStamm()),
                String.valueOf(parentArtikel.getStandortNr()),
                String.valueOf(parentArtikel.getStandort2()),
                String.valueOf(parentArtikel.getStandort3()),
                String.valueOf(parentArtikel.getStandort4()),
                String.valueOf(parentArtikel.getStandort5()),
                String.valueOf(parentArtikel.getStandort6()),
                String.valueOf(parentArtikel.getStandort7()),

        };

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, null);

        BtLa warehouse = null;
        while (cursor.moveToNext()) {
            warehouse = rowIntoObjectArtikel(cursor);
            break;
        }

        cursor.close();

        return warehouse;

    }

    /**
     * True when a chargeless row of the article exists at exactly the same seven place values.
     * Status, stock and expiry are not checked.
     */
    public boolean checkIfArtikelExistsOnStandort(Artikel artikel) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String selection = "CHARGE IS NULL AND ET_STAMM = ?"
                + AND_BL_STANDORT + "NR" + " = ?"
                + AND_BL_STANDORT + 2 + " = ?"
                + AND_BL_STANDORT + 3 + " = ?"
                + AND_BL_STANDORT + 4 + " = ?"
                + AND_BL_STANDORT + 5 + " = ?"
                + AND_BL_STANDORT + 6 + " = ?"
                + AND_BL_STANDORT + 7 + " = ?";

        String[] selectionArgs = new String[]{
                String.valueOf(artikel.getEtStamm()),
                String.valueOf(artikel.getStandortNr()),
                String.valueOf(artikel.getStandort2()),
                String.valueOf(artikel.getStandort3()),
                String.valueOf(artikel.getStandort4()),
                String.valueOf(artikel.getStandort5()),
                String.valueOf(artikel.getStandort6()),
                String.valueOf(artikel.getStandort7()),
        };

        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE, ARTIKEL_QUERY, selection, selectionArgs, null, null, null);

        Artikel exissingArtikel = null;
        while (cursor.moveToNext()) {
            exissingArtikel = rowIntoObjectArtikel(cursor);
            break;
        }

        cursor.close();

        return exissingArtikel != null;
    }

    /**
     * The LEFT JOIN keeps rows with no matching article, and such rows can match only by their own
     * barcode. A match also needs VERW_ORT null, 0 or 2.
     */
    public boolean checkIfBarcodeExists(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        final String table = "BT_LA bl LEFT JOIN BM_TEILE bt ON (ET_STAMM = bt._id) ";
        final String selection = "(bl.BARCODE = ? OR ARTIKEL_BARCODE = ?) AND(bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )";

        Cursor cursor = database.query(table, ARTIKEL_QUERY, selection, new String[]{barcode, barcode}, null, null, null);

        Artikel exissingArtikel = null;
        if (cursor.moveToFirst()) {
            exissingArtikel = rowIntoObjectArtikel(cursor);
        }

        cursor.close();

        return exissingArtikel != null;
    }

    /**
     * Lists rows with positive stock that can be handed out: charge rows, plus chargeless rows
     * only for articles without charges, sorted by charge. With a place filter, only the level of
     * its last place is checked. For example, a last place at level 2 with id 17 adds " AND
     * STANDORT2 = ?" bound to 17, and the other levels are not checked.
     */
    public List<Artikel> findArtikelsByBmTeile(int etStamm, PlaceFilter placeFilter) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor;

        if (placeFilter != null && placeFilter.getLastPlace() != null) {
            int level = placeFilter.getLastPlace().getLevel();

            String selection = "(bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2)"
                    + " AND ET_STAMM = ?"
                    + " AND bl.BESTAND >0"
                    + " AND (bl.CHARGE IS NOT NULL OR (bl.CHARGE IS NULL AND (bt.CHARGEN IS NULL OR bt.CHARGEN = 0)))"
                    + AND_STANDORT + (level == 1 ? "NR" : level) + " = ?";

            String[] selectionArgs = new String[]{
                    String.valueOf(etStamm),
                    String.valueOf(placeFilter.getLastPlace().getLfdNr())
            };

            cursor = database.query(TABLE + JOIN_BM_TEILE_AND_PR_MODUL, CHARGE_QUERY, selection, selectionArgs, null, null, "CHARGE ASC");
        } else {
            String selection = "(bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2)"
                    + " AND ET_STAMM = ?"
                    + " AND bl.BESTAND >0"
                    + " AND (bl.CHARGE IS NOT NULL OR (bl.CHARGE IS NULL AND (bt.CHARGEN IS NULL OR bt.CHARGEN = 0)))";

            cursor = database.query(TABLE + JOIN_BM_TEILE_AND_PR_MODUL, CHARGE_QUERY, selection, new String[]{String.valueOf(etStamm)}, null, null, "CHARGE ASC");
        }

        List<Artikel> artikels = new LinkedList<>();
        while (cursor.moveToNext()) {
            Artikel artikel = rowIntoObjectArtikel(cursor);
            artikel.setType(getItemType(cursor));
            artikels.add(artikel);
        }

        artikels.removeAll(Collections.singleton(null));

        cursor.close();

        return artikels;
    }

    /**
     * Returns charge rows with positive stock at exactly the parent's seven place values. VERW_ORT
     * 2 is not accepted here, unlike in most lookups. When withExpired is false, only charges with
     * no expiry or an expiry after today remain.
     */
    public List<Artikel> findChargesByArticle(Artikel parentArticle, boolean withExpired) {
        String datePart = "bl.ABLAUFD IS NULL OR bl.ABLAUFD > DATE()";

        String selection = "CHARGE IS NOT NULL" +
                " AND bl.BESTAND > 0" +
                " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0)" +
                " AND ET_STAMM = ?" +
                AND_STANDORT + "NR = ?" +
                AND_STANDORT + "2 = ?" +
                AND_STANDORT + "3 = ?" +
                AND_STANDORT + "4 = ?" +
                AND_STANDORT + "5 = ?" +
                AND_STANDORT + "6 = ?" +
                AND_STANDORT + "7 = ?";

        if (!withExpired) {
            selection += " AND (" + datePart + ")";
        }

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();
        String[] selectionArgs = new String[]{
                String.valueOf(parentArticle.getEtStamm()),
                String.valueOf(parentArticle.getStandortNr()),
                String.valueOf(parentArticle.getStandort2()),
                String.valueOf(parentArticle.getStandort3()),
                String.valueOf(parentArticle.getStandort4()),
                String.valueOf(parentArticle.getStandort5()),
                String.valueOf(parentArticle.getStandort6()),
                String.valueOf(parentArticle.getStandort7()),
        };
        Cursor cursor = database.query(TABLE + JOIN_BM_TEILE_AND_PR_MODUL, CHARGE_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        List<Artikel> artikels = new LinkedList<>();
        while (cursor.moveToNext()) {
            Artikel artikel = rowIntoObjectArtikel(cursor);
            artikel.setType(getItemType(cursor));
            artikels.add(artikel);
        }

        cursor.close();

        return artikels;
    }

    /**
     * Returns every charge row of the warehouse's article at the same seven place values, whatever
     * its stock, status or expiry, in ORDER_BY order.
     */
    public List<BtLa> findChargesForWarehouse(BtLa warehouse) {
        final String selection = "CHARGE IS NOT NULL"
                + " AND ET_STAMM = ?"
                + AND_STANDORT + "NR = ?"
                + AND_STANDORT + "2 = ?"
                + AND_STANDORT + "3 = ?"
                + AND_STANDORT + "4 = ?"
                + AND_STANDORT + "5 = ?"
                + AND_STANDORT + "6 = ?"
                + AND_STANDORT + "7 = ?";

        final String[] selectionArgs = new String[]{
                String.valueOf(warehouse.getEtStamm()),
                String.valueOf(warehouse.getStandortNr()),
                String.valueOf(warehouse.getStandort2()),
                String.valueOf(warehouse.getStandort3()),
                String.valueOf(warehouse.getStandort4()),
                String.valueOf(warehouse.getStandort5()),
                String.valueOf(warehouse.getStandort6()),
                String.valueOf(warehouse.getStandort7()),
        };

        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE + JOIN_BM_TEILE_AND_PR_MODUL, CHARGE_QUERY, selection, selectionArgs, null, null, ORDER_BY);

        List<BtLa> charges = new LinkedList<>();
        while (cursor.moveToNext()) {
            charges.add(rowIntoObject(cursor));
        }
        cursor.close();
        return charges;
    }

    /**
     * Prefix search: "ab1" becomes "AB1%" and, since both sides are upper-cased, matches any
     * article whose barcode, name or key starts with it in any case. Only articles with a usable,
     * stocked, unexpired row qualify, and each article appears once.
     */
    public List<Artikel> findArtikelsByBarcodeOrArticleBarcode(String scannedCode) {
        scannedCode = scannedCode.toUpperCase();

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        final String selection = "(UPPER(bt.BARCODE) LIKE ? OR UPPER(bt.BEZEICH) LIKE ? OR UPPER(bt.SCHLUESSEL) LIKE ?)"
                + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )"
                + " AND bl.BESTAND > 0 AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD > DATE())";
        scannedCode = scannedCode + "%";
        final String table = "BM_TEILE bt JOIN BT_LA bl ON (bt._id = bl.ET_STAMM)";
        Cursor cursor = database.query(table, ARTIKEL_DELIVERY_QUERY, selection, new String[]{scannedCode, scannedCode, scannedCode}, null, null, null);

        List<Artikel> artikels = new LinkedList<>();
        while (cursor.moveToNext()) {
            artikels.add(rowIntoObjectDeliveryArtikel(cursor));
        }
        cursor.close();

        return artikels;
    }

    /**
     * Chargeless, unassigned, usable rows of one article, mapped to AusgabeItem with the type
     * taken from PR_MODUL's INT_NR.
     */
    public List<AusgabeItem> findByEtStamm(int etStamm) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String selection = "bl.ET_STAMM = ? AND bl.CHARGE IS NULL AND bl.PV_LFD_NR IS NULL AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )";

        String[] selectionArgs = new String[]{
                String.valueOf(etStamm)
        };

        Cursor cursor = database.query("BT_LA bl JOIN BM_TEILE bt ON (bl.ET_STAMM = bt._id) LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id", CHARGE_QUERY, selection, selectionArgs, null, null, null);

        List<AusgabeItem> items = new LinkedList<>();
        while (cursor.moveToNext()) {
            items.add(rowIntoObjectAusgabeItem(cursor));
        }
        cursor.close();
        return items;
    }

    /**
     * The cursor is read right after moveToFirst, so callers pass the id of an existing row.
     */
    @Override
    public BtLa find(int id) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query(TABLE, QUERY, "_id  = ?", new String[]{Integer.toString(id)}, null, null, null);

        cursor.moveToFirst();

        BtLa record = rowIntoObject(cursor);

        cursor.close();

        return record;
    }

    /**
     * Returns the article id for an article barcode, or null when no article has that barcode.
     * With several matches it returns the first row SQLite yields.
     */
    public Integer findBmTeileId(String barcode) {
        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        String table = "BM_TEILE bt";
        String[] columns = {
                "bt._id",
        };
        String selection = "bt.BARCODE = ?";
        String[] selectionArgs = {
                barcode
        };

        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);

        Integer etStamm = null;

        if (cursor.moveToFirst()) {
            etStamm = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        cursor.close();

        return etStamm;
    }

    public List<AbgangItem> findAbgangItemsByBmTeile(Integer bmTeileId, Place place) {
        List<String> arguments = new ArrayList<>();

        // Place values go into the list first and the article id after them, matching their order
        // in the selection. The base query already excludes rows assigned to a person.
        final String standortsConditions = getStandortsConditions(place, galnenorApp.getSystemInfo().getPlaceLevels(), arguments);
        arguments.add(bmTeileId != null ? String.valueOf(bmTeileId) : null);

        final String selection = standortsConditions + " AND bl.ET_STAMM = ?";

        String[] selectionArguments = arguments.toArray(new String[0]);

        // The base query ends in a WHERE clause, so further conditions are joined with AND.
        final String query = getAbgangbaseQuery() + " AND " + selection;
        Cursor cursor = sqLiteHelper.getReadableDatabase().rawQuery(query, selectionArguments);

        List<AbgangItem> abgangItems = new LinkedList<>();
        AbgangItem abgangItem;
        while (cursor.moveToNext()) {
            abgangItem = createAbgangItem(cursor);
            if (abgangItem != null) {
                abgangItems.add(abgangItem);
            }
        }
        cursor.close();

        return abgangItems;
    }

    /**
     * Returns the first unassigned row with this row barcode. The result is null when there is
     * none, and also when the row's place is deeper than the configured levels.
     */
    public AbgangItem findAbgangItemByBarcode(String scannedBarcode) {
        final String selection = getAbgangbaseQuery() + " AND bl.BARCODE = ?";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(selection, new String[]{scannedBarcode});

        AbgangItem abgangItem = null;
        if (cursor.moveToFirst()) {
            abgangItem = createAbgangItem(cursor);
        }

        cursor.close();

        return abgangItem;
    }

    /**
     * Shared SELECT for outgoing items: unassigned rows with article name, chargen flag and module
     * INT_NR. Callers append " AND ..." conditions.
     */
    private String getAbgangbaseQuery() {
        return "SELECT"
                + " bl._id"
                + ", bl.BESTAND"
                + ", bl.BARCODE"
                + ", bl.CHARGE"
                + ", bl.ABLAUFD"
                + ", bt.CHARGEN"
                + ", bl.ET_STAMM"
                + ", bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bt.BEZEICH"
                + ", prm.INT_NR"
                + " FROM BT_LA bl"
                + " INNER JOIN BM_TEILE bt ON bl.ET_STAMM="
                + "bt._id"
                + " LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id"
                + " WHERE bl.PV_LFD_NR IS NULL ";
    }

    /**
     * The type comes from INT_NR; the place id and level come from setPlaceForItem.
     */
    private AbgangItem createAbgangItem(Cursor cursor) {
        AbgangItem abgangItem;
        abgangItem = new AbgangItem();
        abgangItem.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
        abgangItem.setRecordInfo(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        abgangItem.setExpectedCount(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
        abgangItem.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        abgangItem.setCharge(cursor.getString(cursor.getColumnIndex("CHARGE")));
        abgangItem.setAblaufDatum(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
        abgangItem.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));
        abgangItem.setArtikelId(cursor.getInt(cursor.getColumnIndex("ET_STAMM")));
        abgangItem.setType(getItemType(cursor));
        setPlaceForItem(cursor, abgangItem);

        // items deeper than the configured place levels are skipped
        if (abgangItem.getPlaceLevel() > galnenorApp.getSystemInfo().getPlaceLevels()) {
            abgangItem = null;
        }
        return abgangItem;
    }


    /**
     * Spare-part list for one place. The base query's place values come first, then the value for
     * the module exclusion, matching the SQL.
     */
    public List<InventoryRecordWrapper> getAllSparePartRecordsForInventory(Place inventoryPlace, int prStammId) {
        List<String> arguments = new ArrayList<>();
        String selection = getRecordsForInventoryBaseQuery(inventoryPlace, prStammId, arguments);
        selection += getMedicationsCondition(false, arguments);
        selection += getRecordsForInventoryEndQuery();
        return fetchInventoryRecords(selection, arguments);
    }

    /**
     * Medication list built on the same base query, limited to the medication module. If that
     * module does not exist, both inventory lists return the same records.
     */
    public List<InventoryRecordWrapper> getAllMedicationsRecordsForInventory(Place inventoryPlace, int prStammId) {
        List<String> arguments = new ArrayList<>();
        String selection = getRecordsForInventoryBaseQuery(inventoryPlace, prStammId, arguments);
        selection += getMedicationsCondition(true, arguments);
        selection += getRecordsForInventoryEndQuery();
        return fetchInventoryRecords(selection, arguments);
    }

    /**
     * prStammId is an int written into the join text rather than bound, so it adds no argument.
     * The place conditions that follow add one argument per configured level.
     */
    private String getRecordsForInventoryBaseQuery(Place inventoryPlace, int prStammId, List<String> args) {
        String selection = "SELECT "
                + "bl._id"
                + ", bl.BESTAND"
                + ",bl.BARCODE"
                + ", bl.SOLL"
                + ", bl.CHARGE"
                + ", bl.ABLAUFD"
                + ", bl.VERW_ORT"
                + ", bt.CHARGEN"
                + ", bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bt.BEZEICH"
                + ", bt.BARCODE as EXT_BARCODE"
                + " FROM BT_LA bl"
                + " INNER JOIN BM_TEILE bt ON bl.ET_STAMM="
                + "bt._id";

        // with a PR_STAMM id, records marked as excluded from inventory are left out
        selection += prStammId > 0
                ? " LEFT OUTER JOIN BELADEL_EINST be on bl._id = be.BT_LA AND be.PR_STAMM = " + prStammId
                + " WHERE PV_LFD_NR IS NULL AND (be.OHNE_INV != 1 OR be.OHNE_INV IS NULL) "
                : " WHERE PV_LFD_NR IS NULL ";

        // Added without surrounding spaces: the WHERE fragment before it ends with a space and
        // getStandortsConditions begins with one.
        selection += "AND";

        selection += getStandortsConditions(inventoryPlace, galnenorApp.getSystemInfo().getPlaceLevels(), args);
        return selection;
    }

    /**
     * Matches the place ids of levels 1 to placeLevels. For example, placeLevels 3 with ids [4, 9,
     * 0, ...] gives "bl.STANDORTNR= ? AND bl.STANDORT2= ? AND bl.STANDORT3= ?" with arguments 4,
     * 9, 0. placeIds needs at least placeLevels entries, and the result has no leading AND.
     */
    private String getStandortsConditions(Place inventoryPlace, int placeLevels, List<String> arguments) {
        final int[] placeIds = placeHelper.getPlaceIds(inventoryPlace);
        StringBuilder selection = new StringBuilder(" bl.STANDORTNR= ? ");
        arguments.add(String.valueOf(placeIds[0]));

        for (int i = 1; i < placeLevels; i++) {
            selection.append(AND_BL_STANDORT).append(i + 1).append("= ? ");
            arguments.add(String.valueOf(placeIds[i]));
        }
        return selection.toString();
    }

    private String getRecordsForInventoryEndQuery() {
        return " ORDER BY bl.STANDORTNR, bl.STANDORT2, bl.STANDORT3, bl.STANDORT4, bl.STANDORT5, bl.STANDORT6, bl.STANDORT7, bt.BEZEICH, bl.CHARGE";
    }

    /**
     * When no medication module exists, this returns an empty condition and adds no argument, so
     * the lists are not split by module.
     */
    private String getMedicationsCondition(boolean withMedications, List<String> selectionArgs) {
        Modul modul = modulDAO.findByIntNr(Modul.MEDICATIONS_MODUL_NR);

        if (modul == null) {
            return "";
        }

        String condition;
        if (withMedications) {
            condition = " AND bt.MODUL = ? ";
            selectionArgs.add(String.valueOf(modul.getLfdNr()));
        } else {
            condition = " AND bt.MODUL != ? ";
            selectionArgs.add(String.valueOf(modul.getLfdNr()));
        }

        return condition;
    }

    /**
     * Maps rows and keeps only those whose place level is within the configured number of levels.
     * SOLL stays null when the column is null.
     */
    private List<InventoryRecordWrapper> fetchInventoryRecords(String selection, List<String> selectionArgs) {
        String[] selectionArgsArray = selectionArgs.toArray(new String[0]);
        Cursor cursor = sqLiteHelper.getReadableDatabase().rawQuery(selection, selectionArgsArray);

        List<InventoryRecordWrapper> inventoryRecords = new ArrayList<>();
        while (cursor.moveToNext()) {

            InventoryRecordWrapper inventoryRecord = new InventoryRecordWrapper();
            inventoryRecord.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
            inventoryRecord.setRecordInfo(cursor.getString(cursor.getColumnIndex("BEZEICH")));
            inventoryRecord.setExpectedCount(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
            inventoryRecord.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
            if (cursor.isNull(cursor.getColumnIndex("SOLL"))) {
                inventoryRecord.setSoll(null);
            } else {
                inventoryRecord.setSoll(cursor.getDouble(cursor.getColumnIndex("SOLL")));
            }
            inventoryRecord.setCharge(cursor.getString(cursor.getColumnIndex("CHARGE")));
            inventoryRecord.setAblaufDatum(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
            inventoryRecord.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));
            inventoryRecord.setExtBarcode(cursor.getString(cursor.getColumnIndex("EXT_BARCODE")));
            inventoryRecord.setVerwOrt(cursor.getInt(cursor.getColumnIndex("VERW_ORT")));
            setPlaceForItem(cursor, inventoryRecord);

            if (inventoryRecord.getPlaceLevel() <= galnenorApp.getSystemInfo().getPlaceLevels()) {
                inventoryRecords.add(inventoryRecord);
            }
        }
        cursor.close();
        return inventoryRecords;
    }

    // the place of an item is its deepest non-zero STANDORT level
    private void setPlaceForItem(Cursor cursor, ItemWithPlace item) {
        // setAllPlaces copies all seven columns, and the loop then sets placeId and placeLevel.
        // For example, STANDORTNR 5, STANDORT2 12, STANDORT3 0 gives placeId 12 and level 2. When
        // all seven levels are non-zero, the loop ends without setting either.
        setAllPlaces(item, cursor);
        int previousPlaceId = getIntOrZeroIfNull(cursor, "STANDORTNR");

        for (int level = 1, tempPlaceId; level < 7; level++) {
            tempPlaceId = getIntOrZeroIfNull(cursor, "STANDORT" + (level + 1));
            if (tempPlaceId == 0) {
                item.setPlaceId(previousPlaceId);
                item.setPlaceLevel(level);
                break;
            }
            previousPlaceId = tempPlaceId;
        }
    }

    private void setAllPlaces(ItemWithPlace item, Cursor cursor) {
        item.setStandortNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        item.setStandort2(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        item.setStandort3(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        item.setStandort4(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        item.setStandort5(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        item.setStandort6(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        item.setStandort7(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
    }

    public AusgabeItem getBtLaItemForAusgabe(String scannedCode) {
        // The scanned code may match the row barcode, the article barcode or the RFID. The row
        // must not be assigned to a person and must not be expired, though an expiry of today
        // passes because of >=. VERW_ORT is not checked, and the first match or null is returned.
        final String selection = "SELECT "
                + "bl._id"
                + ", bl.CHARGE"
                + ", bl.ABLAUFD"
                + ", bl.ET_STAMM"
                + ", bl.BARCODE"
                + ", bl.BESTAND"
                + ", bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bt.BEZEICH"
                + ", bt.SCHLUESSEL"
                + ", bt.CHARGEN"
                + ",bt.BARCODE as ARTIKEL_BARCODE"
                + ", bt.RFID"
                + ", prm.INT_NR"
                + ", bl.VERW_ORT"
                + " FROM BT_LA bl"
                + " INNER JOIN BM_TEILE bt ON bl.ET_STAMM="
                + "bt._id"
                + " LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id"
                + " WHERE (bl.BARCODE= ?"
                + " OR ARTIKEL_BARCODE= ?"
                + " OR bt.RFID= ?)"
                + " AND bl.PV_LFD_NR IS NULL"
                + " AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD >= DATE())";
        final String[] selectionArguments = new String[]{scannedCode, scannedCode, scannedCode};
        Cursor cursor = sqLiteHelper.getReadableDatabase().rawQuery(selection, selectionArguments);
        AusgabeItem ASGItem = null;
        if (cursor.moveToFirst()) {
            ASGItem = rowIntoObjectAusgabeItem(cursor);
        }
        cursor.close();
        return ASGItem;
    }

    /**
     * Returns unexpired charge rows with positive stock and VERW_ORT null or 0 for the item's
     * article, optionally at the same seven place values. PR_MODUL is an inner join here, so
     * articles without a module give no rows.
     */
    public List<AusgabeItem> getChargeForAusgabeItem(AusgabeItem item, boolean withPlace) {
        final String[] columns = {
                "bl._id",
                "bl.CHARGE",
                "bl.ET_STAMM",
                "bl.ABLAUFD",
                "bl.BARCODE",
                "bl.BESTAND",
                "bl.STANDORTNR",
                "bl.STANDORT2",
                "bl.STANDORT3",
                "bl.STANDORT4",
                "bl.STANDORT5",
                "bl.STANDORT6",
                "bl.STANDORT7",
                "bt.BEZEICH",
                "bt.SCHLUESSEL",
                "bt.CHARGEN",
                "prm.INT_NR",
                "bl.VERW_ORT",
        };
        final String selection;
        final String[] selectionArgs;

        if (withPlace) {
            selection = "bl.CHARGE IS NOT NULL"
                    + " AND bl.BESTAND > 0"
                    + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0)"
                    + " AND ET_STAMM = ?"
                    + " AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD > DATE())"
                    + AND_STANDORT + "NR = ?"
                    + AND_STANDORT + "2 = ?"
                    + AND_STANDORT + "3 = ?"
                    + AND_STANDORT + "4 = ?"
                    + AND_STANDORT + "5 = ?"
                    + AND_STANDORT + "6 = ?"
                    + AND_STANDORT + "7 = ?";
            selectionArgs = new String[]{
                    String.valueOf(item.getEtStamm()),
                    String.valueOf(item.getStandortNr()),
                    String.valueOf(item.getStandort2()),
                    String.valueOf(item.getStandort3()),
                    String.valueOf(item.getStandort4()),
                    String.valueOf(item.getStandort5()),
                    String.valueOf(item.getStandort6()),
                    String.valueOf(item.getStandort7()),
            };
        } else {
            selection = "bl.CHARGE IS NOT NULL"
                    + " AND bl.BESTAND > 0"
                    + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0)"
                    + " AND ET_STAMM = ?"
                    + " AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD > DATE())";
            selectionArgs = new String[]{
                    String.valueOf(item.getEtStamm()),
            };
        }

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query("BT_LA bl JOIN BM_TEILE bt ON bl.ET_STAMM=bt._id JOIN PR_MODUL prm ON bt.MODUL = prm._id", columns, selection, selectionArgs, null, null, null);

        List<AusgabeItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            list.add(rowIntoObjectAusgabeItem(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Finds a stocked, unexpired row of the article at a single place level. For example, level 3
     * with value 8 adds " AND bl.STANDORT3 = ? " bound to 8. With a null charge, rows with or
     * without a charge can match. Arguments go etStamm, place value, charge, matching the SQL
     * order.
     */
    public AusgabeItem getBtLaItemForRueckgabe(int etStamm, int standortLevel, int standortValue, String charge) {
        List<String> arguments = new ArrayList<>();
        arguments.add(String.valueOf(etStamm));
        String standortSelection = standortLevel == 1 ? " AND bl.STANDORTNR = ? " : AND_BL_STANDORT + standortLevel + " = ? ";
        arguments.add(String.valueOf(standortValue));
        String chargeSelection = "";

        if (charge != null) {
            arguments.add(charge);
            chargeSelection = " AND bl.CHARGE = ?";
        }

        final String[] selectionArguments = arguments.toArray(new String[0]);

        final String query = "SELECT"
                + " bl._id"
                + ", bl.CHARGE"
                + ", bl.ABLAUFD"
                + ", bl.ET_STAMM"
                + ", bl.BARCODE"
                + ", bl.BESTAND"
                + ", bl.STANDORTNR"
                + ", bl.STANDORT2"
                + ", bl.STANDORT3"
                + ", bl.STANDORT4"
                + ", bl.STANDORT5"
                + ", bl.STANDORT6"
                + ", bl.STANDORT7"
                + ", bt.BEZEICH"
                + ", bt.SCHLUESSEL"
                + ", bl.VERW_ORT"
                + ", bt.CHARGEN"
                + ",bt.BARCODE as ARTIKEL_BARCODE"
                + ", bt.RFID"
                + ", prm.INT_NR"
                + " FROM BT_LA bl"
                + " INNER JOIN BM_TEILE bt ON bl.ET_STAMM="
                + "bt._id"
                + " LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id"
                + " WHERE (bl.ABLAUFD >= DATE()"
                + " OR bl.ABLAUFD IS NULL)"
                + " AND bl.BESTAND > 0"
                + " AND bl.ET_STAMM = ? "
                + standortSelection
                + chargeSelection;

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.rawQuery(query, selectionArguments);
        AusgabeItem item = null;

        if (cursor.moveToFirst()) {
            item = rowIntoObjectAusgabeItem(cursor);
        }

        cursor.close();

        return item;
    }

    /**
     * Only INT_NR "950" yields MEDICATION. Any other value, or a null from a left join when the
     * article has no module, yields SPARE_PART.
     */
    private ConsumerGoodsType getItemType(Cursor cursor) {
        String internalNumber = cursor.getString(cursor.getColumnIndex("INT_NR"));
        return internalNumber != null && internalNumber.equals("950")
                ? ConsumerGoodsType.MEDICATION : ConsumerGoodsType.SPARE_PART;
    }

    /**
     * Exact match on article, every place id from placeHelper, the charge or its absence, and the
     * person or its absence. Returns the first row or null.
     */
    public BtLa findByEtstammStandortChargePerson(int etStamm, Place place, String charge, Person person) {
        List<String> selectionArgs = new ArrayList<>();
        String selection = getSelectionByEtstammStandortChargePerson(etStamm, place, charge, person, selectionArgs);
        String[] argumentsArray = selectionArgs.toArray(new String[0]);
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE, QUERY, selection, argumentsArray, null, null, null);

        BtLa record = null;
        if (cursor.moveToFirst()) {
            record = rowIntoObject(cursor);
        }

        cursor.close();
        return record;
    }

    private String getSelectionByEtstammStandortChargePerson(int etStamm, Place place, String charge, Person person, List<String> selectionArgs) {
        final int[] placeIds = placeHelper.getPlaceIds(place);
        StringBuilder selection = new StringBuilder("ET_STAMM = ? "
                + " AND STANDORTNR= ? ");
        selectionArgs.add(String.valueOf(etStamm));
        selectionArgs.add(String.valueOf(placeIds[0]));

        for (int i = 1; i < placeIds.length; i++) {
            selection.append(AND_STANDORT).append(i + 1).append("= ? ");
            selectionArgs.add(String.valueOf(placeIds[i]));
        }

        // The charge value is added before the person value because the charge clause comes first
        // in the SQL. A null charge or person becomes IS NULL and adds no value.
        selection.append(charge != null ? " AND CHARGE = ? " : " AND CHARGE IS NULL").append(person != null ? " AND PV_LFD_NR = ? " : " AND PV_LFD_NR IS NULL");

        if (charge != null) {
            selectionArgs.add(charge);
        }

        if (person != null) {
            selectionArgs.add(String.valueOf(person.getLfdNr()));
        }

        return selection.toString();
    }

    /**
     * Returns the first row with this barcode in ORDER_BY order, with no check on status, stock or
     * expiry.
     */
    @Override
    public BtLa findByBarcode(String barcode) {
        String selection = "BARCODE = ? ";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query(TABLE, QUERY, selection, new String[]{barcode}, null, null, ORDER_BY);

        BtLa record = null;
        if (cursor.moveToFirst()) {
            record = rowIntoObject(cursor);
        }
        cursor.close();
        return record;
    }

    /**
     * Stocked rows assigned to the person. art, typ and size are filled from the article key, the
     * article name and the charge, and newCount starts equal to the stock.
     */
    public List<PersonEquipmentItem> getBtLaItemForPersonEquipment(int personId) {

        final String[] columns = {
                "bl._id",
                "bt.SCHLUESSEL",
                "bt.BEZEICH",
                "bl.CHARGE",
                "bl.ABLAUFD",
                "bl.BESTAND",
                "bt.CHARGEN"
        };
        String selection = "bl.PV_LFD_NR = ? AND bl.BESTAND > 0";

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query("BT_LA bl INNER JOIN BM_TEILE bt ON bl.ET_STAMM=bt._id", columns, selection, new String[]{String.valueOf(personId)}, null, null, null);
        List<PersonEquipmentItem> list = new ArrayList<>();

        while (cursor.moveToNext()) {
            PersonEquipmentItem item = new PersonEquipmentItem();
            item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            item.setArt(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
            item.setTyp(cursor.getString(cursor.getColumnIndex("BEZEICH")));
            item.setSize(cursor.getString(cursor.getColumnIndex("CHARGE")));
            item.setAblaufd(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
            item.setCount(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
            item.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));
            item.setNewCount(item.getCount());
            list.add(item);
        }
        cursor.close();

        return list;
    }

    /**
     * Rows whose place ids equal every level placeHelper returns for the given place. No status or
     * stock check is made.
     */
    public List<BtLa> findByPlace(Place lowestPlaceFilter) {
        List<String> arguments = new ArrayList<>();
        String selection = getStandortSelection(lowestPlaceFilter, arguments);

        String[] selectionArgs = arguments.toArray(new String[0]);

        SQLiteDatabase database = sqLiteHelper.getReadableDatabase();

        Cursor cursor = database.query(TABLE, QUERY, selection, selectionArgs, null, null, null);
        List<BtLa> records = new LinkedList<>();
        while (cursor.moveToNext()) {
            records.add(rowIntoObject(cursor));
        }
        cursor.close();
        return records;
    }

    /**
     * Column names are unqualified because the query reads only BT_LA. One argument is added per
     * entry of placeIds.
     */
    private String getStandortSelection(Place lowestPlaceFilter, List<String> args) {
        final int[] placeIds = placeHelper.getPlaceIds(lowestPlaceFilter);
        StringBuilder selection = new StringBuilder("STANDORTNR= ? ");
        args.add(String.valueOf(placeIds[0]));

        for (int i = 1; i < placeIds.length; i++) {
            selection.append(AND_STANDORT).append(i + 1).append("= ? ");
            args.add(String.valueOf(placeIds[i]));
        }
        return selection.toString();
    }

    public AusgabeItem findAusgabeItemByBarcode(String scannedBarcode) {
        // Like getBtLaItemForAusgabe, except that only the row's own barcode can match.
        final String selection =
                "SELECT "
                        + "bl._id"
                        + ", bl.CHARGE"
                        + ", bl.ABLAUFD"
                        + ", bl.ET_STAMM"
                        + ", bl.BARCODE"
                        + ", bl.BESTAND"
                        + ", bl.STANDORTNR"
                        + ", bl.STANDORT2"
                        + ", bl.STANDORT3"
                        + ", bl.STANDORT4"
                        + ", bl.STANDORT5"
                        + ", bl.STANDORT6"
                        + ", bl.STANDORT7"
                        + ", bt.BEZEICH"
                        + ", bt.SCHLUESSEL"
                        + ", bl.VERW_ORT"
                        + ",bt.CHARGEN"
                        + ",bt.BARCODE as ARTIKEL_BARCODE"
                        + ", bt.RFID"
                        + ", prm.INT_NR"
                        + " FROM BT_LA bl"
                        + " INNER JOIN BM_TEILE bt ON bl.ET_STAMM="
                        + "bt._id"
                        + " LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id"
                        + " WHERE bl.BARCODE= ?"
                        + " AND bl.PV_LFD_NR IS NULL"
                        + " AND (bl.ABLAUFD IS NULL OR bl.ABLAUFD >= DATE())";
        final String[] selectionArguments = new String[]{scannedBarcode};
        Cursor cursor = sqLiteHelper.getReadableDatabase().rawQuery(selection, selectionArguments);
        AusgabeItem ASGItem = null;
        if (cursor.moveToFirst()) {
            ASGItem = rowIntoObjectAusgabeItem(cursor);
        }
        cursor.close();
        return ASGItem;
    }

    public List<AusgabeItem> getAusgabeItemsByBarcodes(String scannedQr) {
        // All usable, unassigned rows for a scanned code. Chargeless rows are returned whatever
        // their expiry; charge rows only when not expired.
        String selection = "(bl.BARCODE= ? OR ARTIKEL_BARCODE= ? OR bt.RFID= ?)"
                + " AND (bl.VERW_ORT IS NULL OR bl.VERW_ORT = 0 OR bl.VERW_ORT = 2 )"
                + " AND bl.PV_LFD_NR IS NULL"
                + " AND (bl.CHARGE IS NULL OR"
                + " (bl.CHARGE IS NOT NULL"
                + " AND (bl.ABLAUFD IS NULL"
                + " OR bl.ABLAUFD > DATE())))";

        final String[] selectionArguments = new String[]{scannedQr, scannedQr, scannedQr};


        Cursor cursor = sqLiteHelper.getReadableDatabase().query("BT_LA bl JOIN BM_TEILE bt ON (bl.ET_STAMM = bt._id) LEFT OUTER JOIN PR_MODUL prm ON bt.MODUL = prm._id", CHARGE_QUERY, selection, selectionArguments, null, null, null);
        List<AusgabeItem> ASGItems = new ArrayList<>();
        while (cursor.moveToNext()) {
            ASGItems.add(rowIntoObjectAusgabeItem(cursor));
        }
        cursor.close();
        return ASGItems;
    }

    /**
     * The cursor must contain every QUERY column. MELDE, MINDEST and SOLL stay null when null,
     * OHNE_INV is set only when present, and newCount starts equal to BESTAND.
     */
    private BtLa rowIntoObject(Cursor cursor) {
        BtLa record = new BtLa();
        record.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        record.setEtStamm(cursor.getInt(cursor.getColumnIndex("ET_STAMM")));
        record.setBestand(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
        if (cursor.isNull(cursor.getColumnIndex("MELDE"))) {
            record.setMelde(null);
        } else {
            record.setMelde(cursor.getDouble(cursor.getColumnIndex("MELDE")));
        }
        if (cursor.isNull(cursor.getColumnIndex("MINDEST"))) {
            record.setMindest(null);
        } else {
            record.setMindest(cursor.getDouble(cursor.getColumnIndex("MINDEST")));
        }
        record.setStandortNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        record.setStandort2(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        record.setStandort3(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        record.setStandort4(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        record.setStandort5(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        record.setStandort6(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        record.setStandort7(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
        record.setCharge(cursor.getString(cursor.getColumnIndex("CHARGE")));
        record.setAblaufd(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
        record.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        if (cursor.isNull(cursor.getColumnIndex("SOLL"))) {
            record.setSoll(null);
        } else {
            record.setSoll(cursor.getDouble(cursor.getColumnIndex("SOLL")));
        }
        record.setVerwOrt(cursor.getInt(cursor.getColumnIndex("VERW_ORT")));
        record.setPersonId(getIntegerOrNull(cursor, "PV_LFD_NR"));
        if (!cursor.isNull(cursor.getColumnIndex("OHNE_INV"))) {
            record.setOhneInv(cursor.getInt(cursor.getColumnIndex("OHNE_INV")));
        }
        record.setNewCount((cursor.getDouble(cursor.getColumnIndex("BESTAND"))));

        return record;
    }

    /**
     * Reads the columns of ARTIKEL_QUERY or CHARGE_QUERY. oldBestand and newCount both start at
     * BESTAND. createPlaceString runs last, after the seven place setters.
     */
    private Artikel rowIntoObjectArtikel(Cursor cursor) {
        Artikel artikel = new Artikel();
        artikel.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        artikel.setEtStamm(cursor.getInt(cursor.getColumnIndex("ET_STAMM")));
        artikel.setBestand(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
        artikel.setOldBestand((cursor.getDouble(cursor.getColumnIndex("BESTAND"))));

        if (cursor.isNull(cursor.getColumnIndex("MELDE"))) {
            artikel.setMelde(null);
        } else {
            artikel.setMelde(cursor.getDouble(cursor.getColumnIndex("MELDE")));
        }
        if (cursor.isNull(cursor.getColumnIndex("MINDEST"))) {
            artikel.setMindest(null);
        } else {
            artikel.setMindest(cursor.getDouble(cursor.getColumnIndex("MINDEST")));
        }

        artikel.setStandortNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        artikel.setStandort2(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        artikel.setStandort3(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        artikel.setStandort4(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        artikel.setStandort5(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        artikel.setStandort6(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        artikel.setStandort7(cursor.getInt(cursor.getColumnIndex("STANDORT7")));

        artikel.setCharge(cursor.getString(cursor.getColumnIndex("CHARGE")));
        artikel.setAblaufd(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
        artikel.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));

        if (cursor.isNull(cursor.getColumnIndex("SOLL"))) {
            artikel.setSoll(null);
        } else {
            artikel.setSoll(cursor.getDouble(cursor.getColumnIndex("SOLL")));
        }

        artikel.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));
        artikel.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));

        artikel.setNewCount((cursor.getDouble(cursor.getColumnIndex("BESTAND"))));
        artikel.setModulId((cursor.getInt(cursor.getColumnIndex("MODUL"))));
        artikel.setVerwOrt((cursor.getInt(cursor.getColumnIndex("VERW_ORT"))));
        artikel.setRfId(cursor.getString(cursor.getColumnIndex("RFID")));
        artikel.setPrice(cursor.getDouble(cursor.getColumnIndex("E_PREIS")));
        artikel.setTax(cursor.getDouble(cursor.getColumnIndex("MWST")));
        artikel.setEinheit(cursor.getString(cursor.getColumnIndex("EINHEIT")));
        artikel.createPlaceString(placeHelper);

        return artikel;
    }

    /**
     * Reads the article-level columns of ARTIKEL_DELIVERY_QUERY. lfdNr receives the article id
     * bt._id, not a BT_LA row id.
     */
    private Artikel rowIntoObjectDeliveryArtikel(Cursor cursor) {
        Artikel artikel = new Artikel();
        artikel.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        artikel.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        artikel.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        artikel.setSchluessel(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
        artikel.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));

        return artikel;
    }

    /**
     * The cursor needs INT_NR for getItemType and the seven place columns before createPlaceString
     * is called.
     */
    private AusgabeItem rowIntoObjectAusgabeItem(Cursor cursor) {
        AusgabeItem ASGItem = new AusgabeItem();
        ASGItem.setItemId(cursor.getInt(cursor.getColumnIndex("_id")));
        ASGItem.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        ASGItem.setBezeich(cursor.getString(cursor.getColumnIndex("BEZEICH")));
        ASGItem.setChargen(cursor.getInt(cursor.getColumnIndex("CHARGEN")));
        ASGItem.setBestand(cursor.getDouble(cursor.getColumnIndex("BESTAND")));
        ASGItem.setSchluessel(cursor.getString(cursor.getColumnIndex("SCHLUESSEL")));
        ASGItem.setCharge(cursor.getString(cursor.getColumnIndex("CHARGE")));
        ASGItem.setAblaufDatum(cursor.getString(cursor.getColumnIndex("ABLAUFD")));
        ASGItem.setStandortNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        ASGItem.setStandort2(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        ASGItem.setStandort3(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        ASGItem.setStandort4(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        ASGItem.setStandort5(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        ASGItem.setStandort6(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        ASGItem.setStandort7(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
        ASGItem.setEtStamm(cursor.getInt(cursor.getColumnIndex("ET_STAMM")));
        ASGItem.setVerwOrt(cursor.getInt(cursor.getColumnIndex("VERW_ORT")));
        ASGItem.setType(getItemType(cursor));
        ASGItem.createPlaceString(placeHelper);

        return ASGItem;
    }

    /**
     * Holds every row column except the seven place ids. STANDORT_UUID is the UUID PlaceHelper
     * gives for the lowest place of those ids. Writers add the place columns afterwards with
     * addStandortsToContentValues.
     */
    public ContentValues loadContentValues(BtLa record) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", record.getLfdNr());
        contentValues.put("ET_STAMM", record.getEtStamm());
        contentValues.put("BESTAND", record.getBestand());
        contentValues.put("MELDE", record.getMelde());
        contentValues.put("MINDEST", record.getMindest());
        contentValues.put("CHARGE", record.getCharge());
        contentValues.put("ABLAUFD", record.getAblaufd());
        contentValues.put("BARCODE", record.getBarcode());
        contentValues.put("SOLL", record.getSoll());
        contentValues.put("VERW_ORT", record.getVerwOrt());
        contentValues.put("PV_LFD_NR", record.getPersonId());
        contentValues.put("OHNE_INV", record.getOhneInv());

        final String uuid = placeHelper.getLowestPlaceUUID(
                record.getStandortNr(),
                record.getStandort2(),
                record.getStandort3(),
                record.getStandort4(),
                record.getStandort5(),
                record.getStandort6(),
                record.getStandort7()
        );
        contentValues.put("STANDORT_UUID", uuid);

        return contentValues;
    }

    /**
     * The overloads for BtLa, Artikel and AusgabeItem write the same seven columns. They are
     * applied after logging, so the place ids stay out of change-log values.
     */
    private void addStandortsToContentValues(ContentValues contentValues, BtLa record) {
        contentValues.put("STANDORTNR", record.getStandortNr());
        contentValues.put("STANDORT2", record.getStandort2());
        contentValues.put("STANDORT3", record.getStandort3());
        contentValues.put("STANDORT4", record.getStandort4());
        contentValues.put("STANDORT5", record.getStandort5());
        contentValues.put("STANDORT6", record.getStandort6());
        contentValues.put("STANDORT7", record.getStandort7());
    }

    /**
     * Unlike loadContentValues, this leaves out PV_LFD_NR and OHNE_INV, so updates made from an
     * Artikel keep those stored values.
     */
    public ContentValues loadContentValuesFromArtikelWithType(Artikel artikel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", artikel.getLfdNr());
        contentValues.put("ET_STAMM", artikel.getEtStamm());
        contentValues.put("BESTAND", artikel.getBestand());
        contentValues.put("MELDE", artikel.getMelde());
        contentValues.put("MINDEST", artikel.getMindest());
        contentValues.put("CHARGE", artikel.getCharge());
        contentValues.put("ABLAUFD", artikel.getAblaufd());
        contentValues.put("BARCODE", artikel.getBarcode());
        contentValues.put("VERW_ORT", artikel.getVerwOrt());
        contentValues.put("SOLL", artikel.getSoll());

        final String uuid = placeHelper.getLowestPlaceUUID(
                artikel.getStandortNr(),
                artikel.getStandort2(),
                artikel.getStandort3(),
                artikel.getStandort4(),
                artikel.getStandort5(),
                artikel.getStandort6(),
                artikel.getStandort7()
        );
        contentValues.put("STANDORT_UUID", uuid);

        return contentValues;
    }

    private void addStandortsToContentValues(ContentValues contentValues, Artikel artikel) {
        contentValues.put("STANDORTNR", artikel.getStandortNr());
        contentValues.put("STANDORT2", artikel.getStandort2());
        contentValues.put("STANDORT3", artikel.getStandort3());
        contentValues.put("STANDORT4", artikel.getStandort4());
        contentValues.put("STANDORT5", artikel.getStandort5());
        contentValues.put("STANDORT6", artikel.getStandort6());
        contentValues.put("STANDORT7", artikel.getStandort7());
    }

    /**
     * Only the columns an AusgabeItem carries. An update built from these values leaves
     * thresholds, VERW_ORT, person and OHNE_INV unchanged.
     */
    public ContentValues loadContentValuesFromAusgabeItem(AusgabeItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", item.getItemId());
        contentValues.put("ET_STAMM", item.getEtStamm());
        contentValues.put("BESTAND", item.getBestand());
        contentValues.put("CHARGE", item.getCharge());
        contentValues.put("ABLAUFD", item.getAblaufDatum());
        contentValues.put("BARCODE", item.getBarcode());

        final String uuid = placeHelper.getLowestPlaceUUID(
                item.getStandortNr(),
                item.getStandort2(),
                item.getStandort3(),
                item.getStandort4(),
                item.getStandort5(),
                item.getStandort6(),
                item.getStandort7()
        );
        contentValues.put("STANDORT_UUID", uuid);

        return contentValues;
    }

    private void addStandortsToContentValues(ContentValues contentValues, AusgabeItem item) {
        contentValues.put("STANDORTNR", item.getStandortNr());
        contentValues.put("STANDORT2", item.getStandort2());
        contentValues.put("STANDORT3", item.getStandort3());
        contentValues.put("STANDORT4", item.getStandort4());
        contentValues.put("STANDORT5", item.getStandort5());
        contentValues.put("STANDORT6", item.getStandort6());
        contentValues.put("STANDORT7", item.getStandort7());
    }

}
