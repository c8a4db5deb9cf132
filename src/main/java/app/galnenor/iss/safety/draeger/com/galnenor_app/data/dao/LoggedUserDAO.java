/*
 * Stores user names in LOGGED_USER and reads them back as LoggedUser objects holding an id and a
 * name. insertNonExistingUserName calls containsUsername, which scans the list from findAll,
 * before inserting. Repeated calls through that path with the same name therefore add it only
 * once. find, findByBarcode, update and delete do nothing or return null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LoggedUser;

import java.util.ArrayList;
import java.util.List;

public class LoggedUserDAO extends GenericDAO implements AbstractDAO<LoggedUser> {

    public static final String TABLE = "LOGGED_USER";

    public LoggedUserDAO(GalnenorApp galnenorApp) {
        super(galnenorApp);
    }

    @Override
    public LoggedUser find(int id) {
        return null;
    }

    @Override
    public List<LoggedUser> findAll() {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = { "_id" , "USERNAME" };
        String selection = "";
        String[] selectionArgs = {};
        // An empty selection with no arguments adds no WHERE clause, so every row is returned.
        Cursor cursor = db.query(TABLE, columns, selection, selectionArgs, null, null, null);
        List<LoggedUser> list = new ArrayList<>();
        while(cursor.moveToNext()){
            LoggedUser user = new LoggedUser(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("USERNAME")));
            list.add(user);
        }
        cursor.close();
        return list;
    }

    public List<LoggedUser> searchByName( String toBeSearched ) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        // Both sides are uppercased to make the search case-insensitive: "ma" becomes the pattern
        // "MA%", which matches "Max". toBeSearched must not be null.
        String selection = "upper(USERNAME) LIKE ?";
        toBeSearched = toBeSearched.toUpperCase();
        String[] selectionArgs = {toBeSearched+"%"};
        String[] columns = { "_id" , "USERNAME" };
        Cursor cursor = db.query(TABLE,columns,selection,selectionArgs,null,null,null);
        List<LoggedUser> list = new ArrayList<>();
        while(cursor.moveToNext()){
            LoggedUser user = new LoggedUser(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("USERNAME")));

            list.add(user);
        }
        cursor.close();
        return list;
    }

    @Override
    public LoggedUser findByBarcode(String barcode) {
        return null;
    }

    @Override
    public void insert(LoggedUser user) {
        ContentValues values = new ContentValues();
        // Only the user name is written.
        values.put("username", user.getUsername());
        insertWithErrorLog(TABLE, null, values );
    }

    @Override
    public void update(LoggedUser user) {

    }

    @Override
    public void delete(int id) {

    }

    public boolean containsUsername(String username){
        // A null name is never reported as contained. The comparison is exact and case-sensitive,
        // unlike searchByName.
        if( username == null ) return  false;
        for (LoggedUser loggedUser : findAll() ) {
            if(username.equals(loggedUser.getUsername())){
                return true;
            }
        }
        return false;
    }

    public void insertNonExistingUserName(String username){
        if(!containsUsername(username)){
            insert(new LoggedUser(username));
        }
    }
}
