/*
 * Holds the Auftrag list and the place filter for the Auftrag list screen. init takes the filter
 * from the launching intent. When the intent has none, it builds one from a place UUID saved in
 * the "local_settings" preferences. It then loads every Auftrag from the DAO and posts the list to
 * LiveData. The filter is only stored and handed out through getPlaceFilter, and the load itself
 * does not use it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AuftragDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

public class AuftragenViewModel extends ViewModel {

    private final AuftragDAO auftragDAO;
    private final MutableLiveData<List<Auftrag>> auftragListMutableLiveData = new MutableLiveData<>();
    private final PlaceHelper placeHelper;
    /**
     * Stays null when the intent has no filter and no UUID is saved.
     */
    private PlaceFilter placeFilter;
    /**
     * Kept from init for the preferences lookup in tryAddPlaceByUUID.
     */
    private Context baseContext;

    public AuftragenViewModel(final AuftragDAO auftragDAO, final PlaceHelper placeHelper) {
        this.auftragDAO = auftragDAO;
        this.placeHelper = placeHelper;
    }

    public void init(final Intent startIntent, final Context baseContext) {
        this.baseContext = baseContext;
        placeFilter = IntentCompatEx.getSerializableExtra(startIntent, AuftragenActivity.FILTER_INTENT, PlaceFilter.class);
        if (placeFilter == null) {
            tryAddPlaceByUUID();
        }
        // The list loads whether or not a filter was found.
        fillAuftragList();
    }

    private void tryAddPlaceByUUID() {
        final SharedPreferences settings = baseContext.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        final String auftragStandortUUID = settings.getString("auftragStandortUUID", null);
        if (auftragStandortUUID != null) {
            // The filter is created as soon as a UUID exists, even if the lookup below returns
            // null; in that case lastPlace is null and no place is added.
            placeFilter = new PlaceFilter();
            final Place place = placeHelper.findPlaceByUUID(auftragStandortUUID);
            placeFilter.setLastPlace(place);
            if (place != null) {
                placeHelper.addPlaceToFilter(placeFilter, place);
            }
        }
    }

    private void fillAuftragList() {
        // postValue delivers the result on the main thread, so observers get it there even if init
        // runs on another thread.
        auftragListMutableLiveData.postValue(auftragDAO.findAll());
    }

    public MutableLiveData<List<Auftrag>> getAuftragListMutableLiveData() {
        return auftragListMutableLiveData;
    }

    public PlaceFilter getPlaceFilter() {
        return placeFilter;
    }
}
