/*
 * Runs an inventory of the devices and consumer goods (spare parts, medications, clothes) held at
 * a place passed in the intent and, when sub-places are included, at each of its sub-places. Each
 * shown place gets an InventoryPlaceComponent that lays out its device groups and fills the static
 * record lists shared through public fields. Typed, picked or scanned codes go through
 * findAndConfirmDevice and confirmDevice, which confirm the device in its home component, a whole
 * set under the root, a matching device group or the root. If no device matches, the code is tried
 * as a consumer good. Saving first blocks incomplete sets, then either opens the unchecked-devices
 * screen or runs InventorySaver in the background. Two local broadcasts disable the settings item
 * or rebuild every component with a new module filter and sub-place flag.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ReadableDevicesOnPlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DeviceInventoryComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.InventoryPlaceComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.InventorySaver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Activity for carrying out inventory of devices and consumer goods records.
 */
public class InventoryActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {

    /**
     * Extra keys for the place, module filter and sub-place flag, which are passed on to the
     * settings and unchecked-devices screens; the last two constants are local broadcast actions
     * this activity listens for.
     */
    public static final String PLACE_INTENT = "place";
    public static final String MODUL_FILTER_INTENT = "modulFilter";
    public static final String SUBSTO_CHECK_INTENT = "substoCheck";
    public static final String INVENTORY_START = "inventoryStart";
    public static final String INVENTORY_FILTER = "inventoryFilter";

    private BluetoothBroadcastReceiver bluetoothReceiver;
    /**
     * Keyed by placeHelper.getFullPlaceName, while getRightPlaceComponent looks up with
     * placeHelper.getPlaceTextForDevice, so a device finds its component only when both give the
     * same text. Only components that are the root or not empty are put here.
     */
    private Map<String, InventoryPlaceComponent> placeComponentsMap = new HashMap<>();
    /**
     * Same components as the map, in build order: root first, then sub-places. Group search and
     * consumer-goods matching walk it in this order.
     */
    private LinkedList<InventoryPlaceComponent> placeComponents = new LinkedList<>();
    private Place place;

    /**
     * Null, or a module whose lfdNr is 0 or below, means no module filter in confirmDevice and
     * tryAddConsumerGoods.
     */
    private Modul modulFilter;
    /**
     * Always created and shown, even when empty; it takes devices, sets and goods that have no
     * matching component of their own.
     */
    private InventoryPlaceComponent rootPlaceComponent;
    private LayoutInflater layoutInflater;
    private LinearLayout inventoryPlacesLayout;
    private Searcher searcher;

    private DeviceDAO deviceDAO;
    private TypDAO typDAO;

    private MatSetDAO matSetDAO;
    private PrsSetDAO prsSetDAO;

    private ModulDAO modulDAO;
    private ArtDAO artDAO;
    private BtLaDAO btLaDAO;
    private KklagerDAO kklagerDAO;

    private MenuItem settingsMenuItem;
    private MenuItem saveMenuItem;

    /**
     * Read once in onCreate; it enables the searcher, the scanner button and the save and settings
     * menu items.
     */
    private boolean hasLicense;

    /**
     * When false, sub-places get no components, devices located in a sub-place are rejected, and
     * consumer goods found only in sub-places are refused with a message.
     */
    private boolean withSubsto = true;

    private GalnenorApp app;

    private SetUtils setUtils;
    private PlaceHelper placeHelper;

    /**
     * Public static lists that outlive this instance. Both onCreate and the filter broadcast empty
     * them through clearData before the components refill them, so records from an earlier screen
     * do not carry over. InventorySaver receives them when saving.
     */
    public static List<InventoryDeviceGroupWrapper> deviceGroups = new ArrayList<>();
    public static List<InventoryRecordWrapper> spareParts = new ArrayList<>();
    public static List<InventoryRecordWrapper> medications = new ArrayList<>();
    public static List<InventoryRecordWrapper> clothes = new ArrayList<>();
    /**
     * Replaced with a fresh list each time getUncheckedDevices runs.
     */
    public static List<Device> uncheckedDevices = new ArrayList<>();

