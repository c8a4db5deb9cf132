/*
 * Builds an inventory screen for the place passed in the intent. It lists the devices expected
 * there, grouped by article, type and sub-place, along with spare parts, medications and clothes,
 * and the user confirms items by typed, camera or external-scanner barcodes or by ticking
 * checkboxes. Groups come first from target-stock rows and then from the devices found at the
 * place and its sub-places. Each group keeps an old count, a confirmed new count and a coloured
 * status icon. Devices linked in parent/child sets are tracked, so a partly confirmed set is shown
 * in red and blocks saving. The public static lists hold the state that saving hands to
 * InventorySaver in the background.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.ReadableDevicesOnPlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BtLaInventoryRecordsDisplayComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DeviceInventoryComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmStoSoll;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.InventorySaver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadedDevicesActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {
    /**
     * Public static, so the content outlives the activity instance; clearData empties all four
     * lists at each onCreate, and createDeviceGroup appends every group here, including groups
     * created later while scanning.
     */
    public static ArrayList<InventoryDeviceGroupWrapper> deviceGroups = new ArrayList<>();
    /**
     * Replaced wholesale by initSpareParts, initMedications and initClothes; medications keeps its
     * cleared, empty list when module 950 is missing, and areInventoryRecordsConfirmed treats an
     * empty list as confirmed.
     */
    public static List<InventoryRecordWrapper> spareParts = new ArrayList<InventoryRecordWrapper>();
    public static List<InventoryRecordWrapper> medications = new ArrayList<InventoryRecordWrapper>();
    public static List<InventoryRecordWrapper> clothes = new ArrayList<InventoryRecordWrapper>();
    /**
     * Maps the '#'-joined ident from getDeviceGroupIdent to its group; getDeviceGroup tries the
     * concrete-type ident first and then the type-0 one.
     */
    private Map<String, InventoryDeviceGroupWrapper> deviceGroupsMap = new HashMap<String, InventoryDeviceGroupWrapper>();
    /**
     * One inflated header row per group ident; updateDeviceGroupCounts and
     * addDeviceLayoutToRightPosition need the entry, so showNewDeviceGroup must run for a group
     * before any device row is added to it.
     */
    private Map<String, LinearLayout> groupLayoutsMap = new HashMap<String, LinearLayout>();
    /**
     * Keyed by device lfd_nr, the same ids the set lists hold; the set checks treat an id missing
     * here as an unselected member.
     */
    private Map<Integer, DeviceInventoryComponent> deviceLayoutsMap = new HashMap<Integer, DeviceInventoryComponent>();
    /**
     * Each inner list holds the ids of one parent/child set, root first; only sets with more than
     * one member are stored.
     */
    private List<List<Integer>> deviceSets = new LinkedList<List<Integer>>();
    private Place place;
    private GalnenorApp app;
    private Searcher searcher;
    private ModulDAO modulDAO;
    private TypDAO typDAO;
    private ArtDAO artDAO;
    private PrsSetDAO prsSetDAO;
    private LinearLayout inventoryDevicesLayout;
    private MenuItem saveMenuItem;
    private LayoutInflater layoutInflater;
    private BmStoSollDAO bmStoSollDAO;
    private ModuleRightsController rightsController;
    private BtLaInventoryRecordsDisplayComponent sparePartsComponent;
    private BtLaInventoryRecordsDisplayComponent medicationsComponent;
    private BtLaInventoryRecordsDisplayComponent clothesComponent;
    private PlaceHelper placeHelper;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    private DeviceDAO deviceDAO;
    /**
     * Set only by doNoRightsAction, so that onBackPressed skips the discard dialog while the
     * activity closes.
     */
    private boolean hasNoRights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the init calls, because they refill the static lists that an earlier
        // instance may have left filled.
        clearData();
        setContentView(R.layout.activity_loaded_devices);
        // Keeps the soft keyboard closed when the screen opens, even though the searcher field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        app = (GalnenorApp) getApplication();
        deviceDAO = new DeviceDAO(app);
        modulDAO = new ModulDAO(app);
        typDAO = new TypDAO(app);
        artDAO = new ArtDAO(app);
        bmStoSollDAO = new BmStoSollDAO(app);
        prsSetDAO = new PrsSetDAO(app);
        rightsController = new ModuleRightsController(app);
        placeHelper = new PlaceHelper(app);
        // Every init step below reads this place, for its id, level or records.
        place = (Place) getIntent().getSerializableExtra("place");
        layoutInflater = LayoutInflater.from(getBaseContext());
        // The search field is wired first; the device section then builds its groups before the
        // three consumer-goods sections load.
        initSearch();
        initDevices();
        initSpareParts();
        initMedications();
        initClothes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregistering in onPause, so scanner data reaches
        // handleScannerData only while the activity is in the foreground.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver created in onResume; a new receiver object is created on every
        // resume.
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Null or empty input does nothing. A single barcode takes the same path as a typed search,
     * and several go to a background lookup; handleScannerData already handles single barcodes
     * itself, so this method mostly receives several.
     */
    private void addItemsByMultiScan(List<String> barcodes) {
        if (barcodes == null || barcodes.isEmpty()) {
            return;
        }
        if (barcodes.size() == 1) {
            findAndConfirmDevice(barcodes.get(0));
        } else {
            addMultiScanDevicesAsync(barcodes);
        }
    }

    /**
     * The database lookup and the rights and place checks run in doInBackgroung, off the UI
     * thread, and views are touched only in onPostExecute, where showDevices adds the devices that
     * passed.
     */
    private void addMultiScanDevicesAsync(final List<String> barcodes) {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            // Carries the filtered result from the background step to onPostExecute.
            private List<Device> allowedDevices;

            @Override
            public void doInBackgroung() {
                ArrayList<Device> devices = deviceDAO.findByBarcodes(barcodes);
                allowedDevices = getAllowedDevices(devices);
            }

            @Override
            public void onPostExecute() {
                showDevices(allowedDevices);
            }
        });
    }

    /**
     * Mirrors the branching of confirmDevice without touching any view. A device already listed in
     * its group always passes, and any other passes only if canAddDevice allows it, which may also
     * store a representing place on the device. Rejected devices are dropped with no message or
     * tone, unlike a single scan.
     */
    private List<Device> getAllowedDevices(List<Device> devices) {
        List<Device> allowedDevices = new LinkedList<Device>();
        for (Device device : devices) {
            InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(device);
            if (deviceGroup != null) {
                if (deviceGroup.getDevices().contains(device)) {
                    allowedDevices.add(device);
                } else {
                    if (canAddDevice(device)) {
                        allowedDevices.add(device);
                    }
                }
            } else {
                if (canAddDevice(device)) {
                    allowedDevices.add(device);
                }
            }
        }
        return allowedDevices;
    }

    /**
     * An already listed device is confirmed as a scan (fromCheckBox false, so the checkbox
     * listener does the counting), a device with a known group is added to it, and any other gets
     * a new group.
     */
    private void showDevices(List<Device> allowedDevices) {
        for (Device device : allowedDevices) {
            InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(device);
            if (deviceGroup != null) {
                if (deviceGroup.getDevices().contains(device)) {
                    confirmExistingDevice(deviceGroup, device, false);
                } else {
                    addDeviceToGroup(device, deviceGroup);
                }
            } else {
                createNewGroupWithDevice(device);
            }
        }
    }

    private void initSearch() {
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new ReadableDevicesOnPlaceSearchAdapter(this, R.layout.main_menu_list_row));
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only a key-down of DPAD centre, Tab or Enter submits. The text is upper-cased
                // before lookup and the field is cleared so the next scan starts empty; returning
                // true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_TAB
                        || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String barcode = searcher.getText().toString().toUpperCase();
                    findAndConfirmDevice(barcode);
                    searcher.setText("");
                    return true;
                }
                return false;
            }
        });
        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The picked device gets its type, article and places loaded before confirmDevice,
                // matching findAndConfirmDevice; the type is needed later for group titles and row
                // text.
                Device device = (Device) searcher.getAdapter().getItem(i);
                device.setTyp(typDAO.find(device.getTyp_id()));
                device.setArt(artDAO.find(device.getArt_id()));
                placeHelper.setPlacesToDevice(device);
                confirmDevice(device, false);
                searcher.setText("");
            }
        });
    }

    private void initDevices() {
        inventoryDevicesLayout = (LinearLayout) findViewById(R.id.inventory_devices_layout);
        // Target-row groups are created before the devices are loaded, so each device can join a
        // matching group; a device without one gets a group of its own.
        initDeviceGroupsByBmStoSolls();
        List<Device> devices = deviceDAO.searchInAllSubplaces(place.getLfd_nr(), place.getLevel());
        // If any device's module lacks the rights, the whole activity closes through
        // doNoRightsAction.
        checkRightsForDevices(devices);
        if (devices != null && !devices.isEmpty()) {
            findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
            for (Device device : devices) {
                // Each loaded device raises its group's old count by one; makeGroupVisible is
                // false because the section is already shown just above.
                InventoryDeviceGroupWrapper deviceGroupWrapper = initDeviceGroupByDevice(device);
                initDevice(device, deviceGroupWrapper, false);
            }
        }
    }

    /**
     * Creates one group per target row and appends it in row order; groups created later with
     * newFirst true are inserted above these.
     */
    private void initDeviceGroupsByBmStoSolls() {
        List<BmStoSoll> bmStoSolls = bmStoSollDAO.findAllByPlace(place);
        if (!bmStoSolls.isEmpty()) {
            findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
            for (BmStoSoll bmStoSoll : bmStoSolls) {
                Place soollBmStoPlace = placeHelper.getPlaceForBmStoSoll(bmStoSoll);
                InventoryDeviceGroupWrapper deviceGroup = createDeviceGroup(bmStoSoll, soollBmStoPlace, false);
                // Builds the sub-place text from the row's seven place numbers, relative to the
                // level of the screen's place.
                String standortText = placeHelper.getSubPlacesText(place.getLevel(),
                        bmStoSoll.getStandortNr(), bmStoSoll.getStandort2(), bmStoSoll.getStandort3(),
                        bmStoSoll.getStandort4(), bmStoSoll.getStandort5(), bmStoSoll.getStandort6(), bmStoSoll.getStandort7());
                showNewDeviceGroup(getGroupBezeich(bmStoSoll), deviceGroup, standortText, false);
            }
        }
    }

    /**
     * A typ of 0 marks a group for a whole article, so the title comes from the article; otherwise
     * it comes from the type.
     */
    private String getGroupBezeich(BmStoSoll bmStoSoll) {
        if (bmStoSoll.getTyp() == 0) {
            return artDAO.find(bmStoSoll.getArt()).getBezeich();
        } else {
            return typDAO.find(bmStoSoll.getTyp()).getBezeich();
        }
    }

    /**
     * Builds the ident art#typ#place1…place7. For example, article 12, type 0 and places
     * 3,5,0,0,0,0,0 give '12#0#3#5#0#0#0#0#0'. It must match the format of the device variant
     * below, so that devices find their target group.
     */
    private String getDeviceGroupIdent(BmStoSoll bmStoSoll) {
        StringBuilder identBuilder = new StringBuilder(bmStoSoll.getArt().toString());
        identBuilder.append("#" + bmStoSoll.getTyp().toString());
        identBuilder.append("#" + bmStoSoll.getStandortNr());
        identBuilder.append("#" + bmStoSoll.getStandort2());
        identBuilder.append("#" + bmStoSoll.getStandort3());
        identBuilder.append("#" + bmStoSoll.getStandort4());
        identBuilder.append("#" + bmStoSoll.getStandort5());
        identBuilder.append("#" + bmStoSoll.getStandort6());
        identBuilder.append("#" + bmStoSoll.getStandort7());
        return identBuilder.toString();
    }

    /**
     * With concrete true the device's own type id goes in the second slot; with false it is 0. For
     * example, article 12, type 40 and places 3,5,0,… give '12#40#3#5#0#0#0#0#0', or
     * '12#0#3#5#0#0#0#0#0' as the article-wide fallback.
     */
    private String getDeviceGroupIdent(Device device, boolean concrete) {
        StringBuilder identBuilder = new StringBuilder(device.getArt_id() + "");
        if (concrete) {
            identBuilder.append("#" + device.getTyp_id());
        } else {
            identBuilder.append("#" + 0);
        }
        identBuilder.append("#" + device.getPlace1_id());
        identBuilder.append("#" + device.getPlace2_id());
        identBuilder.append("#" + device.getPlace3_id());
        identBuilder.append("#" + device.getPlace4_id());
        identBuilder.append("#" + device.getPlace5_id());
        identBuilder.append("#" + device.getPlace6_id());
        identBuilder.append("#" + device.getPlace7_id());
        return identBuilder.toString();
    }

    /**
     * Called only from initDevices. A group created here has soll 0 and added false, and its
     * header is put at the top of the list.
     */
    private InventoryDeviceGroupWrapper initDeviceGroupByDevice(Device device) {
        InventoryDeviceGroupWrapper deviceGroupWrapper = getDeviceGroup(device);
        if (deviceGroupWrapper == null) {
            deviceGroupWrapper = createDeviceGroup(device, false);
            String standortText = placeHelper.getDevicePlaceText(device, place.getLevel());
            showNewDeviceGroup(device.getTyp().getBezeich(), deviceGroupWrapper, standortText, true);
        }
        // The old count counts devices found at load, so three devices of one group end with old
        // count 3; the header is refreshed at each step.
        deviceGroupWrapper.setOldCount(deviceGroupWrapper.getOldCount() + 1);
        updateDeviceGroupCounts(deviceGroupWrapper);
        deviceGroupWrapper.addDevice(device);
        return deviceGroupWrapper;
    }

    /**
     * A type-specific group wins over an article-wide one, and the result is null when neither
     * ident is registered. Using the idents above, a type-40 device first tries '12#40#…' and only
     * then '12#0#…'.
     */
    private InventoryDeviceGroupWrapper getDeviceGroup(Device device) {
        String deviceGroupIdent = getDeviceGroupIdent(device, true);
        InventoryDeviceGroupWrapper deviceGroupWrapper = deviceGroupsMap.get(deviceGroupIdent);
        if (deviceGroupWrapper == null) {
            deviceGroupIdent = getDeviceGroupIdent(device, false);
            deviceGroupWrapper = deviceGroupsMap.get(deviceGroupIdent);
        }
        return deviceGroupWrapper;
    }

    private InventoryDeviceGroupWrapper createDeviceGroup(BmStoSoll bmStoSoll, Place soollBmStoPlace, boolean added) {
        String deviceGroupIdent = getDeviceGroupIdent(bmStoSoll);
        return createDeviceGroup(soollBmStoPlace, bmStoSoll.getModul(), bmStoSoll.getArt(), bmStoSoll.getTyp(),
                bmStoSoll.getSoll(), deviceGroupIdent, added);
    }

    private InventoryDeviceGroupWrapper createDeviceGroup(Device device, boolean added) {
        String deviceGroupIdent = getDeviceGroupIdent(device, true);
        return createDeviceGroup(device.getPlace(), device.getModul_id(), device.getArt_id(),
                device.getTyp_id(), 0, deviceGroupIdent, added);
    }

    /**
     * Registers the group in the ident map and in the static list that saving reads. It creates no
     * view, so showNewDeviceGroup must follow before counts are updated or rows are added.
     */
    private InventoryDeviceGroupWrapper createDeviceGroup(Place place, int modulId, int artId, int typId,
                                                          Integer sollCount, String ident, boolean added) {
        InventoryDeviceGroupWrapper deviceGroup = new InventoryDeviceGroupWrapper();
        deviceGroup.setModul(modulId);
        deviceGroup.setArt(artId);
        deviceGroup.setTyp(typId);
        deviceGroup.setSoll(sollCount);
        deviceGroup.setAdded(added);
        deviceGroup.setIdent(ident);
        deviceGroup.setPlace(place);
        deviceGroupsMap.put(ident, deviceGroup);
        deviceGroups.add(deviceGroup);
        return deviceGroup;
    }

    private void showNewDeviceGroup(String deviceTitle, InventoryDeviceGroupWrapper deviceGroupWrapper,
                                    String standortText, boolean newFirst) {
        LinearLayout deviceGroup = (LinearLayout) layoutInflater.inflate(R.layout.device_typ_group_row, null, false);
        TextView deviceGroupText = (TextView) deviceGroup.findViewById(R.id.device_type_text_view);
        deviceGroupText.setText(deviceTitle);
        TextView deviceSollText = (TextView) deviceGroup.findViewById(R.id.device_soll_text_view);
        // A null soll is shown as 0, the same rule updateDeviceCountIcon applies.
        int sollCount = deviceGroupWrapper.getSoll() == null ? 0 : deviceGroupWrapper.getSoll();
        deviceSollText.setText(sollCount + "");
        TextView deviceOldCountText = (TextView) deviceGroup.findViewById(R.id.device_old_count_text_view);
        deviceOldCountText.setText(deviceGroupWrapper.getOldCount() + "");
        TextView deviceNewCountText = (TextView) deviceGroup.findViewById(R.id.device_new_count_text_view);
        deviceNewCountText.setText(deviceGroupWrapper.getNewCount() + "");
        setStandortText(deviceGroup, standortText);
        updateDeviceCountIcon(deviceGroup, deviceGroupWrapper);
        // Registered by ident, so later count updates and device rows can find this header.
        groupLayoutsMap.put(deviceGroupWrapper.getIdent(), deviceGroup);
        // newFirst inserts the header at index 0, above all current rows; device rows are then
        // placed directly after it.
        if (newFirst) {
            inventoryDevicesLayout.addView(deviceGroup, 0);
        } else {
            inventoryDevicesLayout.addView(deviceGroup);
        }
    }

    /**
     * Compares the target count with the confirmed count: equal gives green, fewer gives red and
     * more gives blue. For example, soll 2 with new count 1 is red, 2 is green and 3 is blue. A
     * group with soll 0 starts green and turns blue at its first confirmation.
     */
    private void updateDeviceCountIcon(LinearLayout deviceGroup,
                                       InventoryDeviceGroupWrapper deviceGroupWrapper) {
        ImageView iconView = (ImageView) deviceGroup.findViewById(R.id.right_count_icon);
        int sollCount = deviceGroupWrapper.getSoll() == null ? 0 : deviceGroupWrapper.getSoll();
        if (sollCount == deviceGroupWrapper.getNewCount()) {
            iconView.setImageResource(R.drawable.ic_green);
        } else if (sollCount > deviceGroupWrapper.getNewCount()) {
            iconView.setImageResource(R.drawable.ic_red);
        } else {
            iconView.setImageResource(R.drawable.ic_blue);
        }
    }

    /**
     * Needs the header registered by showNewDeviceGroup; it refreshes both counts and the icon.
     */
    private void updateDeviceGroupCounts(InventoryDeviceGroupWrapper deviceGroupWrapper) {
        LinearLayout deviceGroup = groupLayoutsMap.get(deviceGroupWrapper.getIdent());
        TextView oldCount = (TextView) deviceGroup.findViewById(R.id.device_old_count_text_view);
        oldCount.setText(deviceGroupWrapper.getOldCount() + "");
        TextView newCount = (TextView) deviceGroup.findViewById(R.id.device_new_count_text_view);
        newCount.setText(deviceGroupWrapper.getNewCount() + "");
        updateDeviceCountIcon(deviceGroup, deviceGroupWrapper);
    }

    private void initDevice(final Device device, InventoryDeviceGroupWrapper deviceGroup, boolean makeGroupVisible) {
        LinearLayout deviceLayout = (LinearLayout) layoutInflater.inflate(R.layout.loaded_devices_row, null, false);
        setDeviceText(deviceLayout, deviceGroup, device);
        CheckBox checkBox = (CheckBox) deviceLayout.findViewById(R.id.checkbox);
        // The initial state is set before the listener is attached, so it triggers nothing.
        checkBox.setChecked(device.isSelected());
        // Ticking an unselected device confirms it as coming from the checkbox, which raises the
        // new count, and unticking a selected one lowers the count. Programmatic setChecked calls
        // elsewhere also reach this listener when they change the state.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!device.isSelected()) {
                    confirmDevice(device, true);
                } else {
                    unselectDevice(device);
                }
            }
        });
        if (makeGroupVisible) {
            findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
        }
        // The row is inserted directly below its group header, so within a group the newest row
        // appears first.
        addDeviceLayoutToRightPosition(deviceLayout, deviceGroup);
        deviceLayoutsMap.put(device.getLfd_nr(), new DeviceInventoryComponent(deviceLayout, device));
        // Loads the device's set from the database only when no stored set already contains the
        // device.
        resolveDeviceSet(device);
    }

    private void setDeviceText(LinearLayout deviceLayout, InventoryDeviceGroupWrapper deviceGroup, final Device device) {
        TextView deviceText = (TextView) deviceLayout.findViewById(R.id.deviceGeraetenr);
        String text = getDeviceText(device, deviceGroup);
        deviceText.setText(text);
        // Tapping the device number opens the locate screen only when the system info enables the
        // RFID scanner.
        if (app.getSystemInfo().getUseRFIDScanner()) {
            deviceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redirectToLocateTag(device.getBarcode());
                }
            });
        }
    }

    private String getDeviceText(Device device, InventoryDeviceGroupWrapper deviceGroup) {
        // Groups for a concrete type show just the device number, while article-wide groups (typ
        // 0) prefix the type title, as in 'title/1234'.
        if (deviceGroup.getTyp() != 0) {
            return device.getGeraetenr();
        } else {
            return device.getTyp().getBezeich() + "/" + device.getGeraetenr();
        }
    }

    private void redirectToLocateTag(String barcode) {
        // Locating only works when Build.DEVICE equals the one model string checked here; other
        // hardware just gets a toast. The barcode travels as the 'localizedTag' extra.
        if (Build.DEVICE.equals("MC33")) {
            Intent intent = new Intent(this, LocateTagActivity.class);
            intent.putExtra("localizedTag", barcode);
            startActivity(intent);
        } else {
            Toaster.show(this, getString(R.string.cannot_locate));
        }
    }

    private void resolveDeviceSet(Device device) {
        List<Integer> deviceSet = getDeviceSet(device.getLfd_nr());
        if (deviceSet == null) {
            fillDeviceSet(device.getLfd_nr());
        }
    }

    /**
     * Walks up to the root and then collects the whole tree, so every member of a set yields the
     * same list. For example, root 10 with children 11 and 12, where 12 has child 13, gives [10,
     * 11, 12, 13] when getChildren returns 11 before 12. A lone device yields one id and is not
     * stored.
     */
    private void fillDeviceSet(Integer deviceId) {
        List<Integer> deviceIds = new LinkedList<Integer>();
        Integer parentId = getRootDeviceId(deviceId);
        collectDeviceIdsForSet(parentId, deviceIds);
        if (deviceIds.size() > 1) {
            deviceSets.add(deviceIds);
        }
    }

    /**
     * Collects ids depth-first, each parent before its children's subtrees; the id passed in is
     * always added, even when it has no children.
     */
    private void collectDeviceIdsForSet(Integer parentId, List<Integer> deviceIds) {
        deviceIds.add(parentId);
        List<SetChildrenWrapper> children = prsSetDAO.getChildren(parentId);
        for (SetChildrenWrapper child : children) {
            collectDeviceIdsForSet(child.getDeviceId(), deviceIds);
        }
    }

    // Follows the parent links up to the topmost device of the set.
    private Integer getRootDeviceId(Integer deviceId) {
        Integer parentDeviceId = null;
        // Returns the last non-null id reached, which is the input itself when it has no parent; a
        // null input returns null.
        while (deviceId != null) {
            parentDeviceId = deviceId;
            deviceId = prsSetDAO.getParent(deviceId);
        }
        return parentDeviceId;
    }

    /**
     * Searches all known sets in order and returns the first that contains the id, or null.
     */
    private List<Integer> getDeviceSet(Integer deviceId) {
        for (List<Integer> deviceSet : deviceSets) {
            if (deviceSet.contains(deviceId)) {
                return deviceSet;
            }
        }
        return null;
    }

    /**
     * Reached from the checkbox listener when a selected device is unticked. It lowers the
     * confirmed count by one and recolours the device's set, and it expects the device to still
     * map to a group.
     */
    private void unselectDevice(Device device) {
        device.setSelected(false);
        InventoryDeviceGroupWrapper deviceGroupWrapper = getDeviceGroup(device);
        deviceGroupWrapper.setNewCount(deviceGroupWrapper.getNewCount() - 1);
        updateDeviceGroupCounts(deviceGroupWrapper);
        checkDeviceSet(device.getLfd_nr());
    }

    private void setStandortText(LinearLayout deviceGroup, String standortText) {
        // Null or empty text leaves the place view in the inflated row untouched.
        if (standortText != null && !standortText.isEmpty()) {
            TextView standortTextView = (TextView) deviceGroup.findViewById(R.id.device_group_standort_text_view);
            standortTextView.setVisibility(View.VISIBLE);
            standortTextView.setText(standortText);
        }
    }

    /**
     * InventorySaver runs in the background with the static lists and the unchecked devices. The
     * toast, tone and return to the main screen follow in onPostExecute, and finish closes this
     * screen.
     */
    private void saveInventory(final List<Device> uncheckedDevices) {
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                new InventorySaver(app, spareParts, medications, clothes, uncheckedDevices, deviceGroups)
                        .saveInventory(place);
            }

            @Override
            public void onPostExecute() {
                Toaster.show(LoadedDevicesActivity.this, getString(R.string.inventory_save_successful));
                Player.play(Tones.OK, LoadedDevicesActivity.this);
                GalnenorApp.redirectToMainActivity(LoadedDevicesActivity.this);
                finish();
            }
        });

    }

    /**
     * Hands the place and the unconfirmed devices to the next screen; this screen is not finished
     * here.
     */
    private void redirectToUncheckedDevicesActivity(ArrayList<Device> uncheckedDevices) {
        Intent intent = new Intent(this, UncheckedDevicesActivity.class);
        intent.putExtra("place", place);
        intent.putExtra("uncheckedDevices", uncheckedDevices);
        startActivity(intent);
    }

    /**
     * A barcode the searcher cannot match as a device is tried as a consumer-goods record instead.
     */
    private void findAndConfirmDevice(String barcode) {
        Device device = searcher.searchDevice(barcode);
        if (device != null) {
            device.setTyp(typDAO.find(device.getTyp_id()));
            device.setArt(artDAO.find(device.getArt_id()));
            placeHelper.setPlacesToDevice(device);
            confirmDevice(device, false);
        } else {
            tryAddConsumerGoods(barcode);
        }
    }

    /**
     * Handles three cases. A device already listed in its group is marked confirmed. If a group
     * exists but lacks this device, the device is added when allowed. If there is no group, a new
     * one is created when allowed. A refusal gets the fail tone and a message from
     * showCannotAddDevice.
     */
    private void confirmDevice(Device device, boolean fromCheckBox) {
        InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(device);
        boolean canAdd = true;
        if (deviceGroup != null) {
            if (deviceGroup.getDevices().contains(device)) {
                confirmExistingDevice(deviceGroup, device, fromCheckBox);
                return;
            } else {
                canAdd = canAddDevice(device);
                if (canAdd) {
                    addDeviceToGroup(device, deviceGroup);
                }
            }
        } else {
            canAdd = canAddDevice(device);
            if (canAdd) {
                createNewGroupWithDevice(device);
            }
        }
        if (!canAdd) {
            showCannotAddDevice(device);
        }
    }

    /**
     * A module without inventory rights gets the could-not-edit message. Otherwise this relies on
     * the representing place set by canAddDeviceByPlace. The next message is for a device that
     * already belongs to this place, the last for a place change that is not allowed.
     */
    private void showCannotAddDevice(Device device) {
        if (!hasInventoryRights(device.getModul_id())) {
            Toaster.show(this, getString(R.string.could_not_edit));
        } else if (placeHelper.equalsPlaces(place, device.getRepresentingPlace())
                || placeHelper.isSubPlace(device.getRepresentingPlace(), place)) {
            Toaster.show(this, getString(R.string.cannot_add_device_to_own_loadlist));
        } else {
            Toaster.show(this, getString(R.string.change_location_not_allowed));
        }
        Player.play(Tones.FAIL, this);
    }

    private void confirmExistingDevice(InventoryDeviceGroupWrapper deviceGroup, Device device, boolean fromCheckBox) {
        // With fromCheckBox true the listed device is selected and counted. From a scan, only the
        // checkbox is ticked, and its listener calls confirmDevice with fromCheckBox true, so the
        // count rises once. Scanning an already ticked device changes no checkbox state and adds
        // nothing.
        if (fromCheckBox) {
            // Updates the listed instance, found by equals, because saving and the set checks read
            // the listed objects rather than the scanned one.
            Device alreadyListedDevice = deviceGroup.getDevices().get(deviceGroup.getDevices().indexOf(device));
            alreadyListedDevice.setSelected(true);
            deviceGroup.setNewCount(deviceGroup.getNewCount() + 1);
            updateDeviceGroupCounts(deviceGroup);
        }
        // Requires a row under the device's lfd_nr, which initDevice creates for every listed
        // device.
        LinearLayout deviceLayout = deviceLayoutsMap.get(device.getLfd_nr()).getLayout();
        CheckBox checkBox = (CheckBox) deviceLayout.findViewById(R.id.checkbox);
        checkBox.setChecked(true);
        checkDeviceSet(device.getLfd_nr());
    }

    /**
     * A device outside every stored set is ignored; otherwise its whole set is recoloured.
     */
    private void checkDeviceSet(Integer deviceId) {
        List<Integer> deviceSet = getDeviceSet(deviceId);
        if (deviceSet != null) {
            boolean incompleteSet = checkIncompleteSetLayouts(deviceSet);
            markSetLayouts(deviceSet, incompleteSet);
        }
    }

    /**
     * A set is incomplete when at least one member is selected and at least one is not, and a
     * member without a row counts as unselected. For example, set [10, 11, 12] with only 11
     * selected is incomplete, while none or all selected is complete.
     */
    private boolean checkIncompleteSetLayouts(List<Integer> deviceSet) {
        boolean hasSelectedDevice = false;
        boolean hasUnselectedDevice = false;
        for (Integer setDeviceId : deviceSet) {
            DeviceInventoryComponent component = deviceLayoutsMap.get(setDeviceId);
            if (component != null && component.getDevice().isSelected()) {
                hasSelectedDevice = true;
            } else {
                hasUnselectedDevice = true;
            }
        }
        return hasSelectedDevice && hasUnselectedDevice;
    }

    /**
     * Every shown member of an incomplete set gets red text, otherwise black; the flag stored on
     * each component is what isIncompleteSet checks before saving.
     */
    private void markSetLayouts(List<Integer> deviceSet, boolean incompleteSet) {
        int color = incompleteSet ? Color.RED : Color.BLACK;
        for (Integer setDeviceId : deviceSet) {
            DeviceInventoryComponent component = deviceLayoutsMap.get(setDeviceId);
            if (component != null) {
                LinearLayout setDeviceLayout = component.getLayout();
                TextView deviceText = (TextView) setDeviceLayout.findViewById(R.id.deviceGeraetenr);
                deviceText.setTextColor(color);
                component.setMarkIncompleteSet(incompleteSet);
            }
        }
    }

    /**
     * The place rule is checked only when the device's module has both inventory rights.
     */
    private boolean canAddDevice(Device device) {
        if (hasInventoryRights(device.getModul_id())) {
            return canAddDeviceByPlace(device);
        }
        return false;
    }

    /**
     * A device with no place found may be added. One already at this place or below it is refused,
     * and any other is allowed only if placeHelper permits moving it here. The representing place
     * is stored on the device so showCannotAddDevice can pick its message.
     */
    private boolean canAddDeviceByPlace(Device device) {
        Place representingPlace = placeHelper.searchPlaceByDevice(device.getId());
        if (representingPlace == null) {
            return true;
        }
        device.setRepresentingPlace(representingPlace);
        if (placeHelper.equalsPlaces(this.place, representingPlace)
                || placeHelper.isSubPlace(representingPlace, this.place)) {
            return false;
        } else {
            return placeHelper.canChangePlace(representingPlace, this.place);
        }
    }

    /**
     * Marks the device as added so getUncheckedDevices skips it, puts it first in the group, shows
     * its row and ticks the checkbox. If the device is not yet selected, the listener runs
     * confirmDevice with fromCheckBox true, which now finds it listed and raises the new count.
     */
    private void addDeviceToGroup(Device device, InventoryDeviceGroupWrapper deviceGroup) {
        device.setAdded(true);
        deviceGroup.addDeviceAsFirst(device);
        initDevice(device, deviceGroup, true);
        LinearLayout addedDeviceLayout = deviceLayoutsMap.get(device.getLfd_nr()).getLayout();
        CheckBox checkBox = (CheckBox) addedDeviceLayout.findViewById(R.id.checkbox);
        checkBox.setChecked(true);
        checkDeviceSet(device.getLfd_nr());
    }

    private void addDeviceLayoutToRightPosition(LinearLayout deviceLayout, InventoryDeviceGroupWrapper deviceGroup) {
        LinearLayout deviceGroupLayout = groupLayoutsMap.get(deviceGroup.getIdent());
        int index = inventoryDevicesLayout.indexOfChild(deviceGroupLayout);
        // Index plus one places the row directly below the group header.
        inventoryDevicesLayout.addView(deviceLayout, index + 1);
    }

    /**
     * The new group is marked added and has soll 0, so its icon turns blue once the device is
     * confirmed. Its place text starts from level 0 with all seven place ids, whereas groups
     * loaded for this place use the place's own level.
     */
    private void createNewGroupWithDevice(Device device) {
        InventoryDeviceGroupWrapper deviceGroup = createDeviceGroup(device, true);
        String standortText = placeHelper.getSubPlacesText(0, device.getPlace1_id(), device.getPlace2_id(),
                device.getPlace3_id(), device.getPlace4_id(), device.getPlace5_id(),
                device.getPlace6_id(), device.getPlace7_id());
        showNewDeviceGroup(device.getTyp().getBezeich(), deviceGroup, standortText, true);
        addDeviceToGroup(device, deviceGroup);
    }

    private void initSpareParts() {
        // The record list is filtered before display, and the section appears under module 900
        // only when records remain.
        spareParts = new BtLaDAO(app).getAllSparePartRecordsForInventory(place);
        spareParts = filterInventoryRecords(spareParts);
        // The display component is created even for an empty list, because tryAddConsumerGoods
        // calls it for every unmatched barcode.
        sparePartsComponent = new BtLaInventoryRecordsDisplayComponent(this, place, placeHelper);
        if (spareParts != null && !spareParts.isEmpty()) {
            Modul sparePartsModul = modulDAO.findByIntNr(900);
            // A missing module or one without rights closes the activity through doNoRightsAction.
            checkRightsForInventoryRecords(sparePartsModul);
            findViewById(R.id.inventory_parts_group).setVisibility(View.VISIBLE);
            setInventoryRecordHeader(sparePartsModul, R.id.inventory_spare_parts_text_view, getString(R.string.spare_parts_counts));
            LinearLayout partsLayouts = (LinearLayout) findViewById(R.id.inventory_parts_layout);
            sparePartsComponent.initBtLaRecords(partsLayouts, layoutInflater, spareParts);
        }
    }

    /**
     * Skipped entirely when module 950 does not exist; medicationsComponent then stays null, which
     * tryAddConsumerGoods checks for.
     */
    private void initMedications() {
        Modul medicationsModul = modulDAO.findByIntNr(950);
        if (medicationsModul != null) {
            medications = new BtLaDAO(app).getAllMedicationsRecordsForInventory(place);
            medications = filterInventoryRecords(medications);
            medicationsComponent = new BtLaInventoryRecordsDisplayComponent(this, place, placeHelper);
            if (medications != null && !medications.isEmpty()) {
                checkRightsForInventoryRecords(medicationsModul);
                findViewById(R.id.inventory_medications_group).setVisibility(View.VISIBLE);
                setInventoryRecordHeader(medicationsModul, R.id.inventory_medications_text_view, getString(R.string.spare_parts_counts));
                LinearLayout medicationsLayout = (LinearLayout) findViewById(R.id.inventory_medications_layout);
                medicationsComponent.initBtLaRecords(medicationsLayout, layoutInflater, medications);
            }
        }
    }

    /**
     * Drops records that are batch-managed (chargen set and non-zero), carry a batch value and
     * expect a count of exactly 0, and keeps the rest in their order. For example, chargen 1,
     * charge 'A7' and expected 0.0 is dropped, while the same record with expected 2.0 is kept.
     */
    private List<InventoryRecordWrapper> filterInventoryRecords(List<InventoryRecordWrapper> records) {
        List<InventoryRecordWrapper> filteredRecords = new LinkedList<InventoryRecordWrapper>();
        for (InventoryRecordWrapper record : records) {
            if (record.getChargen() != null && record.getChargen() != 0
                    && record.getCharge() != null && !record.getCharge().isEmpty()
                    && record.getExpectedCount() == 0.0) {
                continue;
            }
            filteredRecords.add(record);
        }
        return filteredRecords;
    }

    private void initClothes() {
        // Clothes records are not filtered, and they are shown through initClothesRecords with no
        // count suffix in the header.
        clothes = new KklagerDAO(app).getRecordsForInventory(place);
        clothesComponent = new BtLaInventoryRecordsDisplayComponent(this, place, placeHelper);
        if (clothes != null && !clothes.isEmpty()) {
            Modul clothesModul = modulDAO.findByIntNr(1400);
            checkRightsForInventoryRecords(clothesModul);
            findViewById(R.id.inventory_clothes_group).setVisibility(View.VISIBLE);
            setInventoryRecordHeader(clothesModul, R.id.inventory_clothes_text_view, "");
            LinearLayout clothesLayout = (LinearLayout) findViewById(R.id.inventory_clothes_layout);
            clothesComponent.initClothesRecords(clothesLayout, layoutInflater, clothes);
        }
    }

    private void setInventoryRecordHeader(Modul modul, int textViewId, String countText) {
        // A null module leaves the header text as it was laid out.
        if (modul != null) {
            TextView recordGroupText = (TextView) findViewById(textViewId);
            recordGroupText.setText(modul.getBezeich() + " " + countText);
        }
    }

    /**
     * Checks each distinct module once; the first module without rights triggers doNoRightsAction
     * and ends the loop.
     */
    private void checkRightsForDevices(List<Device> devices) {
        Set<Integer> allowedModuls = new HashSet<Integer>();
        for (Device device : devices) {
            Integer modulId = device.getModul_id();
            if (allowedModuls.contains(modulId)) {
                continue;
            }
            boolean hasRights = hasInventoryRights(modulId);
            if (!hasRights) {
                doNoRightsAction();
                return;
            } else {
                allowedModuls.add(modulId);
            }
        }
    }

    /**
     * A record section whose module row is missing is treated the same as one without rights.
     */
    private void checkRightsForInventoryRecords(Modul modul) {
        if (modul != null) {
            boolean hasRights = hasInventoryRights(modul.getLfd_nr());
            if (!hasRights) {
                doNoRightsAction();
            }
        } else {
            doNoRightsAction();
        }
    }

    /**
     * Inventory editing needs both the CHANGE and the PLACE_CHANGE right for the module;
     * PLACE_CHANGE is only queried when CHANGE is granted.
     */
    private boolean hasInventoryRights(Integer modulId) {
        boolean hasChangeRight = rightsController.hasRight(modulId, ModuleRightEnum.CHANGE);
        return hasChangeRight && rightsController.hasRight(modulId, ModuleRightEnum.PLACE_CHANGE);
    }

    private void doNoRightsAction() {
        Toaster.show(this, getString(R.string.could_not_edit));
        Player.play(Tones.OK, this);
        // Set before onBackPressed so the back handling skips the discard dialog and leaves
        // directly.
        hasNoRights = true;
        onBackPressed();
        finish();
    }

    /**
     * Tries spare parts, then medications if that section exists, then clothes; the first
     * component that finds the barcode ends the search.
     */
    private void tryAddConsumerGoods(String barcode) {
        boolean found = false;
        found = sparePartsComponent.tryFindInventoryRecord(barcode);
        if (!found && medicationsComponent != null) {
            found = medicationsComponent.tryFindInventoryRecord(barcode);
        }
        if (!found) {
            found = clothesComponent.tryFindInventoryRecord(barcode);
        }
        if (!found) {
            // The looked-up barcode is shown, whether it was typed or came from a scanner.
            Toaster.show(this, getString(R.string.search_data_not_found, barcode));
            Player.play(Tones.FAIL, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same menu.
        getMenuInflater().inflate(R.menu.menu_loaded_devices, menu);
        getMenuInflater().inflate(R.menu.loaded_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button goes through the same discard confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared: it fetches the save item again, reattaches its
        // listener and refreshes its enabled state.
        super.onPrepareOptionsMenu(menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                save();
                return false;
            }
        });
        setSaveMenuItem();
        return true;
    }

    /**
     * Saving needs every set to be complete. With no unconfirmed listed devices it saves right
     * away; otherwise the user is first sent to the unchecked-devices list.
     */
    private void save() {
        if (!isIncompleteSet()) {
            ArrayList<Device> uncheckedDevices = getUncheckedDevices();
            if (uncheckedDevices.isEmpty()) {
                saveInventory(uncheckedDevices);
            } else {
                redirectToUncheckedDevicesActivity(uncheckedDevices);
            }
        } else {
            Toaster.show(this, getString(R.string.cannot_save_with_incomplete_sets));
            Player.play(Tones.FAIL, this);
        }
    }

    /**
     * True as soon as any row carries the incomplete-set mark set by markSetLayouts.
     */
    private boolean isIncompleteSet() {
        for (DeviceInventoryComponent component : deviceLayoutsMap.values()) {
            if (component.isMarkIncompleteSet()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects listed devices that are neither confirmed nor added during this session, across all
     * groups in the static list.
     */
    private ArrayList<Device> getUncheckedDevices() {
        ArrayList<Device> uncheckedDevices = new ArrayList<Device>();
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            for (Device device : deviceGroup.getDevices()) {
                if (!device.isSelected() && !device.isAdded()) {
                    uncheckedDevices.add(device);
                }
            }
        }
        return uncheckedDevices;
    }

    /**
     * Needs saveMenuItem to have been set by onPrepareOptionsMenu. The button is enabled with the
     * normal icon only while every consumer-goods record is confirmed, and shows the disabled icon
     * otherwise.
     */
    public void setSaveMenuItem() {
        boolean areConfirmed = areInventoryRecordsConfirmed();
        saveMenuItem.setEnabled(areConfirmed);
        if (areConfirmed) {
            saveMenuItem.setIcon(R.drawable.ic_save_changes);
        } else {
            saveMenuItem.setIcon(R.drawable.ic_save_changes_dis_28);
        }
    }

    private boolean areInventoryRecordsConfirmed() {
        return areConcreteInventoryRecordsConfirmed(spareParts)
                && areConcreteInventoryRecordsConfirmed(medications)
                && areConcreteInventoryRecordsConfirmed(clothes);
    }

    /**
     * Group records are exempt, and an empty list counts as confirmed; one unconfirmed non-group
     * record is enough to disable saving.
     */
    private boolean areConcreteInventoryRecordsConfirmed(List<InventoryRecordWrapper> inventoryRecords) {
        for (InventoryRecordWrapper inventoryRecord : inventoryRecords) {
            if (!inventoryRecord.isConfirmed() && !inventoryRecord.isGroupRecord()) {
                return false;
            }
        }
        return true;
    }

    // Puts a camera scan result into the searcher and submits it like an Enter key press.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 278978989
                && resultCode == Activity.RESULT_OK) {
            String barcode = intent.getStringExtra("SCAN_RESULT");
            searcher.setText(barcode);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    public void onBackPressed() {
        // Unless the no-rights path is closing the screen, leaving first asks whether to discard
        // changes.
        if (hasNoRights) {
            super.onBackPressed();
        } else {
            showConfirmBackDialog();
        }
    }

    private void showConfirmBackDialog() {
        // The stay button does nothing, so the dialog just closes; the quit button calls
        // forceBack.
        DialogInterface.OnClickListener stayListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                forceBack();
            }
        };
        YesNoDialog dialog = new YesNoDialog(this, quitListener, stayListener,
                getString(R.string.discard_changes_question),
                null, R.string.positive, R.string.negative);
        dialog.show();
    }

    private void forceBack() {
        // Calls the superclass directly, which bypasses the override and so does not show the
        // dialog again.
        super.onBackPressed();
    }

    /**
     * Empties the shared static lists so that data from an earlier screen does not carry over.
     */
    private static void clearData() {
        deviceGroups.clear();
        spareParts.clear();
        medications.clear();
        clothes.clear();
    }

    /**
     * Callback registered in onResume. A single barcode is handled like a typed search, and any
     * other count goes through addItemsByMultiScan.
     */
    @Override
    public void handleScannerData(List<String> barcodes) {
        if (barcodes.size() == 1) {
            findAndConfirmDevice(barcodes.get(0));
        }else {
            addItemsByMultiScan(barcodes);
        }
    }
}
