/*
 * Maps rows of the LAUFKARTE_STAMM table in the local SQLite database to and from LaufkarteDevice
 * objects. Rows are written in two ways. A LaufkarteDevice is copied field by field. A Device is
 * copied under a given Laufkarte number, with its boolean checks stored as 1 or 0. Reads first
 * fill the flat fields through rowIntoObject, then rowIntoObjectPlusTypPlusPlace builds one place
 * object for each of the seven id and name column pairs. Every query aliases the table as "ls",
 * and each cursor is closed before the result is returned.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DAO where the {@link LaufkarteDevice} POJO is managed. This POJO will hold the information of
 * the device, the place where the device is located and the type of the device.
 */
public class LaufkarteDeviceDAO extends GenericDAO implements AbstractDAO<LaufkarteDevice> {

    /**
     * Table name for every read and write; queries append " ls" so the prefixed names in COLUMNS
     * resolve.
     */
    public static final String TABLE = "LAUFKARTE_STAMM";

    /**
     * The "ls." prefix matters because findByLaufkarte joins PR_STAMM, which also has an _id
     * column. The row readers still look columns up by bare names such as "_id".
     */
    protected static final String[] COLUMNS = {"ls._id", "ls.PR_STAMM",
            "ls.LAUFKARTE",
            "ls.FINISHED",
            "ls.TYP",
            "ls.STANDORTNR",
            "ls.STANDORTB",
            "ls.STANDORT2",
            "ls.STANDORT2B",
            "ls.STANDORT3",
            "ls.STANDORT3B",
            "ls.STANDORT4",
            "ls.STANDORT4B",
            "ls.STANDORT5",
            "ls.STANDORT5B",
            "ls.STANDORT6",
            "ls.STANDORT6B",
            "ls.STANDORT7",
            "ls.STANDORT7B",
            "ls.AUSGEMUST",
            "ls.WRONG_INTERVAL",
            "ls.IS_WARNING",
            "ls.FUNKTION",
            "ls.BARCODE",
            "ls.GERAETENR",
            "ls.KENNZEICHEN",
            "ls.RFID",
            "ls.UNRESOLVED_MANGELS",
            "ls.TYP_NAME"
    };

    public LaufkarteDeviceDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    /**
     * Copies every stored field, _id included (taken from getLfdNr). Insert therefore keeps the
     * caller's id, and update rewrites the whole row. Each place level fills an id column
     * (STANDORTNR, then STANDORT2 to STANDORT7) and a name column ending in B.
     */
    private ContentValues loadContentValues(LaufkarteDevice laufkarteDevice)
    {
        ContentValues values = new ContentValues();
        values.put("_id", laufkarteDevice.getLfdNr());
        values.put("PR_STAMM", laufkarteDevice.getDeviceId());
        values.put("LAUFKARTE", laufkarteDevice.getLaufkarte());
        values.put("FINISHED", laufkarteDevice.getFinished());
        values.put("TYP", laufkarteDevice.getTypeId());
        values.put("STANDORTB", laufkarteDevice.getPlace1Name());
        values.put("STANDORTNR", laufkarteDevice.getPlace1Id());
        values.put("STANDORT2B", laufkarteDevice.getPlace2Name());
        values.put("STANDORT2", laufkarteDevice.getPlace2Id());
        values.put("STANDORT3B", laufkarteDevice.getPlace3Name());
        values.put("STANDORT3", laufkarteDevice.getPlace3Id());
        values.put("STANDORT4B", laufkarteDevice.getPlace4Name());
        values.put("STANDORT4", laufkarteDevice.getPlace4Id());
        values.put("STANDORT5B", laufkarteDevice.getPlace5Name());
        values.put("STANDORT5", laufkarteDevice.getPlace5Id());
        values.put("STANDORT6B", laufkarteDevice.getPlace6Name());
        values.put("STANDORT6", laufkarteDevice.getPlace6Id());
        values.put("STANDORT7B", laufkarteDevice.getPlace7Name());
        values.put("STANDORT7", laufkarteDevice.getPlace7Id());
        values.put("AUSGEMUST", laufkarteDevice.getAusgemust());
        values.put("WRONG_INTERVAL", laufkarteDevice.getWrongInterval());
        values.put("IS_WARNING", laufkarteDevice.getIsWarning());
        values.put("FUNKTION", laufkarteDevice.getFunktion());
        values.put("BARCODE", laufkarteDevice.getBarcode());
        values.put("GERAETENR", laufkarteDevice.getGeraeteNr());
        values.put("KENNZEICHEN", laufkarteDevice.getKennzeichen());
        values.put("RFID", laufkarteDevice.getRfid());
        values.put("UNRESOLVED_MANGELS",laufkarteDevice.getUnresolvedMangels());
        values.put("TYP_NAME",laufkarteDevice.getTypName());
        return values;
    }

