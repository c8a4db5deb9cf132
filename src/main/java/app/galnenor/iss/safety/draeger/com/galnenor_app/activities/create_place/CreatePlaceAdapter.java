package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

/**
 * This {@link ArrayAdapter} holds {@link Place} elements for a spinner,
 * inclusive an empty and an add new place element.
 */
public class CreatePlaceAdapter extends ArrayAdapter<Place> {

    private final GalnenorApp app;

    /**
     * Marker lfdNr values that tell the two added entries apart from places loaded from the
     * database.
     */
    public static final int NO_PLACE_ID = -998;
    public static final int NEW_PLACE_ID = -999;

    public CreatePlaceAdapter(Context context) {
        super(context, R.layout.simple_spinner_item);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        app = (GalnenorApp) ((Activity) context).getApplication();
    }

    /**
     * Adds the given {@link Place} to this adapter as a empty element.
     * <p>Given place parameter will be set to an empty element:
     * <ul>
     * <li>{@code bezeich -> ""}</li>
     * <li>{@code lfdNr -> NO_PLACE_ID}</li>
     * </ul></p>
     *
     * @param emptyPlace empty place
     */
    private void addEmptyPlace(Place emptyPlace) {
        if (emptyPlace != null) {
            emptyPlace.setBezeich("");
            emptyPlace.setLfdNr(NO_PLACE_ID);
            add(emptyPlace);
        }
    }

    /**
     * Adds the given {@link Place} to this adapter as a new place element.
     * <p>Given place parameter will be set to an new place element:
     * <ul>
     * <li>{@code bezeich -> R.string.create_new_place_spinner_item}</li>
     * <li>{@code lfdNr -> NEW_PLACE_ID}</li>
     * </ul></p>
     *
     * @param newPlace new place
     */
    private void addNewPlace(Place newPlace) {
        if (newPlace != null) {
            newPlace.setLfdNr(NEW_PLACE_ID);
            final String NEW_PLACE_BEZ = getContext().getString(R.string.create_new_place_spinner_item);
            newPlace.setBezeich(NEW_PLACE_BEZ);
            add(newPlace);
        }
    }

    /**
     * Loads all places of the given level from the database, filtered by the parent place if one is given.
     * @param isVisible indicates if the add new place element is added
     * @param placeLevel place level
     * @param parentPlace parent place
     */
    public void loadPlaces(boolean isVisible, int placeLevel, Place parentPlace) {
        // Cleared first so that reloading for another level or parent replaces the entries rather
        // than appending to them. Resulting order: the empty entry at 0, then the new-place entry
        // if visible, then the loaded places.
        clear();
        // Two separate instances, because each one is modified and added. One shared object would
        // make both entries identical.
        Place emptyPlace = PlaceHelper.createPlaceInstance(placeLevel);
        Place newPlace = PlaceHelper.createPlaceInstance(placeLevel);
        PlaceDAO dao = PlaceHelper.createPlaceDAOInstance(placeLevel, app);
        addEmptyPlace(emptyPlace);
        if (isVisible) {
            addNewPlace(newPlace);
        }
        List<Place> places;
        if (parentPlace == null) {
            places = dao.findAll();
        } else {
            places = dao.findAll(parentPlace.getLfdNr());
        }
        places.forEach(this::add);
    }

    /**
     * Returns the position of the element whose text equals the given description
     *
     * @param cPlaceBez place description
     * @return position, 0 if not found
     */
    public int getIdOf(String cPlaceBez) {
        for (int i = 0; i < getCount(); i++) {
            // Matches on toString() of each Place. When nothing matches, 0 is returned, which is
            // the empty entry's position once it has been added.
            if (getItem(i).toString().equals(cPlaceBez)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void add(Place object) {
        // Entries that are null or have no bezeich are dropped without notice.
        if (object != null && object.getBezeich() != null) {
            super.add(object);
        }
    }

}
