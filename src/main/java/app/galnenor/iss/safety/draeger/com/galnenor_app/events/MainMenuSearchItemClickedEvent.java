/*
 * Opens the screen matching the runtime type of a search result chosen from the main menu.
 * processEvent picks the target through an instanceof chain; a result matching none of the listed
 * types does nothing. Devices require read permission on their module, and Artikel results require
 * a licence plus either module 0 or the CHANGE right. Persons and places open without any check.
 * Each target gets the result's LfdNr under its own extra key, and place screens also get their
 * level.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande.BestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person.PersonActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SettingsBestandeFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

public class MainMenuSearchItemClickedEvent extends AbstractEvent {

    private final SearchableObjectInSearcher searchableObjectInSearcher;

    public MainMenuSearchItemClickedEvent(Activity activity, SearchableObjectInSearcher searchableObjectInSearcher) {
        super(activity);

        this.searchableObjectInSearcher = searchableObjectInSearcher;
    }

    @Override
    public void processEvent() {
        // The first matching type wins, so the order of the checks decides where an object
        // matching several types goes.
        if (searchableObjectInSearcher instanceof Device) {
            startDeviceActivity();
        } else if (searchableObjectInSearcher instanceof Person) {
            startPersonActivity();
        } else if (searchableObjectInSearcher instanceof Place1) {
            startPlaceActivity(1);
        } else if (searchableObjectInSearcher instanceof Place2) {
            startPlaceActivity(2);
        } else if (searchableObjectInSearcher instanceof Place3) {
            startPlaceActivity(3);
        } else if (searchableObjectInSearcher instanceof Place4) {
            startPlaceActivity(4);
        } else if (searchableObjectInSearcher instanceof Place5) {
            startPlaceActivity(5);
        } else if (searchableObjectInSearcher instanceof Place6) {
            startPlaceActivity(6);
        } else if (searchableObjectInSearcher instanceof Place7) {
            startPlaceActivity(7);
        } else if (searchableObjectInSearcher instanceof Artikel) {
            tryStartBestandeActivity();
        }
    }

    private void startDeviceActivity() {
        // Without read permission on the device's module there is no navigation, just a toast and
        // the fail tone.
        if (((GalnenorApp) activity.getApplication()).getRightsChecker().hasRight(((Device) searchableObjectInSearcher).getModulId(), RightsEnums.ModuleRight.READ)){
            Intent intent = new Intent(activity, DeviceActivity.class);
            intent.putExtra("_id", searchableObjectInSearcher.getLfdNr());
            activity.startActivity(intent);
        }else{
            Toaster.show(activity, activity.getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, activity);
        }
    }

    private void startPersonActivity() {
        Intent intent = new Intent(activity, PersonActivity.class);
        // The person screen reads its id under "personId", while the device and place screens use
        // "_id".
        intent.putExtra("personId", searchableObjectInSearcher.getLfdNr());
        activity.startActivity(intent);
    }

    /**
     * level is fixed by the result's place type, 1 for Place1 through 7 for Place7, and sent
     * alongside the id.
     */
    private void startPlaceActivity(int level) {
        Intent intent = new Intent(activity, PlaceActivity.class);
        intent.putExtra("_id", searchableObjectInSearcher.getLfdNr());
        intent.putExtra("level", level);
        activity.startActivity(intent);
    }

    private void tryStartBestandeActivity() {
        if (((GalnenorApp) this.activity.getApplication()).haveLicense()) {
            RightsChecker rightsChecker = ((GalnenorApp) this.activity.getApplication()).getRightsChecker();
            BtLaDAO btLaDAO = new BtLaDAO((GalnenorApp) this.activity.getApplication());
            Artikel artikel = (Artikel) searchableObjectInSearcher;

            // Module id 0 skips the rights check; a denial reuses the device permission message
            // and plays the fail tone.
            if (artikel.getModulId()==0 || rightsChecker.hasRight(artikel, RightsEnums.EtRight.CHANGE)) {
                startBestandeActivity(artikel, btLaDAO);
            } else {
                Toaster.show(activity, this.activity.getString(R.string.no_permission_to_read_device));
                Player.play(Tones.FAIL, activity);
            }
        } else {
            // Without a licence only a toast is shown, with no tone.
            Toaster.show(activity, activity.getString(R.string.no_licence_menu_item_click_text));
        }
    }

    private void startBestandeActivity(Artikel artikel, BtLaDAO btLaDAO) {
        Intent intent = new Intent(this.activity, BestandeActivity.class);

        SettingsBestandeFilter filter = getSettingsBestandeFilter(artikel);
        intent.putExtra("filter", filter);

        // With no charge the search result itself is passed; otherwise the article looked up by
        // charge is sent in its place.
        if (artikel.getCharge()==null){
            intent.putExtra("lagerortArtikel", artikel);
        }else{
            Artikel art = btLaDAO.findArtikelByCharge(artikel);
            intent.putExtra("lagerortArtikel", art);
        }

        intent.putExtra("isLagerort", true);

        this.activity.startActivity(intent);
    }

    /**
     * Resolves each of the article's seven Standort numbers at its own level and casts the result
     * to that level's place class, so getPlaceById must return that class for each level.
     */
    private SettingsBestandeFilter getSettingsBestandeFilter(Artikel artikel) {
        SettingsBestandeFilter filter = new SettingsBestandeFilter();
        PlaceHelper placeHelper = new PlaceHelper((GalnenorApp) this.activity.getApplication());
        filter.setPlace1((Place1) placeHelper.getPlaceById(artikel.getStandortNr(), 1));
        filter.setPlace2((Place2) placeHelper.getPlaceById(artikel.getStandort2(), 2));
        filter.setPlace3((Place3) placeHelper.getPlaceById(artikel.getStandort3(), 3));
        filter.setPlace4((Place4) placeHelper.getPlaceById(artikel.getStandort4(), 4));
        filter.setPlace5((Place5) placeHelper.getPlaceById(artikel.getStandort5(), 5));
        filter.setPlace6((Place6) placeHelper.getPlaceById(artikel.getStandort6(), 6));
        filter.setPlace7((Place7) placeHelper.getPlaceById(artikel.getStandort7(), 7));

        return filter;
    }
}
