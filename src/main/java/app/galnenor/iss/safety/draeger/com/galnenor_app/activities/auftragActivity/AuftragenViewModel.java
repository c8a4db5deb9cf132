/*
 * Supplies the order list screen with every order and with the place filter it displays. init
 * takes the filter from the intent if it is there. If not, it rebuilds the filter from a location
 * UUID saved in shared preferences, by walking from that place up through its parents to level 1.
 * The orders are then loaded without regard to the filter and posted through LiveData. The filter
 * reaches the list only through getPlaceFilter, which the activity passes to its adapter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

public class AuftragenViewModel extends ViewModel {

    private PlaceFilter placeFilter;
    private GalnenorApp app;
    private Context baseContext;
    private AuftragDAO auftragDAO;
    private PlaceHelper placeHelper;

    private MutableLiveData<List<Auftrag>> auftragListMutableLiveData = new MutableLiveData<>();

    public AuftragenViewModel(GalnenorApp app, AuftragDAO auftragDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.auftragDAO = auftragDAO;
        this.placeHelper = placeHelper;
    }

    /**
     * The intent must not be null. baseContext is stored before the preference lookup, which needs
     * it.
     */
    public void init(Intent intent, Context baseContext) {
        this.baseContext = baseContext;
        placeFilter = (PlaceFilter) intent.getSerializableExtra(AuftragenActivity.FILTER_INTENT);
        if (placeFilter == null) {
            tryAddPlaceByUUID();
        }
        fillAuftragList();
    }

    private void tryAddPlaceByUUID() {
        // With no saved UUID, the filter stays null.
        String uuid = baseContext.getSharedPreferences("local_settings", Context.MODE_PRIVATE).getString("auftragStandortUUID", null);
        if (uuid != null) {
            placeFilter = new PlaceFilter();
            Place place = placeHelper.findPlaceByUUID(uuid);
            // The filter is created even when the UUID resolves to no place, leaving a filter
            // whose last place is null.
            placeFilter.setLastPlace(place);
            if (place != null)
                fillPlaceFilter(place);
        }
    }

    private void fillPlaceFilter(Place place) {
        // Fills the place's own level, then each level above it from the parent of the level just
        // set. For level 3: Place3 is the place, Place2 is its parent, and Place1 is the parent of
        // Place2. Every level other than 1 to 6 is handled as level 7.
        switch (place.getLevel()) {
            case 1:
                placeFilter.setPlace1((Place1) place);
                break;
            case 2:
                placeFilter.setPlace2((Place2) place);
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(place));
                break;
            case 3:
                placeFilter.setPlace3((Place3) place);
                placeFilter.setPlace2((Place2) placeHelper.getParentPlace(place));
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(placeFilter.getPlace2()));
                break;
            case 4:
                placeFilter.setPlace4((Place4) place);
                placeFilter.setPlace3((Place3) placeHelper.getParentPlace(place));
                placeFilter.setPlace2((Place2) placeHelper.getParentPlace(placeFilter.getPlace3()));
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(placeFilter.getPlace2()));
                break;
            case 5:
                placeFilter.setPlace5((Place5) place);
                placeFilter.setPlace4((Place4) placeHelper.getParentPlace(place));
                placeFilter.setPlace3((Place3) placeHelper.getParentPlace(placeFilter.getPlace4()));
                placeFilter.setPlace2((Place2) placeHelper.getParentPlace(placeFilter.getPlace3()));
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(placeFilter.getPlace2()));
                break;
            case 6:
                placeFilter.setPlace6((Place6) place);
                placeFilter.setPlace5((Place5) placeHelper.getParentPlace(place));
                placeFilter.setPlace4((Place4) placeHelper.getParentPlace(placeFilter.getPlace5()));
                placeFilter.setPlace3((Place3) placeHelper.getParentPlace(placeFilter.getPlace4()));
                placeFilter.setPlace2((Place2) placeHelper.getParentPlace(placeFilter.getPlace3()));
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(placeFilter.getPlace2()));
                break;
            default:
                placeFilter.setPlace7((Place7) place);
                placeFilter.setPlace6((Place6) placeHelper.getParentPlace(place));
                placeFilter.setPlace5((Place5) placeHelper.getParentPlace(placeFilter.getPlace6()));
                placeFilter.setPlace4((Place4) placeHelper.getParentPlace(placeFilter.getPlace5()));
                placeFilter.setPlace3((Place3) placeHelper.getParentPlace(placeFilter.getPlace4()));
                placeFilter.setPlace2((Place2) placeHelper.getParentPlace(placeFilter.getPlace3()));
                placeFilter.setPlace1((Place1) placeHelper.getParentPlace(placeFilter.getPlace2()));
                break;
        }
    }

    private void fillAuftragList() {
        // Loads every order; the place filter plays no part in this query.
        List<Auftrag> list = auftragDAO.findAll();
        auftragListMutableLiveData.postValue(list);
    }

    /**
     * Returns the mutable LiveData, so callers can also post to it.
     */
    public MutableLiveData<List<Auftrag>> getAuftragListMutableLiveData() {
        return auftragListMutableLiveData;
    }

    public PlaceFilter getPlaceFilter() {
        return placeFilter;
    }
}