    /**
     * Fills both _id and PR_STAMM from the device's lfdNr, so the row id equals the device id.
     * laufkarteNr becomes the LAUFKARTE value, which findByLaufkarte later matches against the
     * logged user id.
     */
    private ContentValues loadContentValues(Device laufkarteDevice, int laufkarteNr)
    {
        ContentValues values = new ContentValues();
        values.put("_id", laufkarteDevice.getLfdNr());
        values.put("PR_STAMM", laufkarteDevice.getLfdNr());
        values.put("LAUFKARTE", laufkarteNr);
        values.put("TYP", laufkarteDevice.getTypId());
        values.put("STANDORTB", laufkarteDevice.getPlace1Name());
        values.put("STANDORTNR", laufkarteDevice.getPlace1Id());
        values.put("STANDORT2B", laufkarteDevice.getPlace2Name());
        values.put("STANDORT2", laufkarteDevice.getPlace2Id());
        values.put("STANDORT3B", laufkarteDevice.getPlace3Name());
        values.put("STANDORT3", laufkarteDevice.getPlace3Id());
        values.put("STANDORT4B", laufkarteDevice.getPlace4Name());
        values.put("STANDORT4", laufkarteDevice.getPlace4Id());
        values.put("STANDORT5B", laufkarteDevice.getPlace5Name());
        values.put("STANDORT5", laufkarteDevice.getPlace5Id());
        values.put("STANDORT6B", laufkarteDevice.getPlace6Name());
        values.put("STANDORT6", laufkarteDevice.getPlace6Id());
        values.put("STANDORT7B", laufkarteDevice.getPlace7Name());
        values.put("STANDORT7", laufkarteDevice.getPlace7Id());
        values.put("AUSGEMUST", laufkarteDevice.getAusgemust());
        // The booleans are stored as ints because rowIntoObject reads them back with getInt; for
        // example, isWarning() true is stored as IS_WARNING = 1.
        values.put("WRONG_INTERVAL", laufkarteDevice.showIntervalIcon() ? 1:0);
        values.put("IS_WARNING", laufkarteDevice.isWarning() ? 1:0);
        values.put("FUNKTION", laufkarteDevice.getFunktion());
        values.put("BARCODE", laufkarteDevice.getBarcode());
        values.put("GERAETENR", laufkarteDevice.getGeraetenr());
        values.put("KENNZEICHEN", laufkarteDevice.getKennzeichen());
        values.put("RFID", laufkarteDevice.getRFID());
        values.put("UNRESOLVED_MANGELS",laufkarteDevice.isDeviceFunctionalWithNonDoneMangels()?1:0);
        // getTyp() must not return null here, or the call to getBezeich throws a
        // NullPointerException.
        values.put("TYP_NAME",laufkarteDevice.getTyp().getBezeich());
        return values;
    }


    @Override
    public void insert(LaufkarteDevice laufkarteDevice) {

        ContentValues values = loadContentValues(laufkarteDevice);
        insertWithErrorLog(TABLE, null, values );

    }

    /**
     * Stores a Device as a row of the Laufkarte laufkarteNr, using the Device variant of
     * loadContentValues.
     */
    public void insert( Device laufkarteDevice ,int laufkarteNr) {

        ContentValues values = loadContentValues(laufkarteDevice,laufkarteNr);
        insertWithErrorLog(TABLE, null, values );

    }


