/*
 * Maps a place level from 1 to 7 to the DAO that handles that level's class. Both constructors
 * fill the same seven-slot array in level order. One builds each DAO from the app, and the other
 * takes ready-made DAOs. get then looks a DAO up by level.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;

public class PlaceDaoRegistry {
    /**
     * Slot i holds the DAO for level i + 1, and get relies on this order.
     */
    private final PlaceDAO<? extends Place>[] daos;

    public PlaceDaoRegistry(GalnenorApp galnenorApp) {
        daos = new PlaceDAO[]{
                new Place1DAO(galnenorApp),
                new Place2DAO(galnenorApp),
                new Place3DAO(galnenorApp),
                new Place4DAO(galnenorApp),
                new Place5DAO(galnenorApp),
                new Place6DAO(galnenorApp),
                new Place7DAO(galnenorApp)
        };
    }

    /**
     * Stores the given DAOs as they are, including any null, so get can return null even for a
     * level in range.
     */
    public PlaceDaoRegistry(Place1DAO place1DAO, Place2DAO place2DAO, Place3DAO place3DAO, Place4DAO place4DAO, Place5DAO place5DAO, Place6DAO place6DAO, Place7DAO place7DAO) {
        daos = new PlaceDAO[]{
                place1DAO,
                place2DAO,
                place3DAO,
                place4DAO,
                place5DAO,
                place6DAO,
                place7DAO
        };
    }

    /**
     * The cast is unchecked, so T is whatever the caller asks for; asking for the wrong type fails
     * only later, when a result is used as that type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Place> PlaceDAO<T> get(int placeIndex) {
        // Levels outside 1..7 give null rather than an exception, for example get(0) or get(8), so
        // callers must check the result.
        if (placeIndex < 1 || placeIndex > daos.length) {
            return null;
        }
        // Shifts the 1-based level to the 0-based slot: get(3) reads daos[2], which is the
        // Place3DAO.
        return (PlaceDAO<T>) daos[placeIndex - 1];
    }
}
