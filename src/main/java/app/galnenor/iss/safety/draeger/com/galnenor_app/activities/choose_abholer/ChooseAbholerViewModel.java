/*
 * Holds the selected place, direction flag and person read from the launching intent, and manages
 * a per-place list of remembered names in the "local_settings" shared preferences. Names are
 * stored as a string set under the key built from the place. A second set under
 * "lastAbholerPlaces" records which places have names. init must run before anything else because
 * it opens the preferences and reads the place used as the key.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChooseAbholerViewModel extends ViewModel {
    private SharedPreferences sharedPreferences;

    private Place selectedPlace;
    private boolean ausgabe;
    private Person selectedPerson;

    private final MutableLiveData<List<String>> lastAbholers=new MutableLiveData<>();


    public void init(Intent intent, Context context){
        sharedPreferences = context.getSharedPreferences("local_settings",Context.MODE_PRIVATE);

        selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
        // When the extra is missing, ausgabe defaults to true.
        ausgabe=intent.getBooleanExtra("ausgabe",true);
        selectedPerson = IntentCompatEx.getSerializableExtra(intent, "selectedPerson", Person.class);

        fillLastAbholerList();
    }

    void fillLastAbholerList() {
        // postValue delivers on the main thread later; if it is called again before delivery, only
        // the latest list reaches observers.
        lastAbholers.postValue(getAbholerByPlace());
    }

    private List<String> getAbholerByPlace(){
        String place = StringConverter.getFullLocationStringFromPlace(selectedPlace);
        // A place with nothing stored yields an empty list. The set is copied, then sorted in
        // String order, which is case-sensitive: {"b", "B", "a"} becomes ["B", "a", "b"].
        Set<String> transparenCopy= sharedPreferences.getStringSet(place, new HashSet<>());
        List<String> result=new ArrayList<>(transparenCopy);
        Collections.sort(result);
        return result;
    }

    void saveLocalAbholer(String lastAbholer){
        String place = StringConverter.getFullLocationStringFromPlace(selectedPlace);

        // Copied into a new set before adding, as sets returned by SharedPreferences must not be
        // modified in place.
        Set<String> savedPlaces= new HashSet<>(sharedPreferences.getStringSet("lastAbholerPlaces", new HashSet<>()));
        if(!savedPlaces.contains(place)){
            savedPlaces.add(place);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("lastAbholerPlaces",savedPlaces);
            //apply in background thread
            editor.apply();
        }

        Set<String> abholersByPlace= new HashSet<>(sharedPreferences.getStringSet(place, new HashSet<>()));
        // A name already stored for the place causes no write, so duplicates never accumulate.
        if(!abholersByPlace.contains(lastAbholer)){
            abholersByPlace.add(lastAbholer);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(place,abholersByPlace);
            //apply in background thread
            editor.apply();
        }
    }

    public LiveData<List<String>> getLastAbholers(){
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
