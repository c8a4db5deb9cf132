/*
 * Collects devices and issue items that a user scans or picks on a choose screen, and posts
 * toasts, tones and batch choices for the screen to observe through LiveData. init must run first:
 * it reads the intent extras and derives the mode flags, and most methods then branch on
 * nextActivity, ausgabe and the local_settings preferences. A scan enters through
 * findAndAddRecord, which tries a place or device first (by place on system version 4 and above)
 * and otherwise an AusgabeItem from btLaDAO or kklagerDAO. Devices are added singly, expanded into
 * whole sets through prsSetDAO, or sorted into ArtGroup views keyed by art when the artGroup
 * preference is on, and in ausgabe mode with a person they are checked against grammar-based
 * requirements. The chosen items end in the static selectedItems and selectedDevices lists, which
 * every instance shares and which clearData and clearDataOnFinished empty.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CreatePersonMangelActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarPascalListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DevicePartsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GrammarEvaluationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ArtGroup;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ViewModel that holds the selection state for the choose screen and calls back into its activity
 * for dialogs, counter text, group views and refreshes.
 */
public class CommonChooseViewModel extends ViewModel {
    private final GalnenorApp app;
    /**
     * Read once at construction; hasRight, the count checks and the negative-count rules use this
     * stored instance, while other methods call app.getSystemInfo() on each use.
     */
    private final SystemInfo systemInfo;
    private final PlaceHelper placeHelper;
    private final PrsSetDAO prsSetDAO;
    private final DeviceDAO deviceDao;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final PrufanlassDAO prufanlassDAO;
    private final SetUtils setUtils;

    /**
     * Posted through the notify helpers below and exposed by the getters for the activity to
     * observe.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> tones = new MutableLiveData<>();
    private final MutableLiveData<List<AusgabeItem>> availableCharges = new MutableLiveData<>();

    /**
     * Set in init; every path that builds a message, dialog, counter or group view reads it, so
     * those calls need init to have run.
     */
    private CommonChooseActivity activity;

    private Searcher searcher;

    /**
     * From the "ausgabe" extra, true when the extra is absent; it enables the requirement checks
     * and the item path, and blocks confirming set members in resolveDeviceInSet.
     */
    private boolean ausgabe;
    /**
     * The target screen; hasRight picks the right to check from it, and the set, issue and
     * location decisions compare against it, so the intent is expected to carry "nextClass".
     */
    private Class<?> nextActivity;

    private Place selectedPlace;
    private Person selectedPerson;
    private PrufanlassDef selectedPrufanlass;
    private ReturnReason returnReason;

    private String abholer;

    /**
     * When true, a scanned device brings in its whole set through addSet; init sets it only for
     * the summary or test target on version above 1, and the public setter can change it.
     */
    private boolean resolveSets;
    /**
     * When true, every set member loaded by addDeviceChildren is marked selected, not only the
     * scanned one.
     */
    private boolean autoConfirm;

    /**
     * Device groups are keyed by the art's lfdNr, while all AusgabeItems share the single group
     * under key 0.
     */
    private Map<Integer, ArtGroup> groups = new HashMap<>();
    /**
     * Devices that passed checkDeviceRequirements, or were moved here by
     * addDeviceWithUnfulfilledRequirements.
     */
    private final List<Device> devicesWithRequirements = new ArrayList<>();
    /**
     * Devices whose requirement check failed; while it is not empty addSet holds back
     * activity.notifyChange, and addDeviceWithUnfulfilledRequirements moves entries out.
     */
    private final List<Device> devicesWithoutRequirements = new ArrayList<>();
    /**
     * Fixed in init; when true, findClothes returns null, so kklagerDAO items cannot be added by
     * scan.
     */
    private boolean chooseForAusgabeAnPerson;

    /**
     * Number shown in the activity's counter; the two group-creating methods raise it by one per
     * new group, and initListener recomputes it from scratch.
     */
    private int count;

    /**
     * Static, so the selection outlives this ViewModel and is shared by every instance; devices
     * and AusgabeItems share this list, and single additions go to index 0 so the newest scan
     * comes first.
     */
    public static final List<CommonChooseItem> selectedItems = new ArrayList<>();
    /**
     * Device-only counterpart of selectedItems; contains, indexOf and remove on it compare by
     * Device equality, since records reloaded through deviceDao are looked up here.
     */
    public static final List<Device> selectedDevices = new ArrayList<>();

    public CommonChooseViewModel(GalnenorApp app, PlaceHelper placeHelper, PrsSetDAO prsSetDAO, DeviceDAO deviceDao,
                                 BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PrufanlassDAO prufanlassDAO, SetUtils setUtils) {
        this.app = app;
        this.systemInfo = app.getSystemInfo();
        this.placeHelper = placeHelper;
        this.prsSetDAO = prsSetDAO;
        this.deviceDao = deviceDao;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.prufanlassDAO = prufanlassDAO;
        this.setUtils = setUtils;
    }

