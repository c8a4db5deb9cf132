/*
 * Describes one queued change record as plain mutable fields: who made it, when, on which table
 * and named row, what kind of change, its payload as JSON text and the upload it belongs to.
 * Unlike several sibling records, the class is not Serializable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

/**
 * A pending change in CHANGELOG. changeType holds ChangeType.toString(); parentId is -1 for a
 * main-table entry. changeXML is only read by the old XML upload (xml/XmlCreator); nothing fills it.
 */
public class ChangeLog {

    /**
     * The entry's own key, distinct from userId and from parentId.
     */
    private int id;
    private int userId;
    private int parentId;
    /**
     * Stored as a String rather than as the ChangeType enum, so this class accepts any text and
     * does not check it against the enum's values.
     */
    private String changeType;
    /**
     * Text in whatever format the writer used; it is not parsed here.
     */
    private String datetime;
    private String table;
    private String name;
    /**
     * The change payload as JSON text.
     */
    private String changeJSON;
    /**
     * Has a getter but no setter.
     */
    private String changeXML;
    /**
     * A primitive boolean, so it reads false until it is set.
     */
    private boolean person;
    /**
     * An int, so it reads 0 until it is set.
     */
    private int uploadId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChangeJSON() {
        return changeJSON;
    }

    public void setChangeJSON(String changeJSON) {
        this.changeJSON = changeJSON;
    }

    public String getChangeXML() {
        return changeXML;
    }

    public boolean isPerson() {
        return person;
    }

    public void setPerson(boolean person) {
        this.person = person;
    }

    public int getUploadId() {
        return uploadId;
    }

    public void setUploadId(int uploadId) {
        this.uploadId = uploadId;
    }
}
