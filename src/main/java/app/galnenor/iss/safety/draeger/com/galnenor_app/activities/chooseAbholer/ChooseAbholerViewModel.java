/*
 * Keeps per-place lists of abholer names in the private "local_settings" preferences and passes on
 * the launch values of the choose screen. init must run first: it opens the preferences, stores
 * the intent's place, ausgabe flag and person, and posts the current list. Names are keyed by the
 * place's full location string. A separate "lastAbholerPlaces" set records which places have
 * entries.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseAbholer;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseAbholerViewModel extends ViewModel {

    private SharedPreferences sharedPreferences;
    private final MutableLiveData<List<String>> lastAbholers = new MutableLiveData<>();
    private Place selectedPlace;
    private boolean ausgabe;
    private Person selectedPerson;

    public void init(Intent intent, Context context)
    {
        sharedPreferences = context.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        selectedPlace = (Place) intent.getSerializableExtra("selectedPlace");
        // Defaults to true when the intent has no ausgabe extra.
        ausgabe = intent.getBooleanExtra("ausgabe", true);
        selectedPerson = (Person) intent.getSerializableExtra("selectedPerson");
        fillLastAbholerList();
    }

    void fillLastAbholerList() {
        // postValue hands the list to the main thread later, so the observer sees it only after
        // the current call returns.
        lastAbholers.postValue(getAbholerByPlace());
    }

    private List<String> getAbholerByPlace()
    {
        String selectedPlaceText = StringConverter.getFullLocationStringFromPlace(selectedPlace);
        Set<String> abholerSet = sharedPreferences.getStringSet(selectedPlaceText, new HashSet<String>());
        List<String> abholerList = new ArrayList<String>(abholerSet);
        // Natural String order is case-sensitive, so {"bob", "Anna", "Carl"} becomes ["Anna",
        // "Carl", "bob"].
        Collections.sort(abholerList);
        return abholerList;
    }

    void saveLocalAbholer(String abholer)
    {
        String selectedPlaceText = StringConverter.getFullLocationStringFromPlace(selectedPlace);
        // Copies, because sets returned by getStringSet must not be modified
        Set<String> lastAbholerPlaces = new HashSet<String>(sharedPreferences.getStringSet("lastAbholerPlaces", new HashSet<String>()));
        // Writes only when the place is new; a place already recorded causes no preference write.
        if(!lastAbholerPlaces.contains(selectedPlaceText))
        {
            lastAbholerPlaces.add(selectedPlaceText);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("lastAbholerPlaces", lastAbholerPlaces);
            editor.apply();
        }
        Set<String> savedAbholer = new HashSet<String>(sharedPreferences.getStringSet(selectedPlaceText, new HashSet<String>()));
        // Sets ignore duplicates, so a name already stored for this place is not written again.
        // "Max" and "max" count as different names.
        if(!savedAbholer.contains(abholer))
        {
            savedAbholer.add(abholer);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(selectedPlaceText, savedAbholer);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the list reload on resume already sees the new name.
            editor.apply();
        }
    }

    public LiveData<List<String>> getLastAbholers() {
        return lastAbholers;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public boolean isAusgabe() {
        return ausgabe;
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

}