    /**
     * Stores the activity and searcher, reads the extras, then derives chooseForAusgabeAnPerson,
     * resolveSets and autoConfirm in that order, because they read nextActivity, ausgabe and
     * returnReason, and setAutoConfirm reads the resolveSets flag set just before it.
     */
    public void init(Intent intent, CommonChooseActivity activity, Searcher searcher) {
        this.activity = activity;
        this.searcher = searcher;

        nextActivity = IntentCompatEx.getSerializableExtra(intent, "nextClass", Class.class);
        selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
        abholer = intent.getStringExtra("abholer");
        this.ausgabe = intent.getBooleanExtra("ausgabe", true);
        returnReason = IntentCompatEx.getSerializableExtra(intent, "selectedReturnReason", ReturnReason.class);
        selectedPerson = IntentCompatEx.getSerializableExtra(intent, "selectedPerson", Person.class);
        selectedPrufanlass = IntentCompatEx.getSerializableExtra(intent, "selectedPrufanlass", PrufanlassDef.class);

        chooseForAusgabeAnPerson = isChooseAusgabeAnPerson();
        setResolveSets();
        setAutoConfirm();
    }

    /**
     * True only when the ausgabePerPersonSelectionSA preference is on, the target is
     * DevicesSummaryActivity in ausgabe mode, and the system version is above 1.
     */
    boolean isChooseAusgabeAnPerson() {
        return app.getSharedPreferences("local_settings", Context.MODE_PRIVATE).getBoolean("ausgabePerPersonSelectionSA", false)
                && isAusgabeChoose()
                && app.getSystemInfo().getVersion() > 1;
    }

    /**
     * True for the summary target with ausgabe set; findAndAddRecord uses it to decide whether to
     * look for AusgabeItems.
     */
    private boolean isAusgabeChoose() {
        return nextActivity.equals(DevicesSummaryActivity.class) && ausgabe;
    }

