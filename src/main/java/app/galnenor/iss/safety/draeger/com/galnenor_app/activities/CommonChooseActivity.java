/*
 * Android screen where the user collects devices and issue items (spare parts, clothes) by typing,
 * picking from the autocomplete searcher, or scanning with an external scanner, and then hands
 * them to the activity passed in the "nextClass" extra. Each code is resolved first as a device or
 * place, and only when issuing may it fall back to an issue item. Devices can pull in their whole
 * set, can be sorted into per-article groups when the "artGroup" setting is on, and can be checked
 * against grammar-based requirements for a selected person. The results live in the public static
 * lists selectedItems and selectedDevices, which the list adapter shares. Group contents are
 * merged into those lists just before the next activity starts and are taken out again in
 * onResume. onCreate reads the intent extras before the init methods run, because those methods
 * depend on nextActivity, and it creates the searcher before the list adapter that receives it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.commonChange.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.CommonChooseDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarPascalListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GrammarEvaluationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ArtGroup;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.AddLoadDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the scanner data handler so the external scanner service can deliver scanned codes
 * through handleScannerData. The activity registers for this in onResume and unregisters in
 * onPause.
 */
public class CommonChooseActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler{
    public static final int BACK = 222;
    /**
     * Result code that a following activity returns when the process is complete. onActivityResult
     * answers it by emptying all selections.
     */
    public static final int FINISHED = 111;
    /**
     * Request code for every forward to the next activity. onActivityResult uses it to tell those
     * results apart from the barcode scan result.
     */
    private static final int COMMON_ACTION = 8768769;

    /**
     * Extra key under which redirectToDevicesSummary passes the selected return reason on.
     */
    public static final String RETURN_REASON_INTENT = "returnReason";
    private ListView selectedDevicesListView;
    /**
     * Holds both Device and AusgabeItem entries, newest first, because new entries are inserted at
     * index 0. The adapter built in initList receives this same instance, so changes made here
     * show up after notifyChange.
     */
    public static ArrayList<CommonChooseItem> selectedItems = new ArrayList<>();
    /**
     * Holds only devices and mirrors the Device entries of selectedItems. Set members are inserted
     * into both lists at the same positions by addDeviceChildren.
     */
    public static ArrayList<Device> selectedDevices = new ArrayList<>();

    private Searcher searcher;
    private Class nextActivity;
    private Button nextButton;
    private TextView counter;
    /**
     * Number shown in the counter view. addDeviceToGroup and addItemToGroup increase it by one per
     * new group, and initListener recomputes it from group counts, devices and item quantities.
     */
    private int count;
    private Place selectedPlace;
    private String abholer;
    private BtLaDAO btLaDAO;
    private DeviceDAO deviceDao;
    private PrsSetDAO prsSetDAO;
    private KklagerDAO kklagerDAO;
    private boolean ausgabe;
    /**
     * True only when the next activity is the summary or test screen and the system version is
     * above 1. When it is set, a scanned device pulls in its whole set.
     */
    private boolean resolveSets;
    private SetUtils setUtils;
    /**
     * When true, addDeviceChildren marks every member of a resolved set as selected instead of
     * only the scanned device and its non-divisible children.
     */
    private boolean autoConfirm;
    private ReturnReason returnReason;
    private PlaceHelper placeHelper;
    private SystemInfo systemInfo;
    private GalnenorApp app;
    private Dialog chargeChoiceDialog;
    private PrufanlassDef selectedPrufanlass;
    /**
     * True when issuing to a person is enabled in the local settings. In that case findClothes
     * skips the clothes lookup.
     */
    private boolean chooseForAusgabeAnPerson;
    private Person selectedPerson;
    private LinearLayout groupsLayout;
    /**
     * Groups keyed by the article's lfdNr. Issue items all share key 0. Entries stay here until
     * the next button merges them into the static lists.
     */
    private HashMap<Integer, ArtGroup> groups;
    private BluetoothBroadcastReceiver bluetoothReceiver;
    /**
     * Devices from the current scan whose requirements passed, were not checked, or were accepted
     * anyway. These lists are emptied before each new search or scan, so together they describe
     * only the latest input.
     */
    private List<Device> devicesWithRequirements = new ArrayList<>();
    /**
     * Devices whose requirement check failed and which still wait for the user's decision in a
     * requirements dialog.
     */
    private List<Device> devicesWithoutRequirements = new ArrayList<>();
    /**
     * Requirement dialogs that have been opened, kept so that cancelling one of them can dismiss
     * the others.
     */
    private List<YesNoDialog> activeDialogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empties the static lists first, so entries left over from an earlier instance of this
        // screen do not appear in the new one.
        clearData();

        setContentView(R.layout.activity_common_choose);

        app = (GalnenorApp) getApplication();
        systemInfo = app.getSystemInfo();

        // A missing "nextClass" extra leaves nextActivity null. The init methods below then throw,
        // because they call equals on it.
        nextActivity = (Class) getIntent().getSerializableExtra("nextClass");
        selectedPlace = (Place) getIntent().getSerializableExtra("selectedPlace");
        abholer = getIntent().getStringExtra("abholer");
        // Defaults to issuing (true) when the caller does not say otherwise. A false value means
        // return mode.
        ausgabe = getIntent().getBooleanExtra("ausgabe", true);
        returnReason = (ReturnReason) getIntent().getSerializableExtra("selectedReturnReason");
        selectedPerson = (Person) getIntent().getSerializableExtra("selectedPerson");
        selectedPrufanlass = (PrufanlassDef) getIntent().getSerializableExtra("selectedPrufanlass");
        // Must run after app is assigned, because it reads preferences and the system info through
        // it.
        chooseForAusgabeAnPerson = isChooseAusgabeAnPerson();

        deviceDao = new DeviceDAO(app);
        prsSetDAO = new PrsSetDAO(app);
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        placeHelper = new PlaceHelper(app);
        setUtils = new SetUtils(app);

        // Order matters: setAutoConfirm reads resolveSets, and initList hands the searcher created
        // in initSearch to its adapter. Also, groups is created in initGroups here, and onResume,
        // which runs after onCreate, iterates over it.
        initLocationText();
        setResolveSets();
        setAutoConfirm();
        initSearch();
        initCounter();
        initList();
        initNextButton();
        initGroups();

        // Keeps the soft keyboard hidden while the searcher holds focus, so hardware key input,
        // such as Enter, lands in the search field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searcher.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration happens on every resume and is undone in onPause, so scanner data is
        // delivered only while this screen is in the foreground.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);

