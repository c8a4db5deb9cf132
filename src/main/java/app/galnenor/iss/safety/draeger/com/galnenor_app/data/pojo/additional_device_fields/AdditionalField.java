/*
 * Describes one extra-field definition: the table it belongs to, its column name, its caption, its
 * length and precision, a menu name and its AdditionalFieldType. The class has only plain getters
 * and setters and does no checking.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields;

/**
 * An extra field defined in ZUSATZ_FIELD for a table.
 */
public class AdditionalField {

    private String tableName;
    private String fieldName;
    private String caption;
    /**
     * length and precision are ints, so each reads 0 until it is set.
     */
    private int length;
    private int precision;
    private String menuName;
    /**
     * The field's type as an AdditionalFieldType value; it stays null until setType is called.
     */
    private AdditionalFieldType type;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public AdditionalFieldType getType() {
        return type;
    }

    public void setType(AdditionalFieldType type) {
        this.type = type;
    }
}
