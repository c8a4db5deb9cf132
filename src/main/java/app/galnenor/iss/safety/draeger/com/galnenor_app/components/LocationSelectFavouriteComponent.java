/*
 * Shows the user's favourite places as removable rows inside a given layout and lets the user add
 * more by opening the location chooser for a result. The constructor loads the stored list through
 * PlaceHelper, builds the add button and the rows, and every add or remove rebuilds all rows and
 * sets a dirty flag. When the logged user has an Ausgabe UUID, each stored place is looked up
 * again and replaced by the result. saveFavouritePlacesToLocalFile writes the list to the file
 * named by fileName and also writes each entry's number and level into the "local_settings"
 * preferences.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_location.ChooseLocationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationSelectFavouriteComponent {

    private final Activity activity;
    private final GalnenorApp application;

    private final LinearLayout layout;

    /**
     * Assigned in initFavouritePlacesList; null until init() has run.
     */
    private LinearLayout favouritePlacesItemsLayout;

    private final String fileName;

    /**
     * Used both as the startActivityForResult code and as an extra, so the chosen place comes back
     * to the activity's onActivityResult under this code.
     */
    private final int newFavouritePlaceRequestCode;

    /**
     * Never null once the constructor returns, because the loader falls back to an empty list.
     */
    private List<Place> favouritePlaces;

    private LayoutInflater layoutInflater;

    private final User loggedUser;

    private final PlaceHelper placeHelper;

    /**
     * Set by every add and remove and never reset here, so a save does not clear it.
     */
    private boolean changedFavouritePlaces;

    private final SharedPreferences preferences;

    public LocationSelectFavouriteComponent(Activity activity, LinearLayout layout, int requestCode, String fileName) {
        this.activity = activity;
        this.application = (GalnenorApp) activity.getApplication();
        this.layout = layout;
        this.fileName = fileName;
        this.newFavouritePlaceRequestCode = requestCode;
        placeHelper = new PlaceHelper(application);
        preferences = activity.getSharedPreferences("local_settings", Activity.MODE_PRIVATE);

        UserDAO userDAO = new UserDAO(application);

        // Must be assigned before the load below, because the load reads this user's Ausgabe UUID.
        loggedUser = userDAO.find((int) application.getSystemInfo().getLoggedUserId());

        // Loading comes before init() because fillFavouritePlaces iterates the list.
        loadFavouritePlacesFromLocalFile();

        init();
    }

    private void init() {
        initNewFavouriteLocationButton();
        initFavouritePlacesList();
    }

    private void initNewFavouriteLocationButton() {
        Button newFavouritePlace = (Button) layout.findViewById(R.id.new_favourite_place_button);
        newFavouritePlace.setOnClickListener(v -> {
            Intent intent = new Intent(activity, ChooseLocationActivity.class);
            intent.putExtra("sourceClass", activity.getClass());
            intent.putExtra("ausgabe", true);
            intent.putExtra("requestCode", newFavouritePlaceRequestCode);

            activity.startActivityForResult(intent, newFavouritePlaceRequestCode);
        });
    }

    private void initFavouritePlacesList() {
        // initFavouritePlacesList must run before fillFavouritePlaces, which inflates every row
        // with this inflater.
        layoutInflater = LayoutInflater.from(activity.getBaseContext());

        favouritePlacesItemsLayout = (LinearLayout) layout.findViewById(R.id.layout_favourite_places_items);

        fillFavouritePlaces();
    }

    /**
     * Places that find no match are dropped and order is kept: three stored places of which one no
     * longer resolves become a list of two. A null result from the helper becomes an empty
     * LinkedList, so adds and removes work.
     */
    private void loadFavouritePlacesFromLocalFile() {
        favouritePlaces = placeHelper.loadListPlacesFromLocalFile(fileName);

        //Ausgabe
        if (favouritePlaces != null && loggedUser.getAusgabeUUID() != null && !loggedUser.getAusgabeUUID().isEmpty()) {
            List<Place> ausgabeFavouritePlaces = new ArrayList<>();

            for (Place place : favouritePlaces) {
                Place ausgabePlace = placeHelper.getPlaceByIdAndAusgabeUUID(place.getLfdNr(), place.getLevel());

                if (ausgabePlace != null) {
                    ausgabeFavouritePlaces.add(ausgabePlace);
                }
            }

            favouritePlaces = ausgabeFavouritePlaces;
        }

        if (favouritePlaces == null) {
            favouritePlaces = new LinkedList<>();
        }
    }

    /**
     * Rebuilds every row from scratch on each call, so each remove icon's tag always equals its
     * row's current index in the list.
     */
    private void fillFavouritePlaces() {
        favouritePlacesItemsLayout.removeAllViews();

        int position = 0;
        for (Place place : favouritePlaces) {
            LinearLayout itemWithDescription = (LinearLayout) layoutInflater.inflate(R.layout.settings_item_row, null, false);

            (itemWithDescription.findViewById(R.id.description_layout)).setVisibility(View.GONE);

            TextView favouritePlace = (TextView) itemWithDescription.findViewById(R.id.data);

            favouritePlace.setText(StringConverter.getFullLocationStringFromPlace(place));

            ImageView icon = (ImageView) itemWithDescription.findViewById(R.id.remove_icon);
            icon.setTag(position);

            icon.setOnClickListener(v -> {
                int i = (int) v.getTag();

                if (favouritePlaces.size() == 1) {
                    favouritePlaces.remove(0);
                } else {
                    favouritePlaces.remove(i);
                }

                changedFavouritePlaces = true;

                // Redrawing after the removal renumbers the tags of the rows that remain; without
                // it, a later tap would remove the wrong entry or one past the end.
                fillFavouritePlaces();
            });

            favouritePlacesItemsLayout.addView(itemWithDescription);

            position++;
        }
    }

    /**
     * Appends at the end of the list, so the new place shows as the last row.
     */
    public void addNewFavouritePlace(Place newPlace) {
        favouritePlaces.add(newPlace);

        changedFavouritePlaces = true;

        fillFavouritePlaces();
    }

    public boolean isDirty() {
        return changedFavouritePlaces;
    }

    /**
     * For fileName "fav" with two places this writes favplacesSize=2 and fav0, fav0level, fav1 and
     * fav1level. A null entry is skipped but still counted in the size. The whole list is then
     * serialized to the local file, and commit() writes the preferences synchronously.
     */
    public void saveFavouritePlacesToLocalFile() {
        SharedPreferences.Editor editor = preferences.edit();

        if (favouritePlaces != null) {
            editor.putInt(fileName + "placesSize", favouritePlaces.size());

            for (int i = 0; i < favouritePlaces.size(); i++) {
                if (favouritePlaces.get(i) != null) {
                    editor.putInt(fileName + i, favouritePlaces.get(i).getLfdNr());
                    editor.putInt(fileName + i + "level", favouritePlaces.get(i).getLevel());
                }
            }
        }

        FileUtils.saveObjectToLocalFile(application, favouritePlaces, fileName);

        editor.commit();
    }

}