    @Override
    public void update(LaufkarteDevice laufkarteDevice) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = loadContentValues(laufkarteDevice);
        // Matches the row by the object's lfdNr. Since the values also hold _id, the id is
        // rewritten with the same number. If no row matches, nothing changes, and the count
        // returned by update is ignored.
        db.update(TABLE,values,"_id = ?",new String[]{Integer.toString(laufkarteDevice.getLfdNr())});
    }

    @Override
    public void delete(int laufkarteDeviceID) {
        String where = "_id = ?";
        // Removes at most the row whose _id equals the argument; an id with no row changes
        // nothing.
        sqLiteHelper.getWritableDatabase().delete(TABLE,where,new String[]{String.valueOf(laufkarteDeviceID)});
    }

    public void deleteAll(){
        // A null where clause makes SQLiteDatabase.delete remove every row in the table.
        sqLiteHelper.getWritableDatabase().delete(TABLE,null,null);
    }

    /**
     * Fills the POJO with the row's values and adds the place objects (ID and name) of all seven
     * place levels, so the information can be shown properly in the UI.
     */
    private LaufkarteDevice rowIntoObjectPlusTypPlusPlace(Cursor cursor){
        // The flat fields, place ids included, come first. The blocks below then read the same id
        // columns again, together with the name columns, to build the place objects.
        LaufkarteDevice device = rowIntoObject(cursor);

        //creating and filling place objects
        Place1 place1 = new Place1();
        // Each place level reads its id column and its B name column. The name goes both into the
        // place object and into the device's matching placeName field, which rowIntoObject does
        // not set.
        place1.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        place1.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORTB")));
        device.setPlace1Name(cursor.getString(cursor.getColumnIndex("STANDORTB")));
        device.setPlace1(place1);

        Place2 place2 = new Place2();
        place2.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        place2.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT2B")));
        device.setPlace2Name(cursor.getString(cursor.getColumnIndex("STANDORT2B")));
        device.setPlace2(place2);

        Place3 place3 = new Place3();
        place3.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        place3.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT3B")));
        device.setPlace3Name(cursor.getString(cursor.getColumnIndex("STANDORT3B")));
        device.setPlace3(place3);

        Place4 place4 = new Place4();
        place4.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        place4.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT4B")));
        device.setPlace4Name(cursor.getString(cursor.getColumnIndex("STANDORT4B")));
        device.setPlace4(place4);

        Place5 place5 = new Place5();
        place5.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        place5.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT5B")));
        device.setPlace5Name(cursor.getString(cursor.getColumnIndex("STANDORT5B")));
        device.setPlace5(place5);

        Place6 place6 = new Place6();
        place6.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        place6.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT6B")));
        device.setPlace6Name(cursor.getString(cursor.getColumnIndex("STANDORT6B")));
        device.setPlace6(place6);

        Place7 place7 = new Place7();
        place7.setLfdNr(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
        place7.setBezeich(cursor.getString(cursor.getColumnIndex("STANDORT7B")));
        device.setPlace7Name(cursor.getString(cursor.getColumnIndex("STANDORT7B")));
        device.setPlace7(place7);

        return device;
    }

    @Override
    public LaufkarteDevice find(int id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String selection = "_id = ? ";
        // The alias "ls" is needed because COLUMNS is prefixed. The result stays null when no row
        // has this id, and only the first row is read.
        Cursor cursor = db.query(TABLE+" ls", COLUMNS, selection, new String[]{Integer.toString(id)}, null, null, null);
        LaufkarteDevice laufkarteDevice = null;
        if(cursor.moveToFirst()) {
            laufkarteDevice = rowIntoObjectPlusTypPlusPlace(cursor);
        }
        cursor.close();
        return laufkarteDevice;
    }

    @Override
    public List<LaufkarteDevice> findAll() {
        return Collections.emptyList();
    }

    @Override
    public LaufkarteDevice findByBarcode(String barcode) {
        return null;
    }

    /**
     * Finds all the {@link LaufkarteDevice}s of the Laufkarte of the logged user.
     */
    public List<LaufkarteDevice> findByLaufkarte(){
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String selection = "LAUFKARTE = ? ";
        // The join keeps only rows whose PR_STAMM value has a matching _id in PR_STAMM. LAUFKARTE
        // is compared with the logged user id cast to int; for example, user id 42 becomes the
        // argument "42".
        Cursor cursor = db.query(TABLE+" ls JOIN PR_STAMM d ON (d._id = ls.PR_STAMM)", COLUMNS, selection, new String[]{Integer.toString((int)galnenorApp.getSystemInfo().getLoggedUserId())}, null, null, null);
        List<LaufkarteDevice> list = new ArrayList<LaufkarteDevice>();
        while(cursor.moveToNext()) {
            LaufkarteDevice laufkarteDevice = rowIntoObjectPlusTypPlusPlace(cursor);
            list.add(laufkarteDevice);
        }
        cursor.close();
        return list;
    }


    //Search the according devices
    public List<LaufkarteDevice> searchByBarcodeOrGeraeteNrOrKennzeichen( String toBeSearched ) {
        String selection  = null;
        String []selectionArgs = null;
        // The trailing % makes this a prefix search: "AB1" matches "AB12" but not "XAB1". The same
        // pattern is bound to each placeholder.
        toBeSearched += "%";
        // Boolean.TRUE.equals treats a null setting the same as false, so RFID is searched only
        // when the setting is exactly true.
        if(Boolean.TRUE.equals(galnenorApp.getSystemInfo().getUseRFID())){
            //there is a list of selectionsArgs, one for each question mark in selection
            selectionArgs = new String[]{toBeSearched,toBeSearched,toBeSearched, toBeSearched };
            selection = "BARCODE LIKE ? OR GERAETENR LIKE ? OR KENNZEICHEN LIKE ? OR RFID LIKE ?";
        } else {
            //there is a list of selectionsArgs, one for each question mark in selection
            selectionArgs = new String[]{toBeSearched,toBeSearched, toBeSearched};
            selection = "BARCODE LIKE ? OR GERAETENR LIKE ? OR KENNZEICHEN LIKE ?";
        }

        // No join and no Laufkarte filter here, so matching rows of any Laufkarte are returned.
        // The last null is the limit argument.
        Cursor cursor = sqLiteHelper.getReadableDatabase().query(TABLE+" ls", COLUMNS, selection, selectionArgs, null, null, null,null);
        List<LaufkarteDevice> list = new ArrayList<LaufkarteDevice>();
        while(cursor.moveToNext()) {
            LaufkarteDevice laufkarteDevice = rowIntoObjectPlusTypPlusPlace(cursor);
            list.add(laufkarteDevice);
        }
        cursor.close();
        return  list;
    }


    /**
     * Reads the flat columns by bare name. AUSGEMUST is read as a string, and the flag columns are
     * read as ints. Place objects and place names are left to rowIntoObjectPlusTypPlusPlace.
     */
    private LaufkarteDevice rowIntoObject(Cursor cursor)
    {
        LaufkarteDevice laufkarteDevice = new LaufkarteDevice();
        laufkarteDevice.setLfdNr(cursor.getInt(cursor.getColumnIndex("_id")));
        laufkarteDevice.setDeviceId(cursor.getInt(cursor.getColumnIndex("PR_STAMM")));
        laufkarteDevice.setLaufkarte(cursor.getInt(cursor.getColumnIndex("LAUFKARTE")));
        laufkarteDevice.setFinished(cursor.getInt(cursor.getColumnIndex("FINISHED")));
        laufkarteDevice.setTypeId(cursor.getInt(cursor.getColumnIndex("TYP")));
        laufkarteDevice.setPlace1Id(cursor.getInt(cursor.getColumnIndex("STANDORTNR")));
        laufkarteDevice.setPlace2Id(cursor.getInt(cursor.getColumnIndex("STANDORT2")));
        laufkarteDevice.setPlace3Id(cursor.getInt(cursor.getColumnIndex("STANDORT3")));
        laufkarteDevice.setPlace4Id(cursor.getInt(cursor.getColumnIndex("STANDORT4")));
        laufkarteDevice.setPlace5Id(cursor.getInt(cursor.getColumnIndex("STANDORT5")));
        laufkarteDevice.setPlace6Id(cursor.getInt(cursor.getColumnIndex("STANDORT6")));
        laufkarteDevice.setPlace7Id(cursor.getInt(cursor.getColumnIndex("STANDORT7")));
        laufkarteDevice.setAusgemust(cursor.getString(cursor.getColumnIndex("AUSGEMUST")));
        laufkarteDevice.setWrongInterval(cursor.getInt(cursor.getColumnIndex("WRONG_INTERVAL")));
        laufkarteDevice.setIsWarning(cursor.getInt(cursor.getColumnIndex("IS_WARNING")));
        laufkarteDevice.setFunktion(cursor.getInt(cursor.getColumnIndex("FUNKTION")));
        laufkarteDevice.setBarcode(cursor.getString(cursor.getColumnIndex("BARCODE")));
        laufkarteDevice.setGeraeteNr(cursor.getString(cursor.getColumnIndex("GERAETENR")));
        laufkarteDevice.setKennzeichen(cursor.getString(cursor.getColumnIndex("KENNZEICHEN")));
        laufkarteDevice.setRfid(cursor.getString(cursor.getColumnIndex("RFID")));
        laufkarteDevice.setUnresolvedMangels(cursor.getInt(cursor.getColumnIndex("UNRESOLVED_MANGELS")));
        laufkarteDevice.setTypName(cursor.getString(cursor.getColumnIndex("TYP_NAME")));
        return laufkarteDevice;
    }
}
