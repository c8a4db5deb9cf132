/*
 * Stores training records for persons in the PV_AUSB table and logs every insert, update and
 * delete through ChangeLogger. loadContentValues builds the columns for writes and rowIntoObject
 * maps selected rows back to PersonTraining objects; both follow the QUERY column list. Records
 * are read one at a time by _id or all at once per person via PV_LFD_NR. findAll and findByBarcode
 * return nothing for this table.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GenericDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonTrainingDAO extends GenericDAO implements AbstractDAO<PersonTraining> {

	public static final String TABLE_NAME = "PV_AUSB";
	
	/**
	 * Used both for selects and as the column set given to logUpdate; every name rowIntoObject
	 * reads must appear here or getColumnIndex returns -1.
	 */
	private static final String[] QUERY = {
			"_id",
            "PV_LFD_NR",
            "AUSBILDG",
            "VON",
            "BIS",
            "KURZBEZEICHNUNG",
            "LEHRGORT",
            "EW_AUSB_1",
            "EW_AUSB_2",
            "ANGEM",
            "ANM_ANZAHL",
            "ERFOLG",
            "FILEDESC",
            "FILEDATA"
    };
	
	public PersonTrainingDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

	@Override
	public void insert(PersonTraining personTraining) {
		// The full value set, including _id, is written and then logged unchanged; this table has
		// no LOCAL column to strip.
		final ContentValues values = loadContentValues(personTraining);
		insertWithErrorLog(TABLE_NAME, null, values);
		new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.INSERT, null);
	}

	@Override
	public void update(PersonTraining personTraining) {

		final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		final ContentValues values = loadContentValues(personTraining);
		// The log entry is made before the row changes, so anything the logger reads by this id
		// still sees the stored values.
		new ChangeLogger(galnenorApp).logUpdate(TABLE_NAME, QUERY, values, personTraining.getId(), "_id", null, false);
		db.update(TABLE_NAME, values, "_id" + " = ?", new String[] { Integer.toString(personTraining.getId()) });
	}
	
	
	@Override
	public void delete(int id) {
        final SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		
		// The DELETE entry holds only the key as a string, and is written even when no row had
		// this id.
		db.delete(TABLE_NAME, "_id" + " = ?", new String[] { Integer.toString(id) });
        final ContentValues values = new ContentValues();
        values.put("_id", Integer.toString(id));
        new ChangeLogger(galnenorApp).log(TABLE_NAME, values, ChangeType.DELETE, "");
	}

	@Override
	public List<PersonTraining> findAll() {
        // Returns an immutable empty list.
        return Collections.emptyList();
	}

    @Override
    public PersonTraining find(final int pTrainingId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        final String where = "_id" + "  = ?";

        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { Integer.toString(pTrainingId) }, null, null, null);
        // null when the id has no row.
        final PersonTraining pPersonTraining = (cursor.moveToFirst()) ? rowIntoObject(cursor) : null;

        cursor.close();
        return pPersonTraining;
    }

    @Override
    public PersonTraining findByBarcode(String pBarcode) {
        return null;
    }

    /**
     * All trainings of the person in unspecified order; an empty list when there are none.
     */
    public List<PersonTraining> findByPerson(final int pPersonId) {
        final SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        
        final String where = "PV_LFD_NR" + "  = ?";
        
        final Cursor cursor = db.query(TABLE_NAME, QUERY, where, new String[] { Integer.toString(pPersonId) }, null, null, null);
        
        final List<PersonTraining> pPersonTrainings = new ArrayList<>();
		while (cursor.moveToNext()) {
			final PersonTraining pPersonTraining = rowIntoObject(cursor);
            pPersonTrainings.add(pPersonTraining);
        }
        
        cursor.close();
        return pPersonTrainings;
    }
    

    private PersonTraining rowIntoObject(final Cursor pCursor) {
    	
    	final PersonTraining pPersonTraining = new PersonTraining();
        pPersonTraining.setId(pCursor.getInt(pCursor.getColumnIndex("_id")));
        pPersonTraining.setPersonId(pCursor.getInt(pCursor.getColumnIndex("PV_LFD_NR")));
        pPersonTraining.setAusbildg(pCursor.getString(pCursor.getColumnIndex("AUSBILDG")));
        pPersonTraining.setVon(pCursor.getString(pCursor.getColumnIndex("VON")));
        pPersonTraining.setBis(pCursor.getString(pCursor.getColumnIndex("BIS")));
        pPersonTraining.setKurzbezeichnung(pCursor.getString(pCursor.getColumnIndex("KURZBEZEICHNUNG")));
        pPersonTraining.setLehrgort(pCursor.getString(pCursor.getColumnIndex("LEHRGORT")));
        pPersonTraining.setEwAusb1(pCursor.getString(pCursor.getColumnIndex("EW_AUSB_1")));
        pPersonTraining.setEwAusb2(pCursor.getString(pCursor.getColumnIndex("EW_AUSB_2")));
        pPersonTraining.setAngem(pCursor.getString(pCursor.getColumnIndex("ANGEM")));
        pPersonTraining.setAnmAnzahl(pCursor.getInt(pCursor.getColumnIndex("ANM_ANZAHL")));
        // ERFOLG is read with getInt, so a NULL result is stored as 0, unlike the qualification
        // records, which keep it null.
        pPersonTraining.setErfolg(pCursor.getInt(pCursor.getColumnIndex("ERFOLG")));
        pPersonTraining.setFileDesc(pCursor.getString(pCursor.getColumnIndex("FILEDESC")));
        // Must undo getFileDataAsString in loadContentValues so that file contents survive a round
        // trip.
        pPersonTraining.setFileData(getFileData(pCursor, "FILEDATA"));
        return pPersonTraining;
    }
    
	public ContentValues loadContentValues(final PersonTraining pPersonTraining) {
        final ContentValues values = new ContentValues();
        // Writing _id means insert keeps the caller's id and update rewrites the key with its own
        // value.
        values.put("_id", pPersonTraining.getId());
        values.put("PV_LFD_NR", pPersonTraining.getPersonId());
        values.put("AUSBILDG", pPersonTraining.getAusbildg());
        values.put("VON", pPersonTraining.getVon());
        values.put("BIS", pPersonTraining.getBis());
        values.put("KURZBEZEICHNUNG", pPersonTraining.getKurzbezeichnung());
        values.put("LEHRGORT", pPersonTraining.getLehrgort());
        values.put("EW_AUSB_1", pPersonTraining.getEwAusb1());
        values.put("EW_AUSB_2", pPersonTraining.getEwAusb2());
        values.put("ANGEM", pPersonTraining.getAngem());
        values.put("ANM_ANZAHL", pPersonTraining.getAnmAnzahl());
        values.put("ERFOLG", pPersonTraining.getErfolg());
        values.put("FILEDESC", pPersonTraining.getFileDesc());
        values.put("FILEDATA", getFileDataAsString(pPersonTraining.getFileData()));
        return values;
    }
    
}
