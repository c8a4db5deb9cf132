/*
 * Serializable holder of four int keys and six String fields, each behind a plain getter and
 * setter with no checks. Being Serializable lets it travel in an Intent extra or a Bundle. It
 * declares no serialVersionUID, so the JVM derives one from the class shape, and changing the
 * fields changes that value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class PrsSet implements Serializable {
    
    /**
     * The int fields default to 0 and cannot be null; the String fields default to null.
     */
    private int lfdNr;
    private int matSet;
    private int prStammMaster;
    private int prStammClient;
    private String modiD;
    private String modiZ;
    private String bearbeiter;
    private String insertD;
    private String insertZ;
    private String insertBearbeiter;


    /**
     * Keeps every field at its default. Java serialization does not call this constructor when it
     * reads a Serializable object back.
     */
    public PrsSet() {

    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getMatSet() {
        return matSet;
    }

    public void setMatSet(int matSet) {
        this.matSet = matSet;
    }

    public int getPrStammMaster() {
        return prStammMaster;
    }

    public void setPrStammMaster(int prStammMaster) {
        this.prStammMaster = prStammMaster;
    }

    public int getPrStammClient() {
        return prStammClient;
    }

    public void setPrStammClient(int prStammClient) {
        this.prStammClient = prStammClient;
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

    public String getBearbeiter() {
        return bearbeiter;
    }

    public void setBearbeiter(String bearbeiter) {
        this.bearbeiter = bearbeiter;
    }

    public String getInsertD() {
        return insertD;
    }

    public void setInsertD(String insertD) {
        this.insertD = insertD;
    }

    public String getInsertZ() {
        return insertZ;
    }

    public void setInsertZ(String insertZ) {
        this.insertZ = insertZ;
    }

    public String getInsertBearbeiter() {
        return insertBearbeiter;
    }

    public void setInsertBearbeiter(String insertBearbeiter) {
        this.insertBearbeiter = insertBearbeiter;
    }
}