    /**
     * Only ever switches the flag on, for the summary or test target on version 2 and above;
     * nothing here turns it off again.
     */
    private void setResolveSets() {
        if ((nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))
                && app.getSystemInfo().getVersion() > 1) {
            resolveSets = true;
        }
    }

    /**
     * Requires set resolution plus a return reason whose setAutoConfirm is 1 and setTrennen is 0;
     * with no return reason the flag stays false.
     */
    private void setAutoConfirm() {
        if (resolveSets && returnReason != null
                && returnReason.getSetAutoConfirm() == 1 && returnReason.getSetTrennen() == 0) {
            autoConfirm = true;
        }
    }

    List<Device> findMultiScanDevices(List<String> barcodeContent) {
        return deviceDao.findByBarcodes(barcodeContent);
    }

    /**
     * Each denied device posts its own toast and fail tone; allowed ones are added without a tone
     * or a screen refresh.
     */
    void tryAddMultiScanDevices(List<Device> devices) {
        boolean accessAllowed;
        for (Device device : devices) {
            accessAllowed = hasRight(device, true);

            if (accessAllowed) {
                addDeviceForMultiScan(device);
            }
        }
    }

    /**
     * Reloads the device, then either expands its set with no tone and no notifyChange, or
     * prepends it to both lists, skipping a device already in selectedDevices.
     */
    private void addDeviceForMultiScan(Device device) {
        Device fullDevice = fullLoadDevice(device);

        if (shouldResolveSets()) {
            addSet(fullDevice, false, false);
        } else if (!selectedDevices.contains(fullDevice)) {
            fullDevice.setSelected(true);
            selectedDevices.add(0, fullDevice);
            selectedItems.add(0, fullDevice);

            if (checkDeviceRequirements(fullDevice)) {
                devicesWithRequirements.add(fullDevice);
            }
        }
    }

    /**
     * If the device is already selected or sits in a group, grouping mode rejects it (toast and
     * fail tone only with playTone) and otherwise resolveDeviceInSet may confirm it. A new device
     * instead pulls in its whole set, which is removed again if any member lacks the right.
     */
    private void addSet(Device fullLoadDevice, boolean playTone, boolean notifyChangeNeeded) {
        if (selectedDevices.contains(fullLoadDevice) || !deviceNotInGroups(fullLoadDevice)) {
            if (isGroupingAllowed()) {
                if (playTone) {
                    notifyToastMessage(activity.getString(R.string.device_already_selected_toast));
                    notifyTones(Tones.FAIL);
                }
                return;
            }
            resolveDeviceInSet(fullLoadDevice, playTone, notifyChangeNeeded);
            return;
        }

        // The walk starts at the root id from setUtils, not at the scanned device, so scanning any
        // member loads the tree from its top.
        Integer setId = setUtils.getRootDeviceId(fullLoadDevice);
        List<Device> addedSetDevices = new ArrayList<>();
        // Starts at insert index 0, level 0 and no parent, and passes the scanned lfdNr so only
        // that device, devices reached through a dontDevide link and, with autoConfirm, all of
        // them start selected. Example: root R with children A and B, where A has child C, is
        // inserted at indexes 0, 1, 2, 3 as R, A, C, B, ahead of earlier selections.
        addDeviceChildren(setId, 0, 0, fullLoadDevice.getLfdNr(), false, null, addedSetDevices);

        // On a missing right the whole set leaves the lists again and no tone or refresh follows;
        // hasRight has already posted the toast and fail tone.
        if (validateRightsOrRemoveSet(addedSetDevices)) {
            return;
        }

        if (isGroupingAllowed()) {
            // In grouping mode addDeviceChildren skipped the lists, so set members reach the
            // screen only here, after every member passed the rights check.
            addedSetDevices.forEach(this::addDeviceToGroup);
        }
        playOkTone(playTone);
        // The refresh waits while any device has failed requirements;
        // addDeviceWithUnfulfilledRequirements issues it once that list is empty.
        if (devicesWithoutRequirements.isEmpty() && notifyChangeNeeded) {
            activity.notifyChange();
        }
    }

    /**
     * Returns true at the first member without the right, so only that member produces a toast.
     */
    private boolean validateRightsOrRemoveSet(List<Device> addedSetDevices) {
        for (Device setDevice : addedSetDevices) {
            if (!hasRight(setDevice, true)) {
                removeSet(addedSetDevices);
                return true;
            }
        }

        return false;
    }

    private void removeSet(List<Device> addedSetDevices) {
        selectedDevices.removeAll(addedSetDevices);
        selectedItems.removeAll(addedSetDevices);
        devicesWithRequirements.removeAll(addedSetDevices);
    }

    /**
     * Linear scan over every group's device list; true when no group holds the device.
     */
    private boolean deviceNotInGroups(Device device) {
        for (Map.Entry<Integer, ArtGroup> artGroup : groups.entrySet()) {
            if (artGroup.getValue().getDevices().contains(device)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Depth-first walk that loads each id, records it and recurses into its prsSetDAO children,
     * returning the next free insert index so siblings follow a child's whole subtree. An id that
     * deviceDao cannot find is skipped together with its subtree, and the index is returned
     * unchanged.
     */
    private int addDeviceChildren(Integer deviceId, int level, int addedDevices, Integer deviceWithBarcode, boolean parentDontDevide, Integer parentId, List<Device> addedSetDevices) {
        Device device = deviceDao.find(deviceId);
        if (device != null) {
            // Selected when it is the scanned device, when the link from its parent is marked
            // dontDevide, or when autoConfirm is on.
            device.setSelected(deviceWithBarcode.equals(deviceId) || parentDontDevide || autoConfirm);
            // Grouping mode keeps the set out of the lists and leaves the insert index where it
            // is; level and parent are only recorded for the list view.
            if (!isGroupingAllowed()) {
                device.setLevelInSet(level);
                device.setParentIdInSet(parentId);
                selectedItems.add(addedDevices, device);
                selectedDevices.add(addedDevices, device);

                addedDevices++;
            }

            // Only devices that pass enter devicesWithRequirements; a failed one has already been
            // put in devicesWithoutRequirements by the check.
            if (checkDeviceRequirements(device)) {
                devicesWithRequirements.add(device);
            }

            // Collected in every mode, so rights validation, removal and grouping see the whole
            // set.
            addedSetDevices.add(device);

            List<SetChildrenWrapper> children = prsSetDAO.getChildren(deviceId);
            for (SetChildrenWrapper child : children) {
                // With grouping every level stays 0; otherwise each child sits one level below its
                // parent.
                addedDevices = addDeviceChildren(child.getDeviceId(), isGroupingAllowed() ? 0 : level + 1, addedDevices, deviceWithBarcode, child.isDontDevide(), deviceId, addedSetDevices);
            }
        }
        return addedDevices;
    }

    /**
     * Expects the device to be present in selectedDevices. Outside ausgabe mode a listed but
     * unselected set member is confirmed by scanning it; any other repeat scan is reported as
     * already selected.
     */
    private void resolveDeviceInSet(Device fullLoadDevice, boolean playTone, boolean notifyChangeNeeded) {
        Device existingDevice = selectedDevices.get(selectedDevices.indexOf(fullLoadDevice));
        if (!existingDevice.isSelected() && !ausgabe) {
            existingDevice.setSelected(true);
            if (playTone) {
                notifyTones(Tones.OK);
            }
            if (notifyChangeNeeded) {
                activity.notifyChange();
            }
        } else {
            if (playTone) {
                notifyToastMessage(activity.getString(R.string.device_already_selected_toast));
                notifyTones(Tones.FAIL);
            }
        }
    }

    /**
     * Runs only in ausgabe mode with a selected person, and evaluates a device only while it is in
     * neither requirement list. The requirement text from GrammarEvaluationDAO is parsed and
     * walked for the person's lfdNr; if it is not met, the dialog is queued, the device goes into
     * devicesWithoutRequirements and false is returned. Every other path returns true, so callers
     * record the device as meeting its requirements.
     */
    private boolean checkDeviceRequirements(Device deviceWithId) {
        if (ausgabe && selectedPerson != null) {
            if (!devicesWithoutRequirements.contains(deviceWithId) && !devicesWithRequirements.contains(deviceWithId)) {
                GrammarEvaluationDAO grammarEvaluationDAO = new GrammarEvaluationDAO(app);
                String requirement = grammarEvaluationDAO.checkPlausibForMat(deviceWithId);
                if (requirement != null) {
                    GrammarUtil grammarUtil = new GrammarUtil(requirement, selectedPerson.getLfdNr(), app);
                    grammarUtil.initLexerAndParser();
                    grammarUtil.walkTree();
                    boolean notMetRequirements = grammarUtil.notMetRequirements();
                    if (notMetRequirements) {
                        // runOnUiThread keeps the dialog on the main thread whichever thread
                        // reaches this point.
                        activity.runOnUiThread(() -> activity.showUnfulfilledRequirementsDialog(GrammarPascalListener.unfulfilledRequirements, deviceWithId));
                        devicesWithoutRequirements.add(deviceWithId);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reloads by lfdNr, so later steps work with the stored record instead of the object passed
     * in.
     */
    private Device fullLoadDevice(Device device) {
        return deviceDao.find(device.getLfdNr());
    }

    /**
     * Devices and places are tried first, and only if none matched does the issue flow look for an
     * item; outside that flow the scan fails, and with the fixedLocationSR preference an input
     * that btLaDAO knows gets return_not_possible instead of not found.
     */
    void findAndAddRecord(String input) {
        if (findAndAddDevice(input)) {
            return;
        }
        if (isAusgabeChoose()) {
            tryAddAusgabeItem(input);
        } else {
            SharedPreferences preferences = app.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
            boolean fixedLocationSr = preferences.getBoolean("fixedLocationSR", false);
            if (fixedLocationSr && btLaDAO.getBtLaItemForAusgabe(input) != null) {
                notifyToastMessage(activity.getString(R.string.return_not_possible));
            } else {
                notifyToastMessage(activity.getString(R.string.search_data_not_found, input));
            }
            notifyTones(Tones.FAIL);
        }
    }

    /**
     * On version 4 and above a picked device may prompt for the other devices of its location;
     * below that it is added directly with a tone.
     */
    void addDevice(Device device) {
        if (app.getSystemInfo().getVersion() >= 4) {
            tryAddDevicesInLocation(device);
        } else {
            addDeviceWithSetCheck(device, true);
        }
    }

    /**
     * The summary allows everything unless ausgabe module rights are on and then needs
     * PLACE_CHANGE, the change screen needs COLLECTIVE_CHANGE, the test screen needs TEST, and any
     * other target passes only if it is CreatePersonMangelActivity. A denial posts a toast and
     * fail tone when showToast is set.
     */
    protected boolean hasRight(Device device, boolean showToast) {
        RightsChecker rightsChecker = app.getRightsChecker();
        boolean right;

        if (nextActivity.equals(DevicesSummaryActivity.class)) {
            right = !systemInfo.isAusgabeModuleRechte()
                    || rightsChecker.hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE);
        } else if (nextActivity.equals(CommonChangeActivity.class)) {
            right = rightsChecker.hasRight(device.getModulId(), RightsEnums.ModuleRight.COLLECTIVE_CHANGE);
        } else if (nextActivity.equals(CommonTestActivity.class)) {
            right = rightsChecker.hasRight(device.getModulId(), RightsEnums.ModuleRight.TEST);
        } else {
            right = nextActivity.equals(CreatePersonMangelActivity.class);
        }

        if (!right && showToast) {
            notifyToastMessage(activity.getString(R.string.no_permission_to_read_device));
            notifyTones(Tones.FAIL);
        }
        return right;
    }

    /**
     * Returns true when the input was handled as a device or place, which stops findAndAddRecord
     * from trying items.
     */
    boolean findAndAddDevice(String input) {
        if (app.getSystemInfo().getVersion() >= 4) {
            return addDeviceByPlace(input);
        } else {
            return tryAddDevice(input, true);
        }
    }

    /**
     * The place search gets the upper-cased input, and a place with deviceId 0 has no device
     * behind it. A found, permitted device is tagged with the place and handled here; otherwise,
     * including when the place's device lacks the right, the input goes to the device search with
     * fromBarcode false.
     */
    private boolean addDeviceByPlace(String input) {
        Place place = searcher.searchPlace(input.toUpperCase());
        if (place != null && place.getDeviceId() != 0) {
            Device device = deviceDao.find(place.getDeviceId());
            if (device != null && hasRight(device, true)) {
                device.setRepresentingPlace(place);
                addDeviceByBarcodeComparision(place, device);
                return true;
            }
        }
        return tryAddDevice(input, false);
    }

    /**
     * When the place barcode equals the device's own barcode and the target is the summary or test
     * screen, the user is asked about the location's devices; in every other case all devices of
     * the place are added without asking.
     */
    private void addDeviceByBarcodeComparision(Place place, Device device) {
        if (hasSameBarcode(place, device) && (nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))) {
            activity.askForAddLocationDevices(device, place, nextActivity.equals(CommonTestActivity.class));
        } else {
            addDevicesForPlace(place);
        }
    }

    /**
     * A device without a barcode never matches.
     */
    boolean hasSameBarcode(Place place, Device device) {
        if (device.getBarcode() != null) {
            return device.getBarcode().equals(place.getIdBarcode());
        }
        return false;
    }

    /**
     * Looks first in btLaDAO, whose items may need a batch, then in kklagerDAO unless items are
     * chosen per person; with neither match the scan fails.
     */
    void tryAddAusgabeItem(String input) {
        AusgabeItem item = btLaDAO.getBtLaItemForAusgabe(input);
        if (item != null) {
            tryAddSparePart(item);
        } else {
            item = findClothes(input);
            if (item != null) {
                if (isGroupingAllowed()) {
                    addItemToGroup(item);
                } else {
                    addAusgabeItem(item);
                }
            } else {
                notifyToastMessage(activity.getString(R.string.search_data_not_found, input));
                notifyTones(Tones.FAIL);
            }
        }
    }

    /**
     * An item with chargen null or 0, or one that already names its charge, is added as is.
     * Otherwise the found batches decide: one is added directly, several are posted to
     * availableCharges for a choice, none fails with batch_must_be_selected.
     */
    private void tryAddSparePart(AusgabeItem item) {
        if (item.getChargen() == null || item.getChargen().equals(0)) {
            addItem(item);
        } else if (item.getCharge() == null || item.getCharge().isEmpty()) {
            List<AusgabeItem> availableCharges = findCharges(item);
            if (availableCharges.size() == 1) {
                addItem(availableCharges.get(0));
            } else if (availableCharges.size() > 1) {
                notifyAvailableCharges(availableCharges);
            } else {
                notifyToastMessage(activity.getString(R.string.batch_must_be_selected));
                notifyTones(Tones.FAIL);
            }
        } else {
            addItem(item);
        }
    }

    private void addItem(AusgabeItem item) {
        if (isGroupingAllowed()) {
            addItemToGroup(item);
        } else {
            addAusgabeItem(item);
        }
    }

    /**
     * Returns null when items are chosen per person, which makes tryAddAusgabeItem report the
     * input as not found.
     */
    private AusgabeItem findClothes(String input) {
        if (!chooseForAusgabeAnPerson) {
            return kklagerDAO.getKklagerItemForAusgabe(input);
        }
        return null;
    }

    /**
     * A repeated scan of an equal item raises its count by one instead of adding a second entry;
     * the equal element found is cast to AusgabeItem. The screen refreshes and the ok tone plays
     * in both cases.
     */
    void addAusgabeItem(AusgabeItem selectedItem) {
        if (selectedItems.contains(selectedItem)) {
            AusgabeItem item = (AusgabeItem) selectedItems.get(selectedItems.indexOf(selectedItem));
            item.setCount(item.getCount() + 1);
        } else {
            selectedItems.add(0, selectedItem);
        }

        activity.notifyChange();
        playOkTone(true);
    }

    /**
     * The first item creates the key 0 group with its view, adds it to the layout and raises
     * count; an item not yet in it is added; a repeat scan raises that item's count by one and has
     * the group recalculate. Each branch plays the ok tone.
     */
    void addItemToGroup(AusgabeItem selectedItem) {
        if (groups.isEmpty() || !groups.containsKey(0)) {
            ArtGroup artGroup = new ArtGroup(activity.getLayoutInflater(), activity.getGroupsLayout(), selectedPrufanlass);
            artGroup.getAusgabeItems().add(0, selectedItem);
            artGroup.getItems().add(0, selectedItem);
            artGroup.initView(!ausgabe, true);
            artGroup.addChangeListener(this::initListener);
            count++;
            activity.getCounter().setText(" " + count);
            activity.getGroupsLayout().addView(artGroup.getLayout());
            groups.put(0, artGroup);
            playOkTone(true);
            activity.updateNextButton();
        } else if (!groups.get(0).getAusgabeItems().contains(selectedItem)) {
            groups.get(0).addItem(selectedItem);
            playOkTone(true);
        } else {
            ArtGroup group = groups.get(0);
            int indexOfSelected = group.getAusgabeItems().indexOf(selectedItem);
            group.getAusgabeItems().get(indexOfSelected).setCount(group.getAusgabeItems().get(indexOfSelected).getCount() + 1);
            group.calculateAusgabeItems();
            playOkTone(true);
        }
    }

    private List<AusgabeItem> findCharges(AusgabeItem item) {
        return btLaDAO.getChargeForAusgabeItem(item, true);
    }

    /**
     * Devices without the right are skipped with no message, and the rest are added without a
     * tone; a null list adds nothing.
     */
    void addDevicesForPlace(Place place) {
        List<Device> devicesForPlace = placeHelper.getDevicesForPlace(place);
        if (devicesForPlace != null) {
            for (Device device : devicesForPlace) {
                if (hasRight(device, false)) {
                    addDeviceWithSetCheck(device, false);
                }
            }
        }
    }

    /**
     * The callback handed to the searcher runs the same rights check and add path for a device
     * delivered through it, so that device is treated like a direct match.
     */
    private boolean tryAddDevice(final String input, boolean fromBarcode) {
        Device foundDevice = searcher.searchDevice(input, true, false, device -> {
            if (hasRight(device, true)) {
                if (fromBarcode) {
                    addDeviceWithSetCheck(device, true);
                } else {
                    tryAddDevicesInLocation(device);
                }
            }
        });
        // hasRight is asked only once a device was found, and posts its own toast on denial.
        boolean hasRight = foundDevice != null && hasRight(foundDevice, true);

        if (hasRight) {
            if (fromBarcode) {
                addDeviceWithSetCheck(foundDevice, true);
            } else {
                tryAddDevicesInLocation(foundDevice);
            }
            return true;
        }
        // Returns true when a device was found, or while the choice dialog is open, so the caller
        // does not report "not found" for input that matched a device or is still being resolved.
        return foundDevice != null || searcher.isMultipleDevicesDialogShowing();
    }

    /**
     * If the device sits in a place and the target is the summary or test screen, the device is
     * tagged with that place and the user is asked about the location's devices; otherwise it is
     * added alone with a tone.
     */
    private void tryAddDevicesInLocation(Device foundDevice) {
        Place place = placeHelper.searchPlaceByDevice(foundDevice.getLfdNr());
        if (place != null && (nextActivity.equals(DevicesSummaryActivity.class) || nextActivity.equals(CommonTestActivity.class))) {
            foundDevice.setRepresentingPlace(place);
            activity.askForAddLocationDevices(foundDevice, place, nextActivity.equals(CommonTestActivity.class));
        } else {
            addDeviceWithSetCheck(foundDevice, true);
        }
    }

    /**
     * Set resolution is checked first and addSet handles grouping itself; without grouping a new
     * device is added singly; with grouping a device in no group joins its art group; the
     * remaining case is a repeat and gets the toast and fail tone only when playTone is set.
     */
    void addDeviceWithSetCheck(Device deviceWithId, boolean playTone) {
        if (shouldResolveSets()) {
            addSet(deviceWithId, playTone, true);
        } else if (!selectedDevices.contains(deviceWithId) && !isGroupingAllowed()) {
            addOneDevice(deviceWithId);
            playOkTone(playTone);
        } else if (isGroupingAllowed() && deviceNotInGroups(fullLoadDevice(deviceWithId))) {
            addDeviceToGroup(fullLoadDevice(deviceWithId));
            if (checkDeviceRequirements(deviceWithId)) {
                devicesWithRequirements.add(deviceWithId);
            }
            playOkTone(playTone);
        } else if (playTone) {
            notifyToastMessage(activity.getString(R.string.device_already_selected_toast));
            notifyTones(Tones.FAIL);
        }
    }

    /**
     * On the test target a selected Prufanlass marked ignoreSet turns set resolution off;
     * selectedPrufanlass must then be present.
     */
    private boolean shouldResolveSets() {
        return resolveSets && (!nextActivity.equals(CommonTestActivity.class) || !selectedPrufanlass.isIgnoreSet());
    }

    /**
     * The lists hold the reloaded device; the screen refreshes here only when requirements pass,
     * and a failed check leaves the refresh to addDeviceWithUnfulfilledRequirements.
     */
    private boolean addOneDevice(Device deviceWithId) {
        Device fullDevice = fullLoadDevice(deviceWithId);
        fullDevice.setSelected(true);
        selectedItems.add(0, fullDevice);
        selectedDevices.add(0, fullDevice);
        if (checkDeviceRequirements(deviceWithId)) {
            devicesWithRequirements.add(deviceWithId);
            activity.notifyChange();
        }

        return true;
    }

    /**
     * A new art creates a group with its view and test-allowed flag, adds it to the layout and
     * raises count; a known art gets the device only if it is not already there, and a repeat is
     * ignored without a message.
     */
    void addDeviceToGroup(Device deviceWithId) {
        if (groups.isEmpty() || !groups.containsKey(deviceWithId.getArt().getLfdNr())) {
            ArtGroup artGroup = new ArtGroup(activity.getLayoutInflater(), activity.getGroupsLayout(), selectedPrufanlass);
            artGroup.getDevices().add(0, deviceWithId);
            artGroup.getItems().add(0, deviceWithId);
            artGroup.setDeviceCount(1);
            artGroup.initView(!ausgabe, false);
            artGroup.addChangeListener(this::initListener);
            artGroup.setAreAllDevicesAllowed(artGroup.checkIfDevicesAreAllowedForTest());
            count++;
            activity.getCounter().setText(" " + count);
            activity.getGroupsLayout().addView(artGroup.getLayout());
            groups.put(deviceWithId.getArt().getLfdNr(), artGroup);
            activity.updateNextButton();
        } else if (!groups.get(deviceWithId.getArt().getLfdNr()).getDevices().contains(deviceWithId)) {
            groups.get(deviceWithId.getArt().getLfdNr()).addDevice(deviceWithId);
        }
    }

    /**
     * Removes each device from both lists and from the group found by its getArtId, and lets that
     * group redraw.
     */
    void removeAddedDevices(List<Device> addedSetDevices) {
        for (Device addedSetDevice : addedSetDevices) {
            selectedDevices.remove(addedSetDevice);
            selectedItems.remove(addedSetDevice);
            ArtGroup group = groups.get(addedSetDevice.getArtId());
            if (group != null) {
                group.getDevices().remove(addedSetDevice);
                group.getItems().remove(addedSetDevice);
                group.notifyChanged();
            }
        }
    }

    /**
     * Iterator.remove drops groups with no items while iterating, avoiding
     * ConcurrentModificationException.
     */
    void removeEmptyGroups() {
        Map.Entry<Integer, ArtGroup> entry;
        for (Iterator<Map.Entry<Integer, ArtGroup>> iterator = groups.entrySet().iterator(); iterator.hasNext(); ) {
            entry = iterator.next();

            if (entry.getValue().getItems().isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Read from preferences on every call, so a change of the artGroup setting affects the next
     * decision at once.
     */
    public boolean isGroupingAllowed() {
        SharedPreferences preferences = app.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        return preferences.getBoolean("artGroup", false);
    }

    /**
     * Appends every group's devices and items to the static lists; removeGroupDevicesFromLists
     * removes them again.
     */
    void addGroupDevicesToLists() {
        for (Map.Entry<Integer, ArtGroup> entry : groups.entrySet()) {
            selectedDevices.addAll(entry.getValue().getDevices());
            selectedItems.addAll(entry.getValue().getItems());
        }
    }

    /**
     * True when any device's ausgemust date is today or earlier; null or empty dates never count.
     */
    boolean containsDiscardDevices(List<Device> testedDevices) {
        for (Device d : testedDevices) {
            if (isDateBeforeOrEqualsToday(d.getAusgemust())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clothes are exempt; any other item whose ablaufDatum is today or earlier makes this true.
     */
    boolean containsDiscardSpareParts() {
        for (CommonChooseItem ci : selectedItems) {
            if (ci instanceof AusgabeItem) {
                AusgabeItem item = (AusgabeItem) ci;
                if (!item.getType().equals(ConsumerGoodsType.CLOTHES) && isDateBeforeOrEqualsToday(item.getAblaufDatum())) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isDateBeforeOrEqualsToday(String dateA) {
        if (dateA != null && !dateA.isEmpty()) {
            return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(dateA));
        }
        return false;
    }

    /**
     * Scans only when at least one of the three types forbids negative counts; a null setting does
     * not count as forbidding. Example: a spare part with count 3 and bestand 2, while spare parts
     * may not go negative, returns true.
     */
    boolean containsExceededCount() {
        if (Boolean.FALSE.equals(systemInfo.getSparePartsNegativeCountAllowed())
                || Boolean.FALSE.equals(systemInfo.getClothesNegativeCountAllowed())
                || Boolean.FALSE.equals(systemInfo.getMedicationsNegativeCountAllowed())) {
            for (CommonChooseItem ci : selectedItems) {
                if (ci instanceof AusgabeItem) {
                    AusgabeItem item = (AusgabeItem) ci;
                    if (negativeCountNotAllowed(item) && item.getCount() > item.getBestand()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Matches the item's type against its own setting, so a forbidden type does not block the
     * other types.
     */
    private boolean negativeCountNotAllowed(AusgabeItem item) {
        return (item.getType().equals(ConsumerGoodsType.CLOTHES) && !systemInfo.getClothesNegativeCountAllowed()
                || item.getType().equals(ConsumerGoodsType.SPARE_PART) && !systemInfo.getSparePartsNegativeCountAllowed()
                || item.getType().equals(ConsumerGoodsType.MEDICATION) && !systemInfo.getMedicationsNegativeCountAllowed());
    }

    /**
     * Runs only when getEtPruefungBuchen is true and spare parts may not go negative, otherwise
     * the map is empty. For each selected device with a matching Prufanlass, its parts are summed
     * per btLa, and only totals above stock remain, keyed by btLa.
     */
    protected Map<Integer, DevicePartAndService> checkNegativeParts() {
        boolean checkSpareParts = Boolean.TRUE.equals(app.getSystemInfo().getEtPruefungBuchen())
                && Boolean.FALSE.equals(app.getSystemInfo().getSparePartsNegativeCountAllowed());
        Map<Integer, DevicePartAndService> exceededParts = new HashMap<>();
        if (!checkSpareParts) {
            return exceededParts;
        }

        DevicePartsDAO devicePartsDAO = new DevicePartsDAO(app);

        for (Device selectedDevice : selectedDevices) {
            Prufanlass devicePrufanlass = getDevicePrufanlass(selectedDevice);
            if (devicePrufanlass == null) {
                continue;
            }

            List<DevicePartAndService> parts = devicePartsDAO.findByPrufanlass(devicePrufanlass.getLfdNr());
            for (DevicePartAndService part : parts) {
                addOrIncreasePart(exceededParts, part);
            }
        }

        removeNonNegativeParts(exceededParts);

        return exceededParts;
    }

    private void addOrIncreasePart(Map<Integer, DevicePartAndService> exceededParts, DevicePartAndService part) {
        int btLa = part.getBtLa();
        // Parts with btLa 0 or below are not tracked.
        if (btLa <= 0) {
            return;
        }

        // The first part seen for a btLa is kept with its own value, and each later device needing
        // it adds its own value. Three devices each needing 2 give 6, which is reported only if 6
        // exceeds its stock. The stored part object itself is incremented.
        DevicePartAndService exceededPart = exceededParts.get(btLa);
        if (exceededPart == null) {
            exceededParts.put(btLa, part);
        } else {
            exceededPart.setValue(exceededPart.getValue() + part.getValue());
        }
    }

    /**
     * Equal stock is not exceeded: a total of 5 against bestand 5 is dropped, 6 against 5 stays.
     */
    private void removeNonNegativeParts(Map<Integer, DevicePartAndService> exceededParts) {
        for (Iterator<Map.Entry<Integer, DevicePartAndService>> iterator = exceededParts.entrySet().iterator(); iterator.hasNext(); ) {
            DevicePartAndService part = iterator.next().getValue();
            if (part.getValue() <= part.getBestand()) {
                iterator.remove();
            }
        }
    }

    /**
     * Picks the first Prufanlass for the device's module, art and type whose bezeich equals the
     * selected Prufanlass text; null when none matches, which makes checkNegativeParts skip the
     * device.
     */
    private Prufanlass getDevicePrufanlass(Device selectedDevice) {
        List<Prufanlass> prufanlasses = prufanlassDAO.findByMAT(selectedDevice.getModulId(), selectedDevice.getArtId(), selectedDevice.getTypId());
        for (Prufanlass prufanlass : prufanlasses) {
            if (prufanlass.getBezeich().equals(selectedPrufanlass.getText())) {
                return prufanlass;
            }
        }
        return null;
    }

    /**
     * Registered as each group's change listener. Recomputes count as the sum of group counts plus
     * selectedDevices size, plus, without grouping, each AusgabeItem's count; for example 2
     * devices and one item with count 3 give 5. Empty groups are removed first so they add
     * nothing.
     */
    void initListener() {
        count = 0;
        removeEmptyGroups();
        for (Map.Entry<Integer, ArtGroup> entry : groups.entrySet()) {
            count += entry.getValue().getCount();
        }

        count += selectedDevices.size();

        if (!isGroupingAllowed()) {
            for (CommonChooseItem item : selectedItems) {
                if (item instanceof AusgabeItem) {
                    count += ((AusgabeItem) item).getCount();
                }
            }
        }

        activity.getCounter().setText(" " + count);
        activity.updateNextButton();
    }

    void removeGroupDevicesFromLists() {
        for (Map.Entry<Integer, ArtGroup> entry : groups.entrySet()) {
            selectedDevices.removeAll(entry.getValue().getDevices());
            selectedItems.removeAll(entry.getValue().getItems());
        }
    }

    /**
     * Clears both requirement lists so each device is evaluated again on its next addition.
     */
    void clearRequirementData() {
        devicesWithRequirements.clear();
        devicesWithoutRequirements.clear();
    }

    /**
     * Moves the device from the failed list to the passed one; once the failed list is empty, the
     * refresh that addSet held back is issued.
     */
    public void addDeviceWithUnfulfilledRequirements(Device selectedDevice) {
        devicesWithRequirements.add(selectedDevice);
        devicesWithoutRequirements.remove(selectedDevice);

        if (devicesWithoutRequirements.isEmpty()) {
            activity.notifyChange();
        }
    }

    /**
     * Clears the static lists in every case; groups and their views are cleared only while
     * grouping is on.
     */
    public void clearDataOnFinished() {
        selectedItems.clear();
        selectedDevices.clear();
        if (isGroupingAllowed()) {
            groups.clear();
            activity.getGroupsLayout().removeAllViews();
        }
    }

    /**
     * Static, so the shared lists can be emptied without a ViewModel; groups and requirement lists
     * are untouched.
     */
    public static void clearData() {
        selectedItems.clear();
        selectedDevices.clear();
    }

    /**
     * With grouping each group's stored flag decides, otherwise each device's isAllowedForTest; no
     * groups or no devices gives true.
     */
    boolean allDevicesAllowed() {
        if (isGroupingAllowed()) {
            for (Map.Entry<Integer, ArtGroup> entry : groups.entrySet()) {
                if (!entry.getValue().isAreAllDevicesAllowed()) {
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

    private void playOkTone(boolean playTone) {
        if (playTone) {
            notifyTones(Tones.OK);
        }
    }

    private void notifyToastMessage(String message) {
        // postValue hands the value to the main thread, so a second post before delivery replaces
        // the first and only the last message is observed.
        toastMessage.postValue(message);
    }

    private void notifyTones(Tones tone) {
        // Same for tones: rapid posts may leave only the last tone observed.
        tones.postValue(tone);
    }

    private void notifyAvailableCharges(List<AusgabeItem> availableCharges) {
        // Posted from tryAddSparePart when more than one batch fits.
        this.availableCharges.postValue(availableCharges);
    }

    //LISTENER in UI

    public MutableLiveData<List<AusgabeItem>> getAvailableCharges() {
        return availableCharges;
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<Tones> getTones() {
        return tones;
    }

    //GETTER

    public boolean isAusgabe() {
        return ausgabe;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    public Class<?> getNextActivity() {
        return nextActivity;
    }

    public PlaceHelper getPlaceHelper() {
        return placeHelper;
    }

    public PrufanlassDef getSelectedPrufanlass() {
        return selectedPrufanlass;
    }

    public ReturnReason getReturnReason() {
        return returnReason;
    }

    public String getAbholer() {
        return abholer;
    }

    public Map<Integer, ArtGroup> getGroups() {
        // Returns the live map, so changes made by the caller act on this state directly.
        return groups;
    }

    public List<Device> getDevicesWithRequirements() {
        // Live list, not a copy, as is the one below.
        return devicesWithRequirements;
    }

    public List<Device> getDevicesWithoutRequirements() {
        return devicesWithoutRequirements;
    }

    public boolean isResolveSets() {
        return resolveSets;
    }

    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    public void setResolveSets(boolean resolveSets) {
        // Overrides the value init derived but does not recompute autoConfirm.
        this.resolveSets = resolveSets;
    }

    public void setGroups(Map<Integer, ArtGroup> groups) {
        // Replaces the whole map; group views already in the layout are not touched here.
        this.groups = groups;
    }

    public int getCount() {
        return count;
    }

    public void setNextActivity(Activity nextActivity) {
        // Stores the runtime class of the given activity, which hasRight and the other target
        // checks then compare against.
        this.nextActivity = nextActivity.getClass();
    }
}
