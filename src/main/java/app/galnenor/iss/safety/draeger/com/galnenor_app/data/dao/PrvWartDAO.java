/*
 * Reads maintenance-interval rows from the PRVWART table, each linking a test occasion (PR_PGND)
 * to a maintenance entry (WARTUNG) with its intervals and unit. The three queries select the same
 * nine columns and share rowIntoObject for the mapping. The other AbstractDAO methods return null
 * or do nothing, so this DAO is read-only.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrvWart;

import java.util.ArrayList;
import java.util.List;

public class PrvWartDAO extends GenericDAO implements AbstractDAO<PrvWart> {

	
	public PrvWartDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

	@Override
	public List<PrvWart> findAll() {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		// The column list is repeated in each query, so any new column has to be added here, in
		// the two queries below, and in rowIntoObject.
		Cursor c = db.query("PRVWART", 
				new String[] { 
							"_id", 
							"PR_PGND", 
							"WARTUNG", 
							"SORTID", 
							"INTERVALL", 
							"KM_INT",  
							"BETR_H_INT", 
							"EINHEIT",
							"USE_CNT_RESET"},  null, null, null, null, null);
		List<PrvWart> result = new ArrayList<PrvWart>();
		while(c.moveToNext()){
			result.add(rowIntoObject(c));
		}
		c.close();
		return result;
	}

	/**
	 * Both keys must match. Several rows can share a pair, so a list is returned, empty when there
	 * is no match.
	 */
	public List<PrvWart> findByPrufanlassAndPrWart(int prufanlassId, int prWartId) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query("PRVWART", new String[] { 
							"_id", 
							"PR_PGND", 
							"WARTUNG", 
							"SORTID", 
							"INTERVALL", 
							"KM_INT", 
							"BETR_H_INT", 
							"EINHEIT",
							"USE_CNT_RESET"}, 
							"PR_PGND = ? AND WARTUNG = ?", new String[] {Integer.toString(prufanlassId), Integer.toString(prWartId)},
							null, null, null);
		List<PrvWart> result = new ArrayList<PrvWart>();
	    while (c.moveToNext()) {
	    	PrvWart p = rowIntoObject(c);
	    	result.add(p);
	    }
	    c.close();
	    return result;
	}
	
	/**
	 * There is no ORDER BY, so when several rows share this PR_PGND the row returned is whichever
	 * SQLite yields first. If none match, the result is null.
	 */
	public PrvWart findByPrPgnd(int prPgnd) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query("PRVWART", new String[] { 
							"_id", 
							"PR_PGND", 
							"WARTUNG", 
							"SORTID", 
							"INTERVALL", 
							"KM_INT", 
							"BETR_H_INT", 
							"EINHEIT",
							"USE_CNT_RESET"}, 
							"PR_PGND  = ?", new String[] {Integer.toString(prPgnd)},
							null, null, null);
		PrvWart result = null;
		if(c.moveToFirst()){
	    	result = rowIntoObject(c);
	    }
	    c.close();
	    return result;
	}
	
	/**
	 * All interval and unit columns are read as int, so a NULL in the database becomes 0.
	 */
	private PrvWart rowIntoObject(Cursor c) {
		PrvWart result = new PrvWart();
		result.setLfdNr(c.getInt(c.getColumnIndex("_id")));
		result.setPrufanlassId(c.getInt(c.getColumnIndex("PR_PGND")));
		result.setPrWartId(c.getInt(c.getColumnIndex("WARTUNG")));
		result.setSortId(c.getInt(c.getColumnIndex("SORTID")));
		result.setInterval(c.getInt(c.getColumnIndex("INTERVALL")));
		result.setKmInt(c.getInt(c.getColumnIndex("KM_INT")));
		result.setBetrHInt(c.getInt(c.getColumnIndex("BETR_H_INT")));
		result.setEinheit(c.getInt(c.getColumnIndex("EINHEIT")));
		// USE_CNT_RESET is kept as a string, unlike the numeric columns above.
		result.setUseCntReset(c.getString(c.getColumnIndex("USE_CNT_RESET")));
		return result;
	}

	@Override
	public void delete(int id) {
		// nothing to do
	}

	@Override
	public PrvWart find(int id) {
		// nothing to do
		return null;
	}

	@Override
	public PrvWart findByBarcode(String barcode) {
		// nothing to do
		return null;
	}

	@Override
	public void insert(PrvWart entity) {
		// nothing to do
	}

	@Override
	public void update(PrvWart entity) {
		// nothing to do
	}
	
}
