/*
 * Supplies Place items to a spinner for one level of a place hierarchy. Each load clears the list,
 * adds a blank place of that level, then adds the places from the level's DAO. At level 1 it loads
 * every place; at deeper levels it loads only the children of a parent lfdNr, taken either from
 * the device's place one level up or from the caller. getIdOf maps a place back to its position by
 * lfdNr and level and falls back to 0, the blank entry.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.List;

public class StandortAdapter extends ArrayAdapter<Place> {

    /**
     * Set only by the first constructor; loadPlaces reads it for levels 2 to 7, while
     * loadPlacesByParent does not.
     */
    private Device device;
    private final GalnenorApp app;

    public StandortAdapter(Context context, Device device, int level) {
        super(context, R.layout.simple_spinner_item);
        this.device = device;
        // The context must be an Activity, or this cast throws.
        this.app = (GalnenorApp) ((Activity) getContext()).getApplication();

        setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);

        loadPlaces(level);
    }

    public StandortAdapter(Context context, GalnenorApp app) {
        super(context, R.layout.simple_spinner_item);
        setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        this.app = app;
    }

    public void loadPlaces(int level) {
        clear();

        addEmptyPlace(PlaceHelper.createPlaceInstance(level));

        PlaceDAO dao = PlaceHelper.createPlaceDAOInstance(level, app);
        List<Place> liste = new ArrayList<>();

        // For example, level 3 yields the device's place2; level 1 or a level outside 2 to 7
        // yields null.
        Place place = getCorrectParentPlaceFromDevice(level);

        // At a deeper level with no parent place, the list keeps only the blank entry.
        if(level == 1) {
            liste = dao.findAll();
        } else if (place != null) {
            liste = dao.findAll(place.getLfdNr());
        }

        for (Place p : liste) {
            add(p);
        }
    }

    private Place getCorrectParentPlaceFromDevice(int level) {
        Place place = null;
        // Each level maps to the device's place one level higher; unmatched levels leave place
        // null.
        switch (level) {
            case 2:
                place = device.getPlace1();
                break;
            case 3:
                place = device.getPlace2();
                break;
            case 4:
                place = device.getPlace3();
                break;
            case 5:
                place = device.getPlace4();
                break;
            case 6:
                place = device.getPlace5();
                break;
            case 7:
                place = device.getPlace6();
                break;
        }
        return place;
    }

    private void addEmptyPlace(Place place) {
        // The empty Bezeich lets the blank place pass the non-null check in add.
        place.setBezeich("");
        add(place);
    }

    /**
     * Uses the app argument rather than the field to build the DAO.
     */
    public void loadPlacesByParent(GalnenorApp app, int level, int lfdNr) {
        clear();

        addEmptyPlace(PlaceHelper.createPlaceInstance(level));

        PlaceDAO dao = PlaceHelper.createPlaceDAOInstance(level, app);
        List<Place> liste = dao.findAll(lfdNr);

        for (Place p : liste) {
            add(p);
        }
    }

    public int getIdOf(Place place) {
        // Null maps to 0, which after a load is the blank entry. A match needs both lfdNr and
        // level, so lfdNr 5 at level 2 does not match lfdNr 5 at level 3.
        if (place == null) return 0;
        for (int i = 0; i < getCount(); i++) {
            Place spinnerPlace = getItem(i);
            if (spinnerPlace == null) continue;
            if ((place.getLfdNr() == spinnerPlace.getLfdNr())
                    && place.getLevel() == spinnerPlace.getLevel()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void add(Place place) {
        // Places without a Bezeich are skipped
        if (place != null && place.getBezeich() != null) super.add(place);
    }
}
