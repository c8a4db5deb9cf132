/*
 * Reads and writes rows of the KKLAGER table in the app's SQLite database, often joined with
 * KKSTAMM for the item group, name, key and master barcode, and turns cursor rows into Kklager,
 * AbgangItem, InventoryRecordWrapper, AusgabeItem or PersonEquipmentItem objects. A record's
 * location is a chain of seven numbers, STANDORTNR and STANDORT2 to STANDORT7.
 * getStandortSelection turns a Place into an AND-chained WHERE fragment with its bind arguments,
 * which callers splice into their SQL and merge with their own arguments in placeholder order.
 * Many lookups add PV_LFD_NR IS NULL and so only see records not assigned to a person, while
 * getKkLagerItemForPersonEquipment selects the assigned ones. Writes build ContentValues that also
 * carry a STANDORT_UUID, which the shared PlaceHelper computes from the seven location numbers.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.ItemWithPlace;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.PersonEquipmentItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class KklagerDAO extends GenericDAO implements AbstractDAO<Kklager> {

	public static final String TABLE = "KKLAGER";
	public static final String PUNKTE = "PUNKTE";
	public static final String AND = " AND ";
	/**
	 * Columns fetched by the single-table queries; every column that rowIntoObject reads must be
	 * listed here or its getColumnIndex lookup fails.
	 */
	protected static final String[] QUERY = { "_id", "KK_STAMM", "BESTAND", "MELDE", "MINDEST", "SORTID", "ISTGEBRAUCHT", "STANDORTNR", "STANDORT2", "STANDORT3", "STANDORT4", "STANDORT5", "STANDORT6", "STANDORT7", "EIGENSCHAFTEN", PUNKTE, "BARCODE", "VERW_ORT","PV_LFD_NR",
		 "SOLL","OHNE_INV"};
	/**
	 * Appended to TABLE so that SQLiteDatabase.query receives "KKLAGER kl INNER JOIN KKSTAMM ks
	 * ..." as its table argument, which lets the kl. and ks. prefixes be used in the columns and
	 * selection.
	 */
	public static final String JOIN_KKSTAMM = " kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id";
	/**
	 * Columns read by rowIntoObjectAusgabeItem; the cursor reports them without their kl. or ks.
	 * prefix, so that method looks them up by bare names such as "BEZEICH".
	 */
	protected static final String[] AUSGABE_ITEM_QUERY = { "kl._id", "kl.EIGENSCHAFTEN", "kl.BARCODE", "kl.BESTAND", "kl.KK_STAMM", " kl.STANDORTNR", "kl.STANDORT2", "kl.STANDORT3", "kl.STANDORT4", "kl.STANDORT5", "kl.STANDORT6", "kl.STANDORT7", "ks.BEZEICH", "ks.SCHLUESSEL", "kl.VERW_ORT" };
	/**
	 * Shared by the place selection, the STANDORT_UUID calculation and the place strings of
	 * AusgabeItems.
	 */
	private final PlaceHelper placeHelper;

	public KklagerDAO(GalnenorApp galnenorApp) {
		// Builds its own PlaceHelper from the app; the second constructor lets a caller pass one
		// in instead.
		this(galnenorApp, new PlaceHelper(galnenorApp));
	}

	public KklagerDAO(GalnenorApp galnenorApp, PlaceHelper placeHelper) {
		super(galnenorApp);
		this.placeHelper = placeHelper;
	}

	/**
	 * The change log gets the written ContentValues without the seven STANDORT columns, which
	 * only the row receives.
	 */
	@Override public void insert(Kklager object) {
		ContentValues contentValues = loadContentValues(object);
		// A separate copy, so the location columns added next reach only the inserted row.
		ContentValues rowValues = new ContentValues(contentValues);
		addStandortsToContentValues(rowValues, object);
		insertWithErrorLog(TABLE, null, rowValues);
		new ChangeLogger(galnenorApp).log(TABLE, contentValues, ChangeType.INSERT, null);
	}

	/**
	 * Writes every column from loadContentValues plus the seven location columns on the row whose
	 * _id equals the object's lfdNr; unlike insert, nothing is passed to the ChangeLogger.
	 */
	@Override public void update(Kklager object) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		ContentValues values = loadContentValues(object);
		addStandortsToContentValues(values, object);
		db.update(TABLE, values, "_id = ?", new String[] { Integer.toString(object.getLfdNr()) });
	}

	/**
	 * Only the columns set in loadContentValuesFromAusgabeItem are changed; MELDE, MINDEST,
	 * EIGENSCHAFTEN, PV_LFD_NR and the other columns keep their stored values.
	 */
	public void updateFromAusgabeItem(AusgabeItem ausgabeItem) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		db.update(TABLE, loadContentValuesFromAusgabeItem(ausgabeItem), "_id = ?", new String[] { Integer.toString(ausgabeItem.getItemId()) });
	}

	/**
	 * Runs no query and hands back a new empty list.
	 */
	@Override public List<Kklager> findAll() {
		return new ArrayList<>();
	}

	/**
	 * Only the first matching row is read into the Kklager.
	 */
	@Override public Kklager find(int id) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, QUERY, "_id  = ?", new String[] { Integer.toString(id) }, null, null, null);
		c.moveToFirst();
		Kklager res = rowIntoObject(c);
		c.close();
		return res;
	}

	/**
	 * Returns null when no KKLAGER row has this barcode; if several do, the first row the cursor
	 * delivers wins.
	 */
	@Override public Kklager findByBarcode(String barcode) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, QUERY, "BARCODE = ? ", new String[] { barcode }, null, null, null);
		Kklager kklager = null;
		if (c.moveToFirst()) {
			kklager = rowIntoObject(c);
		}
		c.close();
		return kklager;
	}

	/**
	 * Searches the KKSTAMM master table by its own BARCODE column, not KKLAGER, and returns null
	 * when nothing matches.
	 */
	public Integer findKkStammId(String barcode) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		String query = "SELECT ks._id FROM KKSTAMM ks WHERE ks.BARCODE = ?";

		Cursor c = db.rawQuery(query, new String[] { barcode });
		Integer kkstammId = null;
		if (c.moveToFirst()) {
			kkstammId = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		return kkstammId;
	}

	/**
	 * The bind arguments follow the placeholder order of the finished SQL: first the place ids of
	 * the selection, then kkStammId for the trailing KK_STAMM condition. Rows that
	 * createAbgangItem rejects because their place chain is deeper than the configured levels are
	 * left out of the list.
	 */
	public List<AbgangItem> findAbgangItemsByKkStamm(Integer kkStammId, Place place) {
		Pair<String, String[]> stellenSelection = getStandortSelection(place, place.getLevel(), "kl.");
		String[] params = new String[stellenSelection.second.length + 1];
		System.arraycopy(stellenSelection.second, 0, params, 0, stellenSelection.second.length);
		params[stellenSelection.second.length] = String.valueOf(kkStammId);

		// Matches the place only down to place.getLevel(), so records stored at deeper levels
		// under that place are included as well.
		String query = getAbgangbaseQuery() + AND + stellenSelection.first + AND + "kl.KK_STAMM = ?";

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.rawQuery(query, params);
		List<AbgangItem> abgangItemList = new LinkedList<>();
		while (c.moveToNext()) {
			AbgangItem abgangItem = createAbgangItem(c);
			if (abgangItem != null)
				abgangItemList.add(abgangItem);
		}
		c.close();
		return abgangItemList;
	}

	/**
	 * Builds "<prefix>STANDORTNR = ?" followed by one "AND <prefix>STANDORTn = ?" for each further
	 * level up to placeLength, with the matching place id from placeHelper as argument. Example:
	 * placeLength 3 and prefix "kl." give "kl.STANDORTNR = ? AND kl.STANDORT2 = ? AND kl.STANDORT3
	 * = ?" with ids[0], ids[1] and ids[2]. A placeLength of 0 or 1 still yields the single
	 * STANDORTNR condition.
	 */
	private Pair<String, String[]> getStandortSelection(Place place, int placeLength, String tableNamePrefix) {
		int[] placesIds = placeHelper.getPlaceIds(place);
		// one value per condition: unused trailing args would be bound as null
		String[] params = new String[Math.max(placeLength, 1)];
		StringBuilder condition = new StringBuilder(tableNamePrefix).append("STANDORTNR = ?");
		params[0] = Integer.toString(placesIds[0]);
		for (int i = 1; i < placeLength; i++) {
			condition.append(AND).append(tableNamePrefix).append("STANDORT").append(i+1).append(" = ?");
			params[i] = Integer.toString(placesIds[i]);
		}

		return new Pair<>(condition.toString(), params);
	}

	/**
	 * Returns null when no unassigned record has this barcode, and also when the first matching
	 * record is rejected by createAbgangItem.
	 */
	public AbgangItem findAbgangItemByBarcode(String barcode) {

		String query = getAbgangbaseQuery() + AND + "kl.BARCODE = ?";

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.rawQuery(query, new String[] { barcode });
		AbgangItem abgangItem=null;
		if (c.moveToFirst()) {
			abgangItem = createAbgangItem(c);
		}
		c.close();
		return abgangItem;
	}

	/**
	 * Shared start of the Abgang queries: selects unassigned records with their KKSTAMM group and
	 * name, ending in a WHERE clause so callers can append further conditions after AND.
	 */
	private String getAbgangbaseQuery(){
		return "SELECT kl._id, kl.BESTAND, kl.EIGENSCHAFTEN, kl.BARCODE, kl.KK_STAMM, kl.STANDORTNR, kl.STANDORT2, kl.STANDORT3, kl.STANDORT4, kl.STANDORT5, kl.STANDORT6, kl.STANDORT7, ks.GRUPPE, ks.BEZEICH "
				+ "FROM KKLAGER kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id "
				+ "WHERE PV_LFD_NR IS NULL";
	}

	/**
	 * Reads one row of the Abgang base query; the cursor must carry GRUPPE, BEZEICH and all seven
	 * location columns. Returns null when the computed place level exceeds the level count in the
	 * system info, and callers treat that as "no item".
	 */
	private AbgangItem createAbgangItem(Cursor c) {

		AbgangItem abgangItem = new AbgangItem();
		abgangItem.setRecordId(c.getInt(c.getColumnIndex("_id")));
		abgangItem.setRecordInfo(getInventoryRecordInfo(c));
		abgangItem.setExpectedCount(c.getDouble(c.getColumnIndex("BESTAND")));
		abgangItem.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
		abgangItem.setArtikelId(c.getInt(c.getColumnIndex("KK_STAMM")));
		abgangItem.setType(ConsumerGoodsType.CLOTHES);
		setPlaceForItem(c, abgangItem);
		if (abgangItem.getPlaceLevel() > galnenorApp.getSystemInfo().getPlaceLevels())
			return null;
		return abgangItem;
	}

	/**
	 * Collects the unassigned records below a place for an inventory count, matching on as many
	 * location levels as the system info configures. When prNr is positive, the BELADEL_EINST join
	 * binds it in its ON clause, which comes before the WHERE, so prNr must be the first bind
	 * argument; records whose setting there has OHNE_INV = 1 are skipped.
	 */
	public List<InventoryRecordWrapper> getRecordsForInventory(Place place, int prNr) {
		String query = "SELECT kl._id, kl.BESTAND, kl.EIGENSCHAFTEN, kl.BARCODE, kl.SOLL, kl.VERW_ORT, kl.STANDORTNR, kl.STANDORT2, kl.STANDORT3, kl.STANDORT4, kl.STANDORT5, kl.STANDORT6, kl.STANDORT7, ks.GRUPPE, ks.BEZEICH, ks.BARCODE as EXT_BARCODE "
				+ "FROM KKLAGER kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id"
				+(prNr > 0
				 ? " LEFT OUTER JOIN BELADEL_EINST be on kl._id = be.KKLAGER AND be.PR_STAMM = ? " +
				 	" WHERE PV_LFD_NR IS NULL AND (be.OHNE_INV != 1 OR be.OHNE_INV IS NULL) "
				 : " WHERE PV_LFD_NR IS NULL ")
				+ AND;

		// The place condition is appended after the query's trailing AND, so it must not be empty;
		// getStandortSelection always returns at least the STANDORTNR term.
		Pair<String, String[]> stellenSelection = getStandortSelection(place, galnenorApp.getSystemInfo().getPlaceLevels(), "kl.");
		String[] params = stellenSelection.second;
		if (prNr > 0) {
			params = new String[stellenSelection.second.length+1];
			params[0] = String.valueOf(prNr);
			System.arraycopy(stellenSelection.second, 0, params, 1, stellenSelection.second.length);
			stellenSelection = new Pair<>(stellenSelection.first, params);
		}
		query += stellenSelection.first;

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.rawQuery(query, stellenSelection.second);
		List<InventoryRecordWrapper> kklagerList = new ArrayList<>();
		while (c.moveToNext()) {
			InventoryRecordWrapper rec = new InventoryRecordWrapper();
			rec.setRecordId(c.getInt(c.getColumnIndex("_id")));
			rec.setRecordInfo(getInventoryRecordInfo(c));
			rec.setExpectedCount(c.getDouble(c.getColumnIndex("BESTAND")));
			rec.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
			rec.setExtBarcode(c.getString(c.getColumnIndex("EXT_BARCODE")));
			rec.setSoll(c.getDouble(c.getColumnIndex("SOLL")));
			rec.setVerwOrt(c.getInt(c.getColumnIndex("VERW_ORT")));
			setPlaceForItem(c, rec);
			// Same depth rule as createAbgangItem: records whose place chain is deeper than the
			// configured levels are dropped.
			if (rec.getPlaceLevel() <= galnenorApp.getSystemInfo().getPlaceLevels())
				kklagerList.add(rec);
		}
		c.close();
		return kklagerList;
	}

	/**
	 * Looks up a record under the given place whose own barcode or whose KKSTAMM barcode (aliased
	 * EXT_BARCODE) equals the scanned code. The barcode is bound twice, for both sides of the OR,
	 * before the place ids. The BELADEL_EINST join is not limited to one PR_STAMM and can yield
	 * several rows per record; only the first row is used, and its OHNE_INV comes from be.
	 */
	public Kklager findRecordWithType(String barcode, Place place) {
		Pair<String, String[]> stellenSelection = getStandortSelection(place, galnenorApp.getSystemInfo().getPlaceLevels(), "kl.");
		String[] barcodeIdLevelParams = stellenSelection.second;
		String[] params = new String[barcodeIdLevelParams.length + 2];
		params[0] = barcode;
		params[1] = barcode;
		System.arraycopy(barcodeIdLevelParams, 0, params, 2, barcodeIdLevelParams.length);
		stellenSelection = new Pair<>(stellenSelection.first, params);

		String selKlager = "SELECT kl._id, kl.KK_STAMM, kl.BESTAND" + ",kl.MELDE, kl.MINDEST, kl.PUNKTE, kl.PV_LFD_NR, kl.EIGENSCHAFTEN, kl.BARCODE, kl.SOLL, kl.VERW_ORT" + ", kl.STANDORTNR, kl.STANDORT2, kl.STANDORT3, kl.STANDORT4, kl.STANDORT5, kl.STANDORT6, kl.STANDORT7"
			+ ", ks.GRUPPE, ks.BEZEICH, ks.BARCODE as EXT_BARCODE, be.OHNE_INV "
			+ "FROM KKLAGER kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id LEFT OUTER JOIN BELADEL_EINST be on kl._id = be.KKLAGER "
			+ "WHERE (kl.BARCODE = ? OR EXT_BARCODE = ?) AND " + stellenSelection.first;

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.rawQuery(selKlager, params);
		Kklager kklager = null;
		if (c.moveToFirst()) {
			kklager = rowIntoObject(c);
		}
		c.close();
		return kklager;
	}

	/**
	 * Derives the deepest filled level and its place number by walking the chain and stopping at
	 * the first level that reads as 0. Example: STANDORTNR 5, STANDORT2 9, STANDORT3 0 gives
	 * placeId 9 and placeLevel 2.
	 */
	private void setPlaceForItem(Cursor c, ItemWithPlace record) {
		setAllPlaces(record, c);
		int placeNr = getIntOrZeroIfNull(c, "STANDORTNR");
		for (int i = 1; i <= 7; i++) {
			int newPlaceNr = getIntOrZeroIfNull(c,"STANDORT" + (i + 1));
			if (newPlaceNr == 0) {
				record.setPlaceId(placeNr);
				record.setPlaceLevel(i);
				return;
			}
			placeNr = newPlaceNr;
		}
	}

	/**
	 * Copies the raw seven location numbers before setPlaceForItem derives the level from them.
	 */
	private void setAllPlaces(ItemWithPlace record, Cursor c) {
		record.setStandortNr(c.getInt(c.getColumnIndex("STANDORTNR")));
		record.setStandort2(c.getInt(c.getColumnIndex("STANDORT2")));
		record.setStandort3(c.getInt(c.getColumnIndex("STANDORT3")));
		record.setStandort4(c.getInt(c.getColumnIndex("STANDORT4")));
		record.setStandort5(c.getInt(c.getColumnIndex("STANDORT5")));
		record.setStandort6(c.getInt(c.getColumnIndex("STANDORT6")));
		record.setStandort7(c.getInt(c.getColumnIndex("STANDORT7")));

	}

	/**
	 * Joins group, name and properties with ", ", leaving out a name or properties that are null
	 * or empty. Example: GRUPPE "Jacke", BEZEICH "Typ A", empty EIGENSCHAFTEN give "Jacke, Typ A".
	 */
	private String getInventoryRecordInfo(Cursor c) {
		String group = c.getString(c.getColumnIndex("GRUPPE"));
		String type = c.getString(c.getColumnIndex("BEZEICH"));
		String property = c.getString(c.getColumnIndex("EIGENSCHAFTEN"));

		StringBuilder sb = new StringBuilder();
		sb.append(group);
		if (type != null && !type.isEmpty()) sb.append(", ").append(type);
		if (property != null && !property.isEmpty()) sb.append(", ").append(property);

		return sb.toString();
	}

	/**
	 * Finds an unassigned record by its own barcode for handing out; returns null when none exists
	 * and the first row when several do.
	 */
	public AusgabeItem getKklagerItemForAusgabe(String barcode) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE + JOIN_KKSTAMM, AUSGABE_ITEM_QUERY, "kl.BARCODE = ?  AND PV_LFD_NR IS NULL", new String[] { barcode }, null, null, null);
		AusgabeItem kklagerItem = null;
		if (c.moveToFirst()) {
			kklagerItem = rowIntoObjectAusgabeItem(c);
		}
		c.close();
		return kklagerItem;
	}

	/**
	 * place is a level number from 1 to 7: 1 selects on STANDORTNR, any other value on
	 * STANDORT<place>, e.g. place 3 gives "kl.STANDORT3 = ?", and standort is the place number
	 * compared there. Only the first unassigned record of the article at that level is returned,
	 * or null.
	 */
	public AusgabeItem getKklagerItemForRueckgabe(int artikelId, int place, int standort) {
		String where = place == 1
				? "kl.KK_STAMM = ? AND PV_LFD_NR IS NULL AND kl.STANDORTNR = ?"
				: "kl.KK_STAMM = ? AND PV_LFD_NR IS NULL AND kl.STANDORT" + place + " = ?";

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE + JOIN_KKSTAMM, AUSGABE_ITEM_QUERY, where, new String[] { String.valueOf(artikelId), String.valueOf(standort) }, null, null, null);
		AusgabeItem kklagerItem = null;
		if (c.moveToFirst()) {
			kklagerItem = rowIntoObjectAusgabeItem(c);
		}
		c.close();
		return kklagerItem;
	}

	/**
	 * Finds an unassigned record of the article with exactly these properties at the given place,
	 * matching the place down to its own level. The selection has no table prefix because it runs
	 * on KKLAGER alone; the arguments are the article id, the properties, then the place ids.
	 */
	public Kklager findByKkstammStandortEigenschaften(int ausgabeKkStammId, Place place, String ausgabeKklagerEigenschaften) {
		Pair<String, String[]> stellenSelection = getStandortSelection(place, place.getLevel(), "");

		String where = "KK_STAMM = ? AND EIGENSCHAFTEN =? " + " AND PV_LFD_NR IS NULL AND " + stellenSelection.first;

		String[] whereAttr = stellenSelection.second;
		String[] id_eigenschaften_standort = new String[whereAttr.length + 2];
		id_eigenschaften_standort[0] = String.valueOf(ausgabeKkStammId);
		id_eigenschaften_standort[1] = ausgabeKklagerEigenschaften;
		System.arraycopy(whereAttr, 0, id_eigenschaften_standort, 2, whereAttr.length);

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, QUERY, where, id_eigenschaften_standort, null, null, null);
		Kklager kklager = null;
		if (c.moveToFirst()) {
			kklager = rowIntoObject(c);
		}
		c.close();
		return kklager;
	}

	/**
	 * Lists the records assigned to the person with this PV_LFD_NR that still have positive stock.
	 * newCount starts equal to count, so an unchanged item shows no difference.
	 */
	public List<PersonEquipmentItem> getKkLagerItemForPersonEquipment(int lfdnr) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		String query = "SELECT kl._id, ks.GRUPPE, ks.SCHLUESSEL, kl.EIGENSCHAFTEN, kl.BESTAND "
			+ "FROM KKLAGER kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id WHERE kl.PV_LFD_NR = ? AND kl.BESTAND > 0";

		Cursor c = db.rawQuery(query, new String[] { String.valueOf(lfdnr) });

		List<PersonEquipmentItem> personEquipmentItemList = new ArrayList<>();
		while (c.moveToNext()) {
			PersonEquipmentItem equipmentItem = new PersonEquipmentItem();
			equipmentItem.setId(c.getInt(c.getColumnIndex("_id")));
			equipmentItem.setArt(c.getString(c.getColumnIndex("GRUPPE")));
			equipmentItem.setTyp(c.getString(c.getColumnIndex("SCHLUESSEL")));
			equipmentItem.setSize(c.getString(c.getColumnIndex("EIGENSCHAFTEN")));
			equipmentItem.setCount(c.getDouble(c.getColumnIndex("BESTAND")));
			equipmentItem.setNewCount(equipmentItem.getCount());
			personEquipmentItemList.add(equipmentItem);
		}
		c.close();
		return personEquipmentItemList;
	}

	/**
	 * Deliberately empty: calls remove nothing from the table.
	 */
	@Override public void delete(int id) {
		// Delete not supported
	}

	/**
	 * Matches all seven location levels exactly and does not filter on PV_LFD_NR, so records
	 * assigned to persons are returned as well.
	 */
	public List<Kklager> findByPlace(Place place) {
		Pair<String, String[]> stellenSelection = getStandortSelection(place, 7, "");

		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, QUERY, stellenSelection.first, stellenSelection.second, null, null, null);
		List<Kklager> kklagerList = new LinkedList<>();
		while (c.moveToNext()) {
			kklagerList.add(rowIntoObject(c));
		}
		c.close();
		return kklagerList;
	}

	/**
	 * Unassigned records of the article whose usage place is null, 0 or 2; the same usage-place
	 * filter appears in findByKkStammAndSize, getAusgabeItemsByBarcode and canUpdateVerwOrt.
	 */
	public List<AusgabeItem> findByKkStamm(int kkStammId) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE + JOIN_KKSTAMM, AUSGABE_ITEM_QUERY, "kl.KK_STAMM= ? AND kl.PV_LFD_NR IS NULL AND (kl.VERW_ORT IS NULL OR kl.VERW_ORT = 0 OR kl.VERW_ORT = 2 )", new String[] { String.valueOf(kkStammId) }, null, null, null);
		List<AusgabeItem> kklagerList = new LinkedList<>();
		while (c.moveToNext()) {
			kklagerList.add(rowIntoObjectAusgabeItem(c));
		}
		c.close();
		return kklagerList;
	}

	/**
	 * Returns true if no other unassigned record of the given kkStammId (usage place null, 0 or 2)
	 * has a target, minimum, report or positive stock value.
	 */
	public boolean canUpdateVerwOrt(int kkStammId, int lfdnr) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		String query = ""
			+ "      SELECT 1 "
			+ "      FROM KKLAGER kl INNER JOIN KKSTAMM ks ON kl.KK_STAMM=ks._id "
			+ "      WHERE kl.KK_STAMM = ?"
			+ "        AND kl._id <> ?  "
			+ "        AND kl.PV_LFD_NR IS NULL  "
			+ "        AND (kl.VERW_ORT IS NULL OR kl.VERW_ORT = 0 OR kl.VERW_ORT = 2) "
			+ "        AND (       "
			+ "          SOLL <> '' "
			+ "        OR MINDEST <> '' "
			+ "        OR MELDE <> '' "
			+ "        OR (           "
			+ "          BESTAND IS NOT NULL "
			+ "        AND BESTAND <> '' "
			+ "        AND CAST(BESTAND AS INTEGER) > 0 "
			+ "        ) "
			+ "      ) LIMIT 1";

		// The id is bound into "kl._id <> ?" so the record being edited never blocks itself; one
		// found row is enough, so canUpdate is true only for an empty cursor.
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(kkStammId), String.valueOf(lfdnr) });
		boolean canUpdate = !c.moveToFirst();
		c.close();
		return canUpdate;
	}

	/**
	 * Same filter as findByKkStamm, narrowed to records whose properties equal eigenschaften.
	 */
	public List<AusgabeItem> findByKkStammAndSize(int kkStammId, String eigenschaften) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE + JOIN_KKSTAMM, AUSGABE_ITEM_QUERY,
			"kl.KK_STAMM = ? AND kl.EIGENSCHAFTEN = ? AND kl.PV_LFD_NR IS NULL AND (kl.VERW_ORT IS NULL OR kl.VERW_ORT = 0 OR kl.VERW_ORT = 2 )", new String[] { String.valueOf(kkStammId), eigenschaften },
																																 null, null, null);
		List<AusgabeItem> kklagerList = new LinkedList<>();
		while (c.moveToNext()) {
			kklagerList.add(rowIntoObjectAusgabeItem(c));
		}
		c.close();
		return kklagerList;
	}

	/**
	 * Unlike getKklagerItemForAusgabe, this also filters on the usage place and returns every
	 * matching row instead of the first.
	 */
	public List<AusgabeItem> getAusgabeItemsByBarcode(String barcode) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		String where = "kl.BARCODE= ? AND PV_LFD_NR IS NULL AND (kl.VERW_ORT IS NULL OR kl.VERW_ORT = 0 OR kl.VERW_ORT = 2 )";
		Cursor c = db.query(TABLE + JOIN_KKSTAMM, AUSGABE_ITEM_QUERY, where, new String[] { barcode }, null, null, null);
		List<AusgabeItem> kklagerList = new LinkedList<>();
		while (c.moveToNext()) {
			kklagerList.add(rowIntoObjectAusgabeItem(c));
		}
		c.close();
		return kklagerList;
	}


	/**
	 * The cursor must contain every column read here, including OHNE_INV, PUNKTE and PV_LFD_NR;
	 * QUERY and the select list of findRecordWithType provide them. PV_LFD_NR goes through
	 * getIntegerOrNull so that an unassigned record keeps a null person id.
	 */
	private Kklager rowIntoObject(Cursor c) {
		Kklager kklager = new Kklager();

		kklager.setLfdNr(c.getInt(c.getColumnIndex("_id")));
		kklager.setKkStamm(c.getInt(c.getColumnIndex("KK_STAMM")));
		kklager.setBestand(c.getDouble(c.getColumnIndex("BESTAND")));
		kklager.setMelde(c.getDouble(c.getColumnIndex("MELDE")));
		kklager.setMindest(c.getDouble(c.getColumnIndex("MINDEST")));
		kklager.setStandortNr(c.getInt(c.getColumnIndex("STANDORTNR")));
		kklager.setStandort2(c.getInt(c.getColumnIndex("STANDORT2")));
		kklager.setStandort3(c.getInt(c.getColumnIndex("STANDORT3")));
		kklager.setStandort4(c.getInt(c.getColumnIndex("STANDORT4")));
		kklager.setStandort5(c.getInt(c.getColumnIndex("STANDORT5")));
		kklager.setStandort6(c.getInt(c.getColumnIndex("STANDORT6")));
		kklager.setStandort7(c.getInt(c.getColumnIndex("STANDORT7")));
		kklager.setEigenschaften(c.getString(c.getColumnIndex("EIGENSCHAFTEN")));
		kklager.setPunkte(c.getInt(c.getColumnIndex(PUNKTE)));
		kklager.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
		kklager.setVerwOrt(c.getInt(c.getColumnIndex("VERW_ORT")));
		kklager.setPersonId(getIntegerOrNull(c, "PV_LFD_NR"));
		kklager.setSoll(c.getDouble(c.getColumnIndex("SOLL")));
		kklager.setOhneInv(c.getInt(c.getColumnIndex("OHNE_INV")));
		return kklager;
	}

	/**
	 * Every item is marked as CLOTHES. createPlaceString is called last, after the location fields
	 * are filled in.
	 */
	private AusgabeItem rowIntoObjectAusgabeItem(Cursor c) {
		AusgabeItem ausgabeItem = new AusgabeItem();
		ausgabeItem.setType(ConsumerGoodsType.CLOTHES);
		ausgabeItem.setItemId(c.getInt(c.getColumnIndex("_id")));
		ausgabeItem.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
		ausgabeItem.setBezeich(c.getString(c.getColumnIndex("BEZEICH")));
		ausgabeItem.setSchluessel(c.getString(c.getColumnIndex("SCHLUESSEL")));
		ausgabeItem.setBestand(c.getDouble(c.getColumnIndex("BESTAND")));
		ausgabeItem.setEigenSchaften(c.getString(c.getColumnIndex("EIGENSCHAFTEN")));
		ausgabeItem.setStandortNr(c.getInt(c.getColumnIndex("STANDORTNR")));
		ausgabeItem.setStandort2(c.getInt(c.getColumnIndex("STANDORT2")));
		ausgabeItem.setStandort3(c.getInt(c.getColumnIndex("STANDORT3")));
		ausgabeItem.setStandort4(c.getInt(c.getColumnIndex("STANDORT4")));
		ausgabeItem.setStandort5(c.getInt(c.getColumnIndex("STANDORT5")));
		ausgabeItem.setStandort6(c.getInt(c.getColumnIndex("STANDORT6")));
		ausgabeItem.setStandort7(c.getInt(c.getColumnIndex("STANDORT7")));
		ausgabeItem.setKkStamm(c.getInt(c.getColumnIndex("KK_STAMM")));
		ausgabeItem.setVerwOrt(c.getInt(c.getColumnIndex("VERW_ORT")));
		ausgabeItem.createPlaceString(placeHelper);
		return ausgabeItem;
	}

	/**
	 * STANDORT_UUID is derived from the seven location numbers. The STANDORT columns themselves
	 * are not put here; insert and update add them through addStandortsToContentValues.
	 */
	public ContentValues loadContentValues(Kklager object) {
		// _id is written as well, so insert stores the object's own lfdNr as the row id.
		ContentValues values = new ContentValues();

		values.put("_id", object.getLfdNr());
		values.put("KK_STAMM", object.getKkStamm());
		values.put("BESTAND", object.getBestand());
		values.put("MELDE", object.getMelde());
		values.put("MINDEST", object.getMindest());
		values.put("SORTID", object.getSortid());
		values.put("ISTGEBRAUCHT", object.getIstgebraucht());
		values.put("EIGENSCHAFTEN", object.getEigenschaften());
		values.put(PUNKTE, object.getPunkte());
		values.put("BARCODE", object.getBarcode());
		values.put("VERW_ORT", object.getVerwOrt());
		values.put("PV_LFD_NR", object.getPersonId());
		values.put("SOLL", object.getSoll());
		values.put("OHNE_INV", object.getOhneInv());

		values.put(
			"STANDORT_UUID",
			placeHelper.getLowestPlaceUUID(
				object.getStandortNr(),
				object.getStandort2(),
				object.getStandort3(),
				object.getStandort4(),
				object.getStandort5(),
				object.getStandort6(),
				object.getStandort7()
			)
		);

		return values;
	}

	/**
	 * Kept apart from loadContentValues so that insert can leave these columns out of its change
	 * log.
	 */
	private void addStandortsToContentValues(ContentValues values, Kklager object) {
		values.put("STANDORTNR", object.getStandortNr());
		values.put("STANDORT2", object.getStandort2());
		values.put("STANDORT3", object.getStandort3());
		values.put("STANDORT4", object.getStandort4());
		values.put("STANDORT5", object.getStandort5());
		values.put("STANDORT6", object.getStandort6());
		values.put("STANDORT7", object.getStandort7());
	}

	/**
	 * Writes only the fields an AusgabeItem carries; unlike loadContentValues, the seven location
	 * columns are put here directly, next to the STANDORT_UUID derived from them.
	 */
	public ContentValues loadContentValuesFromAusgabeItem(AusgabeItem ausgabeItem) {
		ContentValues values = new ContentValues();

		values.put("_id", ausgabeItem.getItemId());
		values.put("KK_STAMM", ausgabeItem.getKkStamm());
		values.put("BESTAND", ausgabeItem.getBestand());
		values.put("STANDORTNR", ausgabeItem.getStandortNr());
		values.put("STANDORT2", ausgabeItem.getStandort2());
		values.put("STANDORT3", ausgabeItem.getStandort3());
		values.put("STANDORT4", ausgabeItem.getStandort4());
		values.put("STANDORT5", ausgabeItem.getStandort5());
		values.put("STANDORT6", ausgabeItem.getStandort6());
		values.put("STANDORT7", ausgabeItem.getStandort7());
		values.put("BARCODE", ausgabeItem.getBarcode());

		values.put(
			"STANDORT_UUID",
			placeHelper.getLowestPlaceUUID(
				ausgabeItem.getStandortNr(),
				ausgabeItem.getStandort2(),
				ausgabeItem.getStandort3(),
				ausgabeItem.getStandort4(),
				ausgabeItem.getStandort5(),
				ausgabeItem.getStandort6(),
				ausgabeItem.getStandort7()
			)
		);

		return values;
	}
}
