/*
 * Shows the devices held in the shared InventoryViewModel.uncheckedDevices list as read-only rows,
 * and its save menu item stores the whole inventory for the place passed in the launching intent.
 * onCreate reads the intent extras into fields before it builds the rows, because the place level
 * decides how each row's location text is rendered. Saving runs InventorySaver off the main thread
 * with the static spare part, medication, clothing, device and group lists from
 * InventoryViewModel, so those lists must still hold the current inventory while this screen is
 * open. After saving, control returns to the main activity and this screen closes.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.InventorySaver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

public class UncheckedDevicesActivity extends Activity {

    /**
     * Intent extra key for the Place whose devices are listed and whose inventory is saved; the
     * other two extras use literal keys in init.
     */
    public static final String PLACE = "place";
    private GalnenorApp app;
    private Place devicePlace;
    private Modul modulFilter;
    /**
     * Passed on to InventorySaver; it comes from the substoCheck extra and is true when that extra
     * is absent.
     */
    private boolean withSubsto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unchecked_devices);
        app = (GalnenorApp) getApplication();

        init();

    }

    /**
     * Reads the launching intent. The place extra is needed, because displayUncheckedDevices calls
     * getLevel on it for every row; modulFilter and withSubsto are kept only for save.
     */
    private void init(){
        Intent intent = getIntent();
        this.devicePlace = IntentCompatEx.getSerializableExtra(intent, PLACE, Place.class);
        this.modulFilter = IntentCompatEx.getSerializableExtra(intent, "modulFilter", Modul.class);
        this.withSubsto = intent.getBooleanExtra("substoCheck", true);
        displayUncheckedDevices();
    }


    /**
     * Builds one row per unchecked device from the loaded_devices_row layout, in list order, and
     * appends it to unchecked_devices_layout; an empty list leaves the layout empty.
     */
    private void displayUncheckedDevices(){
        PlaceHelper placeHelper = new PlaceHelper(app);
        LayoutInflater layoutInflater = LayoutInflater.from(getBaseContext());
        LinearLayout uncheckedDevicesLayout = findViewById(R.id.unchecked_devices_layout);
        for (Device device : InventoryViewModel.uncheckedDevices) {
            // Inflated without a parent, so the row root's XML layout parameters are dropped and
            // addView gives it default ones.
            LinearLayout loadedDevicesRowLayout = (LinearLayout) layoutInflater
                    .inflate(R.layout.loaded_devices_row, null, false);
            TextView deviceGeraetenrView = loadedDevicesRowLayout.findViewById(R.id.deviceGeraetenr);
            deviceGeraetenrView.setText(device.getGeraetenr());

            TextView deviceTypeView = loadedDevicesRowLayout.findViewById(R.id.deviceType);
            deviceTypeView.setText(device.getTyp().getBezeich());

            TextView deviceStandortView = loadedDevicesRowLayout.findViewById(R.id.deviceStandort);
            deviceStandortView.setText(placeHelper.getDevicePlaceText(device, devicePlace.getLevel()));

            // The shared row layout is used in display-only form: the splitter is shown and the
            // checkbox removed, so devices here cannot be ticked.
            loadedDevicesRowLayout.findViewById(R.id.splitter1).setVisibility(View.VISIBLE);
            loadedDevicesRowLayout.findViewById(R.id.checkbox).setVisibility(View.GONE);
            uncheckedDevicesLayout.addView(loadedDevicesRowLayout);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_unchecked_devices, menu);
        // Both menu resources are inflated into the same menu; onPrepareOptionsMenu expects
        // action_save to be among them.
        getMenuInflater().inflate(R.menu.unchecked_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The save handler is attached here rather than in onOptionsItemSelected. Returning false
        // lets the click still reach onOptionsItemSelected, where it matches nothing and goes to
        // the superclass.
        menu.findItem(R.id.action_save).setOnMenuItemClickListener(item -> {
            save();
            return false;
        });
        return true;
    }

    private void save(){
        // The please-wait task wraps the save. The callbacks below toast, play the OK tone and
        // redirect only after doInBackgroung has returned.
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {

            @Override
            public void doInBackgroung() {
                InventorySaver saver = new InventorySaver(app, InventoryViewModel.spareParts,
                        InventoryViewModel.medications,
                        InventoryViewModel.clothes,
                        InventoryViewModel.uncheckedDevices,
                        InventoryViewModel.deviceGroups,
                        modulFilter,
                        withSubsto);

                // The save is scoped to devicePlace, the same place whose level labelled the rows.
                saver.saveInventory(devicePlace);
            }

            @Override
            public void onPostExecute() {
                Toaster.show(UncheckedDevicesActivity.this, getString(R.string.inventory_save_successful));
                Player.play(Tones.OK, UncheckedDevicesActivity.this);
                GalnenorApp.redirectToMainActivity(UncheckedDevicesActivity.this);
                finish();
            }
        });
    }
}
