/*
 * Mutable record that links a device to the person it belongs to, with a device number string and
 * an optional parent reference.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class Equipment {
    private int lfdNr;
    /**
     *  Der Person, der das Equipment gehört
     */
    private int personId;
    /**
     * Das Equipment selber
     */
    private int deviceId;
    private String geraeteNr;
    /**
     * Boxed Integer, so it starts as null and can be set back to null, whereas the int ids start
     * at 0.
     */
    private Integer parentId;

    public Equipment() {

    }

    public int getLfdNr() {
        return lfdNr;
    }

    public void setLfdNr(int lfdNr) {
        this.lfdNr = lfdNr;
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getGeraeteNr() {
        return geraeteNr;
    }

    public void setGeraeteNr(String geraeteNr) {
        this.geraeteNr = geraeteNr;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }
}
