/*
 * Declares the shared contract of a levelled place hierarchy on top of Serializable and
 * SearchableObjectInSearcher. It covers identity and display values, a numeric level, one untyped
 * parent accessor pair and one typed parent setter per level.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public interface Place extends Serializable, SearchableObjectInSearcher {
    String getUUID();

    void setUUID(String uuid);

    void setParentUUID(String parent);

    void setParentPlace(Place parent);

    Place getParentPlace();

    int getLfdNr();

    void setLfdNr(int lfdNr);

    String getBezeich();

    void setBezeich(String bezeich);

    String getIdBarcode();

    void setIdBarcode(String idBarcode);

    int getDeviceId();

    void setDeviceId(int deviceId);

    int getIsA();

    void setSortId(int sortId);

    void setIsA(int isA);

    int getSortId();

    int getBildNr();

    void setBildNr(int bit);

    int getLevel();

    /**
     * In Place2 to Place4 only the setter for the level directly above does anything; the others,
     * and all of them in Place1, have empty bodies.
     */
    void setPlace1(Place1 parent);

    void setPlace2(Place2 parent);

    void setPlace3(Place3 parent);

    void setPlace4(Place4 parent);

    void setPlace5(Place5 parent);

    void setPlace6(Place6 parent);
}
