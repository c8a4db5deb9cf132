/*
 * Reads return reasons from the RETURN_REASON table, either all of them or one looked up by
 * barcode. Both paths use rowIntoObject to map a row to a ReturnReason. Writes and lookup by id
 * are not supported and do nothing or return null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;

import java.util.ArrayList;
import java.util.List;

public class ReturnReasonDAO extends GenericDAO implements AbstractDAO<ReturnReason> {
	
	/**
	 * Column list for findByBarcode; findAll repeats the same names in its SQL text, so the two
	 * must be kept in step.
	 */
	protected static final String[] COLUMNS = { 
		"_id", "TEXT", "TEXT2", "IMAGE", "SET_NOT_FUNCTION", "MANGEL", "BARCODE", "SET_TRENNEN", "SET_AUTO_CONFIRM"
	};
	
	public final static String TABLE = "RETURN_REASON";
	
	public ReturnReasonDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

	@Override
	public List<ReturnReason> findAll() {
		List<ReturnReason> result = new ArrayList<ReturnReason>();
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		// The trailing space in the SQL string has no effect on the query.
		String selectQuery = "SELECT " + "_id, TEXT, TEXT2, IMAGE, SET_NOT_FUNCTION, MANGEL, BARCODE, SET_TRENNEN, SET_AUTO_CONFIRM" + " FROM " + TABLE + " ";
		Cursor c = db.rawQuery(selectQuery, null);
		// On an empty result moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ReturnReason r = rowIntoObject(c);
			result.add(r);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	@Override
	public void delete(int entityId) {
		// nothing to do
	}

	@Override
	public void insert(ReturnReason entity) {
		// nothing to do
	}

	@Override
	public ReturnReason find(int entityId) {
		// not applicable
		return null;
	}

	@Override
	public void update(ReturnReason entity) {
		// nothing to do
	}
	
	/**
	 * Only the first matching row is used.
	 */
	@Override
	public ReturnReason findByBarcode(String code) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor c = db.query(TABLE, COLUMNS, "BARCODE = ?", new String[] { code }, null, null, null);
		c.moveToFirst();
		// The count check covers the case where moveToFirst found no row; reading from that cursor
		// would fail.
		ReturnReason r = (c.getCount() > 0) ? rowIntoObject(c) : null;
		c.close();
		return r;
	}
	
	/**
	 * The flag columns are read as int and IMAGE as a plain string, unlike the inherited image
	 * conversion used for PRUEFANLASS.
	 */
	private ReturnReason rowIntoObject(Cursor c) {
		ReturnReason result = new ReturnReason();
		result.setId(c.getInt(c.getColumnIndex("_id")));
		result.setText(c.getString(c.getColumnIndex("TEXT")));
		result.setText2(c.getString(c.getColumnIndex("TEXT2")));
		result.setImage(c.getString(c.getColumnIndex("IMAGE")));
		result.setSetNotFunction(c.getInt(c.getColumnIndex("SET_NOT_FUNCTION")));
		result.setMangel(c.getString(c.getColumnIndex("MANGEL")));
		result.setBarcode(c.getString(c.getColumnIndex("BARCODE")));
		result.setSetTrennen(c.getInt(c.getColumnIndex("SET_TRENNEN")));
		result.setSetAutoConfirm(c.getInt(c.getColumnIndex("SET_AUTO_CONFIRM")));
		return result;
	}	
}
