/*
 * Lets the user choose a location filter of up to seven place levels and passes it to
 * AuftragenActivity on save. onCreate reads the caller's "filter" extra. initPlaces then copies
 * its places into a Device that seeds the StandortsGroupLayout. While the activity is resumed, it
 * is registered with the app's external scanner service, so scanned barcodes are resolved to
 * places and added to that same layout. Saving copies the layout's selections into a new filter,
 * records the last place's UUID in system info and in local preferences, and hands the preferences
 * to FileUtils for the settings backup file.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag.AuftragenActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.List;

public class SettingsAuftragActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Holds the filter received from the caller, or an empty one if none was passed. It only seeds
     * the layout and is never written back.
     */
    private PlaceFilter previousSettings;
    /**
     * Starts empty and is filled only by onSave, so the forwarded filter reflects the layout
     * alone.
     */
    private PlaceFilter currentSettings;
    private GalnenorApp app;
    private StandortsGroupLayout standortsGroupLayout;
    private SharedPreferences preferences;
    private PlaceHelper placeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_auftrag);
        preferences = getSharedPreferences("local_settings", MODE_PRIVATE);
        // If the "filter" extra is missing, an empty filter is used, so initPlaces can read its
        // places without null checks.
        if(IntentCompatEx.getSerializableExtra(getIntent(), "filter", PlaceFilter.class) !=null) {
            previousSettings = IntentCompatEx.getSerializableExtra(getIntent(), "filter", PlaceFilter.class);
        } else {
            previousSettings = new PlaceFilter();
        }
        app = (GalnenorApp) this.getApplication();
        currentSettings = new PlaceFilter();
        placeHelper = new PlaceHelper(app);
        initPlaces();
    }

    private void initPlaces() {
        // The Device only carries the seven place values into the layout's constructor.
        Device device = new Device();
        device.setPlace1(previousSettings.getPlace1());
        device.setPlace2(previousSettings.getPlace2());
        device.setPlace3(previousSettings.getPlace3());
        device.setPlace4(previousSettings.getPlace4());
        device.setPlace5(previousSettings.getPlace5());
        device.setPlace6(previousSettings.getPlace6());
        device.setPlace7(previousSettings.getPlace7());

        LinearLayout standortLayout = (LinearLayout) findViewById(R.id.standort_group_layout);
        // The literal 7 matches the seven place fields copied above and the seven levels searched
        // in handleScannerData.
        standortsGroupLayout = new StandortsGroupLayout(this, standortLayout, device, null, null, false, true, 7, false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes
        // without saving.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save ) {
            // onSave must run before the intent is built, because currentSettings is populated
            // only there. Otherwise AuftragenActivity would receive an empty filter.
            onSave();
            Intent intent = new Intent(this, AuftragenActivity.class);
            intent.putExtra("filter", currentSettings);
            startActivity(intent);
            return true;
        } else if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSave() {
        currentSettings.setPlace1(standortsGroupLayout.getPlace1Object());
        currentSettings.setPlace2(standortsGroupLayout.getPlace2Object());
        currentSettings.setPlace3(standortsGroupLayout.getPlace3Object());
        currentSettings.setPlace4(standortsGroupLayout.getPlace4Object());
        currentSettings.setPlace5(standortsGroupLayout.getPlace5Object());
        currentSettings.setPlace6(standortsGroupLayout.getPlace6Object());
        currentSettings.setPlace7(standortsGroupLayout.getPlace7Object());
        currentSettings.setLastPlace(standortsGroupLayout.getLastPlace());
        // With no place chosen, a null UUID is stored. For SharedPreferences, putString with null
        // removes the key, which clears any earlier value.
        if (currentSettings.getLastPlace()!=null) {
            app.getSystemInfo().setAuftragStandortUUID(currentSettings.getLastPlace().getUUID());
        } else {
            app.getSystemInfo().setAuftragStandortUUID(null);
        }
        SharedPreferences.Editor e = preferences.edit();
        e.putString("auftragStandortUUID", app.getSystemInfo().getAuftragStandortUUID());
        // commit writes synchronously, so the value is persisted before the backup call below.
        e.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(),preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so scanner data reaches this activity only while
        // it is in the foreground.
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }


    @Override
    public void handleScannerData(List<String> dataList) {

        Place place = null;
        // An empty list returns at once. Only the first entry is used, upper-cased, so a scan of
        // "ab12" is looked up as "AB12".
        if (!dataList.isEmpty()) {
            String barcode = dataList.get(0).toUpperCase();
            // Look the barcode up in every place level until one matches
            for(int i = 1; i <= 7; i++) {
                // Levels are searched from 1 to 7 and the first match wins. A barcode that exists
                // at both level 2 and level 5 therefore yields the level 2 place.
                place = placeHelper.getPlaceDAO(i).findByBarcode(barcode);
                if (place != null) {
                    break;
                }
            }
        } else {
            return;
        }

        // A barcode matching no level is silently ignored.
        if (place != null) {
            standortsGroupLayout.addPlace(place);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result for this request code is handled. The "SCAN_RESULT" text goes
        // into the layout's barcode field, which is focused. A simulated Enter key-down then goes
        // to that focused field, as if the user had typed the code.
        if (requestCode == 278978989 && resultCode == RESULT_OK) {
            String scanResult = intent.getStringExtra("SCAN_RESULT");
            standortsGroupLayout.getStandortBarcode().setText(scanResult);
            standortsGroupLayout.getStandortBarcode().focus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));
        }
    }

}
