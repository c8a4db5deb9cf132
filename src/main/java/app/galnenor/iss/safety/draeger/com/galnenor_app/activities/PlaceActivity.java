/*
 * Shows one place at one of seven levels, with its full name path, its barcode and the devices
 * located there, and lets the user pick more devices to move to it and change its barcode.
 * onCreate loads the place from the intent through preparePlace, builds two list adapters over
 * devicesOnPlace and selectedDevices, and enables buttons and search from module rights and the
 * license flag. Typed search text, search suggestions, camera scans and external scanner reads all
 * lead to addInternDevice, which checks duplicates, rights and placeHelper rules before adding to
 * selectedDevices. save stores a changed, unique barcode through the DAO for the place's level and
 * moves each selected device to the place. onResume reloads the devices using a level and id that
 * a NEW_PLACE_INTENT local broadcast may have replaced.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumerGoodsAusRueckActivity.ConsumerGoodsAusRueckActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ChangeableDevicesOnPlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceOnPlaceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.SelectedDeviceOnPlaceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements SaveChangesAskable so back and up navigation ask before unsaved changes are dropped,
 * and ExternalScannerDataHandler so hardware scanner reads reach handleScannerData between
 * onResume and onPause.
 */
public class PlaceActivity extends Activity implements SaveChangesAskable, ExternalScannerService.ExternalScannerDataHandler {
    /**
     * Given to the two ScannerButtons; onActivityResult uses these values to tell a scan for the
     * device searcher from a scan for the barcode field.
     */
    private static final int BARCODE_EDIT_REQUEST_CODE = 987654321;
    private static final int BARCODE_SEARCHER_REQUEST_CODE = 987654322;

    private Place place;
    /**
     * Barcode as last loaded or saved; isDirty compares the barcode field text against it, so it
     * is reset after loading, after a successful save and in onResume.
     */
    private String originBarcode;
    /**
     * Set from right 100 on the PLACE module; it decides whether the barcode field and its scanner
     * button start enabled.
     */
    private boolean hasStandortChangeRight;
    /**
     * Set only by checkPlaceIsDeviceAndHasRights; decides whether the openRueckgabeButton is
     * shown.
     */
    private boolean isPlaceVehicle;
    /**
     * Devices currently at the place, filtered to those the user may READ. Each reload assigns a
     * new list, so deviceOnPlaceAdapter must be handed it again with setData.
     */
    List<Device> devicesOnPlace = new ArrayList<>();
    /**
     * Devices picked to be moved here, newest first. selectedDeviceOnPlaceAdapter holds this same
     * list object, so edits here only need notifyDataSetChanged; it is cleared after save.
     */
    List<Device> selectedDevices = new ArrayList<>();

    /**
     * Level 1 to 7 and lfdNr of the shown place; first set from the intent, possibly overwritten
     * by the NEW_PLACE_INTENT receiver, and used by onResume and save to reload.
     */
    private int placeLevel;
    private int placeId;

    private EditText bezeich;
    private EditText barcode;
    private ScannerButton barcodeScannerButton;
    private Searcher searcher;
    private DeviceDAO deviceDAO;

    private PlaceHelper placeHelper;
    private GalnenorApp app;
    private ScannerButton searcherScannerButton;
    private boolean hasLicense;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver newPlaceReceiver;

