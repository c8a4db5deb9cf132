/*
 * Backs an autocomplete list of places found by barcode or by their Bezeich text across up to
 * seven levels. A non-empty query is uppercased and sent to one DAO per level, level 1 first, up
 * to the configured level count, and stops early once enough places are gathered. Places without a
 * Bezeich are then dropped, and the list is posted to the inherited handler for display.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceSearchAdapter extends SearchAdapter {

    public PlaceSearchAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        searchTask = getNewSearchTask();
    }

    public SearchTask getNewSearchTask() {
        return new SearchTask(){

            protected void doInBackground(String query) {
                List<Place> places = new ArrayList<>();
                if (!"".equals(query)) {
                    places = search(query);
                }
                final Message msg = handler.obtainMessage();
                msg.what = SEARCH_QUERY_RESULT_CHANGED;
                msg.obj = places;
                handler.sendMessage(msg);
            }

            /**
             * Returns the filtered list of matching places.
             *
             * @param query The query for the search.
             * @return the list of matching places
             */
            private List<Place> search(String query) {
                GalnenorApp application = (GalnenorApp)context.getApplication();
                // The configured number of place levels decides how many of the seven DAOs below
                // are queried; level n uses the DAO at index n - 1.
                int level = application.getSystemInfo().getPlaceLevels();
                query = query.toUpperCase();
                List<PlaceDAO> placeDAOs = Arrays.asList(new Place1DAO(application), new Place2DAO(application),
                        new Place3DAO(application), new Place4DAO(application), new Place5DAO(application),
                        new Place6DAO(application), new Place7DAO(application));
                List<Place> places = new ArrayList<>();

                int currentLevel = 1;
                // The size check runs only between levels, so one level can push the total past
                // 50. With three levels, if level 1 returns 60 places the loop stops there, while
                // 20 places lets level 2 be searched too.
                while (currentLevel <= level && places.size()<=50) {
                    places.addAll(placeDAOs.get(currentLevel - 1).searchByBarcodeOrBezeich(query));
                    currentLevel++;
                }
                return filterList(places);
            }
        };
    }

    /**
     * Filtering happens after the size check, so the returned list can be shorter than what the
     * loop gathered.
     */
    protected List<Place> filterList(List<Place> toFilter) {
        List<Place> filteredPlaces = new ArrayList<>();
        for (Place place : toFilter) {
            if (place.getBezeich() != null) {
                filteredPlaces.add(place);
            }
        }
        return filteredPlaces;
    }

}
