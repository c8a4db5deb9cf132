/*
 * Loads the permission keys of a user in one SQL query that combines rights granted to the user
 * directly with rights granted to the groups the user belongs to. Each result row becomes a
 * RightKey made of module, kind, type and right, and any NULL is turned into an empty string.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightKey;

import java.util.ArrayList;
import java.util.List;

public class RightsDAO extends GenericDAO {
	
	public RightsDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }
	
	public List<RightKey> findByUser(int userId) {
	    List<RightKey> result = new ArrayList<>();
	    SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

	    // Group membership comes from FXUSERNM, and only FXUSER rows with ISA = 2 count as groups.
	    // DISTINCT merges a right granted both directly and through a group: if user 12 and one of
	    // 12's groups both hold (1,2,0,R), it appears once.
	    String sql =
	        "SELECT DISTINCT " +
	        "r.MODUL, r.ART, r.TYP, r.RECHT " +
	        "FROM FXRECHTE r " +
	        "INNER JOIN FXUSER_R ur ON ur.PKRECHTE = r.PKRECHTE " +
	        "WHERE ur.PKUSER = ? " +                                   // direct rights on user
	        "   OR ur.PKUSER IN (" +                                   // group rights
	        "       SELECT u._id " +
	        "       FROM FXUSERNM unm " +
	        "       INNER JOIN FXUSER u ON u._id = unm.PKGRUPPE " +
	        "       WHERE unm.PKUSER = ? AND u.ISA = 2" +
	        "   )";

	    String id = String.valueOf(userId);
	    // The same id fills both placeholders, one for the direct rights and one for the group
	    // lookup.
	    String[] args = { id, id };

	    // try-with-resources closes the cursor even if building a RightKey throws.
	    try (Cursor c = db.rawQuery(sql, args)) {
	        if (c.moveToFirst()) {
	            while (!c.isAfterLast()) {
	                String modul = getStr(c, 0);
	                String art   = getStr(c, 1);
	                String typ   = getStr(c, 2);
	                String recht = getStr(c, 3);
	                result.add(new RightKey(modul, art, typ, recht));
	                c.moveToNext();
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Reads by column position, matching the SELECT order MODUL, ART, TYP, RECHT. SQLite converts
	 * numeric values to text, and NULL becomes an empty string, so a RightKey never holds null.
	 */
	private static String getStr(Cursor c, int i) {
		if (c.isNull(i)) return "";
		String s = c.getString(i);
		return s != null ? s : "";
	}
}
