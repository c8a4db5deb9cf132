/*
 * Stores and queries links in PRS_SET between a master record and a client record, each tagged
 * with a MAT_SET id. The lookups by id, master, client and set query the QUERY column list and map
 * the first row through rowIntoObject; most of them return null when nothing matches. The child
 * lookups return client ids, and two of them are ordered through a join with MAT_SET. Writes take
 * the _id from the PrsSet itself. insert and deleteWithLog also record the change through
 * ChangeLogger, while delete only removes the row.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.ArrayList;
import java.util.List;

public class PrsSetDAO extends GenericDAO implements AbstractDAO<PrsSet> {

    public static final String TABLE = "PRS_SET";
    /**
     * This column list is shared by every query that feeds rowIntoObject. Each column read there
     * must be listed here, or getColumnIndex will not find it in the cursor.
     */
    protected static final String[] QUERY = {"_id", "FK_MAT_SET", "FK_PR_STAMM_MASTER", "FK_PR_STAMM_CLIENT", "MODI_D", "MODI_Z", "BEARBEITER",
            "INSERT_D", "INSERT_Z", "INSERT_BEARBEITER"};

    public PrsSetDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(PrsSet prsSet) {
        // The _id is the PrsSet's own LfdNr, not a generated value, so the caller is responsible
        // for keeping the key unique.
        ContentValues cv = loadContentValues(prsSet);
        insertWithErrorLog(TABLE, null, cv);

        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        // Uses the four-argument log, unlike the PrpSetDAO and PrpWartDAO inserts, which add a
        // trailing true.
        changeLogger.log(TABLE, cv, ChangeType.INSERT, null);
    }

    @Override
    public void delete(int id) {
        // Removes the row without any ChangeLogger entry; use deleteWithLog when the deletion has
        // to be recorded.
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        db.delete(TABLE, "_id = ?", new String[]{Integer.toString(id)});
    }

    /*
    Deletes the row and also handles the logging.
     */
    public void deleteWithLog(int id) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        db.delete(TABLE, "_id = ?", new String[]{Integer.toString(id)});
        // The log entry carries only the _id, as a string, because the row's other values are not
        // read before it is deleted.
        ContentValues cv = new ContentValues();
        cv.put("_id", Integer.toString(id));
        ChangeLogger changeLogger = new ChangeLogger(galnenorApp);
        changeLogger.log(TABLE, cv, ChangeType.DELETE, null);
    }

    @Override
    public PrsSet findByBarcode(String barcode) {
        return null;
    }

    @Override
    public List<PrsSet> findAll() {
        return new ArrayList<>();
    }

    @Override
    public PrsSet find(int setId) {
        // Maps the first row for setId, so the caller is expected to pass an _id that exists in
        // PRS_SET.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "_id  = ?",
                new String[]{Integer.toString(setId)}, null, null, null);
        cursor.moveToFirst();
        PrsSet prsSet = rowIntoObject(cursor);
        cursor.close();
        return prsSet;
    }

    public Integer getParent(int clientId) {
        // Returns the master of the first row whose client is clientId, or null when the client
        // has no row. The return type is Integer rather than int so that an absent master can be
        // told apart. With no ORDER BY, SQLite decides which row comes first when there are
        // several.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[] { "FK_PR_STAMM_MASTER" }, "FK_PR_STAMM_CLIENT  = ?",
                new String[]{Integer.toString(clientId)}, null, null, null);
        if (cursor.moveToFirst()) {
            int prStammMaster = cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_MASTER"));
            cursor.close();
            return prStammMaster;
        }
        cursor.close();
        return null;
    }

    public PrsSet findByMasterAndClient(int LfdNrMaster, int LfdNrClient) {
        // Returns the first link for this master and client pair, or null. The two lookups below
        // follow the same pattern.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "FK_PR_STAMM_MASTER = ? AND FK_PR_STAMM_CLIENT = ?",
                new String[]{Integer.toString(LfdNrMaster), Integer.toString(LfdNrClient)}, null, null, null);
        PrsSet prsSet = null;
        if (cursor.moveToFirst()) {
            prsSet = rowIntoObject(cursor);
        }
        cursor.close();
        return prsSet;
    }

    public PrsSet findByMasterAndClientAndMat(int LfdNrMaster, int LfdNrClient, int MatSetId) {
        // Narrows findByMasterAndClient to a single MAT_SET id.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "FK_PR_STAMM_MASTER = ? AND FK_PR_STAMM_CLIENT = ? AND FK_MAT_SET = ?",
                new String[]{Integer.toString(LfdNrMaster), Integer.toString(LfdNrClient), Integer.toString(MatSetId)}, null, null, null);
        PrsSet prsSet = null;
        if (cursor.moveToFirst()) {
            prsSet = rowIntoObject(cursor);
        }
        cursor.close();
        return prsSet;
    }

    public PrsSet findByClient(int LfdNrClient) {
        // Matches on the client alone, so a client linked under several masters yields only the
        // first row found.
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "FK_PR_STAMM_CLIENT = ?",
                new String[]{Integer.toString(LfdNrClient)}, null, null, null);
        PrsSet prsSet = null;
        if (cursor.moveToFirst()) {
            prsSet = rowIntoObject(cursor);
        }
        cursor.close();
        return prsSet;
    }

    public List<SetChildrenWrapper> getChildren(int parentDeviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // The inner join drops links whose FK_MAT_SET has no MAT_SET row. Results are ordered by
        // MAT_SET.SORTID, with BEZEICHNUNG breaking ties, and each wrapper pairs the client id
        // with that set's DONT_DIVIDE flag.
        Cursor cursor = db.rawQuery("SELECT ps.FK_PR_STAMM_CLIENT, ms.DONT_DIVIDE FROM PRS_SET ps INNER JOIN MAT_SET ms ON " +
                "ps.FK_MAT_SET=ms._id WHERE ps.FK_PR_STAMM_MASTER=? ORDER BY ms.SORTID ASC, ms.BEZEICHNUNG ASC",
                new String[]{ Integer.toString(parentDeviceId) });

        List<SetChildrenWrapper> setChildrenIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            SetChildrenWrapper setChildrenWrapper = new SetChildrenWrapper();
            setChildrenWrapper.setDeviceId(cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_CLIENT")));
            setChildrenWrapper.setDontDevide(cursor.getInt(cursor.getColumnIndex("DONT_DIVIDE")));
            setChildrenIds.add(setChildrenWrapper);
        }
        cursor.close();
        return setChildrenIds;
    }

    public List<Integer> getChildrenIds(int parentDeviceId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Runs the same query in the same order as getChildren but keeps only the client ids, so
        // for one parent the two lists line up index by index.
        Cursor cursor = db.rawQuery("SELECT ps.FK_PR_STAMM_CLIENT, ms.DONT_DIVIDE FROM PRS_SET ps INNER JOIN MAT_SET ms ON " +
                        "ps.FK_MAT_SET=ms._id WHERE ps.FK_PR_STAMM_MASTER=? ORDER BY ms.SORTID ASC, ms.BEZEICHNUNG ASC",
                new String[]{ Integer.toString(parentDeviceId) });

        List<Integer> setChildren = new ArrayList<>();
        while (cursor.moveToNext()) {
            setChildren.add(cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_CLIENT")));
        }
        cursor.close();
        return setChildren;
    }

    /**
     * Liefert die Kind-PR_STAMM_CLIENTs zurück die einen Parent haben in dn übergebenen Set
     */
    public List<Integer> getChildrenInSet(int prStammMaster, int matSetId) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();

        // Unlike getChildren, this has no MAT_SET join and no ORDER BY. Rows come back in SQLite's
        // own order, and links whose set has no MAT_SET row are still included.
        Cursor cursor = db.rawQuery("SELECT ps.FK_PR_STAMM_CLIENT FROM PRS_SET ps WHERE "
                + "ps.FK_PR_STAMM_MASTER= ? AND ps.FK_MAT_SET= ?",
                new String[]{String.valueOf(prStammMaster), String.valueOf(matSetId)});

        List<Integer> children = new ArrayList<>();
        while (cursor.moveToNext()) {
            children.add(cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_CLIENT")));
        }
        cursor.close();
        return children;
    }

    public List<PrsSet> findByMasterOrClient(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Each row is tested against the whole OR, so a row whose master and client both equal id
        // appears once. The list is empty when id appears on neither side.
        Cursor cursor = db.query(TABLE, QUERY, "FK_PR_STAMM_MASTER = ? OR FK_PR_STAMM_CLIENT = ?",
                new String[] { Integer.toString(id), Integer.toString(id) }, null, null, null);
        List<PrsSet> prsSets = new ArrayList<>();
        while (cursor.moveToNext()) {
            prsSets.add(rowIntoObject(cursor));
        }
        cursor.close();
        return prsSets;
    }

    /**
     * Needs a cursor positioned on a row that holds every QUERY column. The modification and
     * insert fields are read as strings.
     */
    private PrsSet rowIntoObject(Cursor cursor) {
        PrsSet prsSet = new PrsSet();
        prsSet.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        prsSet.setMatSet(cursor.getInt(cursor.getColumnIndex("FK_MAT_SET")));
        prsSet.setPrStammMaster(cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_MASTER")));
        prsSet.setPrStammClient(cursor.getInt(cursor.getColumnIndex("FK_PR_STAMM_CLIENT")));
        prsSet.setModiD(cursor.getString(cursor.getColumnIndex("MODI_D")));
        prsSet.setModiZ(cursor.getString(cursor.getColumnIndex("MODI_Z")));
        prsSet.setBearbeiter(cursor.getString(cursor.getColumnIndex("BEARBEITER")));
        prsSet.setInsertD(cursor.getString(cursor.getColumnIndex("INSERT_D")));
        prsSet.setInsertZ(cursor.getString(cursor.getColumnIndex("INSERT_Z")));
        prsSet.setInsertBearbeiter(cursor.getString(cursor.getColumnIndex("INSERT_BEARBEITER")));
        return prsSet;
    }

    @Override
    public void update(PrsSet prs) {

    }

    /**
     * The inverse of rowIntoObject, covering the same ten columns, with _id again taken from
     * LfdNr. Being public, it also lets callers build a PRS_SET row without going through insert.
     */
    public ContentValues loadContentValues(PrsSet prsSet) {
        ContentValues cv = new ContentValues();
        cv.put("_id", prsSet.getLfdNr());
        cv.put("FK_MAT_SET", prsSet.getMatSet());
        cv.put("FK_PR_STAMM_MASTER", prsSet.getPrStammMaster());
        cv.put("FK_PR_STAMM_CLIENT", prsSet.getPrStammClient());
        cv.put("MODI_D", prsSet.getModiD());
        cv.put("MODI_Z", prsSet.getModiZ());
        cv.put("BEARBEITER", prsSet.getBearbeiter());
        cv.put("INSERT_D", prsSet.getInsertD());
        cv.put("INSERT_Z", prsSet.getInsertZ());
        cv.put("INSERT_BEARBEITER", prsSet.getInsertBearbeiter());
        return cv;
    }
}
