/*
 * Holds one signature image for a test, together with its modification stamp and the name of the
 * editor. The class is Serializable, so the image bytes are serialized with it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

/**
 * A test signature (PR_PRUFSIGN). parentId is the test's lfdNr.
 */
public class PrufSign implements Serializable {

    private int id;
    private int parentId;
    /**
     * The raw image bytes. The getter returns this same array rather than a copy.
     */
    private byte[] bild;
    /**
     * modiD and modiZ are kept as strings exactly as supplied.
     */
    private String modiD;
    private String modiZ;
    private String bearbaiter;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public byte[] getBild() {
        return bild;
    }

    public void setBild(byte[] bild) {
        this.bild = bild;
    }

    public String getModiD() {
        return modiD;
    }

    public void setModiD(String modiD) {
        this.modiD = modiD;
    }

    public String getModiZ() {
        return modiZ;
    }

    public void setModiZ(String modiZ) {
        this.modiZ = modiZ;
    }

    public String getBearbaiter() {
        return bearbaiter;
    }

    public void setBearbaiter(String bearbaiter) {
        this.bearbaiter = bearbaiter;
    }
}
