/*
 * Plain mutable holder for three integer keys, modul, art and typ, plus a table name. It has no
 * logic of its own, and the int fields stay 0 until their setters are called.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields;

public class AdditionalTable {
    private int modul;
    private int art;
    private  int typ;
    private String tableName;

    public int getModul() {
        return modul;
    }

    public void setModul(int modul) {
        this.modul = modul;
    }

    public int getArt() {
        return art;
    }

    public void setArt(int art) {
        this.art = art;
    }

    public int getTyp() {
        return typ;
    }

    public void setTyp(int typ) {
        this.typ = typ;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
