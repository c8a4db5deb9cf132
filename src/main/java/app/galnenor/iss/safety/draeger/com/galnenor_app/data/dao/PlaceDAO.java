package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

import java.util.List;

/**
 * Generic interface for all Places to provide additional methods (has to be manually implemented in every Overlaying DAO)
 * @param <T> The corresponding POJO to this DAO
 */
public interface PlaceDAO<T extends Place> extends AbstractDAO<T> {

    /**
     * Finds the Place with the corresponding lfdNr and returns it
     * @param lfdNr The lfdNr of the place to find
     * @return Null or the found Place
     */
    @Override
    T find(final int lfdNr);

    /**
     * Finds the Place via the corresponding barcode and returns it
     * @param idBarcode The barcode of the Place to look for
     * @return Null or a Place via the barcode
     */
    @Override
    T findByBarcode(final String idBarcode);

    /**
     * Returns all Places where the lfdNr of their parentPlace is equal to the provided ID and returns them
     * @param parentId The lfdNr of the parent place
     * @return A List with the found Places
     */
    List<T> findAll(int parentId);

    /**
     * Inserts a value into the corresponding database table without logging the change
     * @param device The new Place to insert
     */
    void insertWithoutLog(T device);

    /**
     * Finds the places whose barcode or BEZEICH starts with the search String
     * @param search The search String the barcode or BEZEICH has to start with
     * @return A List with the results of the search
     */
    List<T> searchByBarcodeOrBezeich(final String search);

    /**
     * Returns the vehicle for the provided deviceId
     * @param deviceId The ID of the corresponding device to find the vehicle
     * @return Null or the vehicle
     */
    T findVehicle(int deviceId);

    /**
     * Finds the place for a device with a specific deviceId
     * @param deviceId The stammdaten lfdNr of the device
     * @return The place POJO with this device
     */
    T findByDevice(int deviceId);

    /**
     * Finds the Place by the corresponding UUID
     * @param uuid The UUID of this Place
     * @return The Place for this UUID
     */
    T findByUUID(String uuid);

    /**
     * Finds the place with the given barcode that is the place with this UUID or lies below it
     * @param uuid The UUID of the place itself or of one of its parent places
     * @param identifier The barcode of the place to find
     * @return The place found for this data or null
     */
    T findByAusgabeUUID(String uuid, String identifier);

    /**
     * Finds the place with the given id that is the place with this UUID or lies below it
     * @param uuid The UUID of the place itself or of one of its parent places
     * @param id The lfdNr of the place to find
     * @return The place found for this data or null
     */
    T findByAusgabeUUIDAndId(String uuid, int id);

    /**
     * Finds the Place whose BEZEICH equals the given String and returns it. Unlike
     * searchByBarcodeOrBezeich this is no prefix match, and unlike findByBarcode neither side is
     * upper-cased before comparing. If several Places share the BEZEICH, the implementations
     * return the first row the query yields, in no set order. The result is null when nothing
     * matches, so callers have to check it before use.
     */
    T findByBezeich(String bezeich);

}
