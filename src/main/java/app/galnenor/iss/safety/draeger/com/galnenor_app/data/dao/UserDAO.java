/*
 * Reads user accounts from the FXUSER table. Users can be looked up by _id, by SCHNELL or by NAME,
 * and all users, the distinct organisations and the names can be listed. Every query that builds a
 * User selects the same ten columns that rowIntoObject reads. The insert, update and delete
 * methods leave the table unchanged.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserDAO extends GenericDAO implements AbstractDAO<User> {

    public static final String TABLE = "FXUSER";

    public UserDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public List<User> findAll() {
        List<User> users = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        // No ORDER BY, so users come back in whatever order SQLite returns.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT _id, KUERZEL, NAME, SCHNELL, PW, ENCRYPTION, ORGANISAT,AUSGABE_SO_UUID, PV_LFD_NR, LASTPWCHANGE FROM FXUSER", null);

        // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            User user = rowIntoObject(cursor);
            users.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        return users;
    }

    @Override
    public void update(User user) {
    }

    @Override
    public User find(int i) {
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE,
                new String[]{"_id", "KUERZEL", "NAME", "SCHNELL", "PW", "ENCRYPTION", "ORGANISAT", "AUSGABE_SO_UUID", "PV_LFD_NR", "LASTPWCHANGE"},
                "_id  = ?",
                new String[]{Integer.toString(i)},
                null, null, null);

        User user = null;
        if (cursor.moveToFirst()) {
            user = rowIntoObject(cursor);
        }
        cursor.close();

        return user;
    }

    @Override
    public void insert(User user) {
    }

    @Override
    public void delete(int i) {
    }

    @Override
    public User findByBarcode(String schnell) {
        return null;
    }

    /**
     * Returns the first user whose SCHNELL matches, or null; the getCount check keeps
     * rowIntoObject from reading an empty cursor after moveToFirst.
     */
    public User findBySchnell(String schnell) {
        User user = null;
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE, new String[]{"_id", "KUERZEL", "NAME", "SCHNELL", "PW", "ENCRYPTION", "ORGANISAT", "AUSGABE_SO_UUID", "PV_LFD_NR", "LASTPWCHANGE"}, "SCHNELL  = ?", new String[]{schnell}, null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            user = rowIntoObject(cursor);
        }
        cursor.close();

        return user;
    }

    public List<String> findAllOrganis(){

        List<String> organis = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        // DISTINCT keeps NULL as one row, and SQLite sorts NULL ahead of the other values in
        // ascending order.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT ORGANISAT FROM FXUSER ORDER BY ORGANISAT",null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            organis.add(addOrganis(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        // Removes every null entry, so a result of [null, "A", "B"] becomes ["A", "B"].
        organis.removeAll(Collections.singleton(null));

        return organis;
    }

    public List<String> findAllUserNames(){

        List<String> userNames = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        // Names are not made distinct here, so two users with the same NAME appear twice; _id is
        // selected but not read.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT _id, NAME FROM FXUSER ORDER BY NAME",null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            userNames.add(addUserName(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        userNames.removeAll(Collections.singleton(null));

        return userNames;
    }

    /**
     * Returns 0 when no user has this NAME, or the _id of the first matching row when several
     * share it.
     */
    public int findUserIdByName(String name){

        SQLiteDatabase sqLiteDatabase = sqLiteHelper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(TABLE, new String[]{"_id", "NAME"}, "NAME  = ?", new String[]{name}, null, null, null);

        cursor.moveToFirst();
        int id = 0;
        if (cursor.getCount() > 0) {
            id = getId(cursor);
        }
        cursor.close();

        return id;
    }

    /**
     * Reads every column by name, so any query feeding this must select all ten columns or
     * getColumnIndex returns -1.
     */
    private User rowIntoObject(Cursor cursor) {
        User user = new User();
        user.setPkUser(cursor.getInt(cursor.getColumnIndex("_id")));
        user.setKuerzel(cursor.getString(cursor.getColumnIndex("KUERZEL")));
        user.setName(cursor.getString(cursor.getColumnIndex("NAME")));
        user.setPassword(cursor.getString(cursor.getColumnIndex("PW")));
        user.setSchnell(cursor.getString(cursor.getColumnIndex("SCHNELL")));
        user.setEncryption(cursor.getInt(cursor.getColumnIndex("ENCRYPTION")));
        user.setOrganisat(cursor.getString(cursor.getColumnIndex("ORGANISAT")));
        user.setAusgabeUUID(cursor.getString(cursor.getColumnIndex("AUSGABE_SO_UUID")));
        user.setPvLfdNr(cursor.getInt(cursor.getColumnIndex("PV_LFD_NR")));
        user.setLastPwChange(cursor.getString(cursor.getColumnIndex("LASTPWCHANGE")));
        return user;
    }

    private int getId(Cursor cursor){
        return cursor.getInt(cursor.getColumnIndex("_id"));
    }

    private String addOrganis(Cursor cursor){
        return cursor.getString(cursor.getColumnIndex("ORGANISAT"));
    }
    private String addUserName(Cursor cursor){
        return cursor.getString(cursor.getColumnIndex("NAME"));
    }

}