        // When returning from a next activity, the group contents that the next button merged into
        // the static lists are taken out again, so grouped entries exist only in their groups.
        removeGroupDevicesFromLists();
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver created in onResume. onPause always follows a resume, so the
        // receiver is present here.
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);

        super.onPause();
    }

    private void initLocationText() {
        // The location banner appears only when issuing and a target is known. A place takes
        // priority over a person when both are present.
        if (ausgabe && (selectedPlace != null || selectedPerson != null)) {
            LinearLayout newStandortWrapper = (LinearLayout) findViewById(R.id.new_standort_wrapper);
            newStandortWrapper.setVisibility(View.VISIBLE);

            TextView selectedPlaceText = (TextView) findViewById(R.id.selected_place_text_view);
            ImageView standortImage = (ImageView) findViewById(R.id.standort_image);
            if (selectedPlace != null) {
                selectedPlaceText.setText(selectedPlace.getBezeich());
                standortImage.setImageDrawable(new PlaceHelper(app).getPlaceIcon(this, selectedPlace));
            } else if (selectedPerson != null){
                standortImage.setVisibility(View.GONE);
                selectedPlaceText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // The person is shown as "label: last name, first name (personnel number)",
                // without the place icon.
                selectedPlaceText.setText(getString(R.string.person) + ": " + selectedPerson.getNachname() + ", " + selectedPerson.getVorname() + " (" + selectedPerson.getPersNr() + ")");
            }
        }
    }

    private void removeGroupDevicesFromLists() {
        for (Map.Entry<Integer, ArtGroup> group : groups.entrySet()) {
            // removeAll matches by equals, so every list entry equal to a group member is removed,
            // not just the instance that was merged in.
            selectedDevices.removeAll(group.getValue().getDevices());
            selectedItems.removeAll(group.getValue().getItems());
        }

        notifyChange();
    }

    private boolean isChooseAusgabeAnPerson() {
        // Requires all three conditions: the local "ausgabePerPersonSelectionSA" setting, an
        // issuing summary flow, and a system version above 1.
        return app.getSharedPreferences("local_settings", MODE_PRIVATE).getBoolean("ausgabePerPersonSelectionSA", false) && isAusgabeChoose() && app.getSystemInfo().getVersion() > 1;
    }

    private boolean isGroupingAllowed() {
        // Read from preferences on every call, so each branch that checks grouping sees the
        // current value of the "artGroup" setting.
        return app.getSharedPreferences("local_settings", MODE_PRIVATE).getBoolean("artGroup", false);
    }

    private void addItemsByMultiScan(List<String> barcodes) {
        // A null or empty list is ignored. A single code is uppercased and goes through the device
        // lookup, while several codes go to the database lookup as received.
        if (barcodes != null && !barcodes.isEmpty()) {
            if (barcodes.size() == 1) {
                findAndAddDevice(barcodes.get(0).toUpperCase());
            } else {
                addMultiScanDevicesAsync(barcodes);
            }
        }
    }

    /**
     * The barcode lookup runs in doInBackgroung. The rights check, list insertion and refresh
     * happen afterwards in onPostExecute, once, for all found devices.
     */
    private void addMultiScanDevicesAsync(final List<String> barcodes) {
        final List<Device> multiScanDevices = new ArrayList<>();
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                multiScanDevices.addAll(deviceDao.findByBarcodes(barcodes));
            }

            @Override
            public void onPostExecute() {
                for (Device device : multiScanDevices) {
                    // The rights check shows its toast for each device without rights, so a batch
                    // can produce several messages.
                    if (hasRight(device, true)) {
                        addDeviceForMultiScan(device);
                    }
                }
                notifyChange();
            }
        });
    }

    private void tryAddMultiScanDevices(List<String> barcodes) {
        // Synchronous form of the batch lookup: same rights check and insertion, but with no wait
        // indicator and no list refresh.
        List<Device> multiScanDevices = deviceDao.findByBarcodes(barcodes);
        for (Device device : multiScanDevices) {
            if (hasRight(device, true)) {
                addDeviceForMultiScan(device);
            }
        }
    }

    private void addDeviceForMultiScan(Device device) {
        // Works on a freshly loaded copy, so the flags set below go onto the instance that the
        // lists keep.
        device = fullLoadDevice(device);
        // Sets are resolved unless the next step is a test whose reason ignores sets. For example,
        // with the summary as next activity and version 2, the first disjunct is true, so
        // selectedPrufanlass is never touched and may be null.
        if (resolveSets && (!nextActivity.equals(CommonTestActivity.class) || !selectedPrufanlass.isIgnoreSet())) {
            // Neither sound nor refresh happens per device here, because the caller refreshes once
            // for the whole batch.
            addSet(device, false, false);
        } else if (!selectedDevices.contains(device)) {
            device.setSelected(true);
            selectedDevices.add(0, device);
            selectedItems.add(0, device);

            if (checkDeviceRequirements(device)) {
                devicesWithRequirements.add(device);
            }
        }
    }

    private void setResolveSets() {
        // Both conditions are needed. For example, the test screen with version 1 leaves
        // resolveSets false, and devices are then added one by one.
        if ((nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))
                && app.getSystemInfo().getVersion() > 1) {
            resolveSets = true;
        }
    }

    private void setAutoConfirm() {
        // Auto-confirmation applies only when sets are resolved and the return reason asks for
        // auto-confirm (1) without splitting the set (0). A null reason leaves it false.
        if (resolveSets && returnReason != null && returnReason.getSetAutoConfirm() == 1 && returnReason.getSetTrennen() == 0) {
            autoConfirm = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_choose, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Clears both static lists, the group map and the group views together, so no hidden group
        // content survives the clear.
        if (id == R.id.action_clear_list) {
            selectedItems.clear();
            selectedDevices.clear();
            groups.clear();
            groupsLayout.removeAllViews();
            notifyChange();
            return true;
        } else if (id == android.R.id.home) {
            // The home button reuses the back logic, so the discard confirmation applies there
            // too.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the flat list is checked. Entries that exist only in groups do not trigger the
        // confirmation.
        if (!selectedItems.isEmpty()) {
            showConfirmBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showConfirmBackDialog() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        };

        // Only the positive answer leaves the screen. The negative listener does nothing, and the
        // dialog just closes.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                forceBack();
            }
        };

        YesNoDialog dialog = new YesNoDialog(this, okListener, cancelListener, getString(R.string.really_cancel), null, R.string.positive, R.string.negative);
        dialog.show();
    }

    private void forceBack() {
        // Calls the superclass directly to bypass this class's onBackPressed, which would
        // otherwise show the confirmation again.
        super.onBackPressed();
    }

    private void initSearch() {
        searcher = (Searcher) findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new CommonChooseDeviceSearchAdapter(this, R.layout.main_menu_list_row, nextActivity));
        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to the key-down of Enter, D-pad center or Tab, and consumes it, so
                // the press is handled once and focus does not move on with Tab.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                    // Requirement tracking is reset before each typed search, so a later cancel
                    // only removes devices from this input.
                    clearRequirementData();
                    findAndAddRecord(searcher.getText().toString().toUpperCase());
                    return true;
                }
                return false;
            }
        });
        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearRequirementData();

                Device addedDevice = (Device) searcher.getAdapter().getItem(position);
                // The suggestion's maintenance entries are loaded with the system's interval
                // warning before adding, because autocomplete items come from the adapter and not
                // from the device lookup below.
                addedDevice.setPrswartList(new PrsWartDAO(app).findByDeviceAndMAT(addedDevice),
                        app.getSystemInfo().getIntervalWarning());

                // addDevice picks the location-aware path on version 4 and above. Otherwise it
                // adds the device directly, with a success tone.
                addDevice(addedDevice);
                searcher.setText("");
            }
        });
    }

    protected boolean hasRight(Device device, boolean show) {
        ModuleRightsController rightsController = app.getModuleRightsController();

        boolean hasRights = false;

        // Rights depend on the target screen: change or summary needs collective or place change
        // rights on the device's module, and test needs test rights. Any other target except the
        // defect screen yields false.
        if (nextActivity.equals(CommonChangeActivity.class) || nextActivity.equals(DevicesSummaryActivity.class)) {
            hasRights = rightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.COLLECTIVE_CHANGE)
                    || rightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.PLACE_CHANGE);
        } else if (nextActivity.equals(CommonTestActivity.class)) {
            hasRights = rightsController.hasRightOnModulAndRight(device.getModulId(), ModuleRightEnum.TEST);
        } else if (nextActivity.equals(CreatePersonMangelActivity.class)){
            // The defect screen needs no module right and returns before any toast can be shown.
            return true;
        }

        // With show false, callers such as addDevicesForPlace skip devices silently instead of
        // getting one toast per device.
        if (!hasRights && show) {
            Toaster.show(this, getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, this);
        }

        return hasRights;
    }

    private void findAndAddRecord(String barcode) {
        // Device or place lookup comes first. Issue items are tried only when that finds nothing
        // and the flow is issuing.
        if (!findAndAddDevice(barcode)) {
            if (isAusgabeChoose()) {
                tryAddAusgabeItem(barcode);
            }  else {
                // In return mode with a fixed return location, a code that matches a spare part
                // for issue gets the specific "return not possible" message instead of "not
                // found".
                if (app.getSharedPreferences("local_settings", MODE_PRIVATE).getBoolean("fixedLocationSR", false) && btLaDAO.getBtLaItemForAusgabe(barcode) != null) {
                    Toaster.show(this, getString(R.string.return_not_possible));
                } else {
                    Toaster.show(this, getString(R.string.search_data_not_found, barcode));
                }
                Player.play(Tones.FAIL, this);
            }
        }

        // The search field is emptied whatever the outcome, ready for the next scan.
        searcher.setText("");
    }

    private void addDevice(Device device) {
        // Version 4 and above adds location awareness: the user may be asked whether to take a
        // single device or everything stored in its place.
        if (app.getSystemInfo().getVersion() >= 4) {
            tryAddDevicesInLocation(device);
        } else {
            addDeviceWithSetCheck(device, true);
        }
    }

    private boolean findAndAddDevice(String barcode) {
        boolean success = false;
        // Returns true whenever the code was handled as a device or place, including devices
        // rejected for missing rights. This stops findAndAddRecord from falling back to issue
        // items.
        if (app.getSystemInfo().getVersion() >= 4) {
            success = addDeviceByPlace(barcode);
        } else {
            success = tryAddDevice(barcode, true);
        }

        return success;
    }

    private boolean addDeviceByPlace(String barcode) {
        Place searchedPlace = searcher.searchPlace(barcode.toUpperCase());

        // A place counts only when it represents a device, meaning its device id is not 0.
        // Otherwise the code is treated as a device identifier.
        if (searchedPlace != null && searchedPlace.getDeviceId() != 0) {
            Device searchedDevice = deviceDao.find(searchedPlace.getDeviceId());
            if (searchedDevice != null && hasRight(searchedDevice, true)) {
                // Records the place on the device before adding, so later screens can tell which
                // place the device stands for.
                searchedDevice.setRepresentingPlace(searchedPlace);
                addDeviceByBarcodeComparision(searchedPlace, searchedDevice);
                return true;
            }
        }

        // Also reached when the place's device is missing or lacks rights, so the code is tried
        // again as a device identifier without the delayed tone.
        return tryAddDevice(barcode, false);
    }

    private void addDeviceByBarcodeComparision(Place place, Device device) {
        // When the place barcode equals the device's own barcode, the code names both, so on the
        // summary or test path the user chooses. A pure place code adds all devices stored there.
        if (hasSameBarcode(place, device) && (nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))) {
            askForAddLocationDevices(device, place, nextActivity.equals(CommonTestActivity.class));
        } else {
            addDevicesForPlace(place);
        }
    }

    private boolean hasSameBarcode(Place place, Device device) {
        // A device without a barcode never matches. A null place barcode also gives false through
        // equals.
        if (device.getBarcode() != null) {
            return device.getBarcode().equals(place.getIdBarcode());
        }

        return false;
    }

    private boolean isAusgabeChoose() {
        // True only for the summary target in issuing mode, which is the only case where issue
        // items are looked up.
        return nextActivity.equals(DevicesSummaryActivity.class) && ausgabe;
    }

    private void tryAddAusgabeItem(String barcode) {
        // A spare part match takes priority. Clothes are looked up only when no spare part has
        // this code.
        AusgabeItem btLaItem = btLaDAO.getBtLaItemForAusgabe(barcode);
        if (btLaItem != null) {
            tryAddSparePart(btLaItem);
        } else {
            AusgabeItem kklagerItem = findClothes(barcode);
            if (kklagerItem != null) {
                // With grouping on, every issue item goes into the shared group with key 0.
                // Otherwise it goes into the flat list.
                if (isGroupingAllowed()) {
                    addItemToGroup(kklagerItem);
                } else {
                    addAusgabeItem(kklagerItem);
                }
            } else {
                Toaster.show(this, getString(R.string.search_data_not_found, barcode));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    private AusgabeItem findClothes(String barcode) {
        // Returns null when issuing to a person, so clothing codes end in the "not found" message
        // in that mode.
        if (!chooseForAusgabeAnPerson) {
            return kklagerDAO.getKklagerItemForAusgabe(barcode);
        }

        return null;
    }

    private void tryAddSparePart(AusgabeItem btLaItem) {
        // A spare part counts as batch-managed when chargen is set and not 0. Only batch-managed
        // parts need a concrete batch before they can be added.
        if (btLaItem.getChargen() != null && !btLaItem.getChargen().equals(0)) {
            // The scanned code already named a batch, so the item is added as it is.
            if (btLaItem.getCharge() != null && !btLaItem.getCharge().isEmpty()) {
                if (isGroupingAllowed()) {
                    addItemToGroup(btLaItem);
                } else {
                    addAusgabeItem(btLaItem);
                }
            } else {
                List<AusgabeItem> charges = findCharges(btLaItem);
                // Exactly one available batch is taken automatically, several open a choice
                // dialog, and none gives an error with the fail tone.
                if (charges.size() == 1) {
                    if (isGroupingAllowed()) {
                        addItemToGroup(charges.get(0));
                    } else {
                        addAusgabeItem(charges.get(0));
                    }
                } else if (charges.size() > 1) {
                    showAvailableCharges(charges);
                } else {
                    Toaster.show(this, getString(R.string.batch_must_be_selected));
                    Player.play(Tones.FAIL, this);
                }
            }
        } else {
            if (isGroupingAllowed()) {
                addItemToGroup(btLaItem);
            } else {
                addAusgabeItem(btLaItem);
            }
        }
    }

    private List<AusgabeItem> findCharges(AusgabeItem ausgabeItem) {
        return btLaDAO.getChargeForAusgabeItem(ausgabeItem, true);
    }

    private void showAvailableCharges(List<AusgabeItem> charges) {
        // The dialog is kept in a field because chooseCharge, called with the picked batch, closes
        // it through that field.
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);

        Button cancelButton = (Button) chargeChoiceDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chargeChoiceDialog.cancel();
            }
        });

        // The adapter gets the issuing flag so it can show the batches for the current mode.
        ChargeChoiceAdapter chargeList = new ChargeChoiceAdapter<>(this, R.layout.choose_charge_list_item, charges, ausgabe);

        ((ListView) chargeChoiceDialog.findViewById(R.id.choose_charge_list)).setAdapter(chargeList);

        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();
    }

    /**
     * Expects showAvailableCharges to have run first, because chargeChoiceDialog is otherwise null
     * and cancel would throw.
     */
    public void chooseCharge(AusgabeItem ausgabeItem) {
        chargeChoiceDialog.cancel();
        if (isGroupingAllowed()) {
            addItemToGroup(ausgabeItem);
        } else {
            addAusgabeItem(ausgabeItem);
        }
    }

    private void addAusgabeItem(AusgabeItem ausgabeItem) {
        // Duplicates are found by equals and merged into one row. For example, scanning the same
        // part twice leaves one entry with its count raised by one, instead of two rows.
        if (selectedItems.contains(ausgabeItem)) {
            int index = selectedItems.indexOf(ausgabeItem);
            AusgabeItem selectedItem = (AusgabeItem) selectedItems.get(index);
            selectedItem.setCount(selectedItem.getCount() + 1);
        } else {
            selectedItems.add(0, ausgabeItem);
        }

        // Refreshes the list, but the counter view is updated only by the adapter's count listener
        // through initListener.
        notifyChange();
        Player.play(Tones.OK, this);
    }

    private void askForAddLocationDevices(final Device device, final Place place, boolean test) {
        String title = test ? getString(R.string.add_load_test) : getString(R.string.add_load);
        // The test flag chooses the title text and is passed on to the dialog.
        final AddLoadDialog dialog = new AddLoadDialog(this, title, null, test);
        dialog.addListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First choice: add only this device, going through set resolution or grouping as
                // usual, with a success tone.
                addDeviceWithSetCheck(device, true);
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second choice: add every device stored at the place, without tones or rights
                // toasts.
                addDevicesForPlace(place);
                dialog.dismiss();
            }
        });

        dialog.setButtonsIcons(placeHelper.getPlaceIcon(this, place), getDrawable(R.drawable.ena_test_result));

        dialog.show();
    }

    private void addDevicesForPlace(Place place) {
        // A null result adds nothing. Each device without rights is skipped quietly because show
        // is false.
        List<Device> additionalDevices = placeHelper.getDevicesForPlace(place);
        if (additionalDevices != null) {
            for (Device additionalDevice : additionalDevices) {
                if (hasRight(additionalDevice, false)) {
                    // playSuccess is false, so neither a tone nor a duplicate toast sounds per
                    // device when a place holds many.
                    addDeviceWithSetCheck(additionalDevice, false);
                }
            }
        }
    }

    private boolean tryAddDevice(String identField, boolean delayedPlayback) {
        boolean success = false;
        // Matches the code against the device identifier fields through the searcher.
        Device searchedDevice = searcher.searchDeviceByIdentFields(identField);
        if (searchedDevice != null && hasRight(searchedDevice, true)) {
            success = true;

            // True when called from findAndAddDevice, which adds straight away with a tone. The
            // fallback from addDeviceByPlace passes false and goes through the location check
            // instead.
            if (delayedPlayback) {
                addDeviceWithSetCheck(searchedDevice, true);
            } else {
                tryAddDevicesInLocation(searchedDevice);
            }
        } else if (searchedDevice != null){
            // a found device without rights counts as handled, the rights toast was already shown
            success = true;
        }

        return success;
    }

    private void tryAddDevicesInLocation(Device device) {
        // Finds the place in which the device is stored, which may trigger the choice between the
        // single device and the whole place.
        Place placeOfDevice = placeHelper.searchPlaceByDevice(device.getId());

        // The choice is offered only for the summary and test targets. The change screen and all
        // other targets add the device directly.
        if (placeOfDevice != null && (nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))) {
            device.setRepresentingPlace(placeOfDevice);
            askForAddLocationDevices(device, placeOfDevice, nextActivity.equals(CommonTestActivity.class));
        } else {
            addDeviceWithSetCheck(device, true);
        }
    }


    private void addDeviceWithSetCheck(Device searchedDevice, boolean playSuccess) {
        // Same set rule as the batch path: sets are resolved unless the next step is a test whose
        // reason ignores sets.
        if (resolveSets && (!nextActivity.equals(CommonTestActivity.class) || !selectedPrufanlass.isIgnoreSet())) {
            addSet(searchedDevice, playSuccess, true);
        } else {
            // Without grouping, a device not yet listed is added to the flat lists. Membership
            // uses equals, so a reloaded copy of a listed device still counts as a duplicate.
            if (!selectedDevices.contains(searchedDevice) && !isGroupingAllowed()) {
                addOneDevice(searchedDevice);
                if (playSuccess) {
                    Player.play(Tones.OK, this);
                }
            } else if (isGroupingAllowed() && (deviceNotInGroups(fullLoadDevice(searchedDevice)))) {
                addDeviceToGroup(fullLoadDevice(searchedDevice));
                if (checkDeviceRequirements(searchedDevice)) {
                    devicesWithRequirements.add(searchedDevice);
                }
                if (playSuccess) {
                    Player.play(Tones.OK, this);
                }
            } else if (playSuccess) {
                Toaster.show(this, getString(R.string.device_already_selected_toast));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    private boolean deviceNotInGroups(Device device) {
        // Linear scan over all groups. An empty map means the device is in no group.
        for (Map.Entry<Integer, ArtGroup> group : groups.entrySet()) {
            if (group.getValue().getDevices().contains(device)) {
                return false;
            }
        }
        return true;
    }

    private boolean addOneDevice(Device device) {
        // The lists receive the freshly loaded copy, while requirement tracking keeps the passed
        // instance, which works because lists compare by equals.
        Device loadedDevice = fullLoadDevice(device);

        loadedDevice.setSelected(true);
        selectedItems.add(0, loadedDevice);
        selectedDevices.add(0, loadedDevice);

        // The list is refreshed only when the check passes. On failure, the requirements dialog's
        // buttons refresh it later.
        if (checkDeviceRequirements(device)) {
            devicesWithRequirements.add(device);
            notifyChange();
        }

        return true;
    }

    private Device fullLoadDevice(Device device) {
        // Reloads the device by id, so later steps work with the full stored record and not with
        // the search result.
        return deviceDao.find(device.getId());
    }

    private void addSet(Device dev, boolean delayedPlayback, boolean showNotice) {
        // A device already in the flat list or in any group is not resolved as a set again. It
        // goes to the duplicate handling in the else branch.
        if (!selectedDevices.contains(dev) && deviceNotInGroups(dev)) {
            Integer rootDeviceId = setUtils.getRootDeviceId(dev);
            List<Device> addedDevices = new ArrayList<>();
            // The tree walk starts at the set root, but the scanned device's id is passed as the
            // parameter named rootDeviceId. As a result, only the scanned device, together with
            // non-divisible children or with auto-confirm, is marked selected.
            addDeviceChildren(rootDeviceId, 0, 0, dev.getId(), false, null, addedDevices);

            for (Device device : addedDevices) {
                // Rights are checked only after the whole set was inserted. One member without
                // rights removes the entire set again, after a single toast for that member.
                if (!hasRight(device, true)) {
                    removeSet(addedDevices);
                    return;
                }
            }

            // With grouping on, addDeviceChildren left the flat lists untouched, so the set
            // members are placed into their article groups here, once the set has passed the
            // rights check.
            if (isGroupingAllowed()) {
                for (Device device : addedDevices) {
                    addDeviceToGroup(device);
                }
            }

            if (delayedPlayback) {
                Player.play(Tones.OK, this);
            }

            // The refresh is held back while any requirement dialog is pending. The dialog
            // handlers refresh once the user has decided.
            if (devicesWithoutRequirements.isEmpty() && showNotice) {
                notifyChange();
            }
        } else {
            // Without grouping, scanning a listed set member may confirm it. With grouping, a
            // repeat scan is only reported as a duplicate.
            if (!isGroupingAllowed()) {
                resolveDeviceInSet(dev, delayedPlayback, showNotice);
            } else {
                if (delayedPlayback) {
                    Toaster.show(this, getString(R.string.device_already_selected_toast));
                    Player.play(Tones.FAIL, this);
                }
            }
        }
    }

    private void removeSet(List<Device> addedDevices) {
        // Removes the set's devices from both lists and from the accepted requirement list by
        // equals. Groups are not touched, because this runs before any group insertion.
        selectedDevices.removeAll(addedDevices);
        selectedItems.removeAll(addedDevices);
        devicesWithRequirements.removeAll(addedDevices);
    }

    private void addDeviceToGroup(Device dev) {
        // Devices are grouped by the article's lfdNr. An existing group only gains the device if
        // it is not already present.
        if (!(groups.isEmpty()) && groups.containsKey(dev.getArt().getLfdNr())) {
            if (!groups.get(dev.getArt().getLfdNr()).getDevices().contains(dev)) {
                groups.get(dev.getArt().getLfdNr()).addDevice(dev);
            }
        } else {
            ArtGroup artGroup = new ArtGroup(getLayoutInflater(), groupsLayout, selectedPrufanlass);
            artGroup.getDevices().add(0, dev);
            artGroup.getItems().add(0, dev);
            // A new group starts with a count of 1 and its own view. Its change listener
            // recomputes the total counter when quantities change inside the group.
            artGroup.setDeviceCount(1);
            artGroup.initView(!ausgabe, false);
            artGroup.addChangeListener(new AdapterChangeListener() {
                @Override
                public void countChanged() {
                    initListener();
                }
            });

            // Whether all devices in the group may be tested is decided when the group is created,
            // and updateNextButton reads that flag.
            artGroup.setAreAllDevicesAllowed(artGroup.checkIfDevicesAreAllowedForTest());

            // The counter grows by one per new group here. initListener later replaces this with
            // the summed counts.
            count++;
            counter.setText(" " + count);
            groupsLayout.addView(artGroup.getLayout());
            groups.put(dev.getArt().getLfdNr(), artGroup);

            updateNextButton();
        }
    }

    private void addItemToGroup(AusgabeItem ausgabeItem) {
        // All issue items share the group with key 0. A repeat scan of the same item raises its
        // count and recalculates the group, instead of adding a second row.
        if (!(groups.isEmpty()) && groups.containsKey(0)) {
            if (!groups.get(0).getAusgabeItems().contains(ausgabeItem)) {
                groups.get(0).addItem(ausgabeItem);
                Player.play(Tones.OK, this);
            } else {
                ArtGroup group = groups.get(0);
                int index = group.getAusgabeItems().indexOf(ausgabeItem);
                ((AusgabeItem) group.getAusgabeItems().get(index)).setCount(((AusgabeItem) group.getAusgabeItems().get(index)).getCount() + 1);

                group.calculateAusgabeItems();
                Player.play(Tones.OK, this);
            }
        } else {
            ArtGroup artGroup = new ArtGroup(getLayoutInflater(), groupsLayout, selectedPrufanlass);
            artGroup.getAusgabeItems().add(0, ausgabeItem);
            artGroup.getItems().add(0, ausgabeItem);
            // The second argument is true here and false for device groups, which sets this group
            // up for issue items instead of devices.
            artGroup.initView(!ausgabe, true);
            artGroup.addChangeListener(new AdapterChangeListener() {
                @Override
                public void countChanged() {
                    initListener();
                }
            });

            count++;
            counter.setText(" " + count);
            groupsLayout.addView(artGroup.getLayout());
            groups.put(0, artGroup);
            Player.play(Tones.OK, this);

            updateNextButton();
        }
    }

    /**
     * Depth-first walk over the set tree that returns the next insert position, so every subtree
     * stays contiguous below its parent. For example, root R with children A (which has child A1)
     * and B is inserted as R, A, A1, B at positions 0 to 3, with levels 0, 1, 2, 1.
     */
    private int addDeviceChildren(Integer deviceId, int level, int position, Integer rootDeviceId, boolean dontDevide, Integer parentId, List<Device> addedDevices) {
        Device device = deviceDao.find(deviceId);
        // An id with no device record skips that whole subtree and leaves the position unchanged.
        if (device != null) {
            // A member is preselected when it is the scanned device, when the parent link says it
            // must not be split off, or when auto-confirm is on. All other members are listed
            // unselected.
            device.setSelected(rootDeviceId.equals(deviceId) || dontDevide || autoConfirm);
            // With grouping on, members are only collected in addedDevices, so position stays 0
            // and addSet places them in groups afterwards.
            if (!isGroupingAllowed()) {
                device.setLevelInSet(level);
                device.setParentIdInSet(parentId);

                selectedItems.add(position, device);
                selectedDevices.add(position, device);
                position++;
            }

            if (checkDeviceRequirements(device)) {
                devicesWithRequirements.add(device);
            }

            addedDevices.add(device);

            List<SetChildrenWrapper> children = prsSetDAO.getChildren(deviceId);
            for (SetChildrenWrapper child : children) {
                // Grouped sets are flat, so every child level is 0. Otherwise each child sits one
                // level deeper than its parent.
                int childLvl = isGroupingAllowed() ? 0 : level + 1;
                position = addDeviceChildren(child.getDeviceId(), childLvl, position, rootDeviceId, child.isDontDevide(), deviceId, addedDevices);
            }
        }

        return position;
    }

    private boolean checkDeviceRequirements(final Device device) {
        // Evaluation happens only when issuing to a selected person and the device has not been
        // judged yet in this scan. Every other case returns true, which callers treat as accepted.
        if (ausgabe && selectedPerson != null && !devicesWithoutRequirements.contains(device) && !devicesWithRequirements.contains(device)) {
            GrammarEvaluationDAO dao = new GrammarEvaluationDAO(app);
            // A null rule string means the article has no requirements, and the device passes.
            String evaluationString = dao.checkPlausibForMat(device);
            if (evaluationString != null) {
                GrammarUtil grammarUtil = new GrammarUtil(evaluationString, selectedPerson.getId(), app);
                grammarUtil.initLexerAndParser();
                // Parses the rule and walks it for the selected person. notMetRequirements then
                // reports whether any condition failed.
                grammarUtil.walkTree();

                if (grammarUtil.notMetRequirements()) {
                    // The dialog is posted to the UI thread, because this check also runs during
                    // background work. The static list of unmet requirements is read when the
                    // runnable runs, not when it is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUnfulfilledRequirementsDialog(GrammarPascalListener.unfulfilledRequirements, device);
                        }
                    });

                    // The device is recorded as pending and false is returned, so the caller
                    // neither records it as accepted nor refreshes the list yet.
                    devicesWithoutRequirements.add(device);
                    return false;
                }
            }
        }

        return true;
    }

    private void showUnfulfilledRequirementsDialog(List<String> unfulfilledRequirements, final Device device) {
        StringBuilder requirementsString = new StringBuilder(getString(R.string.missing_requirements));

        // Each unmet requirement is shown in its own paragraph, followed by the question whether
        // to take the device over anyway.
        for (String unfulfilledRequirement : unfulfilledRequirements) {
            requirementsString.append("\n\n").append(unfulfilledRequirement);
        }
        requirementsString.append("\n\n").append(getString(R.string.take_over_anyway));

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Accepting moves the device from pending to accepted. The list is refreshed only
                // when no other decision is still open.
                devicesWithRequirements.add(device);
                devicesWithoutRequirements.remove(device);
                if (devicesWithoutRequirements.isEmpty()) {
                    notifyChange();
                }

                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Rejecting while any decision is pending removes every device of the current
                // scan, whether accepted or pending, drops emptied groups, and dismisses the other
                // requirement dialogs, so the scan is undone as a whole.
                if (!devicesWithoutRequirements.isEmpty()) {
                    removeAddedDevices(devicesWithRequirements);
                    removeAddedDevices(devicesWithoutRequirements);
                    removeEmptyGroups();
                    devicesWithRequirements.clear();
                    devicesWithoutRequirements.clear();

                    for (YesNoDialog activeDialog : activeDialogs) {
                        activeDialog.dismiss();
                    }
                }

                dialog.dismiss();
                notifyChange();
            }
        };

        YesNoDialog dialog = new YesNoDialog(this, okListener, cancelListener, getString(R.string.requirements_not_met), requirementsString.toString(), R.string.positive, R.string.negative);
        // The dialog is remembered so that a later cancel in another requirement dialog can
        // dismiss it as well.
        activeDialogs.add(dialog);
        dialog.show();
    }

    private void removeAddedDevices(List<Device> devicesToRemove) {
        for (Device device : devicesToRemove) {
            selectedDevices.remove(device);
            selectedItems.remove(device);

            // The group is looked up by the device's art id. When no group is found, only the flat
            // lists are changed.
            ArtGroup artGroup = groups.get(device.getArtId());
            if (artGroup != null) {
                artGroup.getDevices().remove(device);
                artGroup.getItems().remove(device);
                artGroup.notifyChanged();
            }
        }
    }

    private void removeEmptyGroups() {
        // Removes through the iterator, so entries can be dropped while iterating without a
        // concurrent modification error.
        Iterator it = groups.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, ArtGroup> pair = (Map.Entry<Integer, ArtGroup>)it.next();
            if (pair.getValue().getItems().isEmpty()) {
                it.remove();
            }
        }
    }

    private void resolveDeviceInSet(Device dev, boolean delayedPlayback, boolean showNotice) {
        // Relies on the device being present in selectedDevices. The instance in the list is the
        // one that changes, not the scanned copy.
        int index = selectedDevices.indexOf(dev);
        Device alreadyInList = selectedDevices.get(index);
        // In return mode, scanning a member that was listed unselected as part of a set confirms
        // it. Any other repeat scan counts as a duplicate.
        if (!alreadyInList.isSelected() && !ausgabe) {
            alreadyInList.setSelected(true);
            if (delayedPlayback) {
                Player.play(Tones.OK, this);
            }

            if (showNotice) {
                notifyChange();
            }
        } else {
            if (delayedPlayback) {
                Toaster.show(this, getString(R.string.device_already_selected_toast));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    private void initCounter() {
        counter = (TextView) findViewById(R.id.deviceCountValue);
    }

    private void initList() {
        selectedDevicesListView = (ListView) findViewById(R.id.selectedDevicesList);
        selectedDevicesListView.setVerticalScrollBarEnabled(false);
        // The adapter shares the static lists and the searcher. The first flag is true in return
        // mode, so the rows can show what return needs.
        CommonChooseSelectedItemAdapter adapter = new CommonChooseSelectedItemAdapter(this,
                R.layout.common_choose_device_row,
                !ausgabe,
                selectedItems,
                selectedDevices,
                searcher,
                selectedPrufanlass,
                true,
                false);

        // Every quantity or selection change inside the list recomputes the counter and the next
        // button state.
        adapter.addCountChangeListener(new AdapterChangeListener() {
            @Override
            public void countChanged() {
                initListener();
            }
        });
        selectedDevicesListView.setAdapter(adapter);
    }
    private void updateNextButton() {
        // The next button is blocked only when a test reason is selected and some device may not
        // be tested. Without a reason it is always enabled.
        if (selectedPrufanlass != null) {
            nextButton.setEnabled(allDevicesAllowed());
        } else {
            nextButton.setEnabled(true);
        }
    }

    private void initNextButton() {
        nextButton = (Button) findViewById(R.id.nextButton);

        // Each target gets its own listener. Any other target, such as the defect screen, leaves
        // the button without a click listener.
        if (nextActivity.equals(CommonChangeActivity.class)) {
            nextButton.setOnClickListener(commonChangeNextButtonListener);
        } else if (nextActivity.equals(CommonTestActivity.class)) {
            nextButton.setOnClickListener(commonTestNextButtonListener);
        } else if (nextActivity.equals(DevicesSummaryActivity.class)) {
            nextButton.setOnClickListener(devicesSummaryNextButtonListener);
        }
    }

    private void initGroups() {
        groupsLayout = (LinearLayout) findViewById(R.id.mat_group);
        groups = new HashMap<>();
    }

    private View.OnClickListener commonChangeNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes when the flat list has devices or, with grouping on, when at least one group
            // exists.
            if (selectedDevices.size() > 0 || (isGroupingAllowed() && !groups.isEmpty())) {
                if (isGroupingAllowed()) {
                    // Group contents are merged into the static lists just before the start.
                    // onResume removes them again when the user comes back.
                    addGroupDevicesToLists();
                }

                Intent intent = new Intent(CommonChooseActivity.this, nextActivity);
                startActivityForResult(intent, COMMON_ACTION);
            } else {
                Toaster.show(CommonChooseActivity.this, getString(R.string.no_swap_device_selected_toast));
            }
        }
    };

    private View.OnClickListener commonTestNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedDevices.size() > 0 || (isGroupingAllowed() && !groups.isEmpty())) {
                if (isGroupingAllowed()) {
                    addGroupDevicesToLists();
                }

                Intent intent = new Intent(CommonChooseActivity.this, nextActivity);
                // Needs a selected test reason: its text and its retirement reason travel as
                // extras, and a null reason would throw here.
                intent.putExtra("prufanlass", selectedPrufanlass.getText());
                intent.putExtra("ausmustGrund", selectedPrufanlass.getAusmustGrund());
                startActivityForResult(intent, COMMON_ACTION);
            } else {
                Toaster.show(CommonChooseActivity.this, getString(R.string.no_swap_device_selected_toast));
            }
        }
    };

    private boolean allDevicesAllowed() {
        // With grouping on, only the per-group flags count. Otherwise every listed device must be
        // allowed for the test.
        if (isGroupingAllowed()) {
            for (Map.Entry<Integer, ArtGroup> group : groups.entrySet()) {
                if (!group.getValue().isAreAllDevicesAllowed()) {
                    return false;
                }
            }
        } else {
            for (Device device : selectedDevices) {
                if (!device.isAllowedForTest()) {
                    return false;
                }
            }
        }

        return true;
    }

    private View.OnClickListener devicesSummaryNextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The place helper must approve the devices for the chosen place before the
            // mode-specific checks run.
            if (placeHelper.checkDevicesBySelectedPlace(CommonChooseActivity.this, selectedDevices, selectedPlace)) {
                if (ausgabe) {
                    tryRedirectToSummaryForAusgabe();
                } else {
                    tryRedirectToSummaryForRueckgabe();
                }
            }
        }
    };

    private void tryRedirectToSummaryForAusgabe() {
        // An empty flat list with no groups gets a hint and no redirect.
        if (selectedItems.isEmpty() && groups.isEmpty()) {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        } else {
            if (isGroupingAllowed()) {
                addGroupDevicesToLists();
            }

            // Devices retired on or before today and expired non-clothing issue items cannot be
            // issued. The merged group contents are taken out again so the lists stay as they were
            // before the attempt.
            if (containsDiscardDevices(selectedDevices) || containsDiscardSpareParts()) {
                if (isGroupingAllowed()) {
                    removeGroupDevicesFromLists();
                }

                Toaster.show(this, getString(R.string.discard_devices_cannot_released));
            } else if (containsExceededCount()) {
                if (isGroupingAllowed()) {
                    removeGroupDevicesFromLists();
                }

                Toaster.show(this, getString(R.string.negative_count_is_not_allowed));
            } else {
                redirectToDevicesSummary();
            }
        }
    }

    private void addGroupDevicesToLists() {
        for (Map.Entry<Integer, ArtGroup> group : groups.entrySet()) {
            // Appends every group's devices and items to the static lists. The next activity is
            // started right after this.
            selectedDevices.addAll(group.getValue().getDevices());
            selectedItems.addAll(group.getValue().getItems());
        }
    }

    private void tryRedirectToSummaryForRueckgabe() {
        if (selectedItems.isEmpty() && groups.isEmpty()) {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        } else {
            // Merges without checking the grouping setting. With grouping off, the map holds no
            // groups, so this adds nothing.
            addGroupDevicesToLists();
            redirectToDevicesSummary();
        }
    }

    private boolean containsDiscardDevices(List<Device> devices) {
        for (Device device : devices) {
            // A device counts as retired when its retirement date lies on or before today. A
            // missing date never counts.
            if (isDateBeforeOrEqualsToday(device.getAusgemust())) {
                return true;
            }
        }

        return false;
    }

    private boolean containsDiscardSpareParts() {
        for (CommonChooseItem item : selectedItems) {
            if (item instanceof AusgabeItem) {
                AusgabeItem ausgabeItem = (AusgabeItem) item;
                // Clothes are exempt from the expiry check. Spare parts and medications with an
                // expiry date on or before today block the issue.
                if (!ausgabeItem.getType().equals(ConsumerGoodsType.CLOTHES) && isDateBeforeOrEqualsToday(ausgabeItem.getAblaufDatum())) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDateBeforeOrEqualsToday(String ablaufDatumString) {
        // A null or empty date string is treated as not expired.
        if (ablaufDatumString != null && !ablaufDatumString.isEmpty()) {
            if (DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ablaufDatumString))) {
                return true;
            }
        }

        return false;
    }

    private boolean containsExceededCount() {
        // When all three goods types may go negative, no item can exceed its stock and the scan is
        // skipped.
        if (systemInfo.getSparePartsNegativeCountAllowed() &&
                systemInfo.getClothesNegativeCountAllowed() &&
                systemInfo.getMedicationsNegativeCountAllowed()) {
            return false;
        }

        for (CommonChooseItem item : selectedItems) {
            if (item instanceof AusgabeItem) {
                AusgabeItem ausgabeItem = (AusgabeItem) item;
                // && binds tighter than ||, so each line pairs one goods type with its own
                // setting. For example, clothes with negative stock disallowed, count 5 and stock
                // 3 give true.
                if (ausgabeItem.getType().equals(ConsumerGoodsType.CLOTHES) && !systemInfo.getClothesNegativeCountAllowed() ||
                        ausgabeItem.getType().equals(ConsumerGoodsType.SPARE_PART) && !systemInfo.getSparePartsNegativeCountAllowed() ||
                        ausgabeItem.getType().equals(ConsumerGoodsType.MEDICATION) && !systemInfo.getMedicationsNegativeCountAllowed()) {
                    if (ausgabeItem.getCount() > ausgabeItem.getBestand()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void redirectToDevicesSummary() {
        // Only the context is passed as extras. The chosen items travel through the static lists.
        Intent intent = new Intent(this, nextActivity);
        intent.putExtra("selectedPlace", selectedPlace);
        intent.putExtra("abholer", abholer);
        intent.putExtra("ausgabe", ausgabe);
        intent.putExtra(RETURN_REASON_INTENT, returnReason);
        intent.putExtra("selectedPerson", selectedPerson);
        startActivityForResult(intent, COMMON_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COMMON_ACTION) {
            // Only a finished process clears the selection. Any other result keeps it, and
            // onResume takes the merged group contents back out.
            if (resultCode == FINISHED) {
                selectedItems.clear();
                selectedDevices.clear();
                if (isGroupingAllowed()) {
                    groups.clear();
                    groupsLayout.removeAllViews();
                }

                notifyChange();
            }
        } else if (278978989 == requestCode) {
            if (resultCode == RESULT_OK) {
                // Puts the scanned text into the searcher and sends an Enter key-down, so the
                // searcher's key listener runs the normal search for it.
                String barcode = data.getStringExtra("SCAN_RESULT");
                searcher.setText(barcode);
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    private void notifyChange() {
        // The height is adjusted before the adapter is notified. The counter is not touched here.
        setListViewHeight();
        ((CommonChooseSelectedItemAdapter) selectedDevicesListView.getAdapter()).notifyChanged();
    }

    private void setListViewHeight() {
        int totalHeight = 0;

        // Each row is inflated and measured, so the list is as tall as all of its rows. For
        // example, three rows of 100 px with a 2 px divider give 304 px.
        for (int i = 0; i < selectedDevicesListView.getAdapter().getCount(); i++) {
            View listItem = selectedDevicesListView.getAdapter().getView(i, null, selectedDevicesListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = selectedDevicesListView.getLayoutParams();
        params.height = totalHeight + (selectedDevicesListView.getDividerHeight() * (selectedDevicesListView.getAdapter().getCount() - 1));
        selectedDevicesListView.setLayoutParams(params);
    }

    /**
     * Public and static, so it empties the shared lists without needing an instance.
     */
    public static void clearData() {
        selectedItems.clear();
        selectedDevices.clear();
    }

    private void initListener() {
        // The total is rebuilt from scratch: empty groups are dropped first, then group counts,
        // listed devices and, without grouping, issue item quantities are added up. For example,
        // groups counting 3 and 2 with no listed devices show 5.
        count = 0;
        removeEmptyGroups();
        for (Map.Entry<Integer, ArtGroup> group : groups.entrySet()) {
            count = count + group.getValue().getCount();
        }
        count = count + selectedDevices.size();
        if (!isGroupingAllowed()) {
            for (CommonChooseItem ausgabeItem : selectedItems) {
                if (ausgabeItem instanceof AusgabeItem) {
                    count = (int) (count + ((AusgabeItem) ausgabeItem).getCount());
                }
            }
        }

        counter.setText(" " + count);
        updateNextButton();
    }

    @Override
    public void handleScannerData(List<String> datas) {
        // Each scanner delivery starts a fresh requirement context, just like a typed search.
        clearRequirementData();
        // A single code follows the same path as a typed entry. Several codes use the batch device
        // lookup only, without the issue item fallback.
        if (datas.size() == 1) {
            findAndAddRecord(datas.get(0).toUpperCase());
        } else {
            addItemsByMultiScan(datas);
        }
    }

    private void clearRequirementData() {
        // Forgets all accepted and pending requirement decisions, so a later cancel cannot remove
        // devices from earlier scans.
        devicesWithRequirements.clear();
        devicesWithoutRequirements.clear();
    }
}
