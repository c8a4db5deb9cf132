/*
 * Defines the contract shared by the seven place-level classes: an identity by UUID, a link to a
 * parent place, a set of plain data properties and a fixed nesting level. Because it extends
 * Serializable and SearchableObjectInSearcher, any level can be stored in serialized state and
 * listed by a searcher.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;

import java.io.Serializable;

public interface Place extends Serializable, SearchableObjectInSearcher {
    String getUUID();
    void setUUID(String uuid);


    Place getParentPlace();
    void setParentUUID(String uuid);
    void setParentPlace(Place place);


    void setLfdNr(int lfdNr);
    int getLfdNr();
    String getBezeich();
    void setBezeich(String bezeich);
    String getIdBarcode();
    void setIdBarcode(String idBarcode);
    int getDeviceId();
    void setDeviceId(int deviceId);
    int getIsA();
    void setIsA(int isA);
    void setSortId(int sortId);
    int getSortId();
    int getBildNr();
    void setBildNr(int bildNr);

    int getLevel();
}
