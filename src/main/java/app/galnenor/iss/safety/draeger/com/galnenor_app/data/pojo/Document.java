/*
 * Holds one stored file and its metadata: the parent table and row it belongs to, the file name, a
 * description, the raw bytes, and who stored it and when. The full constructor sets every field
 * except documentArt. The no-argument constructor leaves all fields at their defaults for the
 * setters to fill, but parentTable has no setter, so on that path it stays null. The class is
 * Serializable, so the byte array is serialized along with the object.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

/**
 * A file in DOKUMENTE. deviceId is PARENTLFD_NR and testId SUB_LFD_NR (0 for a device document).
 * No caller sets documentArt, so DOKUMENT_ART is stored as NULL.
 */
public class Document implements Serializable {

    /**
     * Both ids are ints, so unless set they read 0, the same value that marks a device document.
     */
    private int deviceId;
    private int testId;
    /**
     * Set only by the full constructor; no setter exists for it.
     */
    private String parentTable;
    private String fileName;
    private String description;
    /**
     * The getter and setter hand over this same array reference without copying it, so a caller
     * that changes the array also changes what this object holds.
     */
    private byte[] document;
    private String documentArt;
    private String user;
    /**
     * Date and time are kept as two separate strings, exactly as they were passed in.
     */
    private String date;
    private String time;

    public Document() {
    }

    /**
     * The parameter order differs from the field order: parentTable comes first, and user, date
     * and time come last.
     */
    public Document(String parentTable, int deviceId, int testId, String fileName, String description,
            byte[] document, String user, String date, String time) {
        this.parentTable = parentTable;
        this.deviceId = deviceId;
        this.testId = testId;
        this.fileName = fileName;
        this.description = description;
        this.document = document;
        this.user = user;
        this.date = date;
        this.time = time;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    public String getParentTable() {
        return parentTable;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public String getDocumentArt() {
        return documentArt;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
