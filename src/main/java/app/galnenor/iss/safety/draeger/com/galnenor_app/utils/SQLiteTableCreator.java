/*
 * Builds a SQLite CREATE TABLE statement. Each column method appends a "name TYPE" definition in
 * call order and returns the builder for chaining, and getSQL joins the definitions with commas
 * inside parentheses after the table name.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder style way to create a table sql statement
 */
public class SQLiteTableCreator {

    private final String tableName;
    private final List<String> fields;

    public SQLiteTableCreator(String tableName) {
        this.tableName = tableName;
        this.fields = new ArrayList<>();
    }

    public SQLiteTableCreator integerPK(String name) {
        fields.add(name + " INTEGER PRIMARY KEY");
        return this;
    }

    public SQLiteTableCreator integerAutoPK(String name) {
        fields.add(name + " INTEGER PRIMARY KEY AUTOINCREMENT");
        return this;
    }

    public SQLiteTableCreator integer(String name) {
        fields.add(name + " INTEGER");
        return this;
    }

    /**
     * SQLite has no STRING type; under its affinity rules such a column gets NUMERIC affinity,
     * unlike TEXT.
     */
    public SQLiteTableCreator string(String name) {
        fields.add(name + " STRING");
        return this;
    }

    public SQLiteTableCreator uniqueString(String name) {
        fields.add(name + " STRING UNIQUE");
        return this;
    }

    public SQLiteTableCreator text(String name) {
        fields.add(name + " TEXT");
        return this;
    }

    public SQLiteTableCreator real(String name) {
        fields.add(name + " REAL");
        return this;
    }

    public SQLiteTableCreator blob(String name) {
        fields.add(name + " BLOB");
        return this;
    }

    /**
     * For example, new SQLiteTableCreator("t").integerAutoPK("id").text("name") gives "CREATE
     * TABLE t(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);". With no columns the result is
     * "CREATE TABLE t();". Names are inserted unquoted.
     */
    public String getSQL() {
        StringBuilder sb = new StringBuilder("CREATE TABLE " + tableName + "(");
        String delim = "";
        for(String f : fields) {
            sb.append(delim).append(f);
            delim = ", ";
        }
        sb.append(");");
        return sb.toString();
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the internal list itself, so any changes to it show up in later getSQL output.
     */
    public List<String> getFields() {
        return fields;
    }
}
