/*
 * Lets the user swap the stored location of one device, passed in through the intent, with a
 * second device picked by typing, by autocomplete, by an external scanner or by a scan result.
 * Each selection path sets device2 and shows its fields through notifyDevice2Changed. save copies
 * the seven place fields across, stamps both devices with one date and time, updates set
 * components, persists both and updates the linked place records. It then navigates back through
 * redirectToDeviceActivity. The scanner receiver is registered in onResume and removed in onPause,
 * so scans reach handleScannerData only while the screen is in the foreground.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.LocationSwapDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LaufkarteDeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LaufkarteDevice;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class LocationSwapActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    public static final String TABLE = "SOEXCHANGE";

    /**
     * Read from the "device" intent extra in onCreate; initDevice1, the search adapter and save
     * all dereference it, so it must be present.
     */
    private Device device1;
    /**
     * Stays null until a second device is chosen; save checks for null and shows a toast instead
     * of swapping.
     */
    private Device device2;

    private Searcher searcher;
    private EditText time;
    private DatePickerEditText datum;

    private GalnenorApp app;
    private DeviceDAO deviceDAO;

    private BluetoothBroadcastReceiver bluetoothReceiver;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_swap);
        deviceDAO = new DeviceDAO((GalnenorApp) getApplication());
        // device1 must be set before the init calls below, because initDevice1 shows its fields
        // and initSearch passes it to the adapter.
        device1 = IntentCompatEx.getSerializableExtra(getIntent(), "device", Device.class);
        app = (GalnenorApp) getApplication();

        initDevice1();
        initSearch();
        initDate();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The returned receiver is kept so onPause can unregister that same instance.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Initialisiert Searcher
     */
    private void initSearch() {
        searcher = findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new LocationSwapDeviceSearchAdapter(this, R.layout.main_menu_list_row, device1));
        searcher.setKeyListener((view, i, keyEvent) -> {
            // Only a key-down of DPAD_CENTER, TAB or ENTER starts a search, and returning true
            // consumes it; any other key returns false and is handled normally.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    (i == KeyEvent.KEYCODE_DPAD_CENTER || i == KeyEvent.KEYCODE_TAB || i == KeyEvent.KEYCODE_ENTER)) {

                String input = searcher.getText().toString().toUpperCase();
                // The lambda handles a device delivered through the callback, while the return
                // value handles a direct match; both paths check rights, play the OK tone and
                // clear the field.
                Device deviceResult = searcher.searchDevice(input, false, false, result -> {
                    if (hasRight(result)) {
                        device2 = result;
                        Player.play(Tones.OK, this);
                        notifyDevice2Changed();
                        searcher.setText("");
                    }
                });

                // When a device is found but hasRight fails, hasRight has already shown its toast,
                // and the typed text is left in place.
                if (deviceResult != null && hasRight(deviceResult)) {
                    device2 = deviceResult;
                    Player.play(Tones.OK, this);
                    notifyDevice2Changed();
                    searcher.setText("");
                } else if (deviceResult == null && !searcher.isMultipleDevicesDialogShowing()) {
                    Toaster.show(this, getString(R.string.search_data_not_found, input));
                    Player.play(Tones.FAIL, this);
                    searcher.setText("");
                }
                return true;
            }
            return false;
        });
        searcher.setOnItemClickListener((adapterView, view, i, l) -> {
            // Picking device1 itself is refused with a toast; any other item gets addSubObjects
            // before its type and places are displayed. This path does not call hasRight.
            Device d = (Device) searcher.getAdapter().getItem(i);
            if (!device1.equals(d)) {
                device2 = d;

                deviceDAO.addSubObjects(d);
                notifyDevice2Changed();

            } else {
                Toaster.show(this, getString(R.string.device_already_selected_toast));
            }
            searcher.setText("");
        });
    }

    /**
     * Requires both LOCATION_SWAP and READ on the device's module. On failure it shows the toast
     * and plays the fail tone itself, so callers only act on true.
     */
    protected boolean hasRight(Device d) {
        RightsChecker rightsChecker = app.getRightsChecker();
        boolean hasRight = rightsChecker.hasRight(d.getModulId(), RightsEnums.ModuleRight.LOCATION_SWAP) &&
                rightsChecker.hasRight(d.getModulId(), RightsEnums.ModuleRight.READ);
        if (!hasRight) {
            Toaster.show(this, getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, this);
        }
        return hasRight;
    }


    /**
     * Initialisiere das 1. Gerät
     */
    private void initDevice1() {
        ((EditText) findViewById(R.id.device1Geraetenr)).setText(device1.getGeraetenr());
        ((EditText) findViewById(R.id.device1Type)).setText(device1.getTyp().getBezeich());
        ((EditText) findViewById(R.id.device1Standort)).setText(device1.getAllPlaceNames());
    }


    /**
     * Aktualisiere das 2. Geräte. Jedes mal wenn device2 gesetzt wird.
     */
    private void notifyDevice2Changed() {
        ((EditText) findViewById(R.id.device2Geraetenr)).setText(device2.getGeraetenr());
        ((EditText) findViewById(R.id.device2Type)).setText(device2.getTyp().getBezeich());
        ((EditText) findViewById(R.id.device2Standort)).setText(device2.getAllPlaceNames());
    }


    /**
     * Initialisiere DatePicker
     */
    private void initDate() {
        datum = findViewById(R.id.intervalDate);
        time = findViewById(R.id.intervalTime);
        //Initialisiere die Labels mit Datum und Zeit
        updateLabel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.location_swap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Passing false leaves the Laufkarte position unfinished, because nothing was swapped.
            redirectToDeviceActivity(false);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The listener is set again each time the menu is prepared. Returning false lets the click
        // also reach onOptionsItemSelected, which only handles home.
        menu.findItem(R.id.action_save).setOnMenuItemClickListener(item -> {
            save();
            return false;
        });
        return true;
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Back behaves like the home button: it redirects without marking a Laufkarte position
        // finished.
        redirectToDeviceActivity(false);
        finish();
    }

    /**
     * Tausche Location ab sofort
     */
    private void save() {
        //Clone, sonst wird falscher Standort bei tausch geschrieben
        Device deviceOld = device1.cloneDevice(device1);
        if (device2 != null) {
            // device2 is cloned as well, so deviceNew keeps its places even though device2 is
            // overwritten below.
            Device deviceNew = device2.cloneDevice(device2);
            PlaceHelper placeHelper = new PlaceHelper(app);
            // Both places are looked up by device number before any field changes, so they refer
            // to the pre-swap assignments.
            Place currentPlace = placeHelper.searchPlaceByDevice(device1.getLfdNr());
            Place swapPlace = placeHelper.searchPlaceByDevice(device2.getLfdNr());

            // The swap needs every found place to accept the other device's place. A null place
            // skips its check: if device1 has no place record but device2's place refuses
            // device1's place, the swap is rejected.
            if ((currentPlace == null || placeHelper.canChangePlace(currentPlace, device2.getPlace())) &&
                    (swapPlace == null || placeHelper.canChangePlace(swapPlace, device1.getPlace()))) {
                //Tausche Standort von Zwei Geräte untereinander
                device1.setPlace1(deviceNew.getPlace1());
                device1.setPlace2(deviceNew.getPlace2());
                device1.setPlace3(deviceNew.getPlace3());
                device1.setPlace4(deviceNew.getPlace4());
                device1.setPlace5(deviceNew.getPlace5());
                device1.setPlace6(deviceNew.getPlace6());
                device1.setPlace7(deviceNew.getPlace7());

                // device2 takes its values from deviceOld, because device1's place fields were
                // already replaced in the lines above.
                device2.setPlace1(deviceOld.getPlace1());
                device2.setPlace2(deviceOld.getPlace2());
                device2.setPlace3(deviceOld.getPlace3());
                device2.setPlace4(deviceOld.getPlace4());
                device2.setPlace5(deviceOld.getPlace5());
                device2.setPlace6(deviceOld.getPlace6());
                device2.setPlace7(deviceOld.getPlace7());

                //Prüfe welches Date/Zeit für die UpdateSet angegeben wurde
                String newDate = datum.getTextString();
                // An empty date field falls back to datum.getDate() as yyyy-MM-dd.
                if ("".equals(newDate) || newDate == null) {
                    newDate = new SimpleDateFormat("yyyy-MM-dd").format(datum.getDate());
                }
                String newZeit = time.getText().toString();
                if ("".equals(newZeit) || newZeit == null) {
                    // The time fallback uses HH:mm, while updateLabel fills the field with
                    // HH:mm:ss. A time set there stays, e.g., 14:05:30, whereas the fallback would
                    // give 14:05.
                    newZeit = new SimpleDateFormat("HH:mm").format(datum.getDate());
                }

                //Setze Modi Datum/Zeit
                device1.setModiD(newDate);
                device1.setModiZ(newZeit);

                device2.setModiD(newDate);
                device2.setModiZ(newZeit);

                //Update UpdateSet von Devices
                UpdateSetByParentUtil updateSetUtil = new UpdateSetByParentUtil(app, this);
                // Set components are updated before the devices are persisted, for both devices.
                updateSetUtil.updateSetComponentsIfPossible(device1);
                updateSetUtil.updateSetComponentsIfPossible(device2);

                //Update Devices
                deviceDAO.update(device1);
                deviceDAO.update(device2);

                // Aktualisiere die Orte wo evtl. der Standort angepasst werden soll
                Place localPProbPlace = null;
                // Only the place returned for device1 can trigger the broadcast; the return value
                // for device2's place is discarded.
                if (currentPlace != null) {
                    localPProbPlace = placeHelper.updateDevicePlace(currentPlace, device1.getPlace());
                }
                if (swapPlace != null) {
                    placeHelper.updateDevicePlace(swapPlace, device2.getPlace());
                }

                // Benachrichtige über neuen Standort
                if (localPProbPlace != null) {
                    // Listeners receive the level and number of device1's updated place under
                    // "placeLevel" and "placeId".
                    Intent intent = new Intent("newPlaceIntent");
                    intent.putExtra("placeLevel", localPProbPlace.getLevel());
                    intent.putExtra("placeId", localPProbPlace.getLfdNr());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

                Toaster.show(this, getString(R.string.locations_swap_success_toast));
                // true marks device1's Laufkarte position finished when the screen was opened from
                // a Laufkarte.
                redirectToDeviceActivity(true);
            } else {
                Toaster.show(this, getString(R.string.change_location_not_allowed));
                Player.play(Tones.FAIL, this);
            }
        } else {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        }
    }

    private void redirectToDeviceActivity(boolean updateLaufkartePosition) {
        // Without the "startedFromLaufkarte" flag, DeviceActivity opens for device1 in a cleared
        // new task. Otherwise LaufkarteActivity opens, and its position is updated first if
        // requested.
        if (!getIntent().getBooleanExtra("startedFromLaufkarte", false)) {
            Intent intent = new Intent(this, DeviceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("_id", device1.getLfdNr());
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, LaufkarteActivity.class);
            if (updateLaufkartePosition) {
                LaufkarteDeviceDAO laufkartenPositionDAO = new LaufkarteDeviceDAO(app);
                // The position is looked up by device1's number and set to finished (1) before the
                // Laufkarte opens.
                LaufkarteDevice lfkPosition = laufkartenPositionDAO.find(device1.getLfdNr());
                lfkPosition.setFinished(1);
                laufkartenPositionDAO.update(lfkPosition);
            }

            startActivity(intent);
            finish();
        }
    }


    /**
     * Aktualisiert die UI beim Setzen des Datum und Zeit
     */
    private void updateLabel() {
        datum.updateLabel();
        // The time field shows the picker's current date and time with seconds, matching the
        // initial labels set by initDate.
        time.setText(new SimpleDateFormat("HH:mm:ss").format(datum.getDate()));
    }

    @Override
    public void handleScannerData(List<String> data) {
        // Only the first scanned entry is used; an empty list does nothing.
        if (!data.isEmpty()) {
            loadDeviceFromPetScan(data.get(0).toUpperCase());
        }
    }

    private void loadDeviceFromPetScan(String inputText) {
        // Same search and rights handling as the keyboard path, but the search field is not
        // cleared, because scanned text never entered it.
        Device deviceResult = searcher.searchDevice(inputText, false, false, result -> {
            if (hasRight(result)) {
                device2 = result;
                notifyDevice2Changed();
                Player.play(Tones.OK, this);
            }
        });

        if (deviceResult != null && hasRight(deviceResult)) {
            device2 = deviceResult;
            notifyDevice2Changed();
            Player.play(Tones.OK, this);
        } else if (deviceResult == null && !searcher.isMultipleDevicesDialogShowing()) {
            Toaster.show(this, getString(R.string.search_data_not_found, inputText));
            Player.play(Tones.FAIL, this);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 278978989) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned text is placed in the search field, and a synthetic ENTER key-down
                // is dispatched, so the search runs through the key listener set in initSearch.
                String contents = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(contents);
                //suche gerät mit dem gescannten Begriff
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

}
