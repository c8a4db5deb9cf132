/*
 * Common set of lookups and writes, keyed by lfdNr or barcode, that each DAO implements for its
 * record type.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao;

import java.util.List;

public interface AbstractDAO<T> {

    List<T> findAll();

    T find(int lfdNr);

    T findByBarcode(String barcode);

    void insert(T object);

    void update(T object);

    void delete(int lfdNr);

}
