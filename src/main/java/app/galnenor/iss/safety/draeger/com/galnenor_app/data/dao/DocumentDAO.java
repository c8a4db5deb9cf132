/*
 * Stores file contents attached to a device in DOKUMENTE as base64 text and reads back the
 * device-level ones. insert encodes the bytes, writes the row and records it in the change log
 * under a deviceId_fileName label. delete(int, String) removes both the rows and that log entry
 * using the same pair. findForDevice turns each row back into bytes through getDocument.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.AutoIncrement;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DocumentDAO extends GenericDAO implements AbstractDAO<Document> {

    private static final String TABLE = "DOKUMENTE";

    /**
     * Columns read by findForDevice; _id is not among them, so rowIntoObject sets no row id.
     */
    protected static final String[] QUERY = {"PARENTTABLE", "PARENTLFD_NR", "SUB_LFD_NR", "FILENAME", "KURZBEZEICH", "DOCUMENT", "DOKUMENT_ART", "ERFASSER", "ERFASS_D", "ERFASS_Z", "BEARBEITER", "MODI_D", "MODI_Z"};

    public DocumentDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public void insert(Document document) {
        ContentValues values = loadContentValues(document);
        insertWithErrorLog(TABLE, null, values);
        // The label deviceId_fileName is also the key delete(int, String) uses to remove this
        // change-log entry. Both formats must stay identical.
        // hasParent true keeps a photo from becoming the parent of sub-table rows logged after it.
        ChangeLogger logger = new ChangeLogger(galnenorApp);
        logger.log(TABLE, values, ChangeType.INSERT, document.getDeviceId() + "_" + document.getFileName(), true);
    }

    /**
     * The creator and last-editor fields both receive the document's user, date and time.
     */
    public ContentValues loadContentValues(Document document) {
        ContentValues values = new ContentValues();
        values.put("_id", AutoIncrement.newId(this.sqLiteHelper, TABLE));
        values.put("PARENTTABLE", document.getParentTable());
        // The device id goes into PARENTLFD_NR and the test id into SUB_LFD_NR; findForDevice
        // later selects only rows whose SUB_LFD_NR is 0.
        values.put("PARENTLFD_NR", document.getDeviceId());
        values.put("SUB_LFD_NR", document.getTestId());
        values.put("FILENAME", document.getFileName());
        values.put("KURZBEZEICH", document.getDescription());
        // Bytes are encoded without line breaks and prefixed with the marker BASE64; for example,
        // bytes 1, 2, 3 are stored as BASE64AQID, and getDocument strips the marker before
        // decoding.
        String base64 = "BASE64" + Base64.encodeToString(document.getDocument(),Base64.NO_WRAP);
        values.put("DOCUMENT", base64);
        values.put("DOKUMENT_ART", document.getDocumentArt());
        values.put("ERFASSER", document.getUser());
        values.put("ERFASS_D", document.getDate());
        values.put("ERFASS_Z", document.getTime());
        values.put("BEARBEITER", document.getUser());
        values.put("MODI_D", document.getDate());
        values.put("MODI_Z", document.getTime());
        return values;
    }

    /**
     * Deletes every DOKUMENTE row of the device with that file name, then the change-log INSERT
     * entry whose label is built exactly as in insert; two rows of one device that share a file
     * name are both removed.
     */
    public void delete(int deviceLfdNr, String fileName) {
        SQLiteDatabase db = this.sqLiteHelper.getWritableDatabase();
        db.delete(TABLE, "PARENTLFD_NR = ? AND FILENAME = ?", new String[]{Integer.toString(deviceLfdNr), fileName});
        ChangeLogDAO changeLogDAO = new ChangeLogDAO(galnenorApp);
        changeLogDAO.delete(ChangeType.INSERT, TABLE, deviceLfdNr +"_" + fileName);
    }

    @Override
    public List<Document> findAll() {
        return Collections.emptyList();
    }

    @Override
    public Document find(int pkey) {
        return null;
    }

    @Override
    public Document findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void update(Document AbstractPOJO) {
        // do nothing
    }

    @Override
    public void delete(int pkey) {
        // do nothing
    }

    /**
     * Returns only rows with SUB_LFD_NR 0 for the device; rows stored with a test id are not
     * included.
     */
    public List<Document> findForDevice(int deviceLfdNr) {
        SQLiteDatabase db = this.sqLiteHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE, QUERY, "PARENTLFD_NR = ? AND SUB_LFD_NR = 0", new String[]{Integer.toString(deviceLfdNr)}, null, null, null);
        LinkedList<Document> documents = new LinkedList<>();
        while (cursor.moveToNext()) {
            Document doc = rowIntoObject(cursor);
            documents.add(doc);
        }
        cursor.close();
        return documents;
    }

    /**
     * Copies ids, name, description, creator fields and content; PARENTTABLE, DOKUMENT_ART and the
     * editor fields are fetched by the query but not copied.
     */
    private Document rowIntoObject(Cursor cursor) {
        Document document = new Document();
        document.setDeviceId(getIntOrZeroIfNull(cursor, "PARENTLFD_NR"));
        document.setTestId(getIntOrZeroIfNull(cursor, "SUB_LFD_NR"));
        document.setFileName(cursor.getString(cursor.getColumnIndex("FILENAME")));
        document.setDescription(cursor.getString(cursor.getColumnIndex("KURZBEZEICH")));
        document.setUser(cursor.getString(cursor.getColumnIndex("ERFASSER")));
        document.setDate(cursor.getString(cursor.getColumnIndex("ERFASS_D")));
        document.setTime(cursor.getString(cursor.getColumnIndex("ERFASS_Z")));
        document.setDocument(getDocument(cursor));
        return document;
    }

    private byte[] getDocument(Cursor cursor) {
        String doc = cursor.getString(cursor.getColumnIndex("DOCUMENT"));
        // Text without the BASE64 marker is decoded as it stands, so rows stored without the
        // prefix still load.
        String base64 = doc.startsWith("BASE64") ? doc.substring("BASE64".length()) : doc;
        return Base64.decode(base64, Base64.NO_WRAP);
    }

}
