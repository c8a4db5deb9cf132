/*
 * Reads a downloaded XML document with a pull parser and writes its contents into the local SQLite
 * database inside one transaction. Tags named in the four entity sets start a nested record:
 * readTag collects that record's child text into ContentValues and recurses into deeper records.
 * processPairs then picks the target table name and key handling by set membership and inserts the
 * row. Top-level values such as the license, and license-file and settings fields, go to the
 * SYSTEM row with id 0. After a complete read the CHANGELOG table is emptied and the transaction
 * committed, while an exception escaping the read rolls the whole import back.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.xml;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.SQLiteHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.XMLParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlParser.class);

    public static final String WHERE_ID = "_id=?";
    private SQLiteDatabase db;

    /**
     * Counter for RETURN_REASON ids, kept per parser instance, so the first row inserted gets id
     * 1.
     */
    private int returnReasonCounter;

    /**
     * Entities with table-specific handling in the switch of processPairs.
     */
    private final Set<String> entities = new HashSet<>(Arrays
            .asList("LICENSE_FILE", "FXUSERS", "MODUL_RIGHTS", "BM_ALLS", "RETURN_REASON", "SETTINGS", "ABT_RIGHTS", "PV_DBS","PRUEFANLASS"));

    /**
     * Entities inserted as read into the table named by dropping their last 'S', with no key
     * mapping.
     */
    private final Set<String> entitiesWithoutId = new HashSet<>(Arrays
            .asList("ZUSATZ_TABLES", "ZUSATZ_FIELDS", "PRS_MATS", "PRS_PWS", "PRS_GGUSS", "PRS_ZWSS", "PRS_AS_PS", "PRS_AS_FS",
                    "PRS_AS_KS", "PRS_AS_TS", "PRS_SWS", "PRS_FLS", "PRS_HYS", "PRS_LWSS", "PRS_FPS", "PRS_FUGES", "PRS_FMES", "PRS_TELES", "PRS_DRUS", "PRS_PCS",
                    "PRS_BSS", "PRS_EMS", "PRS_FGEDS", "PRS_AS_MS", "PRS_AS_FGS", "PRS_MTS", "PRS_AS_SS", "PRS_HSS","PLAUSIBS","PRS_WAS"));

    /**
     * Entities whose LFD_NR becomes _id, stored in the table named by dropping their last 'S'.
     */
    private final Set<String> entitiesWithLfdNr = new HashSet<>(Arrays.
            asList("PR_MODULS", "PR_ARTS", "PR_TYPS", "BM_STO1S", "BM_STO2S", "BM_STO3S", "BM_STO4S",
                    "BM_STO5S", "BM_STO6S", "BM_STO7S", "PR_STAMMS", "PRSWARTS", "MANGELS", "PR_WARTS", "PR_PGNDS", "PRVWARTS",
                    "PRVWERTES", "BM_WERTES", "BM_TEILES", "BM_DIENSS", "MENUDBS", "PRVTEILES", "PRVDIENSS", "MAT_SETS", "MAT_SET_ERBENS", "PRS_SETS"
                    , "BT_LAS", "KKSTAMMS", "KKLAGERS", "BM_STO_SOLLS", "PR_PRUFS","PR_WERTES","MENUORTS", "MENULDBS", "PV_ABTS", "PV_GRUPPS",
                    "PV_UNTSUS", "PV_AUSBS", "PRP_SETS", "ADR_STAS", "PV_DN_STS", "PV_DN_GRS","PV_FSCHES", "PV_ABZNAS",
                    "PV_AUSWS", "MENUGDBS","PLAUSIBNEUS","BT_BESTELLS","BT_BESTELLPOSS" ));

    /**
     * Entities whose LFD_NR becomes _id, stored in a table named exactly like the tag.
     */
    private final Set<String> entitiesWithLfdNrWithoutS = new HashSet<>(Arrays
            .asList("BM_ERBENS", "AUFTRAGNS", "AUFTRAGN_TEILES", "BELADEL_EINST", "PR_PRUFSIGN"));

    public XmlParser(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Wraps every failure in XmlParsingException with a short message. Because the last catch
     * takes any Exception, an API version failure from the stream parse also surfaces here as
     * "Error parsing file".
     */
    public boolean parse(File file) throws XmlParsingException, ApiVersionException {
        try {
            return parse(new BufferedInputStream(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            throw new XmlParsingException("File not found");
        } catch (XMLParseException e) {
            throw new XmlParsingException("Error creating xml parser");
        } catch (Exception e) {
            throw new XmlParsingException("Error parsing file");
        }
    }

    /**
     * Namespace processing is switched off, so tag names are matched exactly as written, including
     * any prefix.
     */
    public boolean parse(InputStream inputStream) throws
            XMLParseException, ApiVersionException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser mParser = factory.newPullParser();

            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            mParser.setInput(inputStream, "UTF-8");

            // All inserts and SYSTEM updates run in this one transaction. If readTag throws,
            // endTransaction runs without the success mark and nothing is kept.
            db.beginTransaction();
            try {
                // Reads until the closing download tag. The returned values hold only plain fields
                // at that level, such as LICENSE and API_VERSION, because nested entities are
                // written to the database rather than returned.
                ContentValues data = readTag(mParser, "download");
                setLicense(data.getAsString("LICENSE"));
                // Pending local changes are cleared only after the full download has been read.
                db.delete("CHANGELOG", "", null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (XmlPullParserException xmlException) {
            throw new XMLParseException(xmlException.getMessage());
        } catch (IOException io) {
            throw new XMLParseException(io.getMessage());
        }
    }

    /**
     * Advances past the current start tag, then loops until the end tag with the given name. A
     * plain start tag records its name so the next non-whitespace text is stored under it, and a
     * later text for the same name overwrites the earlier one. An entity start tag recurses, and
     * the child's values reach processPairs together with this level's values collected so far. A
     * parent field such as PKUSER must therefore precede its nested rights entities, and children
     * are written before their parent record.
     */
    private ContentValues readTag(XmlPullParser mParser, String tag)
            throws XmlPullParserException, IOException, ApiVersionException {
        ContentValues values = new ContentValues();
        String currentTag = "";
        mParser.next();
        int eventType = mParser.getEventType();
        while (!(eventType == XmlPullParser.END_TAG && mParser.getName().equals(tag))) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String field = mParser.getName();
                    // API_VERSION must already have been read at this level when PR_MODULS begins,
                    // and the check repeats for every PR_MODULS tag.
                    if ("PR_MODULS".equals(field)){
                        // the API version is sent before the first PR_MODULS entity
                        checkApiVersion(values);
                    }
                    if (isEntity(field)) {
                        ContentValues content = readTag(mParser, field);
                        // The parent's values are only read by processPairs; the child's fields
                        // are not merged into them.
                        processPairs(field, content, values);
                        break;
                    } else {
                        currentTag = mParser.getName();
                        break;
                    }
                case XmlPullParser.TEXT:
                    // Whitespace-only text between tags is ignored instead of overwriting the last
                    // field.
                    if (!mParser.isWhitespace()) {
                        values.put(currentTag, mParser.getText());
                        break;
                    }
            }
            eventType = mParser.next();
        }
        return values;
    }

    /**
     * Rejects a missing value and any version below 4: "3" throws, while "4" or higher passes.
     */
    private static void checkApiVersion(ContentValues apiVersion) throws ApiVersionException {
        Integer version = apiVersion.getAsInteger("API_VERSION");
        if(version == null || version < 4){
            throw new ApiVersionException(version);
        }
    }

    public boolean isEntity(String name) {
        return entities.contains(name) || entitiesWithLfdNr.contains(name) || entitiesWithoutId.contains(name)
                || entitiesWithLfdNrWithoutS.contains(name);
    }

    /**
     * Chooses the target table by set. For example, "PR_MODULS" goes to "PR_MODUL" with LFD_NR as
     * _id, "PRS_MATS" goes to "PRS_MAT" unchanged, and "AUFTRAGNS" keeps its full name. All other
     * names go to the switch, which has no default, so an unlisted name writes nothing.
     */
    public void processPairs(String entity, ContentValues content, ContentValues parentValues) {
        String noS = removeLastLetterS(entity);
        if (entitiesWithoutId.contains(entity)) {
            processPairWithoutId(noS, content);
        } else if (entitiesWithLfdNr.contains(entity)) {
            processPairWithId(noS, content);
        } else if (entitiesWithLfdNrWithoutS.contains(entity)) {
            processPairWithId(entity, content);
        } else {
            switch (entity) {
                // License-file fields only update the SYSTEM row; no row is inserted for this
                // entity.
                case "LICENSE_FILE":
                    setVersion(content);
                    setPlaceLevels(content);
                    setMandants(content);
                    setFwk(content);
                    break;
                case "FXUSERS":
                    // PKUSER becomes the FXUSER key. The nested rights rows were already inserted
                    // while this record was being read.
                    replace(content, "PKUSER", "_id");
                    insertOrThrow("FXUSER", content);
                    break;
                case "MODUL_RIGHTS":
                    // Rights rows take the user key from the enclosing FXUSERS values, which still
                    // hold PKUSER because the parent's key rename runs only after its children are
                    // processed.
                    content.put("PKUSER", (String) parentValues.get("PKUSER"));
                    insertOrThrow("MODUL_RIGHTS", content);
                    break;
                case "BM_ALLS":
                    replace(content, "BM_NR", "_id");
                    insertOrThrow("BM_ALL", content);
                    break;
                case "RETURN_REASON":
                    // Return reasons carry no key in the document, so ids are assigned
                    // sequentially in arrival order.
                    content.put("_id",++returnReasonCounter);
                    insertOrThrow("RETURN_REASON",content);
                    break;
                case "SETTINGS":
                    setSettings(content);
                    break;
                case "ABT_RIGHTS":
                    content.put("PKUSER", (String) parentValues.get("PKUSER"));
                    insertOrThrow("ABT_RIGHTS", content);
                    break;
                case "PV_DBS":
                    replace(content,"PV_LFD_NR","_id");
                    insertOrThrow("PV_DB", content);
                    break;
                case "PRUEFANLASS":
                    insertOrThrow("PRUEFANLASS", content);
            }
        }
    }

    private void processPairWithoutId(String noS, ContentValues content) {
        insertOrThrow(noS, content);
    }

    private void processPairWithId(String table, ContentValues content) {
        replace(content, "LFD_NR", "_id");
        insertOrThrow(table, content);
    }

    /**
     * SQLite insert failures are logged and skipped, so the import continues and the transaction
     * still commits the other rows.
     */
    private void insertOrThrow(String tabe, ContentValues values){
        try {
            db.insertOrThrow(tabe, null, values);
        } catch (SQLiteException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Removes the last 'S' wherever it stands, not only at the end: "BT_BESTELLPOSS" becomes
     * "BT_BESTELLPOS". A name without 'S' is returned unchanged.
     */
    private String removeLastLetterS(String tag) {
        String result = tag;
        int i = tag.lastIndexOf('S');
        if (i != -1) {
            result = tag.substring(0, i) + tag.substring(i + 1);
        }
        return result;
    }

    /**
     * Moves a value to a new key as a Long, so PKUSER "12" becomes _id 12. A missing or
     * non-numeric source leaves the target null.
     */
    private void replace(ContentValues content, String from, String to) {
        content.put(to, content.getAsLong(from));
        content.remove(from);
    }

    /**
     * Each SYSTEM setter updates only the row with _id 0; if that row does not exist, the update
     * changes nothing.
     */
    private void setLicense(String value) {
        ContentValues data = new ContentValues();
        data.put("LICENSE", value);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setVersion(ContentValues content) {
        String version = (String) content.get("PACKET");
        ContentValues data = new ContentValues();
        data.put("VERSION", version);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setPlaceLevels(ContentValues content) {
        String levels = (String) content.get("STOLEVELS");
        ContentValues data = new ContentValues();
        data.put("STOLEVELS", levels);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setMandants(ContentValues content) {
        String mandants = (String) content.get("MANDANTS");
        ContentValues data = new ContentValues();
        data.put("MANDANTS", mandants);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setFwk(ContentValues content) {
        String fwk = (String) content.get("FWK");
        ContentValues data = new ContentValues();
        data.put("FWK", fwk);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    /**
     * Each group issues its own update to the SYSTEM row. Absent fields are written as null unless
     * a setter substitutes a default or skips the update.
     */
    private void setSettings(ContentValues content) {
        setUseRFID(content);
        setRenameRuckgabe(content);
        setDiscardSettings(content);
        setUnknownPlace(content);
        setNegativeCounts(content);
        setPersonsSettings(content);
        setAddMangelSettings(content);
        setLogo(content);
        setChargeSettings(content);
        setIntervalsSettings(content);
        setDeliverySettings(content);
        setDefectKmRequired(content);
    }

    private void setLogo(ContentValues content) {
        ContentValues data = new ContentValues();
        String logo = (String) content.get("LOGO");
        data.put("LOGO", logo);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setUseRFID(ContentValues content) {
        String rfid = (String) content.get("USE_RFID_EDIT");
        ContentValues data = new ContentValues();
        // Stored in lower case, and a missing value is written as null.
        data.put("USE_RFID_EDIT", rfid == null ? null : rfid.toLowerCase());
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setRenameRuckgabe(ContentValues content) {
        ContentValues data = new ContentValues();
        addBooleanSettings("RENAME_RUECKGABE", data, content);

        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setDiscardSettings(ContentValues content) {
        ContentValues data = new ContentValues();
        String prefix = (String) content.get("AUSMUST_PREFIX");
        // A missing prefix is stored as an empty string rather than null.
        data.put("AUSMUST_PREFIX", prefix == null ? "" : prefix);
        addBooleanSettings("AUSMUST_PREFIX_IDENT", data, content);
        addBooleanSettings("AUSMUST_PREFIX_BARCODE", data, content);
        addBooleanSettings("AUSMUST_PREFIX_RFID", data, content);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setUnknownPlace(ContentValues content) {

        ContentValues data = new ContentValues();
        String soMissing = (String) content.get("SO_MISSING");
        data.put("SO_MISSING", soMissing);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setNegativeCounts(ContentValues content) {

        ContentValues data = new ContentValues();
        addBooleanSettings("ET_NEGATIV_BUCHEN", data, content);
        addBooleanSettings("MET_NEGATIV_BUCHEN", data, content);
        addBooleanSettings("KK_NEGATIV_BUCHEN", data, content);
        addBooleanSettings("ET_PRUEFUNG_BUCHEN", data, content);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setPersonsSettings(ContentValues content) {

        ContentValues data = new ContentValues();
        addBooleanSettings("PV_TAB_AUSBILDUNGEN", data, content);
        addBooleanSettings("PV_QUALI_ANMDAT", data, content);
        addBooleanSettings("PV_SYNC", data, content);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setAddMangelSettings(ContentValues content) {

        ContentValues data = new ContentValues();
        addBooleanSettings("PV_CAN_ADD_MANGEL", data, content);
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setChargeSettings(ContentValues content) {

        ContentValues data = new ContentValues();
        data.put("ET_MARK_CHARGE_ABLAUF", (String) content.get("ET_MARK_CHARGE_ABLAUF"));
        data.put("MET_MARK_CHARGE_ABLAUF", (String) content.get("MET_MARK_CHARGE_ABLAUF"));
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    private void setIntervalsSettings(ContentValues content) {

        ContentValues data = new ContentValues();
        data.put("INTERVAL_VORLAUFZEIT", (String) content.get("INTERVAL_VORLAUFZEIT"));
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    /**
     * Stores the text "true" only when the field is exactly "1"; "0", "true", an empty value or a
     * missing one all give "false".
     */
    private void addBooleanSettings(String fieldName, ContentValues data, ContentValues content) {
        data.put(fieldName, String.valueOf(((String) content.get(fieldName)) != null &&
                ((String) content.get(fieldName)).equals("1")));
    }

    private void setDeliverySettings(ContentValues content) {

        ContentValues data = new ContentValues();
        data.put("MWST_SATZ", (String) content.get("MWST_SATZ"));
        data.put("MWST_KURZEL", (String) content.get("MWST_KURZEL"));
        data.put("MWST_INKLUSIVE", (String) content.get("MWST_INKLUSIVE"));
        db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
    }

    /**
     * Unlike the other setters, a missing value leaves the stored setting untouched.
     */
    private void setDefectKmRequired(ContentValues content) {

        ContentValues data = new ContentValues();
        String value = (String) content.get("MANGEL_KM_MUST");
        if (value != null) {
            data.put("MANGEL_KM_MUST", value.toLowerCase());
            db.update("SYSTEM", data, WHERE_ID, new String[]{"0"});
        }
    }

    /**
     * Takes a new writable handle from the helper only when the current one is closed; an open
     * handle is kept.
     */
    public void openDb(SQLiteHelper openHelper) {
        if(!db.isOpen()) {
            db = openHelper.getWritableDatabase();
        }
    }
}
