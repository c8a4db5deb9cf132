/*
 * Reads test-occasion rows from the PR_PGND table and turns each row into a Prufanlass through
 * rowIntoObject. Lookups by module, kind and type (MODUL, ART, TYP) fall back step by step from
 * the exact triple to coarser keys, so the most specific match wins. Two other lookups join
 * MODUL_RIGHTS to keep only occasions whose module the logged-in user may test. The findAll,
 * insert, update, delete and findByBarcode methods from AbstractDAO return nothing or do nothing,
 * so only the lookups here read data.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrufanlassDAO extends GenericDAO implements AbstractDAO<Prufanlass> {

    /**
     * Shared column list for the plain single-table queries; the entry "BEMERKUNG, PRUFSIGN" is
     * pasted into the SELECT as written, so it yields both columns that rowIntoObject reads.
     */
    protected final static String[] QUERY = {
        "_id", "SPRACHID", "MODUL", "ART", "TYP", "BEZEICH", 
        "ABLAUF_TEXT", "KOSTSTELLE", "BEMERKUNG, PRUFSIGN"
    };
	
	public final static String TABLE = "PR_PGND";

	/**
	 * Used by every list query except find, so results come out by SORTID first and by name within
	 * equal SORTID.
	 */
	public static final String ORDER_BY = "SORTID ASC, BEZEICH ASC";

	/**
	 * Group-by column for the rights queries, so each name (BEZEICH) appears at most once even if
	 * several rows share it.
	 */
	public static final String T_BEZEICH = "t.BEZEICH";

	public PrufanlassDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

	@Override
	public List<Prufanlass> findAll() {
		
		// Collections.emptyList is immutable, so callers that try to add to this result get an
		// UnsupportedOperationException.
		return Collections.emptyList();
	}
	
	@Override
	public void delete(int id) {
		//not implemented
	}

	@Override
	public void insert(Prufanlass entity) {
		//not implemented
	}

	@Override
    public Prufanlass find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Matches on the primary key, so there is at most one row; if there is none, find returns
        // null.
        Cursor c = db.query(TABLE, QUERY, "_id = ?", new String[] { Integer.toString(id)}, null, null, null);
        Prufanlass result = null;
        if(c.moveToFirst()){
        	result = rowIntoObject(c);
        }
        c.close();
        return result;
    }
	
	@Override
	public void update(Prufanlass entity) {
		//not implemented
	}
	
	@Override
	public Prufanlass findByBarcode(String code) {
		// not applicable 
		return null;
	}	
	
	/**
	 * Finds the Prufanlass entries for the given Product Type (MAT),
	 * falling back to MODUL + ART and then MODUL alone if nothing matches.
	 */	
	public List<Prufanlass> findByMAT(int modul, int art, int typ) {
		// Fallback chain: for modul 3, art 5, typ 7 it tries (3,5,7), then (3,5,0), then (3,0,0),
		// and stops at the first query that returns rows. Rows stored with 0 therefore act as the
		// generic entries for "any type" or "any kind".
		Cursor c = getMATCursor(modul, art, typ);
		if(c.getCount() == 0){
			c.close();
			c = getMATCursor(modul, art, 0);
		}
		// Each replaced cursor is closed before the next query, so only the last cursor is still
		// open and the loop below reads from it.
		if(c.getCount() == 0){
			c.close();
			c = getMATCursor(modul, 0, 0);
		}	
		// If all three queries are empty, the result is an empty list, not null.
		List<Prufanlass> result = new ArrayList<Prufanlass>();
	    while(c.moveToNext()){
	    	Prufanlass p = rowIntoObject(c);
	    	result.add(p);
	    }
	    c.close();
	    return result;
	}
	
	/**
	 * Returns the occasions of one kind (ART) whose module grants the logged-in user PERM_TEST = 1
	 * in MODUL_RIGHTS. The query is DISTINCT and grouped by name, so a module listed several times
	 * for the user does not repeat entries.
	 */
	public List<Prufanlass> findByArtAndRight(int art) {
        String[] cols = {
            "t._id", "t.SPRACHID", "t.MODUL", "t.ART", "t.TYP", "t.BEZEICH",
            "t.ABLAUF_TEXT", "t.KOSTSTELLE", "t.BEMERKUNG, t.PRUFSIGN"
        };

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // The user id comes from the application's system info at call time, so the result depends
        // on who is logged in when the method runs.
        Cursor c = db.query(true, TABLE + " t JOIN MODUL_RIGHTS mr ON (t.MODUL = mr.MODUL)",
                            cols, "t.ART = ? AND mr.PKUSER = ? AND mr.PERM_TEST = 1",
                            new String[]{Integer.toString(art), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId())},
                            T_BEZEICH, null, ORDER_BY, null);

        List<Prufanlass> result = new ArrayList<>();

        while (c.moveToNext()) {
            Prufanlass p = rowIntoObject(c);
            result.add(p);
        }
        c.close();

        return result;
    }
	
	/**
	 * Same rights filter as findByArtAndRight, but it selects on the module instead of the kind.
	 */
	public List<Prufanlass> findByModulAndRight(int modul) {
        String[] cols = {
                "t._id", "t.SPRACHID", "t.MODUL", "t.ART", "t.TYP", "t.BEZEICH",
                "t.ABLAUF_TEXT", "t.KOSTSTELLE", "t.BEMERKUNG, t.PRUFSIGN"
        };

        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor c = db.query(true, TABLE + " t JOIN MODUL_RIGHTS mr ON (t.MODUL = mr.MODUL)",
                cols, "t.MODUL = ? AND mr.PKUSER = ? AND mr.PERM_TEST = 1",
                new String[]{Integer.toString(modul), String.valueOf(galnenorApp.getSystemInfo().getLoggedUserId())},
                T_BEZEICH, null, ORDER_BY, null);

        List<Prufanlass> result = new ArrayList<>();

        while (c.moveToNext()) {
            Prufanlass p = rowIntoObject(c);
            result.add(p);
        }
        c.close();

        return result;
    }


	/**
	 * Exact match on all three keys; the callers supply 0 for the levels they want to leave
	 * generic.
	 */
	private Cursor getMATCursor(int modul, int art, int typ) {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		return db.query(TABLE, QUERY, "MODUL = ? AND ART = ? AND TYP = ?", 
						new String[] { 	Integer.toString(modul), 
										Integer.toString(art), 
										Integer.toString(typ)}, 
						null, null,	ORDER_BY);
	}
	
	/**
	 * Returns the first row of the most specific level that matches, so with several rows on that
	 * level the ORDER_BY sort decides which one wins.
	 */
	public Prufanlass findByBezeichAndMAT(String bezeich, int modul, int art, int typ, boolean ignoreCase) {
		Cursor c = getBezeichMATCursor(bezeich, modul, art, typ, ignoreCase);
		//Only the most specific PRUEFANLASS is taken,
		//e.g. BEZEICH + MAT has precedence over BEZEICH + M.
		if(c.getCount() == 0){
			c.close();
			c = getBezeichMATCursor(bezeich, modul, art, 0, ignoreCase);
		}
		if(c.getCount() == 0){
			c.close();
			c = getBezeichMATCursor(bezeich, modul, 0, 0, ignoreCase);
		}
		Prufanlass result = null;
	    if(c.moveToFirst()){
	    	result = rowIntoObject(c);
	    }
	    c.close();
	    return result;
	}
	
	private Cursor getBezeichMATCursor(String bezeich, int modul, int art, int typ, boolean ignoreCase) {		
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		// With ignoreCase only the column is upper-cased. The bezeich argument is bound unchanged,
		// so it matches only if the caller already passed it in upper case.
		String filter = ignoreCase ? "UPPER(BEZEICH) = ? AND " : "BEZEICH = ? AND ";
		return db.query(TABLE, QUERY, filter + "MODUL = ? AND ART = ? AND TYP = ?", 
						new String[] { 	bezeich,
										Integer.toString(modul), 
										Integer.toString(art), 
										Integer.toString(typ)}, 
						null, null,	ORDER_BY);
	}

	/**
	 * Columns are looked up by name, so the order of the columns in a query does not matter. Only
	 * the columns set here are copied into the object.
	 */
	private Prufanlass rowIntoObject(Cursor c) {
		Prufanlass result = new Prufanlass();
		result.setLfdNr(c.getInt(c.getColumnIndex("_id")));
		result.setBezeich(c.getString(c.getColumnIndex("BEZEICH")));
		result.setModul(c.getInt(c.getColumnIndex("MODUL")));
		result.setArt(c.getInt(c.getColumnIndex("ART")));
		result.setTyp(c.getInt(c.getColumnIndex("TYP")));
        result.setNote(c.getString(c.getColumnIndex("BEMERKUNG")));
        result.setSign(c.getInt(c.getColumnIndex("PRUFSIGN")));
		return result;
	}
}