    /**
     * Greys out the settings item once the inventory has started, the same way a confirmed device
     * or consumer good does. It uses the item captured in onPrepareOptionsMenu.
     */
    private final BroadcastReceiver inventoryStartedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            settingsMenuItem.setEnabled(false);
            settingsMenuItem.setIcon(R.drawable.ico_settings_dis);
        }
    };

    /**
     * Rebuilds the whole screen for a new filter. The static lists, component list, map and views
     * are cleared before initPlaces so records are not appended twice and stale components are not
     * looked up. A missing module extra gives no filter, and a missing flag keeps sub-places. The
     * save item is then re-evaluated against the refilled lists.
     */
    private final BroadcastReceiver filterReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearData();
            placeComponents.clear();
            placeComponentsMap.clear();
            inventoryPlacesLayout.removeAllViews();
            modulFilter = (Modul) intent.getSerializableExtra(MODUL_FILTER_INTENT);
            withSubsto = intent.getBooleanExtra(SUBSTO_CHECK_INTENT, true);
            initPlaces();
            setSaveMenuItem();
        }
    };

    /**
     * clearData runs first because the static lists may still hold data from a previous instance.
     * The DAOs, place helper, place and license flag must all be set before initSearch and
     * initPlaces, which use them. The two local receivers registered here are removed in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearData();
        setContentView(R.layout.activity_loaded_devices);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        app = (GalnenorApp) getApplication();

        deviceDAO = new DeviceDAO(app);
        typDAO = new TypDAO(app);
        artDAO = new ArtDAO(app);

        prsSetDAO = new PrsSetDAO(app);
        matSetDAO = new MatSetDAO(app);

        btLaDAO = new BtLaDAO(app);
        modulDAO = new ModulDAO(app);
        kklagerDAO = new KklagerDAO(app);

        placeHelper = new PlaceHelper(app);

        setUtils = new SetUtils(app);

        place = (Place) getIntent().getSerializableExtra(PLACE_INTENT);
        layoutInflater = LayoutInflater.from(getBaseContext());
        hasLicense = app.haveLicense();
        LocalBroadcastManager.getInstance(this).registerReceiver(inventoryStartedReciever, new IntentFilter(INVENTORY_START));
        LocalBroadcastManager.getInstance(this).registerReceiver(filterReciever, new IntentFilter(INVENTORY_FILTER));

        initSearch();
        initPlaces();
    }

    /**
     * Scanner input is only taken while the activity is in front; onPause undoes both
     * registrations.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inventoryStartedReciever);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(filterReciever);
        super.onDestroy();
    }

    /**
     * One code is uppercased and handled like a typed barcode. Any other count, including an empty
     * list, goes to addItemsByMultiScan, which ignores empty input.
     */
    @Override
    public void handleScannerData(List<String> codes) {
        if (codes.size() == 1) {
            findAndConfirmDevice(codes.get(0).toUpperCase());
        } else {
            addItemsByMultiScan(codes);
        }
    }

    /**
     * Ignores null or empty input; a single code takes the same path as a typed one, and more than
     * one goes through the background batch lookup.
     */
    private void addItemsByMultiScan(List<String> codes) {
        if (codes != null && !codes.isEmpty()) {
            if (codes.size() == 1) {
                findAndConfirmDevice(codes.get(0).toUpperCase());
            } else {
                addMultiScanDevicesAsync(codes);
            }
        }
    }

    /**
     * Looks up all barcodes off the UI thread. The command's own allowedDevices field carries the
     * result from doInBackgroung to onPostExecute, which adds the devices to the layouts.
     */
    private void addMultiScanDevicesAsync(final List<String> barcodes) {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            private List<Device> allowedDevices;

            @Override
            public void doInBackgroung() {
                ArrayList<Device> foundDevices = deviceDAO.findByBarcodes(barcodes);
                allowedDevices = getAllowedDevices(foundDevices);
            }

            @Override
            public void onPostExecute() {
                showDevices(allowedDevices);
            }
        });
    }

    /**
     * Keeps devices the user may read whose place has a shown component or that the root accepts
     * by place. setPlacesToDevice must run first, because getRightPlaceComponent keys on the
     * device's place text. Devices without the right trigger the no-permission message from
     * hasRight. Empty input gives an empty list.
     */
    private List<Device> getAllowedDevices(List<Device> devices) {
        List<Device> allowedDevices = new LinkedList<>();
        for (Device device : devices) {
            if (hasRight(device, true)) {
                placeHelper.setPlacesToDevice(device);
                if (getRightPlaceComponent(device) != null || rootPlaceComponent.canAddDeviceByPlace(device)) {
                    allowedDevices.add(device);
                }
            }
        }

        return allowedDevices;
    }

    /**
     * Retired devices are skipped; every other device goes to its home component, or to the root
     * when its place has none.
     */
    private void showDevices(List<Device> devices) {
        for (Device device : devices) {
            if (!device.isAusgemustert()) {
                InventoryPlaceComponent placeComponent = getRightPlaceComponent(device);
                if (placeComponent != null) {
                    placeComponent.addDevice(device);
                } else {
                    rootPlaceComponent.addDevice(device);
                }
            }
        }
    }

    /**
     * Enables the searcher only with a license and gives it a device autocomplete adapter.
     */
    private void initSearch() {
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        findViewById(R.id.scanner).setEnabled(hasLicense);

        searcher.setEnabled(hasLicense);
        searcher.requestFocus();
        searcher.setAdapter(new ReadableDevicesOnPlaceSearchAdapter(this, R.layout.main_menu_list_row));

        // On key down of Enter, D-pad center or Tab, the uppercased text is captured before the
        // field is cleared, handed to the delayed lookup, and the event is consumed. Other keys
        // return false so the field handles them normally.
        searcher.setKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_TAB))) {
                    final String barcode = searcher.getText().toString().toUpperCase();
                    findAndConfirmDeviceAsync(barcode);
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
        // A picked suggestion is a Device; its type, article and places are loaded first because
        // confirmDevice and the place lookup read them.
        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = (Device) searcher.getAdapter().getItem(position);
                device.setTyp(typDAO.find(device.getTypId()));
                device.setArt(artDAO.find(device.getArtId()));
                placeHelper.setPlacesToDevice(device);

                confirmDevice(device, false);
                searcher.setText("");
            }
        });
    }

    /**
     * Waits 300 ms on a background thread, then looks up the barcode on the UI thread. An
     * interrupt restores the thread's interrupt flag and the lookup still runs.
     */
    private void findAndConfirmDeviceAsync(final String barcode) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                findAndConfirmDevice(barcode);
            }
        }.execute();
    }

    /**
     * The root component is built first, so it always heads placeComponents. Sub-place components
     * are added only when sub-places are included. The root field is replaced on each call, as
     * happens after a filter broadcast.
     */
    private void initPlaces() {
        inventoryPlacesLayout = (LinearLayout) findViewById(R.id.inventory_places_layout);
        rootPlaceComponent = initDevicesForPlace(place, true, place);

        if (withSubsto) {
            List<Place> allUmlS = placeHelper.getAllSubPlaces(place);
            for (Place subPlace : allUmlS) {
                initDevicesForPlace(subPlace, false, place);
            }
        }
    }

    /**
     * Builds one component, lets it set up its device groups under the module filter, and appends
     * its spare parts, medications and clothes to the static lists before the emptiness check.
     * Only the root or a non-empty component is added to the layout, map and list. Two places with
     * the same full name leave the later component in the map.
     */
    private InventoryPlaceComponent initDevicesForPlace(Place place2, boolean isRoot, Place rootPlace) {
        InventoryPlaceComponent placeComponent = new InventoryPlaceComponent(app, this, place2, placeHelper, layoutInflater, rootPlace);
        placeComponent.initDevicesGroups(modulFilter);
        spareParts.addAll(placeComponent.initSpareParts(modulFilter));
        medications.addAll(placeComponent.initMedications(modulFilter));
        clothes.addAll(placeComponent.initClothes(modulFilter));

        if (!placeComponent.isEmpty() || isRoot) {
            inventoryPlacesLayout.addView(placeComponent.getLayout());
            placeComponentsMap.put(getPlaceIdent(place2), placeComponent);
            placeComponents.add(placeComponent);
        }

        return placeComponent;
    }

    /**
     * The full place name is the key for placeComponentsMap, both when storing components and when
     * resolving a chosen device group's place.
     */
    private String getPlaceIdent(Place place) {
        return placeHelper.getFullPlaceName(place);
    }

    /**
     * Runs InventorySaver off the UI thread with all static lists, the unchecked devices, the
     * filter and the sub-place flag. Only after it completes does the UI show success, play the OK
     * tone, return to the main screen and finish this activity.
     */
    private void saveInventory(final List<Device> uncheckedDevices) {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                InventorySaver inventorySaver = new InventorySaver(app, spareParts, medications, clothes, uncheckedDevices,
                        deviceGroups, modulFilter, withSubsto);
                inventorySaver.saveInventory(place);
            }

            @Override
            public void onPostExecute() {
                Toaster.show(InventoryActivity.this, getString(R.string.inventory_save_successful));
                Player.play(Tones.OK, InventoryActivity.this);
                GalnenorApp.redirectToMainActivity(InventoryActivity.this);
                finish();
            }
        });
    }

    /**
     * Hands the same place, module filter and sub-place flag to the unchecked-devices screen.
     */
    private void redirectToUncheckedDevicesActivity() {
        Intent intent = new Intent(this, UncheckedDevicesActivity.class);
        intent.putExtra(PLACE_INTENT, place);
        intent.putExtra(MODUL_FILTER_INTENT, modulFilter);
        intent.putExtra(SUBSTO_CHECK_INTENT, withSubsto);
        startActivity(intent);
    }

    /**
     * A found device the user may read gets its type, article and places loaded and is confirmed.
     * A found device without the right only shows the permission message. Only when no device
     * matches is the code tried as a consumer good.
     */
    private void findAndConfirmDevice(String barcode) {
        Device searchDevice = searcher.searchDevice(barcode.toUpperCase(), true);

        if (searchDevice != null && hasRight(searchDevice, true)) {
            searchDevice.setTyp(typDAO.find(searchDevice.getTypId()));
            searchDevice.setArt(artDAO.find(searchDevice.getArtId()));
            placeHelper.setPlacesToDevice(searchDevice);
            confirmDevice(searchDevice, false);
        } else if (searchDevice == null) {
            tryAddConsumerGoods(barcode);
        }
    }

    /**
     * Checks the READ right on the device's module. With showMessage set, a refusal also shows a
     * toast and plays the fail tone.
     */
    public boolean hasRight(Device searchDevice, boolean showMessage) {
        boolean hasUserRight = app.getModuleRightsController().hasRightOnModulAndRight(searchDevice.getModulId(), ModuleRightEnum.READ);
        if (!hasUserRight && showMessage) {
            Toaster.show(this, getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, this);
        }
        return hasUserRight;
    }

    /**
     * Refuses the device when it is hidden by a MatSet entry, retired, outside an active module
     * filter, or located in a sub-place while sub-places are excluded. The messages are checked in
     * order: retired, sub-place, wrong module, hidden.
     */
    private void confirmDevice(Device device, boolean changeIsAusgemust) {
        MatSet matset = matSetDAO.findByDevice(device);
        if (matset != null || device.isAusgemustert() ||
                (modulFilter != null && modulFilter.getLfdNr() > 0 && device.getModulId() != modulFilter.getLfdNr())
                || !deviceNotFromSubstandort(device)) {
            if (device.isAusgemust()) {
                Toaster.show(this, getString(R.string.device_is_retired));
            } else if (!deviceNotFromSubstandort(device)) {
                Toaster.show(this, getString(R.string.inventory_no_substandorts_artikel));
            } else if (modulFilter != null && modulFilter.getLfdNr() > 0 && device.getModulId() != modulFilter.getLfdNr()) {
                Toaster.show(this, getString(R.string.device_wrong_modul));
            } else if (matset != null) {
                Toaster.show(this, getString(R.string.device_hidden));
            }
            searcher.requestFocus();
            return;
        }

        // The set is the device's whole set tree; it is empty when the device stands alone. Any
        // member the user cannot read stops the confirmation, after hasRight has shown its
        // message.
        InventoryPlaceComponent placeComponent = getRightPlaceComponent(device);
        List<Device> setComponent = checkSet(device);

        if (hasNoRightOnSetComponent(setComponent)) {
            return;
        }

        // Any accepted confirmation marks the inventory as started, so the settings item is
        // disabled.
        settingsMenuItem.setEnabled(false);
        settingsMenuItem.setIcon(R.drawable.ico_settings_dis);
        // A device with a home component is confirmed there when it is not in a set, or when its
        // component treats it as belonging to a set group.
        if (placeComponent != null && (setComponent.isEmpty() || placeComponent.isDeviceGroupSet(device))) {
            placeComponent.confirmDevice(device, changeIsAusgemust, false);
            searcher.requestFocus();
            return;
        }

        // A set whose first device has no suitable home component is taken out of its members'
        // components and confirmed as one unit under the root.
        if (!setComponent.isEmpty()) {
            removeExistingDevicesFromLayout(setComponent);
            rootPlaceComponent.confirmSet(setComponent, device, changeIsAusgemust);
            searcher.requestFocus();
            return;
        }

        // If no group already lists this device, every component's matching group is checked. Each
        // group whose target count (soll) is above both the new and old counts gets the device.
        // Example: soll 5, new 3, old 4 adds it; soll 5 with old 5 does not.
        if (!checkDeviceIsInGroup(device) && setComponent.isEmpty()) {
            List<InventoryDeviceGroupWrapper> groups = new ArrayList<>();
            boolean deviceConfirmed = false;
            for (int i = 0; i < placeComponents.size(); i++) {
                InventoryDeviceGroupWrapper group = getDeviceGroup(placeComponents.get(i), device);
                if (group == null) {
                    continue;
                }
                groups.add(group);
                if (group.getSoll() != null && group.getSoll() > group.getNewCount() && group.getSoll() != group.getNewCount() &&
                        group.getSoll() != group.getOldCount() && group.getSoll() > group.getOldCount()) {
                    placeComponents.get(i).addDeviceToGroup(device, group);
                    deviceConfirmed = true;
                }
            }

            // With no group below its target, the group chosen by getFinalDeviceGroup gets the
            // device. When every group has a null target, nothing is added. When no component has
            // a matching group, the root confirms it.
            if (!deviceConfirmed) {
                if (!groups.isEmpty()) {
                    InventoryDeviceGroupWrapper selectedGroup = getFinalDeviceGroup(groups);
                    if (selectedGroup != null) {
                        placeComponentsMap.get(getPlaceIdent(selectedGroup.getPlace())).addDeviceToGroup(device, selectedGroup);
                    }
                } else {
                    rootPlaceComponent.confirmDevice(device, changeIsAusgemust, false);
                }
            }
        }

        searcher.requestFocus();
    }

    /**
     * Stops at the first member without the READ right; that member's message is shown. An empty
     * set returns false.
     */
    private boolean hasNoRightOnSetComponent(List<Device> setComponent) {
        for (Device component : setComponent) {
            if (!hasRight(component, true)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes each set member from the group of its home component so the set can be shown
     * together under the root. Members whose place has no component are skipped.
     */
    private void removeExistingDevicesFromLayout(List<Device> components) {
        for (Device device : components) {
            InventoryPlaceComponent inventoryPlaceComponent = getRightPlaceComponent(device);
            if (inventoryPlaceComponent != null) {
                inventoryPlaceComponent.removeDeviceFromGroup(device);
            }
        }
    }

    /**
     * Picks the group with the smallest newCount minus soll, ignoring groups with no target; on a
     * tie the earlier group wins. Example: new 6/soll 5 (difference 1) and new 4/soll 5
     * (difference -1) gives the second group. It returns null when no group has a target or every
     * difference is at least 100000.
     */
    private InventoryDeviceGroupWrapper getFinalDeviceGroup(List<InventoryDeviceGroupWrapper> groups) {
        InventoryDeviceGroupWrapper selectedGroup = null;
        int difference = 100_000;
        for (int i = 0; i < groups.size(); i++) {
            InventoryDeviceGroupWrapper group = groups.get(i);
            if (group.getSoll() != null) {
                if (group.getNewCount() - group.getSoll() < difference) {
                    difference = group.getNewCount() - group.getSoll();
                    selectedGroup = group;
                }
            }
        }
        return selectedGroup;
    }

    /**
     * Collects the set tree from the root device id; one collected device means it stands alone,
     * so an empty list is returned instead.
     */
    private List<Device> checkSet(Device device) {
        List<Device> setComponent = new ArrayList<>();
        addDeviceChildren(setUtils.getRootDeviceId(device), setComponent, 0, setUtils.getRootDeviceId(device));
        if (setComponent.size() > 1) {
            return setComponent;
        }
        return Collections.emptyList();
    }

    /**
     * Depth-first walk that records each device's level (0 for the root) and parent id; the root
     * gets its own id as parent. A missing, retired or MatSet-hidden device is left out along with
     * its whole subtree.
     */
    private void addDeviceChildren(int deviceId, List<Device> filteredChildren, int level, Integer parentId) {
        Device childDevice = deviceDAO.find(deviceId);

        if (childDevice != null && !childDevice.isAusgemustert() && matSetDAO.findByDevice(childDevice) == null) {
            childDevice.setLevelInSet(level);
            childDevice.setParentIdInSet(parentId);

            filteredChildren.add(childDevice);
            List<SetChildrenWrapper> childRecords = prsSetDAO.getChildren(deviceId);

            for (SetChildrenWrapper child : childRecords) {
                addDeviceChildren(child.getDeviceId(), filteredChildren, level + 1, childDevice.getId());
            }
        }
    }

    /**
     * Always true when sub-places are included. Otherwise it returns false when the device's place
     * matches a sub-place of the root by both lfdNr and level. The device's place must already be
     * loaded.
     */
    private boolean deviceNotFromSubstandort(Device device) {
        if (withSubsto) {
            return true;
        }
        boolean start = false;
        List<Place> allUmlS = placeHelper.getAllSubPlaces(place);
        for (Place place : allUmlS) {
            if (place.getLfdNr() == device.getPlace().getLfdNr() && place.getLevel() == device.getPlace().getLevel()) {
                start = true;
                break;
            }
        }

        return !start;
    }

    /**
     * Confirms the device in each component whose matching group already lists a device with the
     * same lfdNr, checking every component rather than stopping at the first. It returns true if
     * any component confirmed it.
     */
    private boolean checkDeviceIsInGroup(Device device) {
        boolean added = false;
        for (int i = 0; i < placeComponents.size(); i++) {
            InventoryDeviceGroupWrapper group = getDeviceGroup(placeComponents.get(i), device);

            if (group == null) {
                continue;
            }
            for (Device device1 : group.getDevices()) {
                if (device1.getLfdNr() == device.getLfdNr()) {
                    placeComponents.get(i).confirmDevice(device, false, false);
                    added = true;
                    break;
                }
            }
        }
        return added;
    }

    /**
     * Tries the key article#type, then article#0, then 0#type. Example: article 12, type 7 tries
     * "12#7", then "12#0", then "0#7", and returns null if none exists.
     */
    private InventoryDeviceGroupWrapper getDeviceGroup(InventoryPlaceComponent inventoryPlaceComponent, Device device) {
        InventoryDeviceGroupWrapper group =
                inventoryPlaceComponent.getDeviceGroupsMap().get(device.getArtId() + "#" + device.getTypId());

        if (group == null) {
            group =
                    inventoryPlaceComponent.getDeviceGroupsMap().get(device.getArtId() + "#" + 0);
            if (group == null) {
                group =
                        inventoryPlaceComponent.getDeviceGroupsMap().get(0 + "#" + device.getTypId());
            }
        }
        return group;
    }

    /**
     * Returns null when the device's place has no shown component; callers then fall back to the
     * root.
     */
    private InventoryPlaceComponent getRightPlaceComponent(Device device) {
        String homePlaceString = placeHelper.getPlaceTextForDevice(device);
        return placeComponentsMap.get(homePlaceString);
    }

    /**
     * The first component, in list order, that accepts the code wins and disables the settings
     * item. If none accepts it, the lookups below only choose which failure message to show, and
     * the fail tone always plays.
     */
    private void tryAddConsumerGoods(String input) {
        for (InventoryPlaceComponent inventoryPlaceComponent : placeComponents) {
            if (inventoryPlaceComponent.tryAddConsumerGoods(input)) {
                settingsMenuItem.setEnabled(false);
                settingsMenuItem.setIcon(R.drawable.ico_settings_dis);
                return;
            }
        }

        Artikel artikel = null;
        Kklager kklager = null;
        // With sub-places included the whole place is searched. Otherwise only the sub-places are
        // searched, so a hit there means the item belongs to an excluded sub-place.
        if (withSubsto) {
            artikel = btLaDAO.findArtikelWithType(input, place);
        } else {
            artikel = getArtikelForSubstandort(input);
        }

        if (artikel == null && withSubsto) {
            kklager = kklagerDAO.findRecordWithType(input, place);
        } else if (artikel == null) {
            kklager = getClothesForSubstandort(input);
        }

        // The failure messages are checked in order: excluded sub-place, wrong module under an
        // active filter, item marked as without inventory (ohneInv 1), and finally not found.
        Modul consumerGoodsModul = determineModul(artikel, kklager);
        if (!withSubsto && (artikel != null || kklager != null)) {
            Toaster.show(this, getString(R.string.inventory_no_substandorts_artikel));
        } else if (consumerGoodsModul != null && modulFilter != null && modulFilter.getLfdNr() > 0 && consumerGoodsModul.getLfdNr() != modulFilter.getLfdNr()) {
            Toaster.show(this, getString(R.string.artikel_wrong_modul));
        } else if ((artikel != null && Objects.equals(artikel.getOhneInv(), 1)) ||
                (kklager != null && Objects.equals(kklager.getOhneInv(), 1))) {
            Toaster.show(this, getString(R.string.artikel_hidden));
        } else {
            Toaster.show(this, getString(R.string.search_data_not_found, input));
        }
        Player.play(Tones.FAIL, this);
    }

    /**
     * Spare parts map to the module with intNr 900, medications to 950, and any clothes record to
     * 1400. An article of another type, or no record at all, gives null, which skips the module
     * check.
     */
    private Modul determineModul(Artikel artikel, Kklager kklager) {
        if (artikel != null) {
            if (Objects.equals(artikel.getType(), ConsumerGoodsType.SPARE_PART)) {
                return modulDAO.findByIntNr(900);
            } else if (Objects.equals(artikel.getType(), ConsumerGoodsType.MEDICATION)) {
                return modulDAO.findByIntNr(950);
            }
        } else if (kklager != null) {
            return modulDAO.findByIntNr(1400);
        }
        return null;
    }

    /**
     * Returns the article from the first sub-place that has it, or null when there are no
     * sub-places or no match.
     */
    private Artikel getArtikelForSubstandort(String input) {
        Artikel artikel = null;
        List<Place> allUmlS = placeHelper.getAllSubPlaces(place);
        for (Place place : allUmlS) {
            artikel = btLaDAO.findArtikelWithType(input, place);
            if (artikel != null) {
                break;
            }
        }
        return artikel;
    }

    /**
     * Returns the clothes record from the first sub-place that has it, or null when there are no
     * sub-places or no match.
     */
    private Kklager getClothesForSubstandort(String input) {
        Kklager kklager = null;
        List<Place> allUmlS = placeHelper.getAllSubPlaces(place);
        for (Place place : allUmlS) {
            kklager = kklagerDAO.findRecordWithType(input, place);
            if (kklager != null) {
                break;
            }
        }
        return kklager;
    }

    /**
     * Three menu resources are merged into one options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
        getMenuInflater().inflate(R.menu.loaded_devices, menu);
        getMenuInflater().inflate(R.menu.general_settings_menu, menu);
        return true;
    }

    /**
     * The home button goes through onBackPressed, so it also asks before discarding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The save and settings items are captured here each time the menu is prepared. The receivers,
     * confirmDevice and setSaveMenuItem use these fields. Both items are visible only with a
     * license.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        saveMenuItem.setVisible(hasLicense);
        saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                save();
                return false;
            }});
        settingsMenuItem = menu.findItem(R.id.action_settings);
        settingsMenuItem.setVisible(hasLicense);
        // Opens the settings screen with the current filter, sub-place flag and place.
        settingsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(InventoryActivity.this, SettingsInventoryActivity.class);
                intent.putExtra(MODUL_FILTER_INTENT, modulFilter);
                intent.putExtra(SUBSTO_CHECK_INTENT, withSubsto);
                intent.putExtra(PLACE_INTENT, place);
                startActivity(intent);
                return true;
            }});
        setSaveMenuItem();

        return true;
    }

    /**
     * Any incomplete set blocks saving. When no unchecked devices remain, the inventory is saved
     * directly; otherwise the unchecked-devices screen opens instead. getUncheckedDevices runs
     * again for the save and rebuilds the static list.
     */
    private void save() {
        if (!isIncompleteSet()) {
            List<Device> d = getUncheckedDevices();
            if (d.isEmpty()) {
                saveInventory(getUncheckedDevices());
            } else {
                redirectToUncheckedDevicesActivity();
            }
        } else {
            Toaster.show(this, getString(R.string.cannot_save_with_incomplete_sets));
            Player.play(Tones.FAIL, this);
        }
    }

    /**
     * Returns true at the first device layout, in any component, marked as an incomplete set.
     */
    private boolean isIncompleteSet() {
        for (InventoryPlaceComponent placeComponent : placeComponents) {
            for (DeviceInventoryComponent deviceLayout : placeComponent.getDeviceLayoutsMap().values()) {
                if (deviceLayout.isMarkIncompleteSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects devices in non-set groups that are neither selected nor added, and also stores the
     * result in the static uncheckedDevices field.
     */
    private static List<Device> getUncheckedDevices() {
        List<Device> uncheckedDevicesLocal = new ArrayList<>();
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            if (deviceGroup.isSet()) {
                continue;
            }
            for (Device device : deviceGroup.getDevices()) {
                if (!device.isSelected() && !device.isAdded()) {
                    uncheckedDevicesLocal.add(device);
                }
            }
        }
        uncheckedDevices = uncheckedDevicesLocal;
        return uncheckedDevices;
    }

    /**
     * Save is enabled only when every spare part, medication and clothes record is confirmed; the
     * icon switches to match.
     */
    public void setSaveMenuItem() {
        boolean enableSave = areInventoryRecordsConfirmed();
        saveMenuItem.setEnabled(enableSave);
        if (enableSave) {
            saveMenuItem.setIcon(R.drawable.ic_save_changes);
        } else {
            saveMenuItem.setIcon(R.drawable.ic_save_changes_dis_28);
        }
    }

    private boolean areInventoryRecordsConfirmed() {
        return areConcreteInventoryRecordsConfirmed(spareParts) &&
                areConcreteInventoryRecordsConfirmed(medications) &&
                areConcreteInventoryRecordsConfirmed(clothes);
    }

    /**
     * Group records are not counted, and an empty list counts as confirmed.
     */
    private boolean areConcreteInventoryRecordsConfirmed(List<InventoryRecordWrapper> elements) {
        for (InventoryRecordWrapper element : elements) {
            if (!element.isConfirmed() && !element.isGroupRecord()) {
                return false;
            }
        }

        return true;
    }

    public Place getPlace() {
        return place;
    }

    /**
     * Only answers the request code 278978989 with RESULT_OK. The SCAN_RESULT text is put into the
     * searcher, and a synthetic Enter key-down is dispatched so it takes the same path as a typed
     * barcode once the searcher has focus.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 278978989 || resultCode != RESULT_OK) {
            return;
        }

        String inputCode = intent.getStringExtra("SCAN_RESULT");
        searcher.setText(inputCode);
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Back always asks first; only the accept button leaves, through forceBack.
     */
    @Override
    public void onBackPressed() {
        showConfirmBackDialog();
    }

    private void showConfirmBackDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                forceBack();
            }
        };

        YesNoDialog dialog = new YesNoDialog(this, acceptListener, cancelListener,
                getString(R.string.discard_changes_question), null,
                R.string.positive, R.string.negative);
        dialog.show();
    }

    /**
     * Calls the platform back handling directly, past the confirmation dialog.
     */
    private void forceBack() {
        super.onBackPressed();
    }

    /**
     * Empties every shared static list; it is static because the lists are static.
     */
    private static void clearData() {
        deviceGroups.clear();
        spareParts.clear();
        medications.clear();
        clothes.clear();
        uncheckedDevices.clear();
    }
}
