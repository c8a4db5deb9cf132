/*
 * Stores qualification records for persons in the PV_UNTSU table and records every insert, update
 * and delete with ChangeLogger. Each write builds its column values with loadContentValues, and
 * rowIntoObject turns a cursor row back into a PersonQualification; both must stay in step with
 * the QUERY column list. Reads select either one record by _id, all records of a person by
 * PV_LFD_NR, or subsets filtered by date, result or title, and two methods return only counts.
 * findAll and findByBarcode return nothing for this table.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonQualificationDAO extends GenericDAO implements AbstractDAO<PersonQualification> {

	public static final String TABLE_NAME = "PV_UNTSU";
	public static final String WHERE_ID = "_id = ?";
	
	/**
	 * Column list used both to select rows and as the column set handed to logUpdate;
	 * rowIntoObject looks up each column by name, so a column read there but missing here gives
	 * getColumnIndex -1 and the cursor read fails.
	 */
	private static final String[] QUERY = {
			"_id",
            "PV_LFD_NR",
            "UNTERSUCH",
            "VON",
            "BIS",
            "ENDE",
            "ORT",
            "KURZBEZEICHNUNG",
            "EW_UNTER1",
            "UAS_INFO",
            "AUFLAGE",
            "ANGEM",
            "ERFOLG",
            "EA_INT_JAHRNR",
            "EA_INT_EINSATZNR",
            "TATIGKEIT",
            "DAUER_MIN",
            "FILEDESC",
            "FILEDATA",
            "IN_TERMINE",
            "EA_UAS_LFD_NR",
			"LOCAL"
    };
	
	public PersonQualificationDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

	@Override
	public void insert(PersonQualification personQualification) {
		// The same ContentValues object is first inserted and then logged, so LOCAL may only be
		// removed after the insert; removing it earlier would also leave it out of the stored row.
		final ContentValues values = loadContentValues(personQualification);
		insertWithErrorLog(TABLE_NAME, null, values);
		// the LOCAL flag is not part of the change log
		values.remove("LOCAL");
		new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, null);
	}

	@Override
	public void update(PersonQualification personQualification) {

		// Unlike insert, the values passed to the logger here still contain LOCAL.
		final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		final ContentValues values = loadContentValues(personQualification);
		// Logging runs before the row is written, so anything the logger reads from the table by
		// this id and column list still sees the previous values.
		new ChangeLogger(galnenorApp).logUpdate(TABLE_NAME, QUERY, values, personQualification.getId(), "_id", null, false);
		db.update(TABLE_NAME, values, WHERE_ID + "", new String[] {Integer.toString(personQualification.getId()) });
	}

    /**
     * Writes the same columns as update but creates no change log entry.
     */
    public void updateWithoutLogging(PersonQualification personQualification) {
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        final ContentValues values = loadContentValues(personQualification);
        db.update(TABLE_NAME, values, WHERE_ID + "", new String[] {Integer.toString(personQualification.getId()) });
    }
	
	
	@Override
	public void delete(int id) {
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		
		// The row is gone before logging, so the DELETE entry carries only the key, as a string.
		// An id with no row still produces a DELETE entry.
		db.delete(TABLE_NAME, WHERE_ID + "", new String[] { Integer.toString(id) });
        final ContentValues values = new ContentValues();
        values.put("_id", Integer.toString(id));
        new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.DELETE, "");
	}

	@Override
	public List<PersonQualification> findAll() {
        // Returns an immutable empty list, so callers cannot add to the result.
        return Collections.emptyList();
	}

    @Override
    public PersonQualification find(final int pQualificationId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        final String where = "_id" + "  = ?";

        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { Integer.toString(pQualificationId) }, null, null, null);
        // Yields null when no row has this id; otherwise only the first matching row is mapped.
        final PersonQualification pPersonQualification = (cursor.moveToFirst()) ? rowIntoObject(cursor) : null;

        cursor.close();
        return pPersonQualification;
    }

    @Override
    public PersonQualification findByBarcode(String pBarcode) {
        return null;
    }

    /**
     * Returns every record of the person in the order SQLite returns them, since no ORDER BY is
     * given; an unknown person gives an empty list, never null.
     */
    public List<PersonQualification> findByPerson(final int pPersonId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        
        final String where = "PV_LFD_NR" + "  = ?";
        
        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { Integer.toString(pPersonId) }, null, null, null);
        
        final List<PersonQualification> pPersonQualifications = new ArrayList<>();
		while (cursor.moveToNext()) {
			final PersonQualification pPersonQualification = rowIntoObject(cursor);
            pPersonQualifications.add(pPersonQualification);
        }
        
        cursor.close();
        return pPersonQualifications;
    }

    public List<PersonQualification> findByPersonWithoutExpiredAndFailed(final int pPersonId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Keeps rows with no BIS, or whose BIS date is today or later; a BIS equal to today still
        // counts. date('now') is the current UTC date. A BIS that date() cannot parse yields NULL,
        // which fails the comparison, so that row is dropped. Rows with ERFOLG 1 (not successful, as
        // the qualification screen stores it) are dropped too; a missing ERFOLG is kept.
        String where = "PV_LFD_NR" + "  = ?" + " AND (" + "BIS" + " IS NULL OR date(" + "BIS" + ") >= date('now'))"
                + " AND (" + "ERFOLG" + " IS NULL OR " + "ERFOLG" + " <> 1)";
        
        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { Integer.toString(pPersonId) }, null, null, null);
        
        final List<PersonQualification> pPersonQualifications = new ArrayList<>();
		while (cursor.moveToNext()) {
			final PersonQualification pPersonQualification = rowIntoObject(cursor);
            pPersonQualifications.add(pPersonQualification);
        }
        
        cursor.close();
        return pPersonQualifications;
    }
    
    /**
     * Matches the title exactly against UNTERSUCH, so differences in case or spacing make a record
     * not match.
     */
    public List<PersonQualification> findByPersonAndTitle(int pPersonId, String pTitle) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        final String where = "PV_LFD_NR" + "  = ?" + " AND " + "UNTERSUCH" + " = ?";

        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { String.valueOf(pPersonId), pTitle }, null, null, null);

        final List<PersonQualification> pPersonQualifications = new ArrayList<>();
        while (cursor.moveToNext()) {
            final PersonQualification pPersonQualification = rowIntoObject(cursor);
            pPersonQualifications.add(pPersonQualification);
        }

        cursor.close();
        return pPersonQualifications;
    }
    
    /**
     * Counts the person's records whose VON date lies strictly before pDate. A VON or pDate that
     * date() cannot parse yields NULL and the row is not counted, so an unparseable pDate gives 0.
     */
    public int getCountByPersonWithFinishedLowerDate(int pPersonId, String pDate) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        final String where = "PV_LFD_NR" + "  = ?" + " AND date(" + "VON" + ") < date(?)";

        final Cursor cursor = db.query(TABLE_NAME, new String[] { "COUNT(*)" }, where, new String[] { String.valueOf(pPersonId), pDate }, null, null, null);
    
        // COUNT(*) always returns exactly one row, even when nothing matches, so moveToFirst
        // succeeds and the count is 0 in that case.
        cursor.moveToFirst();
        final int count = cursor.getInt(0);
        
        cursor.close();
        return count;
    }
    
    /**
     * Counts the person's other records with the same title whose BIS is strictly later than
     * pToCompareDate; the _id <> ? term leaves the record being compared out of its own count.
     * Example: a record and one other entry with the same title, the other's BIS a year after the
     * given date, give 1; an equal BIS or a NULL BIS gives 0.
     */
    public int getCountOfNewerQualifications(final int pPersonId, final int pQualificationId, final String pTitle, final String pToCompareDate) {
    	final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        final String where = "PV_LFD_NR" + "  = ?" + " AND " + "_id" + " <> ? AND " + "UNTERSUCH" + " = ? AND date(" + "BIS" + ") > date(?) ";

        final Cursor cursor = db.query(TABLE_NAME, new String[] { "COUNT(*)" }, where,
        		new String[] { String.valueOf(pPersonId), String.valueOf(pQualificationId), pTitle, pToCompareDate }, null, null, null);
    
        cursor.moveToFirst();
        final int count = cursor.getInt(0);
        
        cursor.close();
        return count;
    }

    private PersonQualification rowIntoObject(final Cursor pCursor) {
    	
    	final PersonQualification pPersonQualification = new PersonQualification();
        pPersonQualification.setId(pCursor.getInt(pCursor.getColumnIndex("_id")));
        pPersonQualification.setPersonId(pCursor.getInt(pCursor.getColumnIndex("PV_LFD_NR")));
        pPersonQualification.setUntersuch(pCursor.getString(pCursor.getColumnIndex("UNTERSUCH")));
        pPersonQualification.setVon(pCursor.getString(pCursor.getColumnIndex("VON")));
        pPersonQualification.setBis(pCursor.getString(pCursor.getColumnIndex("BIS")));
        pPersonQualification.setEnde(pCursor.getString(pCursor.getColumnIndex("ENDE")));
        pPersonQualification.setOrt(pCursor.getString(pCursor.getColumnIndex("ORT")));
        pPersonQualification.setKurzbezeichnung(pCursor.getString(pCursor.getColumnIndex("KURZBEZEICHNUNG")));
        pPersonQualification.setEwUnter1(pCursor.getString(pCursor.getColumnIndex("EW_UNTER1")));
        pPersonQualification.setUasInfo(pCursor.getString(pCursor.getColumnIndex("UAS_INFO")));
        pPersonQualification.setAuflage(pCursor.getString(pCursor.getColumnIndex("AUFLAGE")));
        pPersonQualification.setAngem(pCursor.getString(pCursor.getColumnIndex("ANGEM")));
        pPersonQualification.setTatigkeit(pCursor.getString(pCursor.getColumnIndex("TATIGKEIT")));
        // ERFOLG and EA_UAS_LFD_NR go through getIntegerOrNull; the other integer columns use
        // getInt, which gives 0 for a SQL NULL, so a missing value there reads as 0.
        pPersonQualification.setErfolg(getIntegerOrNull(pCursor, "ERFOLG"));
        pPersonQualification.setEaIntJahrnr(pCursor.getInt(pCursor.getColumnIndex("EA_INT_JAHRNR")));
        pPersonQualification.setEaIntEinsatznr(pCursor.getInt(pCursor.getColumnIndex("EA_INT_EINSATZNR")));
        pPersonQualification.setDauerMin(pCursor.getInt(pCursor.getColumnIndex("DAUER_MIN")));
        pPersonQualification.setFileDesc(pCursor.getString(pCursor.getColumnIndex("FILEDESC")));
        // getFileData must undo what getFileDataAsString stores in loadContentValues, or file
        // contents would not survive a save and reload.
        pPersonQualification.setFileData(getFileData(pCursor, "FILEDATA"));
        pPersonQualification.setInTermine(pCursor.getInt(pCursor.getColumnIndex("IN_TERMINE")));
        pPersonQualification.setEaUasLfdNr(getIntegerOrNull(pCursor, "EA_UAS_LFD_NR"));
        pPersonQualification.setLocal(pCursor.getInt(pCursor.getColumnIndex("LOCAL")));
        return pPersonQualification;
    }
    
	/**
	 * _id is written too, so insert stores the caller's id instead of letting the table assign
	 * one, and update rewrites the key with the same value.
	 */
	public ContentValues loadContentValues(final PersonQualification pPersonQualification) {
        final ContentValues values = new ContentValues();
        values.put("_id", pPersonQualification.getId());
        values.put("PV_LFD_NR", pPersonQualification.getPersonId());
        values.put("UNTERSUCH", pPersonQualification.getUntersuch());
        values.put("VON", pPersonQualification.getVon());
        values.put("BIS", pPersonQualification.getBis());
        values.put("ENDE", pPersonQualification.getEnde());
        values.put("ORT", pPersonQualification.getOrt());
        values.put("KURZBEZEICHNUNG", pPersonQualification.getKurzbezeichnung());
        values.put("EW_UNTER1", pPersonQualification.getEwUnter1());
        values.put("UAS_INFO", pPersonQualification.getUasInfo());
        values.put("AUFLAGE", pPersonQualification.getAuflage());
        values.put("ANGEM", pPersonQualification.getAngem());
        values.put("TATIGKEIT", pPersonQualification.getTatigkeit());
        values.put("ERFOLG", pPersonQualification.getErfolg());
        values.put("EA_INT_JAHRNR", pPersonQualification.getEaIntJahrnr());
        values.put("EA_INT_EINSATZNR", pPersonQualification.getEaIntEinsatznr());
        values.put("DAUER_MIN", pPersonQualification.getDauerMin());
        values.put("FILEDESC", pPersonQualification.getFileDesc());
        values.put("FILEDATA", getFileDataAsString(pPersonQualification.getFileData()));
        values.put("IN_TERMINE", pPersonQualification.getInTermine());
        values.put("EA_UAS_LFD_NR", pPersonQualification.getEaUasLfdNr());
        values.put("LOCAL", pPersonQualification.getLocal());
        return values;
    }
    
}
