/*
 * Spinner adapter that lists the places of one level below a chosen parent. Each loadPlaces call
 * clears the list, puts a blank entry with NO_PLACE_ID first, adds a create-new entry with
 * NEW_PLACE_ID second when asked, and then appends the places from that level's DAO. The add
 * override drops null places and places without a bezeich. The context must be an Activity whose
 * application is the app object, because the DAOs are built from that object.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.createPlace;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;

public class CreatePlaceAdapter extends ArrayAdapter<Place> {

    /**
     * Marker lfdNr values for the two added entries, which callers use to tell them apart from
     * stored places.
     */
    public static final int NEW_PLACE_ID = -999;
    public static final int NO_PLACE_ID = -998;
    private GalnenorApp app;

    public CreatePlaceAdapter(Context context) {
        super(context, R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Casts the context twice; a context that is not an Activity fails here with a
        // ClassCastException.
        app = (GalnenorApp) ((Activity)context).getApplication();
    }

    private void addEmptyPlace(Place place){
        // Bezeich is set to an empty string rather than left null, so the add override keeps this
        // entry.
        place.setBezeich("");
        place.setLfdNr(NO_PLACE_ID);
        add(place);
    }

    private void addNewPlace(Place place){
        place.setLfdNr(NEW_PLACE_ID);
        place.setBezeich(getContext().getString(R.string.create_new_place_spinner_item));
        add(place);
    }

    /**
     * The top level needs no parent; every other level is filtered by the id of the place one
     * level up.
     */
    public void loadPlaces1(boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place1());
        if(withNewPlace)
            addNewPlace(new Place1());
        Place1DAO place1DAO = new Place1DAO(app);
        for (Place1 place1 : place1DAO.findAll())
            add(place1);
    }

    public void loadPlaces2(Place1 place1, boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place2());
        if(withNewPlace)
            addNewPlace(new Place2());

        Place2DAO place2DAO = new Place2DAO(app);

        // place1 must not be null, as its id is read directly.
        for (Place2 place2 : place2DAO.findAll(place1.getId()))
            add(place2);
    }

    public void loadPlaces3(Place2 place2, boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place3());
        if(withNewPlace)
            addNewPlace(new Place3());

        Place3DAO place3DAO = new Place3DAO(app);

        for (Place3 place : place3DAO.findAll(place2.getId()))
            add(place);
    }

    public void loadPlaces4(Place3 place, boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place4());
        if(withNewPlace)
            addNewPlace(new Place4());

        Place4DAO place4DAO = new Place4DAO(app);

        for (Place4 place4 : place4DAO.findAll(place.getId()))
            add(place4);
    }

    public void loadPlaces5(Place4 place, boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place5());
        if(withNewPlace)
            addNewPlace(new Place5());

        Place5DAO place5DAO = new Place5DAO(app);

        for (Place5 place5 : place5DAO.findAll(place.getId()))
            add(place5);
    }

    public void loadPlaces6(Place5 place, boolean withNewPlace) {
        clear();
        addEmptyPlace(new Place6());
        if(withNewPlace)
            addNewPlace(new Place6());

        Place6DAO place6DAO = new Place6DAO(app);

        for (Place6 place6 : place6DAO.findAll(place.getId()))
            add(place6);
    }

    /**
     * Returns the list position of the first entry whose toString equals bezeich, not a stored id.
     * With no match it returns 0, which after a load is the blank entry.
     */
    public int getIdOf(String bezeich) {
        for (int i = 0; i < getCount(); i++) {
            Place place = getItem(i);
            if (place.toString().equals(bezeich))
                return i;
        }
        return 0;
    }

    /**
     * Every entry passes through this check, the added ones included, so a stored place with a
     * null bezeich never appears.
     */
    @Override
    public void add(Place place) {
        if (place != null && place.getBezeich() != null)
            super.add(place);
    }
}