    /**
     * Extra keys and action of the local broadcast handled by getBroadcastReceiver.
     */
    public static final String PLACE_LEVEL = "placeLevel";
    public static final String PLACE_ID = "placeId";
    public static final String NEW_PLACE_INTENT = "newPlaceIntent";
    public DeviceOnPlaceAdapter deviceOnPlaceAdapter;
    public SelectedDeviceOnPlaceAdapter selectedDeviceOnPlaceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);

        // hasLicense becomes true only when getHaveLiecense returns 1; any other value leaves the
        // default false.
        if (((GalnenorApp) getApplication()).getSystemInfo().getHaveLiecense() == 1) {
            hasLicense = true;
        }

        this.app = (GalnenorApp) getApplication();
        this.placeHelper = new PlaceHelper(app);
        this.deviceDAO = new DeviceDAO(app);
        hasStandortChangeRight = ((GalnenorApp)getApplication()).getModuleRightsController().hasRight(100, ModuleRightEnum.PLACE);

        // initSearch must run before checkDeviceAdding, which enables or disables the searcher it
        // looks up.
        initSearch();

        bezeich = (EditText) findViewById(R.id.place_name);
        barcode = (EditText) findViewById(R.id.barcode_edit);
        barcodeScannerButton = (ScannerButton) findViewById(R.id.edit_scanner);
        barcodeScannerButton.setSpecialRequestCode(BARCODE_EDIT_REQUEST_CODE);
        barcodeScannerButton.setEnabled(hasStandortChangeRight);

        searcherScannerButton = (ScannerButton) findViewById(R.id.searcher_scanner);
        searcherScannerButton.setSpecialRequestCode(BARCODE_SEARCHER_REQUEST_CODE);

        // preparePlace needs bezeich and barcode found first because it writes both. It also sets
        // this.place, which initButtons and checkDeviceAdding's neighbours read, so it must come
        // before them.
        place = preparePlace();

        initButtons();
        checkDeviceAdding();
    }

    /**
     * Connects the searcher: a confirm key adds the device matching the typed text, and a tapped
     * suggestion adds that device.
     */
    private void initSearch(){
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new ChangeableDevicesOnPlaceSearchAdapter(this, R.layout.main_menu_list_row));
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled so one key press does not add twice on down and up.
                // Centre, Tab and Enter all confirm; the text is upper-cased, the field cleared,
                // and returning true consumes the key so Tab does not move focus.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB||keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String inputString = searcher.getText().toString().toUpperCase();
                    findAndAddDevice(inputString);
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Device generalInfo = (Device) searcher.getAdapter().getItem(position);
                // A suggestion goes through addDevice, which branches on version, while typed text
                // goes through findAndAddDevice.
                addDevice(generalInfo);
                searcher.setText("");
            }
        });
        searcher.requestFocus();
    }

    /**
     * True when the user has READ, CHANGE or PLACE_CHANGE on the device's module. On false it
     * already shows the permission toast and fail tone, so callers do not report it again.
     */
    protected boolean hasRight(Device device){
        ModuleRightsController moduleRightsController = app.getModuleRightsController();
        boolean hasRight = moduleRightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.READ) || moduleRightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.CHANGE) || moduleRightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.PLACE_CHANGE);

        if (!hasRight) {
            Toaster.show(this, getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, this);
        }

        return hasRight;
    }

    private void checkDeviceAdding() {
        // Adding devices needs CHANGE on at least one module and the license; hasLicense is set
        // earlier in onCreate so this reads the final value.
        boolean enabled = ((GalnenorApp) getApplication()).getModuleRightsController().hasRightAtLeastOnOneModule(ModuleRightEnum.CHANGE) && hasLicense;
        searcher.setEnabled(enabled);
        searcherScannerButton.setEnabled(enabled);
    }

    @Override
    protected void onPause(){
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        // This reloads with placeLevel and placeId, which the NEW_PLACE_INTENT receiver may have
        // changed since onCreate. The call replaces devicesOnPlace with a new list, so the list
        // adapter is given it through setData.
        loadDevicesOnPlace(placeLevel, placeId);
        deviceOnPlaceAdapter.setData(devicesOnPlace);
        app.getExternalScannerService().registerExternalScanner(this);
        // When the user cannot edit the barcode, the field and originBarcode are synced to the
        // reloaded place, so a barcode changed elsewhere does not make isDirty true.
        if(!barcode.isEnabled() && !barcode.getText().toString().equals(place.getIdBarcode())){
            barcode.setText(place.getIdBarcode());
            originBarcode = place.getIdBarcode();
        }
    }

    @Override
    protected void onDestroy(){
        // The receiver exists only if initOpenDeviceButton registered it.
        if(newPlaceReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newPlaceReceiver);
        }
        super.onDestroy();
    }

    /**
     * Loads the place and its devices from the intent, sets up the barcode field and both device
     * lists, and returns this.place, which loadDevicesOnPlace assigned as a side effect.
     */
    private Place preparePlace() {
        loadDevicesOnPlace();
        barcode.setText(place.getIdBarcode());
        // initOpenDeviceButton may disable the field again for places linked to a device on
        // version 3 or lower.
        barcode.setEnabled(hasStandortChangeRight);
        barcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strip a trailing CR/LF appended by scanners
                if (s.length() >= 2) {
                    char last = s.charAt(s.length() - 1);
                    char codeLast = s.charAt(s.length() - 2);

                    // Example: a scan leaves "AB12\r\n", which becomes "AB12". That setText fires
                    // this watcher again, but the new text no longer ends in CR LF, so it stops.
                    if (last == '\n' && codeLast == '\r') {
                        barcode.setText(s.subSequence(0, s.length() - 2));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Without a license the field cannot take focus, so handleScannerData never routes scans
        // into it, since that checks isFocused.
        if(!app.haveLicense()){
            barcode.setFocusable(false);
        }
        // Taken after setText so the initial content does not count as a change.
        originBarcode = place.getIdBarcode();

        // Shared by both lists: tapping any device opens DeviceActivity for it.
        final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device selectedItem = (Device) parent.getItemAtPosition(position);
                redirectToDeviceActivity(selectedItem);
            }
        };

        ListView devicesOnPlaceListView = (ListView) findViewById(R.id.devices_on_place_list);
        // The adapter gets the list object current at this point; later reloads swap the list,
        // hence the setData calls in onResume and save.
        deviceOnPlaceAdapter = new DeviceOnPlaceAdapter(getBaseContext(), 0, devicesOnPlace);
        devicesOnPlaceListView.setAdapter(deviceOnPlaceAdapter);
        devicesOnPlaceListView.setOnItemClickListener(onItemClickListener);

        ListView selectedDevicesListView = (ListView) findViewById(R.id.selected_devices);
        selectedDeviceOnPlaceAdapter = new SelectedDeviceOnPlaceAdapter(getBaseContext(), 0, selectedDevices);
        selectedDevicesListView.setAdapter(selectedDeviceOnPlaceAdapter);
        selectedDevicesListView.setOnItemClickListener(onItemClickListener);

        return place;
    }

    /**
     * The inventory button is made visible and wired only with the INVENTORY right, and the
     * openRueckgabeButton only when isPlaceVehicle and hasLicense are both true.
     */
    private void initButtons(){
        initOpenDeviceButton();

        Button inventoryButton = (Button) findViewById(R.id.inventoryButton);
        if(app.getModuleRightsController().hasRight(ModuleRightEnum.INVENTORY)){
            inventoryButton.setVisibility(View.VISIBLE);
            inventoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirectToInventoryActivity(place);
                }
            });
        }

        Button openRueckgabeActivity = (Button) findViewById(R.id.openRueckgabeButton);
        // Must run before isPlaceVehicle is read on the next line.
        checkPlaceIsDeviceAndHasRights(place);

        if (this.isPlaceVehicle && hasLicense) {
            openRueckgabeActivity.setVisibility(View.VISIBLE);
            openRueckgabeActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirectToConsumerGoodsAusRueckActivity(place);
                }
            });
        }
    }

    /**
     * Walks up the parent chain through placeHelper.getParentPlace and stops at the first place
     * whose deviceId refers to a device that exists while the user has CHANGE. Example: a level 3
     * place without a device under a level 2 place with device 42 found sets the flag. If none
     * qualifies, the recursion ends at a null parent and the flag stays false.
     */
    private void checkPlaceIsDeviceAndHasRights(Place place) {
        if (place.getDeviceId() != 0) {
            Device vehicle = deviceDAO.find(place.getDeviceId());

            if (vehicle != null && app.getModuleRightsController().hasRight(ModuleRightEnum.CHANGE)) {
                this.isPlaceVehicle = true;
                return;
            }
        }

        Place parentPlace = placeHelper.getParentPlace(place);

        if (parentPlace != null) {
            checkPlaceIsDeviceAndHasRights(parentPlace);
        }
    }

    /**
     * For a place linked to a device, the name field is always disabled, and the barcode field and
     * its scanner are disabled on version 3 or lower. The open button and the NEW_PLACE_INTENT
     * receiver are added only when the device exists and the user has READ on its module.
     */
    private void initOpenDeviceButton() {
        final Button openDeviceButton = (Button) findViewById(R.id.openDeviceButton);
        if(place.getDeviceId() != 0){
            final Device vehicle = deviceDAO.find(place.getDeviceId());
            if(vehicle != null && app.getModuleRightsController().hasRight(vehicle.getModulId(), ModuleRightEnum.READ)){
                openDeviceButton.setVisibility(View.VISIBLE);
                openDeviceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redirectToDeviceActivity(vehicle);
                    }
                });
                newPlaceReceiver = getBroadcastReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(newPlaceReceiver, new IntentFilter(NEW_PLACE_INTENT));
            }
            bezeich.setEnabled(false);
            if(((GalnenorApp)getApplication()).getSystemInfo().getVersion() <= 3 ){
                barcode.setEnabled(false);
                barcodeScannerButton.setEnabled(false);
            }
        }
    }

    /**
     * Stores only the level and id, without reloading; onResume does the reload. A missing extra
     * gives -1, which PlaceLevel.fromInteger maps to null, so that reload keeps the current place
     * and only filters the list again.
     */
    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                placeLevel = intent.getIntExtra(PLACE_LEVEL, -1);
                placeId= intent.getIntExtra(PLACE_ID, -1);
            }
        };
    }


    /**
     * Reads "level" (default 1) and "_id" (default 0) from the intent; a Place passed under
     * "Object" overrides both with its level and lfdNr.
     */
    private void loadDevicesOnPlace() {
        placeLevel = getIntent().getIntExtra("level", 1);
        placeId = getIntent().getIntExtra("_id", 0);

        if (this.getIntent().hasExtra("Object")) {
            Object placeObj = getIntent().getSerializableExtra("Object");

            this.placeLevel = ((Place) placeObj).getLevel();
            this.placeId = ((Place) placeObj).getLfdNr();
        }

        loadDevicesOnPlace(placeLevel, placeId);
    }

    /**
     * The level picks the DAO; the place is loaded, bezeich gets the names from the top level down
     * to this place joined by ", ", and devices are queried for that level. Example: a level 3
     * place C under B under A shows "A, B, C". A level outside 1 to 7 changes neither place nor
     * list.
     */
    private void loadDevicesOnPlace(int level, int id) {
        PlaceLevel placeLevel = PlaceLevel.fromInteger(level);

        if (placeLevel != null) {
            switch (placeLevel) {
                case PLACE_1:
                    Place1DAO place1DAO = new Place1DAO(app);
                    this.place = place1DAO.find(id);
                    bezeich.setText(place.getBezeich());
                    devicesOnPlace = deviceDAO.searchByPlace1(id);
                    break;
                case PLACE_2:
                    Place2DAO place2DAO = new Place2DAO(app);
                    this.place = place2DAO.find(id);
                    bezeich.setText(((Place2)this.place).getPlace1().getBezeich() + ", " + this.place.getBezeich());
                    devicesOnPlace = deviceDAO.searchByPlace2(id);
                    break;
                case PLACE_3:
                    Place3DAO place3DAO = new Place3DAO(app);
                    this.place = place3DAO.find(id);
                    String place3Bezeich = ((Place3)this.place).getBezeich();

                    // When the level 2 parent is missing, only the place's own name is shown;
                    // levels 4 to 7 follow the same rule with their direct parent.
                    if (((Place3)this.place).getPlace2() != null) {
                        place3Bezeich = ((Place3)this.place).getPlace2().getPlace1().getBezeich() + ", " + ((Place3)this.place).getPlace2().getBezeich() + ", " + this.place.getBezeich();
                    }

                    bezeich.setText(place3Bezeich);

                    devicesOnPlace = deviceDAO.searchByPlace3(id);
                    break;
                case PLACE_4:
                    Place4DAO place4DAO = new Place4DAO(app);
                    this.place = place4DAO.find(id);
                    String place4Bezeich = ((Place4)this.place).getBezeich();

                    if (((Place4)this.place).getPlace3() != null) {
                        place4Bezeich = ((Place4)this.place).getPlace3().getPlace2().getPlace1().getBezeich() + ", " + ((Place4)this.place).getPlace3().getPlace2().getBezeich() + ", " + ((Place4)this.place).getPlace3().getBezeich() + ", " + place.getBezeich();
                    }

                    bezeich.setText(place4Bezeich);

                    devicesOnPlace = deviceDAO.searchByPlace4(id);
                    break;
                case PLACE_5:
                    Place5DAO place5DAO = new Place5DAO(app);
                    this.place = place5DAO.find(id);
                    String place5Bezeich = this.place.getBezeich();

                    if (((Place5)this.place).getPlace4() != null) {
                        place5Bezeich = ((Place5)this.place).getPlace4().getPlace3().getPlace2().getPlace1().getBezeich() + ", " + ((Place5)this.place).getPlace4().getPlace3().getPlace2().getBezeich() + ", " + ((Place5)this.place).getPlace4().getPlace3().getBezeich() + ", " + ((Place5)this.place).getPlace4().getBezeich() + ", " + place.getBezeich();
                    }

                    bezeich.setText(place5Bezeich);

                    devicesOnPlace = deviceDAO.searchByPlace5(id);
                    break;
                case PLACE_6:
                    Place6DAO place6DAO = new Place6DAO(app);
                    this.place = place6DAO.find(id);

                    String place6Bezeich = this.place.getBezeich();

                    if (((Place6)this.place).getPlace5() != null) {
                        place6Bezeich = ((Place6)this.place).getPlace5().getPlace4().getPlace3().getPlace2().getPlace1().getBezeich() + ", " + ((Place6)this.place).getPlace5().getPlace4().getPlace3().getPlace2().getBezeich() + ", " + ((Place6)this.place).getPlace5().getPlace4().getPlace3().getBezeich() + ", " + ((Place6)this.place).getPlace5().getPlace4().getBezeich() + ", " + ((Place6)this.place).getPlace5().getBezeich() + ", " + place.getBezeich();
                    }

                    bezeich.setText(place6Bezeich);

                    devicesOnPlace = deviceDAO.searchByPlace6(id);

                    break;
                case PLACE_7:
                    Place7DAO place7DAO = new Place7DAO(app);
                    this.place = place7DAO.find(id);
                    String place7Bezeich = this.place.getBezeich();

                    if (((Place7)this.place).getPlace6() != null) {
                        place7Bezeich = ((Place7)this.place).getPlace6().getPlace5().getPlace4().getPlace3().getPlace2().getPlace1().getBezeich() + ", " + ((Place7)this.place).getPlace6().getPlace5().getPlace4().getPlace3().getPlace2().getBezeich() + ", " + ((Place7)this.place).getPlace6().getPlace5().getPlace4().getPlace3().getBezeich() + ", " + ((Place7)this.place).getPlace6().getPlace5().getPlace4().getBezeich() + ", " + ((Place7)this.place).getPlace6().getPlace5().getBezeich() + ", " + ((Place7)this.place).getPlace6().getBezeich() + ", " + place.getBezeich();
                    }

                    bezeich.setText(place7Bezeich);

                    devicesOnPlace = deviceDAO.searchByPlace7(id);
                    break;
            }
        }

        // Runs after every branch, so devicesOnPlace only ever holds devices the user may READ.
        devicesOnPlace = filterDevicesByReadRight(devicesOnPlace);
    }

    /**
     * Builds a new list in the original order holding only devices with READ on their module.
     */
    private List<Device> filterDevicesByReadRight(List<Device> devices){
        List<Device> availableDevices = new ArrayList<>();
        ModuleRightsController moduleRightsController = app.getModuleRightsController();
        for(Device device : devices){
            if(moduleRightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.READ)){
                availableDevices.add(device);
            }
        }
        return availableDevices;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_save).setVisible(hasLicense)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        save();
                        return false;
                    }
                });

        return true;
    }

    private void save() {
        // isDirty is also true when only devices were selected. The barcode is only checked and
        // stored when it differs from the original.
        if (isDirty() && !barcode.getText().toString().equals(originBarcode)) {
            String newBarcode = barcode.getText().toString().toUpperCase();
            UniqueColumnValueGenerator uniqueColumnValueGenerator = app.getColumnValueGenerator();
            // &= on booleans does not short-circuit, so every table is checked even after one
            // reports a clash.
            boolean allUnique = true;

            // The barcode must be unique across all place levels
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO1", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO2", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO3", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO4", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO5", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO6", "ID_BARCODE", newBarcode);
            allUnique &= uniqueColumnValueGenerator.isUnique("BM_STO7", "ID_BARCODE", newBarcode);

            if (allUnique) {
                place.setIdBarcode(newBarcode);

                // The level picks the DAO and the matching subtype cast; for a level outside 1 to
                // 7 nothing is written, yet the success toast still follows.
                switch (place.getLevel()) {
                    case 1: {
                        Place1DAO place1DAO = new Place1DAO(app);
                        place1DAO.update((Place1) place);
                        break;
                    }
                    case 2: {
                        Place2DAO place2DAO = new Place2DAO(app);
                        place2DAO.update((Place2) place);
                        break;
                    }
                    case 3: {
                        Place3DAO place3DAO = new Place3DAO(app);
                        place3DAO.update((Place3) place);
                        break;
                    }
                    case 4: {
                        Place4DAO place4DAO = new Place4DAO(app);
                        place4DAO.update((Place4) place);
                        break;
                    }
                    case 5: {
                        Place5DAO place5DAO = new Place5DAO(app);
                        place5DAO.update((Place5) place);
                        break;
                    }
                    case 6: {
                        Place6DAO place6DAO = new Place6DAO(app);
                        place6DAO.update((Place6) place);
                        break;
                    }
                    case 7: {
                        Place7DAO place7DAO = new Place7DAO(app);
                        place7DAO.update((Place7) place);
                        break;
                    }
                }

                Toaster.show(this, getString(R.string.place_update_successful));

                originBarcode = barcode.getText().toString();
            } else {
                // Nothing is stored and originBarcode stays as it was, so the screen still counts
                // as changed.
                Toaster.show(this, getString(R.string.barcode_not_unique_toast));
            }
        }

        // Selected devices are moved whether or not the barcode part ran or succeeded.
        if (!selectedDevices.isEmpty()) {
            for (Device device : selectedDevices) {
                device.setPlace(place);
                // Date and time come from two separate new Date() calls, formatted as
                // year-month-day and hour:minute:second in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                device.setModiD(sdf.format(new Date()));
                sdf = new SimpleDateFormat("HH:mm:ss");
                device.setModiZ(sdf.format(new Date()));
                device.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
                deviceDAO.update(device);

                // A device that stands for a place of its own, set by the add flow or
                // canAddDevice, also has that place moved under this one.
                if (device.getRepresentingPlace() != null) {
                    placeHelper.updateDevicePlace(device.getRepresentingPlace(), place);
                }
            }

            // The selection is cleared first, then the list is reloaded from placeLevel and
            // placeId, so the moved devices now show in the upper list.
            selectedDevices.clear();
            selectedDeviceOnPlaceAdapter.notifyDataSetChanged();

            loadDevicesOnPlace(placeLevel, placeId);

            deviceOnPlaceAdapter.setData(devicesOnPlace);
            Toaster.show(this, getString(R.string.place_update_successful));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        if (id == android.R.id.home) {
            return onUpButtonPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public boolean isDirty() {
        if(originBarcode == null) originBarcode = "";
        List<Boolean> dirty = new ArrayList<>(Arrays.asList(
                !barcode.getText().toString().equals(originBarcode),
                !selectedDevices.isEmpty()
        ));

        for(Boolean isDirty : dirty){
            if(Boolean.TRUE.equals(isDirty)) return true;
        }

        return false;
    }

    @Override
    public void onBackButtonPressed() {
        if(isDirty()){
            showDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlaceActivity.super.onBackPressed();
                }
            }, null);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        if(isDirty()){
            showDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GalnenorApp.redirectToMainActivity(PlaceActivity.this);
                }
            }, null);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener ifTrue, DialogInterface.OnClickListener ifFalse) {
        // Both callers pass null for ifFalse.
        new CancelChangesDialog(this, ifTrue, ifFalse).show();
    }

    private void redirectToDeviceActivity(Device selectedItem ){
        Intent deviceActivity = new Intent(this, DeviceActivity.class);
        // The lfdNr goes under "_id", the same key this activity reads its own id from.
        deviceActivity.putExtra("_id", selectedItem.getLfdNr());

        startActivity(deviceActivity);
    }

    private void redirectToInventoryActivity(Place place){
        Intent inventoryActivity = new Intent(this ,InventoryActivity.class);
        inventoryActivity.putExtra("place", place);
        startActivity(inventoryActivity);
    }

    private void redirectToConsumerGoodsAusRueckActivity(Place place){
        Intent consumerGoodsAusRueckActivity = new Intent(this, ConsumerGoodsAusRueckActivity.class);
        consumerGoodsAusRueckActivity.putExtra("place", place);
        startActivity(consumerGoodsAusRueckActivity);
    }

    @Override
    public void handleScannerData(List<String> scannedBarcodes) {
        if(!scannedBarcodes.isEmpty()){
            if(barcode.isFocused()){
                barcode.setText(scannedBarcodes.get(0));
            }else{
                if(((GalnenorApp) getApplication()).haveLicense()){
                    findAndAddDevice(scannedBarcodes.get(0).toUpperCase());
                }
            }
        }
    }

    private void findAndAddDevice(String searchString){
        // Version 4 and up first looks for a place matching the text; older versions search for
        // the device directly and add it alone.
        if(app.getSystemInfo().getVersion() >= 4){
            addDeviceByPlace(searchString);
        }else{
            tryAddDevice(searchString, true);
        }
    }

    /**
     * If the text names a place linked to a device the user may see, that device gets the place as
     * its representing place and the barcode comparison decides what to add. Otherwise it falls
     * back to a device search that may ask about the device's location.
     */
    private void addDeviceByPlace(String barcodeOrSerialnumber){
        Place place = searcher.searchPlace(barcodeOrSerialnumber.toUpperCase());
        if(place != null && place.getDeviceId() != 0){
            Device device = deviceDAO.find(place.getDeviceId());

            if(device != null && hasRight(device)){
                device.setRepresentingPlace(place);
                addDeviceByBarcodeComaprision(place, device);
                return;
            }
        }
        tryAddDevice(barcodeOrSerialnumber, false);
    }


    private void addDeviceByBarcodeComaprision(final Place place, final Device device){
        // Same barcode: the user chooses between the device and the devices at its place.
        // Different: all devices at the place are added directly.
        if(hasSameBarcode(place, device)){
            askForAddLocationDevices(device, place);
        }else{
            addDevicesForPlace(place);
        }
    }

    /**
     * A device with no barcode never matches, so its place's devices are added.
     */
    private boolean hasSameBarcode(Place place, Device device){
        if(device.getBarcode() != null){
            return device.getBarcode().equals(place.getIdBarcode());
        }
        return false;
    }

    /**
     * No device found gives the not found toast and fail tone; a device the user may not see was
     * already reported by hasRight. barcodeAddMode true adds the device alone, false first checks
     * whether it has a place.
     */
    private void tryAddDevice(String barcodeOrSerialnumber, boolean barcodeAddMode){
        Device device = searcher.searchDevice(barcodeOrSerialnumber.toUpperCase(), false);
        if(device != null && hasRight(device)){
            if(barcodeAddMode){
                addInternDevice(device);
            }else{
                tryAddDevicesInLocation(device);
            }
        }else if(device == null){
            Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
            Player.play(Tones.FAIL, this);
        }
    }

    private void addDevice(Device device){
        // Same version rule as findAndAddDevice, applied to a device picked from the suggestions.
        if(((GalnenorApp)getApplication()).getSystemInfo().getVersion() >= 4){
            tryAddDevicesInLocation(device);
        }else{
            addInternDevice(device);
        }
    }

    /**
     * A device that has a place of its own leads to the dialog; otherwise it is added alone.
     */
    private void tryAddDevicesInLocation(Device device){
        Place place = placeHelper.searchPlaceByDevice(device.getId());
        if(place == null){
            addInternDevice(device);
        }else{
            device.setRepresentingPlace(place);
            askForAddLocationDevices(device, place);
        }
    }

    private void askForAddLocationDevices(final Device device, final Place place){
        DialogInterface.OnClickListener positiveButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addInternDevice(device);
            }
        };
        DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addDevicesForPlace(place);
            }
        };

        // YesNoDialog takes the negative listener before the positive one: positiveButton adds
        // only the device, negativeButton adds each device at its place.
        new YesNoDialog(this, negativeButton, positiveButton, getString(R.string.add_load), null, R.string.positive, R.string.negative).show();
    }

    /**
     * A null list adds nothing. Each device passes through addInternDevice on its own, so each
     * rejected one shows its own toast and tone.
     */
    private void addDevicesForPlace(Place place){
        List<Device> devices = placeHelper.getDevicesForPlace(place);
        if(devices != null){
            for(Device device : devices){
                addInternDevice(device);
            }
        }
    }

    /**
     * Checks run in order: already selected or already at the place (by equals), then module
     * rights, then placeHelper.canAddDeviceToPlace, then canAddDevice. Each failure shows a toast
     * and fail tone; success inserts at index 0 and plays the OK tone.
     */
    private void addInternDevice(Device device){
        if(!(selectedDevices.contains(device) || devicesOnPlace.contains(device))){
            if( ((GalnenorApp)getApplication()).getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.CHANGE)  || ((GalnenorApp)getApplication()).getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.PLACE_CHANGE) || ((GalnenorApp)getApplication()).getModuleRightsController().hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.READ)) {
                if(placeHelper.canAddDeviceToPlace(device, place)){
                    if(canAddDevice(device)){
                        selectedDevices.add(0, device);
                        selectedDeviceOnPlaceAdapter.notifyDataSetChanged();
                        Player.play(Tones.OK, this);
                    }else{
                        Toaster.show(this, getString(R.string.change_location_not_allowed));
                        Player.play(Tones.FAIL, this);
                    }

                }else{
                    Toaster.show(this, getString(R.string.cannot_add_device_to_list));
                    Player.play(Tones.FAIL, this);
                }
            }else{
                Toaster.show(this, getString(R.string.no_permission_to_read_device));
                Player.play(Tones.FAIL, this);
            }
        }else{
            Toaster.show(this, getString(R.string.device_already_selected_toast));
            Player.play(Tones.FAIL, this);
        }
    }

    /**
     * A device with no known place can always be added. Otherwise the found place is stored as its
     * representing place, so save moves it too, and placeHelper decides whether it may move under
     * this place.
     */
    private boolean canAddDevice(Device device){
        Place devicePlace = getDevicePlace(device);
        if(devicePlace == null){
            return true;
        }
        device.setRepresentingPlace(devicePlace);
        return placeHelper.canChangePlace(devicePlace, place);
    }

    /**
     * Uses the representing place already set on the device if any; otherwise looks it up by
     * device id.
     */
    private Place getDevicePlace(Device device){
        if(device.getRepresentingPlace() != null){
            return device.getRepresentingPlace();
        }
        return placeHelper.searchPlaceByDevice(device.getId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The searcher is focused before the text is set, so the synthetic Enter goes to it and
        // runs the same path as a typed Enter.
        if ( requestCode == BARCODE_SEARCHER_REQUEST_CODE && resultCode == RESULT_OK ) {
            String result = intent.getStringExtra("SCAN_RESULT");

            searcher.requestFocus();
            searcher.setText(result);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }

        // The scan fills the barcode field with the cursor at the end; the CR LF watcher from
        // preparePlace applies to it as well.
        if ( requestCode == BARCODE_EDIT_REQUEST_CODE && resultCode == RESULT_OK ) {
            String result = intent.getStringExtra("SCAN_RESULT");

            barcode.setText(result);
            barcode.setSelection(barcode.getText().length());
            barcode.requestFocus();
        }
    }

    /**
     * fromInteger maps 1 to 7 onto PLACE_1 to PLACE_7 and returns null for any other value, such
     * as the -1 default from the broadcast receiver.
     */
    public enum PlaceLevel {
        PLACE_1,
        PLACE_2,
        PLACE_3,
        PLACE_4,
        PLACE_5,
        PLACE_6,
        PLACE_7;

        public static PlaceLevel fromInteger(int x) {
            switch(x) {
                case 1:
                    return PLACE_1;
                case 2:
                    return PLACE_2;
                case 3:
                    return PLACE_3;
                case 4:
                    return PLACE_4;
                case 5:
                    return PLACE_5;
                case 6:
                    return PLACE_6;
                case 7:
                    return PLACE_7;
                default:
                    return null;
            }
        }
    }
}
