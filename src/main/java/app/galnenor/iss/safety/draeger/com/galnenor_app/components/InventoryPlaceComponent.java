/*
 * Builds and drives the inventory view of one place: it inflates the place layout, turns the
 * place's devices into type/article groups and set groups with soll, old and new counts, and lists
 * spare-part, medication and clothes records below them. initDevicesGroups must run first, because
 * it inflates the layout that every later method writes into. It creates groups from BmStoSoll
 * rows, then splits the place's devices into sets and loose devices and renders each row under its
 * group header. Group wrappers are kept in deviceGroupsMap or setGroupsMap by ident string and
 * also in the static InventoryActivity.deviceGroups list, while groupLayoutsMap and
 * deviceLayoutsMap hold their views. Checkbox taps and scans go through confirmDevice and
 * unselectDevice, which change the new counts, recolour the count icons and broadcast a local
 * "inventoryStart" intent.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LocateTagActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmStoSoll;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.listeners.ViewPortVisibilityListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Creates one inventory place layout with all categories such as devices/spare parts, etc. and handles their functionality.
 */
public class InventoryPlaceComponent {

    /**
     * Left indent in pixels per set level; setMarginBySetLevel multiplies it by levelInSet, so a
     * child on level 2 is indented 80 px and a root on level 0 is not indented.
     */
    private static final int LEVEL_SET_MARGIN = 40;

    /**
     * Information about type and number of devices loaded from the place.
     */
    private Map<String, InventoryDeviceGroupWrapper> deviceGroupsMap = new HashMap<>();

    /**
     * Information about type and number of sets loaded from the place.
     */
    private Map<String, InventoryDeviceGroupWrapper> setGroupsMap = new HashMap<>();

    /**
     * All of the groups' layouts generated.
     */
    private Map<String, LinearLayout> groupLayoutsMap = new HashMap<>();

    /**
     * All of the devices' layouts generated.
     */
    private Map<Integer, DeviceInventoryComponent> deviceLayoutsMap = new HashMap<>();

    /**
     * List containing sets of devices. Used only for the actual load!
     */
    private List<List<SetChildrenWrapper>> deviceSets = new LinkedList<>();

    /**
     * Group idents (art#typ or art#0) of BmStoSoll rows with ohneInv == 1.
     * isDeviceFromAllowedGroup checks both idents of a device against this set, so matching
     * devices get no row and, when loaded, are put into ignoredDevices.
     */
    private Set<String> notAllowedDeviceGroupsSet = new HashSet<>();

    /**
     * List of all ignored devices.
     */
    private List<Device> ignoredDevices = new ArrayList<>();

    /**
     * List of the actual complete child sets.
     */
    private List<List<Device>> deviceCompleteSets = new LinkedList<>();

    /**
     * List of all loaded spare parts.
     */
    private List<InventoryRecordWrapper> spareParts = new ArrayList<>();

    /**
     * List of all loaded medications.
     */
    private List<InventoryRecordWrapper> medications = new ArrayList<>();

    /**
     * List of all loaded clothes.
     */
    private List<InventoryRecordWrapper> clothes = new ArrayList<>();

    /**
     * Source of the license flag, the system info and the DAO contexts.
     */
    private GalnenorApp app;

    /**
     * Hosting screen; supplies rights checks, the window for the visibility listeners, strings and
     * toasts.
     */
    private InventoryActivity activity;

    /**
     * Place whose devices and records this component shows; also compared with a scanned device's
     * recorded place in canAddDeviceByPlace.
     */
    private Place place;

    /**
     * Used for common place operations on all levels.
     */
    private PlaceHelper placeHelper;

    /**
     * Inflates the place layout, group headers and device rows.
     */
    private LayoutInflater layoutInflater;

    private ArtDAO artDAO;
    private TypDAO typDAO;
    private ModulDAO modulDAO;

    /**
     * Supplies the child ids that addDeviceChildren walks to build set trees.
     */
    private PrsSetDAO prsSetDAO;
    private MatSetDAO matSetDAO;
    private PrsWartDAO prsWartDAO;

    /**
     * Gives the root device id of a set, which initDevicesSets uses to decide where a set walk
     * starts.
     */
    private SetUtils setUtils;

    /**
     * Created only by the init* record methods, so they stay null until those ran;
     * tryAddConsumerGoods checks for null before using them.
     */
    private BtLaInventoryRecordsDisplayComponent sparePartsComponent;
    private BtLaInventoryRecordsDisplayComponent medicationsComponent;
    private BtLaInventoryRecordsDisplayComponent clothesComponent;

    /**
     * Root place whose device id is passed to the BmStoSoll, BtLa and Kklager queries.
     */
    private Place rootPlace;

    /**
     * Whole place layout returned by getLayout; devicesLayout is its devices container and holds
     * the group headers and loose device rows as direct children.
     */
    private LinearLayout layout;
    private LinearLayout devicesLayout;

    /**
     * Read once in the constructor; sets the enabled state of every row checkbox created later, so
     * a change of license needs a new component.
     */
    private boolean hasLicense;

    /**
     * Only stores the collaborators and creates the DAOs; no view exists until initDevicesGroups
     * inflates the layout, so no other method may be called before it.
     */
    public InventoryPlaceComponent(GalnenorApp app, InventoryActivity activity, Place place, PlaceHelper placeHelper, LayoutInflater layoutInflater, Place rootPlace) {
        this.app = app;
        this.activity = activity;
        this.place = place;
        this.placeHelper = placeHelper;
        this.layoutInflater = layoutInflater;
        this.rootPlace = rootPlace;

        this.artDAO = new ArtDAO(app);

        this.typDAO = new TypDAO(app);
        this.modulDAO = new ModulDAO(app);

        this.prsSetDAO = new PrsSetDAO(app);
        this.matSetDAO = new MatSetDAO(app);

        this.prsWartDAO = new PrsWartDAO(app);

        this.setUtils = new SetUtils(app);

        this.hasLicense = app.haveLicense();
    }

    /**
     * Initializes the wanted devices according to bmStoSoll filters and module.
     *
     * @param modul the wanted module
     */
    public void initDevicesGroups(Modul modul) {
        // Screens 480 px wide or narrower get the compact layout variant. Later code looks ids up
        // in either variant and casts them without null checks, so both variants need the same
        // view ids.
        if (activity.getApplicationContext().getResources().getDisplayMetrics().widthPixels <= 480) {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_place_layout_w480sdp, null, false);
        } else {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_place_layout, null, false);
        }

        // Container into which group headers and device rows are added; updateSplitters and
        // addDeviceLayoutToRightPosition work on its direct children.
        devicesLayout = layout.findViewById(R.id.inventory_devices_layout);

        // Needs layout to be inflated already, which is why it follows inflation.
        setPlaceBezeich();

        // Groups from BmStoSoll are created before any device is looked at, so their idents
        // already exist in deviceGroupsMap and matching devices join them instead of creating new
        // groups. The ohneInv groups recorded here are what isDeviceFromAllowedGroup checks later.
        initDeviceGroupsByBmStoSolls(modul);

        List<Device> devices = placeHelper.getDevicesForPlace(this.place);

        Iterator<Device> iter = devices.iterator();
        while (iter.hasNext()) {
            Device device = iter.next();

            // With a module whose lfdNr is above 0, devices of other modules are dropped; a null
            // module or lfdNr 0 keeps every module.
            if (modul != null && modul.getLfdNr() > 0 && device.getModulId() != modul.getLfdNr()) {
                iter.remove();
                continue;
            }
            // Devices for which matSetDAO finds a record are dropped from the list entirely and
            // get no row.
            if (matSetDAO.findByDevice(device) != null) {
                iter.remove();
            }
        }

        // fillSets removes every matched set member from this same list, so initDevices afterwards
        // only sees loose devices; checkSets then renders the collected sets. Changing this order
        // would show set members twice.
        initDevicesSets(devices);

        initDevices(devices, modul);

        checkSets(modul);
    }

    /**
     * Initializes the wanted devices according to bmStoSoll filters and module.
     *
     * @param modul   the wanted module
     */
    private void initDevices(List<Device> devices, Modul modul) {
        // Leaves the devices section untouched when nothing is left to show.
        if (devices != null && !devices.isEmpty()) {
            layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);

            for (Device device : devices) {
                // The module test repeats the filter done in initDevicesGroups; devices the user
                // has no right for are skipped without being counted as ignored.
                if ((modul == null || modul.getLfdNr() == 0 || device.getModulId() == modul.getLfdNr()) && activity.hasRight(device, false)) {

                    // Devices with isAusgemustert true are skipped silently; only devices from a
                    // not-allowed group are collected in ignoredDevices.
                    if (!device.isAusgemustert() && isDeviceFromAllowedGroup(device)) {
                        // Type and article must be loaded before initDeviceGroupByDevice, which
                        // reads d.getTyp().getBezeich() when it has to create a new group.
                        loadDataToDevice(device);
                        initDevice(device, initDeviceGroupByDevice(device), false, false, false);
                    } else {
                        if (!isDeviceFromAllowedGroup(device)) {
                            ignoredDevices.add(device);
                        }
                    }
                }
            }
        }
    }

    /**
     * Goes through all the loaded complete device sets and accordingly initializes their data.
     */
    private void checkSets(Modul modul) {

        // Each entry of deviceCompleteSets is an ordered list whose first element is the set root,
        // because addDeviceChildren adds the root first and fillSets keeps that order.
        if (deviceCompleteSets != null && !deviceCompleteSets.isEmpty()) {

            layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);

            for (List<Device> devicesSet : deviceCompleteSets) {

                // The parent's type is loaded even if a module filter skips it below, because
                // initSetGroupByParent names and keys the groups by it.
                Device parent = devicesSet.get(0);

                loadDataToDevice(parent);

                for (int i = 0; i < devicesSet.size(); i++) {

                    Device child = devicesSet.get(i);

                    // Children of another module are skipped, but the root still anchors the set
                    // group created for the remaining children.
                    if (modul == null || modul.getLfdNr() == 0 ||
                            child.getModulId() == modul.getLfdNr()) {

                        loadDataToDevice(child);

                        // A list of one device is only the root left after fillSets dropped
                        // missing members, so it is shown as a plain device in its type group
                        // instead of as a set.
                        if (devicesSet.size() > 1) {

                            // countOld is true because these devices were loaded from the place; i
                            // keeps the child at the same position in the master group's device
                            // list as in the set.
                            InventoryDeviceGroupWrapper group = initSetGroupByParent(child, parent, true, i);

                            // isRoot is true for the parent, so initDevice makes no row for it;
                            // the set header row built in showNewSetGroup stands for the root.
                            initDevice(child, group, false, child.getId() == parent.getId(), true);

                        } else {
                            InventoryDeviceGroupWrapper group = initDeviceGroupByDevice(child);
                            initDevice(child, group, false, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes the wanted devices sets according to bmStoSoll filters.
     */
    private void initDevicesSets(List<Device> devices) {

        // Only a device that is its own root starts a set walk, so each set is collected once,
        // from its root.
        for (Device d : devices) {

            List<SetChildrenWrapper> setLevels = new ArrayList<>();

            // A null root id means the device belongs to no set and yields no entry.
            Integer rootId = setUtils.getRootDeviceId(d);

            if (rootId != null && d.getId() == rootId) {

                if (!d.isAusgemustert()) {

                    SetChildrenWrapper rootChild = new SetChildrenWrapper();
                    rootChild.setDeviceId(d.getId());

                    // The root is passed its own id as parent id. Example: root R with children A
                    // and B, where A has a child C, gives setLevels R(0), A(1, parent R), C(2,
                    // parent A), B(1, parent R) in depth-first order.
                    addDeviceChildren(rootChild, setLevels, 0, d.getId());
                }
            }

            // One entry means the root has no children, so it is not treated as a set.
            if (setLevels.size() > 1) {
                deviceSets.add(setLevels);
            }
        }

        if (!deviceSets.isEmpty()) {
            fillSets(devices);
        }
    }

    /**
     * Goes through all the loaded devices sets and accordingly fills their devices.
     */
    private void fillSets(List<Device> devices) {

        // Matches each collected set against the device list by id, copies level and parent id
        // into the device and moves it out of the list.
        for (List<SetChildrenWrapper> deviceSetLevels : deviceSets) {

            Iterator<Device> iterDevices = devices.iterator();

            // Prefilled with nulls so set(i) can fill slots in any order while the result keeps
            // the set's depth-first order.
            List<Device> deviceSet = new ArrayList<>(Collections.nCopies(deviceSetLevels.size(), null));

            while (iterDevices.hasNext()) {

                Device d = iterDevices.next();

                for (int i = 0; i < deviceSetLevels.size(); i++) {

                    // Devices with isAusgemustert true are not matched, stay in the caller's list
                    // and are later skipped by initDevices.
                    if (d.getId() == deviceSetLevels.get(i).getDeviceId() && !d.isAusgemustert()) {

                        d.setLevelInSet(deviceSetLevels.get(i).getLevelInSet());
                        d.setParentIdInSet(deviceSetLevels.get(i).getParentIdInSet());

                        deviceSet.set(i, d);
                        // Removing through the iterator takes the device out of the caller's list,
                        // which is what keeps it out of initDevices.
                        iterDevices.remove();

                        break;
                    }
                }
            }

            // Slots of members that are not in the place list or were not matched stay null and
            // are removed here; the remaining members keep their relative order.
            Iterator<Device> iter = deviceSet.iterator();

            while (iter.hasNext()) {
                Device d = iter.next();

                if (d == null) {
                    iter.remove();
                }
            }

            // A set is kept only when its root's group is allowed and the user has the right for
            // every member. If only a right is missing, the members were already removed from the
            // device list, so they are neither rendered nor ignored.
            if (!deviceSet.isEmpty() && isDeviceFromAllowedGroup(deviceSet.get(0)) && allDevicesHaveRight(deviceSet)) {
                deviceCompleteSets.add(deviceSet);
            } else {

                if (!isDeviceFromAllowedGroup(deviceSet.get(0))){
                    ignoredDevices.addAll(deviceSet);
                }
            }
        }
    }

    /**
     * Stops at the first device without the right; an empty list yields true.
     */
    private boolean allDevicesHaveRight(List<Device> deviceSet) {

        for (Device d : deviceSet) {

            if (!activity.hasRight(d, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recursively collects the given node and all its children in the set.
     * The level and parent id of each node are stored in the helper wrapper and later set in the device in {@link #fillSets(List)}.
     */
    private void addDeviceChildren(SetChildrenWrapper parent, List<SetChildrenWrapper> setLevels, int level, Integer parentId) {

        // Level and parent id are stored before the recursion so each child is given level + 1 and
        // this node's device id.
        parent.setLevelInSet(level);

        parent.setParentIdInSet(parentId);

        setLevels.add(parent);

        // Children are added right after their parent, giving pre-order, depth-first lists.
        List<SetChildrenWrapper> children = prsSetDAO.getChildren(parent.getDeviceId());

        for (SetChildrenWrapper child : children) {
            addDeviceChildren(child, setLevels, level + 1, parent.getDeviceId());
        }
    }

    /**
     * Checks that neither the type group nor the article group of the device is marked as not allowed by BmStoSoll.
     */
    private boolean isDeviceFromAllowedGroup(Device d) {

        // Example: a device with art 5 and typ 7 is not allowed if "5#7" or the article-wide "5#0"
        // was recorded, so a BmStoSoll row with typ 0 excludes every type of that article.
        String typArtGroupIdent = getDeviceGroupIdent(d, true);

        if (notAllowedDeviceGroupsSet.contains(typArtGroupIdent)) {
            return false;
        } else {

            String artGroupIdent = getDeviceGroupIdent(d, false);

            if (notAllowedDeviceGroupsSet.contains(artGroupIdent)) {
                return false;
            }
        }

        return true;
    }

    private void setPlaceBezeich() {
        // The name is taken relative to the activity's place level; when it is null the header
        // keeps its inflated visibility.
        String bezeich = placeHelper.getSubPlaceName(activity.getPlace().getLevel(), place);

        if (bezeich != null) {
            layout.findViewById(R.id.placeSectionHeader).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.placeSectionHeader)).setText(bezeich);
        }
    }

    /**
     * Loads from the database the device's type and article which will be used to identify the device group.
     */
    private void loadDataToDevice(Device d) {
        // Both are needed before grouping: the type name labels new groups and the device text,
        // and the places are set by placeHelper on the device.
        d.setTyp(typDAO.find(d.getTypId()));

        d.setArt(artDAO.find(d.getArtId()));

        placeHelper.setPlacesToDevice(d);
    }

    /**
     * Initializes the wanted groups according to bmStoSoll filters and creates new groups with them.
     *
     * @param modul the wanted module
     */
    private void initDeviceGroupsByBmStoSolls(Modul modul) {

        // Loads BmStoSoll rows for this place and root device; each row becomes a visible group
        // with its soll, or a not-allowed ident.
        List<BmStoSoll> deviceBmStoSolls;

        if (modul != null) {
            deviceBmStoSolls = new BmStoSollDAO(app).findByPlaceForInventory(place, rootPlace.getDeviceId(), modul.getLfdNr());
        } else {
            // Without a module, -1 is passed as the module number instead of an lfdNr.
            deviceBmStoSolls = new BmStoSollDAO(app).findByPlaceForInventory(place, rootPlace.getDeviceId(), -1);
        }

        if (!deviceBmStoSolls.isEmpty()) {

            layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);

            for (BmStoSoll bmStoSoll : deviceBmStoSolls) {

                String groupIdent = getDeviceGroupIdent(bmStoSoll);

                InventoryDeviceGroupWrapper wrapper;

                // A null ohneInv counts as inventoried; only the value 1 excludes the group.
                if (bmStoSoll.getOhneInv() != null && bmStoSoll.getOhneInv() == 1) {
                    notAllowedDeviceGroupsSet.add(groupIdent);
                } else {
                    // add is false, so these groups are appended at the end of both
                    // InventoryActivity.deviceGroups and the devices layout, in query order.
                    wrapper = createDeviceGroup(bmStoSoll, groupIdent, false);
                    showNewDeviceGroup(getGroupBezeich(bmStoSoll), wrapper, false);
                }
            }
        }
    }

    private String getGroupBezeich(BmStoSoll bmStoSoll) {
        // typ 0 marks an article-wide row, so the label comes from the article; otherwise from the
        // type.
        if (bmStoSoll.getTyp() == 0) {
            return artDAO.find(bmStoSoll.getArt()).getBezeich();
        } else {
            return typDAO.find(bmStoSoll.getTyp()).getBezeich();
        }
    }

    /**
     * Creates a new group for the device if it doesn't exist yet..
     * Counts each added device in all cases.
     */
    private InventoryDeviceGroupWrapper initDeviceGroupByDevice(Device d) {

        // Every loose device is counted as old, whether it joins a BmStoSoll group or a new one.
        // Example: a group with soll 3 and three loaded devices shows old 3 and new 0 until the
        // devices are confirmed.
        InventoryDeviceGroupWrapper wrapper = getDeviceGroup(d);

        if (wrapper == null) {
            wrapper = createDeviceGroup(d, false);
            // Groups found only through a device have soll 0 and go to the top of the list.
            showNewDeviceGroup(d.getTyp().getBezeich(), wrapper, true);
        }

        wrapper.setOldCount(wrapper.getOldCount() + 1);

        updateDeviceGroupCounts(wrapper, false);

        wrapper.addDevice(d);

        return wrapper;
    }

    /**
     * Creates a new group for the whole set and for each parent device. Then accordingly counts and adds the wanted device.
     */
    @Nullable
    public InventoryDeviceGroupWrapper initSetGroupByParent(Device d, Device parent, boolean countOld, int index) {

        // Works with two wrappers: the set group, keyed by the parent's set ident, and the master
        // type/art group of the parent, inside which the set row is shown.
        InventoryDeviceGroupWrapper wrapper = getSetGroup(parent);

        if (wrapper == null) {

            wrapper = createSetGroup(parent, true);
            showNewSetGroup(wrapper, true, parent);
        }

        InventoryDeviceGroupWrapper typArtSetWrapper = getMasterGroupForSet(parent);

        if (typArtSetWrapper == null) {

            typArtSetWrapper = createDeviceGroup(parent, true);
            showNewDeviceGroup(parent.getTyp().getBezeich(), typArtSetWrapper, true);
        }

        if (countOld) {

            // The master group counts a whole set once, when the device is the parent itself (same
            // lfdNr). Example: a set of 3 loaded devices gives the set group old count 3 and the
            // master group old count 1.
            if (d.getLfdNr() == parent.getLfdNr()) {
                typArtSetWrapper.setOldCount(typArtSetWrapper.getOldCount() + 1);

                updateDeviceGroupCounts(typArtSetWrapper, false);
            }

            // The set group counts each member, since its target is its device count.
            wrapper.setOldCount(wrapper.getOldCount() + 1);
        }

        // Uses the set icon, which compares the new count with the set's device count.
        updateDeviceGroupCounts(wrapper, true);

        wrapper.addDevice(d);
        // The index mirrors the device's position in the set, so the master group's list follows
        // set order.
        typArtSetWrapper.addDeviceAtIndex(d, index);

        // Marks the group as a set, which makes confirmDevice ask whether the whole set is
        // complete.
        wrapper.setIsSet(true);

        return wrapper;
    }

    @Nullable
    private InventoryDeviceGroupWrapper getDeviceGroup(Device d) {

        // Lookup order: a member of a complete set resolves to its set group; otherwise the
        // art#typ group. When either gives nothing, the article-wide art#0 group is tried.
        // Example: a loose device with art 5 and typ 7 checks "5#7" and then "5#0".
        InventoryDeviceGroupWrapper wrapper;

        Device parent = findSetParent(d);

        if (parent == null) {

            String typArtDeviceGroupIdent = getDeviceGroupIdent(d, true);

            wrapper = deviceGroupsMap.get(typArtDeviceGroupIdent);

        } else {

            String typArtSetGroupIdent = getSetGroupIdent(parent);

            wrapper = setGroupsMap.get(typArtSetGroupIdent);
        }

        if (wrapper == null) {
            String artDeviceGroupIdent = getDeviceGroupIdent(d, false);

            wrapper = deviceGroupsMap.get(artDeviceGroupIdent);
        }

        return wrapper;
    }

    @Nullable
    private InventoryDeviceGroupWrapper getSetGroup(Device d) {

        // Returns null for any device that is not in a complete set of more than one device.
        InventoryDeviceGroupWrapper wrapper;

        Device setParent = findSetParent(d);

        if (setParent == null) {
            return null;
        }
        String typArtSetGroupIdent = getSetGroupIdent(setParent);

        wrapper = setGroupsMap.get(typArtSetGroupIdent);

        return wrapper;
    }

    @Nullable
    private Device findSetParent(Device d) {

        // Linear scan by device id; sets of one device are skipped, so their device is treated as
        // loose.
        for (List<Device> deviceSet : deviceCompleteSets) {

            if (deviceSet.size() > 1) {

                for (int i = 0; i < deviceSet.size(); i++) {

                    Device child = deviceSet.get(i);

                    if (child.getId() == d.getId()) {
                        // The first element is the set root.
                        return deviceSet.get(0);
                    }
                }
            }
        }
        return null;
    }

    private InventoryDeviceGroupWrapper createDeviceGroup(BmStoSoll bmStoSoll, String ident, boolean add) {

        // Groups from BmStoSoll take their soll from the row; groups from devices get soll 0.
        InventoryDeviceGroupWrapper wrapper = createDeviceGroup(bmStoSoll.getModul(), bmStoSoll.getArt(),
                bmStoSoll.getTyp(), bmStoSoll.getSoll(), ident, add);

        return wrapper;
    }

    private InventoryDeviceGroupWrapper createDeviceGroup(Device d, boolean add) {

        // The art#typ ident is always used, so a group created from a device never takes the
        // article-wide form.
        String ident = getDeviceGroupIdent(d, true);

        InventoryDeviceGroupWrapper wrapper = createDeviceGroup(d.getModulId(), d.getArtId(),
                d.getTypId(), 0, ident, add);

        return wrapper;
    }

    private InventoryDeviceGroupWrapper createSetGroup(Device d, boolean add) {

        // The set ident contains "set", so createDeviceGroup files this wrapper in setGroupsMap
        // rather than deviceGroupsMap.
        String ident = getSetGroupIdent(d);

        InventoryDeviceGroupWrapper wrapper = createDeviceGroup(d.getModulId(), d.getArtId(),
                d.getTypId(), 0, ident, add);

        return wrapper;
    }

    private InventoryDeviceGroupWrapper createDeviceGroup(int modul, int art, int typ, Integer soll, String ident, boolean add) {

        // Single place where wrappers are made; it registers them in this component's map and in
        // the activity's static list at once.
        InventoryDeviceGroupWrapper wrapper = new InventoryDeviceGroupWrapper();

        wrapper.setModul(modul);
        wrapper.setArt(art);
        wrapper.setTyp(typ);
        wrapper.setSoll(soll);

        wrapper.setAdded(add);
        wrapper.setIdent(ident);
        wrapper.setPlace(place);

        // Routing is by substring: idents from getSetGroupIdent always contain "set" and go to
        // setGroupsMap, all others go to deviceGroupsMap.
        if (ident.contains("set")) {
            setGroupsMap.put(ident, wrapper);
        } else {
            deviceGroupsMap.put(ident, wrapper);
        }

        // The list is static on InventoryActivity and shared by all place components, so groups of
        // every place end up in it.
        if (add) {
            //if a new device is added, the new group is put on the beginning of the list
            InventoryActivity.deviceGroups.add(0, wrapper);
        } else {
            InventoryActivity.deviceGroups.add(wrapper);
        }

        return wrapper;
    }

    /**
     * The device group and set group is identified by the types of their devices.
     */
    public String getDeviceGroupIdent(BmStoSoll bmStoSoll) {
        // Format "art#typ"; for example art 12 and typ 0 give "12#0", the same string a device's
        // article-wide ident has, which is how devices find BmStoSoll groups.
        StringBuilder typArtGroupIdentBuilder = new StringBuilder(bmStoSoll.getArt().toString());
        typArtGroupIdentBuilder.append("#" + bmStoSoll.getTyp().toString());

        return typArtGroupIdentBuilder.toString();
    }

    /**
     * With getTypArtGroup true the ident is "art#typ", otherwise "art#0", the article-wide form.
     */
    private String getDeviceGroupIdent(Device d, boolean getTypArtGroup) {

        StringBuilder deviceGroupIdentBuilder = new StringBuilder("" + d.getArtId());

        if (getTypArtGroup) {
            deviceGroupIdentBuilder.append("#" + d.getTypId());
        } else {
            deviceGroupIdentBuilder.append("#0");
        }

        return deviceGroupIdentBuilder.toString();
    }

    private String getSetGroupIdent(Device d) {
        // The set is keyed by its root's geraetenr plus the root type; for example geraetenr "A17"
        // and typ 3 give "A17set#3".
        StringBuilder setGroupIdentBuilder = new StringBuilder(d.getGeraetenr() + "set");
        setGroupIdentBuilder.append("#" + d.getTypId());

        return setGroupIdentBuilder.toString();
    }

    /**
     * Inflates and fills a group header; the map entry below must exist before
     * updateDeviceGroupCounts runs for this group, because that method looks the layout up without
     * a null check.
     */
    private void showNewDeviceGroup(String typBezeich, InventoryDeviceGroupWrapper deviceGroup, boolean addToStart) {
        LinearLayout deviceGroupLayout = (LinearLayout) layoutInflater.inflate(R.layout.device_typ_group_row, null, false);

        ((TextView) deviceGroupLayout.findViewById(R.id.device_type_text_view)).setText(typBezeich);
        ((TextView) deviceGroupLayout.findViewById(R.id.device_soll_text_view)).setText(deviceGroup.getSoll() == null ? "" + "" : deviceGroup.getSoll() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_old_count_text_view)).setText(deviceGroup.getOldCount() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_new_count_text_view)).setText(deviceGroup.getNewCount() + "");

        updateDeviceCountIcon(deviceGroupLayout, deviceGroup);

        groupLayoutsMap.put(deviceGroup.getIdent(), deviceGroupLayout);

        // New groups found by scanning go to index 0 so they appear above the loaded groups.
        if (addToStart) {
            devicesLayout.addView(deviceGroupLayout, 0);
        } else {
            devicesLayout.addView(deviceGroupLayout);
        }

        // Called after every insert so only the current first row hides its divider.
        updateSplitters();
    }

    /**
     * Builds the header row of a set, which also serves as the root device's row with its own
     * checkbox.
     */
    private void showNewSetGroup(InventoryDeviceGroupWrapper setGroup, boolean addToStart, Device d) {

        LinearLayout setGroupLayout = (LinearLayout) layoutInflater.inflate(R.layout.set_typ_group_row, null, false);

        ((TextView) setGroupLayout.findViewById(R.id.device_soll_text_view)).setText(setGroup.getSoll() == null ? "" + "" : setGroup.getSoll() + "");
        ((TextView) setGroupLayout.findViewById(R.id.device_old_count_text_view)).setText(setGroup.getOldCount() + "");
        ((TextView) setGroupLayout.findViewById(R.id.device_new_count_text_view)).setText(setGroup.getNewCount() + "");

        setDeviceText(setGroupLayout, setGroup, d);

        CheckBox deviceCheckBox = setGroupLayout.findViewById(R.id.checkbox);
        // A checkbox without license cannot be tapped, but programmatic setChecked still works.
        deviceCheckBox.setEnabled(hasLicense);
        deviceCheckBox.setChecked(d.isSelected());

        deviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The branch follows d.isSelected() instead of isChecked, so the device state
                // decides between confirming and unselecting. isShowingDialog true makes
                // confirmDevice confirm the root directly without the set dialog.
                if (!d.isSelected()) {
                    confirmDevice(d, true, true);
                } else {
                    unselectDevice(d, true);
                }

                // Sent after every toggle so local broadcast receivers learn that counting has
                // started.
                Intent intent = new Intent("inventoryStart");
                LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
            }
        });

        ViewPortVisibilityListener viewPortVisibilityListener = new ViewPortVisibilityListener(activity.getWindow().getDecorView(),
                setGroupLayout, d, (TextView) setGroupLayout.findViewById(R.id.deviceGeraetenr), prsWartDAO, app);

        DeviceInventoryComponent deviceInventoryComponent = new DeviceInventoryComponent(setGroupLayout, d);

        // Registering the header under the root's lfdNr lets confirmExistingDevice find the root's
        // checkbox the same way as for a normal row.
        deviceLayoutsMap.put(d.getLfdNr(), deviceInventoryComponent);

        updateDeviceCountIcon(setGroupLayout, setGroup);

        groupLayoutsMap.put(setGroup.getIdent(), setGroupLayout);

        // The set row is placed inside the master type/art group of the root, which is created at
        // the top if it does not exist yet.
        InventoryDeviceGroupWrapper typArtSetWrapper = getMasterGroupForSet(d);

        if (typArtSetWrapper == null) {
            typArtSetWrapper = createDeviceGroup(d, true);
            showNewDeviceGroup(d.getTyp().getBezeich(), typArtSetWrapper, true);
        }

        LinearLayout typArtGroupLayout = groupLayoutsMap.get(typArtSetWrapper.getIdent());

        // The set row goes into the master group's own layout at child index 1, not into
        // devicesLayout, so the set block stays within its type group.
        if (addToStart) {
            typArtGroupLayout.addView(setGroupLayout, 1);
        } else {
            typArtGroupLayout.addView(setGroupLayout);
        }

        updateSplitters();
    }

    /**
     * Shows the splitter of every top-level row that has one, then hides it on the first row so no
     * divider sits above the topmost group.
     */
    private void updateSplitters() {
        for (int i = 0; i < devicesLayout.getChildCount(); i++) {

            View divider = devicesLayout.getChildAt(i).findViewById(R.id.splitter);

            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }
        }

        devicesLayout.getChildAt(0).findViewById(R.id.splitter).setVisibility(View.GONE);
    }

    private void updateDeviceCountIcon(LinearLayout layout, InventoryDeviceGroupWrapper deviceGroup) {

        ImageView iconImageView = (ImageView) layout.findViewById(R.id.right_count_icon);

        // A null soll counts as 0. Example with soll 3: new count 2 shows red, 3 shows green and 4
        // shows blue.
        int soll = deviceGroup.getSoll() == null ? 0 : deviceGroup.getSoll();

        if (soll == deviceGroup.getNewCount()) {
            iconImageView.setImageResource(R.drawable.ic_green);
        } else if (soll > deviceGroup.getNewCount()) {
            iconImageView.setImageResource(R.drawable.ic_red);
        } else {
            iconImageView.setImageResource(R.drawable.ic_blue);
        }
    }

    private void updateSetCountIcon(LinearLayout layout, InventoryDeviceGroupWrapper deviceGroup) {

        ImageView iconImageView = (ImageView) layout.findViewById(R.id.right_count_icon);

        // The target is the number of devices in the set. There is no branch for more confirmed
        // than members, so then the icon keeps its previous image.
        int sollCount = deviceGroup.getDevices().size();

        if (sollCount == deviceGroup.getNewCount()) {
            iconImageView.setImageResource(R.drawable.ic_green);
        } else if (sollCount > deviceGroup.getNewCount()) {
            iconImageView.setImageResource(R.drawable.ic_red);
        }
    }

    /**
     * Updates the shown data in the device group.
     */
    private void updateDeviceGroupCounts(InventoryDeviceGroupWrapper deviceGroup, boolean isSet) {
        // Updates the old and new count texts on the group's registered layout and picks the set
        // or device icon rule.
        LinearLayout deviceGroupLayout = groupLayoutsMap.get(deviceGroup.getIdent());

        ((TextView) deviceGroupLayout.findViewById(R.id.device_old_count_text_view)).setText(deviceGroup.getOldCount() + "");
        ((TextView) deviceGroupLayout.findViewById(R.id.device_new_count_text_view)).setText(deviceGroup.getNewCount() + "");

        if (isSet) {
            updateSetCountIcon(deviceGroupLayout, deviceGroup);
        } else {
            updateDeviceCountIcon(deviceGroupLayout, deviceGroup);
        }
    }

    /**
     * Creates the row layout for the device, unless it is the root of a set, and adds it below its group.
     */
    private void initDevice(Device d, InventoryDeviceGroupWrapper setGroup, boolean showRootGroupIfAdded, boolean isRoot, boolean isSet) {

        // Set roots get no row because the set header row already represents them.
        if (!isRoot) {

            LinearLayout regularDeviceLayout;

            if (isSet) {
                // Set members and loose devices use different row layouts.
                regularDeviceLayout = (LinearLayout) layoutInflater.inflate(R.layout.loaded_devices_set_row, null, false);
            } else {
                regularDeviceLayout = (LinearLayout) layoutInflater.inflate(R.layout.loaded_devices_row, null, false);
            }

            setDeviceText(regularDeviceLayout, setGroup, d);

            // Indents rows by set depth; for example a level-2 child gets a left margin of 80 px.
            setMarginBySetLevel(regularDeviceLayout, d.getLevelInSet());

            CheckBox deviceCheckBox = regularDeviceLayout.findViewById(R.id.checkbox);
            deviceCheckBox.setEnabled(hasLicense);
            deviceCheckBox.setChecked(d.isSelected());

            deviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Same toggle logic as the set header; unselectDevice gets the caller's isSet
                    // so set counts are adjusted only for set rows.
                    if (!d.isSelected()) {
                        confirmDevice(d, true, true);
                    } else {
                        unselectDevice(d, isSet);
                    }

                    Intent intent = new Intent("inventoryStart");
                    LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
                }
            });

            ViewPortVisibilityListener viewPortVisibilityListener = new ViewPortVisibilityListener(activity.getWindow().getDecorView(),
                    regularDeviceLayout, d, (TextView) regularDeviceLayout.findViewById(R.id.deviceGeraetenr), prsWartDAO, app);

            // A device added into a place whose devices section was never shown needs that section
            // made visible.
            if (showRootGroupIfAdded) {
                layout.findViewById(R.id.inventory_devices_group).setVisibility(View.VISIBLE);
            }

            // Puts the row just below its group header, or inside the group layout for set rows.
            addDeviceLayoutToRightPosition(regularDeviceLayout, setGroup);

            DeviceInventoryComponent deviceInventoryComponent = new DeviceInventoryComponent(regularDeviceLayout, d);

            // Keyed by lfdNr; confirmExistingDevice, addDeviceToGroup and removeDeviceFromGroup
            // find the row through this map.
            deviceLayoutsMap.put(d.getLfdNr(), deviceInventoryComponent);
        }
    }

    private void setMarginBySetLevel(View itemLayout, int levelInSet) {
        // Changes only the margin object already attached to the view; with non-margin layout
        // params nothing changes.
        LinearLayout innerLinear = itemLayout.findViewById(R.id.main_layout);

        ViewGroup.LayoutParams param = innerLinear.getLayoutParams();

        if (param instanceof ViewGroup.MarginLayoutParams) {

            ((ViewGroup.MarginLayoutParams) param).leftMargin = levelInSet * LEVEL_SET_MARGIN;
        }
    }

    /**
     * Checks if the given device is already in a group:
     * -if yes and the group is a set (and no dialog is being shown) -> asks the user if the whole set is complete;
     * -if yes otherwise -> the device is confirmed in its group;
     * -if the group exists but doesn't contain the device -> the device is added to it, if its place allows it;
     * -if no group exists -> a new group is created with the device, if its place allows it.
     * Shows a message if the device's place doesn't allow adding it.
     */
    public void confirmDevice(Device d, boolean selectDevice, boolean isShowingDialog) {

        // Uses the same set-first lookup as the count updates, so a set member resolves to its set
        // group.
        InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(d);

        if (deviceGroup != null) {

            if (deviceGroup.getDevices().contains(d)) {

                // isShowingDialog true skips the set dialog and confirms just this device.
                if (!deviceGroup.isSet() || isShowingDialog) {
                    confirmExistingDevice(deviceGroup, d, selectDevice, deviceGroup.isSet());
                } else {
                    isSetCompleteDialog(deviceGroup, d, selectDevice);
                }
                return;
            } else {

                // A device from another place joins the group only if canAddDeviceByPlace allows
                // moving it here.
                if (canAddDeviceByPlace(d)) {
                    addDeviceToGroup(d, deviceGroup);
                }
            }
        } else {

            if (canAddDeviceByPlace(d)) {
                createNewGroupWithDevice(d);
            }
        }

        // Checked again after all branches; for a device already in this place or a sub place the
        // result is false, so the matching message is shown and the fail tone plays.
        if (!canAddDeviceByPlace(d)) {
            showCannotAddDevice(d);
        }
    }

    /**
     * Confirms a scanned set: an existing set group that holds d goes straight to the completeness
     * dialog; if there is no set group and moving is allowed, the set is created first and then
     * the dialog is shown.
     */
    public void confirmSet(List<Device> deviceSet, Device d, boolean selectDevice) {

        InventoryDeviceGroupWrapper deviceGroup = getSetGroup(d);

        if (deviceGroup != null) {
            if (deviceGroup.getDevices().contains(d)) {
                isSetCompleteDialog(deviceGroup, d, selectDevice);
                return;
            }
        } else {
            if (canAddDeviceByPlace(d)) {
                createNewSet(deviceSet);

                deviceGroup = getSetGroup(d);

                isSetCompleteDialog(deviceGroup, d, selectDevice);
            }
        }

        if (!canAddDeviceByPlace(d)) {
            showCannotAddDevice(d);
        }
    }

    private void confirmExistingDevice(InventoryDeviceGroupWrapper deviceGroup, Device d, boolean markCheckBox, boolean isSet) {

        // Only with markCheckBox is the device marked selected and counted as new; otherwise only
        // its checkbox is checked.
        if (markCheckBox) {
            int index = deviceGroup.getDevices().indexOf(d);

            deviceGroup.getDevices().get(index).setSelected(true);

            deviceGroup.setNewCount(deviceGroup.getNewCount() + 1);

            updateDeviceGroupCounts(deviceGroup, isSet);
        }

        // The master group is looked up from the first device of the group, which for a set group
        // is the root.
        InventoryDeviceGroupWrapper typArtSetWrapper = getMasterGroupForSet(deviceGroup.getDevices().get(0));

        if (isSet && typArtSetWrapper != null) {

            // The master group counts a set once it is complete. Example: in a set of 3, the third
            // confirmation leaves 0 unchecked and raises the master new count by 1.
            if (getNumberOfUnchecked(deviceGroup) == 0) {

                typArtSetWrapper.setNewCount(typArtSetWrapper.getNewCount() + 1);

                updateDeviceGroupCounts(typArtSetWrapper, false);
            }

            if (markCheckBox) {
                // The master group holds the same device objects at their set positions, so the
                // selection flag is mirrored there.
                int index = typArtSetWrapper.getDevices().indexOf(d);

                typArtSetWrapper.getDevices().get(index).setSelected(true);
            }
        }

        // The device needs a row in deviceLayoutsMap, which initDevice or showNewSetGroup created.
        DeviceInventoryComponent deviceInventoryComponent = deviceLayoutsMap.get(d.getLfdNr());

        LinearLayout layout = deviceInventoryComponent.getLayout();

        CheckBox deviceCheckBox = layout.findViewById(R.id.checkbox);

        deviceCheckBox.setChecked(true);

        deviceCheckBox.requestFocus();
    }

    /**
     * Checks the recorded device place and checks its compatibility with the place, from which data is currently initialized.
     */
    public boolean canAddDeviceByPlace(Device device) {

        // A device with no recorded place may always be added.
        Place searchedPlace = placeHelper.searchPlaceByDevice(device.getId());

        if (searchedPlace == null) {
            return true;
        }

        // The found place is stored on the device, and showCannotAddDevice reads it to choose its
        // message.
        device.setRepresentingPlace(searchedPlace);

        // A device already recorded in this place or one of its sub places is refused; otherwise
        // placeHelper.canChangePlace decides whether it may move here.
        if (!placeHelper.equalsPlaces(place, searchedPlace) && !placeHelper.isSubPlace(searchedPlace, place)) {
            return placeHelper.canChangePlace(searchedPlace, place);
        } else {
            return false;
        }
    }

    public void addDeviceToGroup(Device device, InventoryDeviceGroupWrapper deviceGroup) {

        // Added devices are marked and put first in their group, not counted as old.
        device.setAdded(true);

        deviceGroup.addDeviceAsFirst(device);

        // showRootGroupIfAdded is true so the devices section becomes visible for a place that had
        // no devices.
        initDevice(device, deviceGroup, true, false, false);

        DeviceInventoryComponent deviceInventoryComponent = deviceLayoutsMap.get(device.getLfdNr());
        LinearLayout layout = deviceInventoryComponent.getLayout();

        CheckBox deviceCheckBox = layout.findViewById(R.id.checkbox);

        // Checking the box fires the row's listener; the device is not selected yet, so the
        // listener calls confirmDevice, which counts the device as new and sends the broadcast.
        deviceCheckBox.setChecked(true);
    }

    /**
     * Creates a new group for the non-existing in the place group and adds the device to it.
     */
    private void createNewGroupWithDevice(Device d) {

        // The group gets add=true, so it goes to the top of InventoryActivity.deviceGroups and of
        // the layout, with soll 0.
        InventoryDeviceGroupWrapper group = createDeviceGroup(d, true);
        showNewDeviceGroup(d.getTyp().getBezeich(), group, true);

        addDeviceToGroup(d, group);
    }

    private void createNewSet(List<Device> deviceSet) {

        // The first device is taken as the parent, as in loaded sets.
        Device parent = deviceSet.get(0);

        loadDataToDevice(parent);

        // Added before the loop so findSetParent, and with it getSetGroup, resolve the members
        // while initSetGroupByParent runs.
        deviceCompleteSets.add(deviceSet);

        for (int i = 0; i < deviceSet.size(); i++) {

            Device child = deviceSet.get(i);

            loadDataToDevice(child);

            child.setAdded(true);

            // countOld is false because these devices were not loaded from this place, so no old
            // count rises.
            InventoryDeviceGroupWrapper group = initSetGroupByParent(child, parent, false, i);

            initDevice(child, group, true, child.getId() == parent.getId(), true);
        }
    }

    private void showCannotAddDevice(Device d) {

        // The device's place equals this place or is a sub place of it: it is already on this
        // list; any other refusal means the place change is not allowed.
        if (placeHelper.equalsPlaces(place, d.getRepresentingPlace()) || placeHelper.isSubPlace(d.getRepresentingPlace(), place)) {
            Toaster.show(activity, activity.getString(R.string.cannot_add_device_to_own_loadlist));
        } else {
            Toaster.show(activity, activity.getString(R.string.change_location_not_allowed));
        }

        Player.play(Tones.FAIL, activity);
    }

    /**
     * Asks the user if all devices in the set are correct.
     * If yes -> all unselected devices of the set are confirmed, otherwise only the given device.
     */
    private void isSetCompleteDialog(InventoryDeviceGroupWrapper deviceGroup, Device d, boolean markCheckBox) {

        // "No" confirms only the scanned device, if it is not selected yet.
        DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (!d.isSelected()) {
                    confirmExistingDevice(deviceGroup, d, markCheckBox, true);
                }
            }
        };

        // "Yes" confirms every member that is still unselected, so a complete set is counted in
        // one step.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                for (Device d : deviceGroup.getDevices()) {

                    if (!d.isSelected()) {
                        confirmExistingDevice(deviceGroup, d, markCheckBox, true);
                    }
                }
            }
        };

        new YesNoDialog(activity, positiveClickListener, negativeClickListener, activity.getString(R.string.is_set_complete), null, R.string.positive, R.string.negative).show();
    }

    /**
     * Fills the device label and, only when the system info has the RFID scanner setting on, makes
     * it open the locate screen for the device's barcode.
     */
    private void setDeviceText(LinearLayout deviceLayout, InventoryDeviceGroupWrapper setOrTypArtGroup, Device device) {
        TextView deviceText = deviceLayout.findViewById(R.id.deviceGeraetenr);

        String deviceTextContent = getDeviceText(device, setOrTypArtGroup);
        deviceText.setText(deviceTextContent);

        if (app.getSystemInfo().getUseRFIDScanner()) {

            deviceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirectToLocateTag(device.getBarcode());
                }
            });
        }
    }

    private String getDeviceText(Device device, InventoryDeviceGroupWrapper setOrTypArtGroup) {
        // Rows of a type-specific group show only the geraetenr; in an article-wide group (typ 0)
        // the type name is prefixed, as "<type name>/<geraetenr>".
        if (setOrTypArtGroup.getTyp() != 0) {
            return device.getGeraetenr();
        } else {
            return device.getTyp().getBezeich() + "/" + device.getGeraetenr();
        }
    }

    private void redirectToLocateTag(String barcode) {
        // Only devices accepted by this GalnenorApp check open the locate screen; any other
        // device shows a toast.
        if (GalnenorApp.isMC33xZebra()) {
            Intent locateTagActivityIntent = new Intent(activity, LocateTagActivity.class);

            locateTagActivityIntent.putExtra("localizedTag", barcode);

            activity.startActivity(locateTagActivityIntent);
        } else {
            Toaster.show(activity, activity.getString(R.string.cannot_locate));
        }
    }

    /**
     * Unchecks the device and decrements the new count of its group.
     * For sets, the new count of the master group is decremented as well when the set stops being complete.
     */
    private void unselectDevice(Device device, boolean isSet) {

        // The device is deselected and its group's new count lowered before the set checks.
        device.setSelected(false);

        InventoryDeviceGroupWrapper groupWrapper = getDeviceGroup(device);

        groupWrapper.setNewCount(groupWrapper.getNewCount() - 1);

        if (isSet) {
            // After deselecting, exactly 1 unchecked member means the set was complete before, so
            // the master count drops once. Example: in a checked set of 3, the first uncheck
            // lowers the master count and a second uncheck does not.
            if (getNumberOfUnchecked(groupWrapper) == 1) {

                InventoryDeviceGroupWrapper typArtSetWrapper = getMasterGroupForSet(groupWrapper.getDevices().get(0));

                if (typArtSetWrapper != null) {

                    typArtSetWrapper.setNewCount(typArtSetWrapper.getNewCount() - 1);

                    updateDeviceGroupCounts(typArtSetWrapper, false);

                    int index = typArtSetWrapper.getDevices().indexOf(device);
                    typArtSetWrapper.getDevices().get(index).setSelected(false);
                }
            }
        }

        // The group's texts and icon are refreshed after all counts have changed.
        updateDeviceGroupCounts(groupWrapper, isSet);
    }

    /**
     * Adds a device layout under already existing devices in its type group.
     */
    private void addDeviceLayoutToRightPosition(LinearLayout regularDeviceLayout, InventoryDeviceGroupWrapper setOrTypArtGroup) {

        // Rows are inserted right after a header that is a direct child of devicesLayout, so the
        // newest row sits first under it. Example: a header at index 4 gets the row at index 5.
        // Set headers live inside a master group layout instead, so their rows are appended there.
        LinearLayout setOrArtLayout = groupLayoutsMap.get(setOrTypArtGroup.getIdent());
        int layoutIndex = devicesLayout.indexOfChild(setOrArtLayout);

        if (layoutIndex >= 0) {
            devicesLayout.addView(regularDeviceLayout, layoutIndex + 1);

            updateSplitters();
        } else {
            if (setOrArtLayout != null) {
                setOrArtLayout.addView(regularDeviceLayout);
            }
        }
    }

    /**
     * Counts members whose selected flag is false; it drives the completeness checks of sets.
     */
    private int getNumberOfUnchecked(InventoryDeviceGroupWrapper deviceGroup) {

        int result = 0;

        for (Device d : deviceGroup.getDevices()) {

            if (!d.isSelected()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Adds the device to the place:
     * -if its group already contains it -> it is confirmed without marking;
     * -if its group exists -> the device is added to it;
     * -otherwise a new group is created with the device.
     */
    public void addDevice(Device device) {

        // Unlike confirmDevice, this path does no place check and confirms a device already in its
        // group without marking it selected.
        InventoryDeviceGroupWrapper groupWrapper = getDeviceGroup(device);

        if (groupWrapper != null) {

            if (groupWrapper.getDevices().contains(device)) {

                confirmExistingDevice(groupWrapper, device, false, false);
            } else {

                addDeviceToGroup(device, groupWrapper);
            }
        } else {
            createNewGroupWithDevice(device);
        }
    }

    /**
     * Creates a layout for the loaded spare parts and adds it under the device layouts.
     */
    public List<InventoryRecordWrapper> initSpareParts(Modul modul) {

        // Looks up the module with int nr 900; if there is none, the list stays as it was and no
        // section is shown.
        Modul ersatzteilModul = modulDAO.findByIntNr(900);

        if (ersatzteilModul != null) {

            // A null module or lfdNr 0 shows every category; otherwise only the category whose
            // module lfdNr matches.
            if (modul == null || modul.getLfdNr() == 0 || modul.getLfdNr() == ersatzteilModul.getLfdNr()) {

                BtLaDAO btLaDAO = new BtLaDAO(app);

                List<InventoryRecordWrapper> sparePartsWrappers = btLaDAO.getAllSparePartRecordsForInventory(place, rootPlace.getDeviceId());

                spareParts = filterInventoryRecords(sparePartsWrappers);

                // Created even when there are no records, so tryAddConsumerGoods can still query
                // it.
                sparePartsComponent = new BtLaInventoryRecordsDisplayComponent(activity);

                if (spareParts != null && !spareParts.isEmpty()) {

                    layout.findViewById(R.id.inventory_parts_group).setVisibility(View.VISIBLE);
                    setInventoryRecordHeader(ersatzteilModul, R.id.inventory_spare_parts_text_view);

                    LinearLayout partsLayout = (LinearLayout) layout.findViewById(R.id.inventory_parts_layout);

                    sparePartsComponent.initBtLaRecords(partsLayout, layoutInflater, spareParts, true, app);
                }
            }
        }
        return spareParts;
    }

    /**
     * Creates a layout for the loaded medications and adds it under all of the other categories.
     */
    public List<InventoryRecordWrapper> initMedications(Modul modul) {

        // Same flow as initSpareParts with int nr 950, and initBtLaRecords gets false instead of
        // true.
        Modul medicationsModul = modulDAO.findByIntNr(950);

        if (medicationsModul != null) {

            if (modul == null || modul.getLfdNr() == 0 || modul.getLfdNr() == medicationsModul.getLfdNr()) {

                BtLaDAO btLaDAO = new BtLaDAO(app);

                List<InventoryRecordWrapper> medicationsWrappers = btLaDAO.getAllMedicationsRecordsForInventory(place, rootPlace.getDeviceId());

                medications = filterInventoryRecords(medicationsWrappers);

                medicationsComponent = new BtLaInventoryRecordsDisplayComponent(activity);

                if (medications != null && !medications.isEmpty()) {

                    layout.findViewById(R.id.inventory_medications_group).setVisibility(View.VISIBLE);
                    setInventoryRecordHeader(medicationsModul, R.id.inventory_medications_text_view);

                    LinearLayout medicationsLayout = (LinearLayout) layout.findViewById(R.id.inventory_medications_layout);

                    medicationsComponent.initBtLaRecords(medicationsLayout, layoutInflater, medications, false, app);
                }
            }
        }
        return medications;
    }

    /**
     * Filters the loaded inventory records according to VerwOrtbefugnis and BtLaChargenPortal properties.
     */
    private List<InventoryRecordWrapper> filterInventoryRecords(List<InventoryRecordWrapper> wrappers) {

        // Must run first, because the filter below depends on the expected counts it changes.
        sumChargenRecords(wrappers);

        List<InventoryRecordWrapper> resultWrappers = new LinkedList<>();

        for (InventoryRecordWrapper wrapper : wrappers) {

            // A record is kept if it is not a charge record (chargen null or 0, or an empty
            // charge) or its expected count is non-zero, and VerwOrt allows it.
            if (((wrapper.getChargen() == null || wrapper.getChargen() == 0 ||
                    wrapper.getCharge() == null || wrapper.getCharge().isEmpty())
                    || wrapper.getExpectedCount() != 0) && isInventoryRecordAllowedByVerwOrt(wrapper)) {
                resultWrappers.add(wrapper);
            }
        }

        return resultWrappers;
    }

    /**
     * Sums the expected counts of the non-expired BtLaChargenPortal records into the first record with the same record info.
     */
    private void sumChargenRecords(List<InventoryRecordWrapper> wrappers) {

        // Works on runs of consecutive charge records with equal recordInfo, so the list order
        // decides the grouping; records with chargen null or 0 do not break a run.
        String lastRecordInfo = "";

        InventoryRecordWrapper lastWrapper = null;

        for (InventoryRecordWrapper wrapper : wrappers) {

            if (wrapper.getChargen() != null && wrapper.getChargen() != 0) {

                if (!lastRecordInfo.equals(wrapper.getRecordInfo())) {
                    // The first record of a run is reset to 0 and then receives the counts of
                    // later non-expired records. Example: A(5), A(3), A(2, expired) leave the
                    // first record at 3.
                    wrapper.setExpectedCount(0);
                    lastRecordInfo = wrapper.getRecordInfo();
                    lastWrapper = wrapper;
                } else {
                    if (lastWrapper != null && !wrapper.isExpired()) {
                        lastWrapper.setExpectedCount(lastWrapper.getExpectedCount() + wrapper.getExpectedCount());
                    }
                }
            }
        }
    }

    /**
     * Checks if the loaded records should be shown according to the VerwOrt settings.
     */
    private boolean isInventoryRecordAllowedByVerwOrt(InventoryRecordWrapper wrapper) {

        // Records flagged verwOrt 1 or chargen 1 are hidden only when they have neither a soll nor
        // an expected count; all others are shown.
        if ((wrapper.getVerwOrt() != null && wrapper.getVerwOrt() == 1) ||
                (wrapper.getChargen() != null && wrapper.getChargen() == 1)) {
            if ((wrapper.getSoll() == null || wrapper.getSoll() == 0) && wrapper.getExpectedCount() == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a layout for the loaded clothes and adds it under all the other categories.
     */
    public List<InventoryRecordWrapper> initClothes(Modul modul) {
        // Same flow with int nr 1400, loaded through KklagerDAO; only the VerwOrt filter is
        // applied, with no charge summing.
        Modul clothesModul = modulDAO.findByIntNr(1400);

        if (clothesModul != null) {
            if (modul == null || modul.getLfdNr() == 0 || modul.getLfdNr() == clothesModul.getLfdNr()) {
                KklagerDAO kklagerDAO = new KklagerDAO(app);

                List<InventoryRecordWrapper> clothesWrappers = kklagerDAO.getRecordsForInventory(place, rootPlace.getDeviceId());

                clothes = filterClothes(clothesWrappers);

                clothesComponent = new BtLaInventoryRecordsDisplayComponent(activity);

                if (!clothes.isEmpty()) {
                    layout.findViewById(R.id.inventory_clothes_group).setVisibility(View.VISIBLE);
                    setInventoryRecordHeader(clothesModul, R.id.inventory_clothes_text_view);

                    LinearLayout clothesLayout = (LinearLayout) layout.findViewById(R.id.inventory_clothes_layout);

                    clothesComponent.initClothesRecords(clothesLayout, layoutInflater, clothes);
                }
            }
        }
        return clothes;
    }

    /**
     * Filters the loaded clothes according to VerwOrt befugnis.
     */
    private List<InventoryRecordWrapper> filterClothes(List<InventoryRecordWrapper> wrappers) {

        List<InventoryRecordWrapper> resultWrappers = new LinkedList<>();

        for (InventoryRecordWrapper wrapper : wrappers) {
            if (isInventoryRecordAllowedByVerwOrt(wrapper)) {
                resultWrappers.add(wrapper);
            }
        }

        return resultWrappers;
    }

    /**
     * Sets the name of the modul as a header of the layout.
     */
    private void setInventoryRecordHeader(Modul inventoryModul, int viewId) {
        // With a null module the header keeps its inflated text.
        if (inventoryModul != null) {
            ((TextView) layout.findViewById(viewId)).setText(inventoryModul.getBezeich());
        }
    }

    /**
     * Tries to find and mark the counters of the loaded records. Returns true if it hits any record, otherwise false.
     */
    public boolean tryAddConsumerGoods(String portal) {

        // Components are tried in the order spare parts, medications, clothes, stopping at the
        // first hit, so a portal that matches several marks only the first.
        boolean result = false;

        if (sparePartsComponent != null) {
            result = sparePartsComponent.tryFindInventoryRecord(portal);
        }

        if (!result && medicationsComponent != null) {
            result = medicationsComponent.tryFindInventoryRecord(portal);
        }

        if (!result && clothesComponent != null) {
            result = clothesComponent.tryFindInventoryRecord(portal);
        }

        return result;
    }

    /**
     * Checks if the device is in set or not.
     */
    public boolean isDeviceGroupSet(Device d) {

        // A device without a group counts as not in a set.
        InventoryDeviceGroupWrapper groupWrapper = getDeviceGroup(d);

        if (groupWrapper != null) {
            return groupWrapper.isSet();
        }

        return false;
    }

    /**
     * Removes the device from its group and removes its layout.
     * If the device's group is a set, the set layout is removed as well.
     *
     * @param d the conflicted device
     */
    public void removeDeviceFromGroup(Device d) {

        // Uses the set-first lookup, so a set member resolves to its set group, and then the whole
        // set block is taken apart.
        InventoryDeviceGroupWrapper group = getDeviceGroup(d);

        if (group != null) {

            if (group.isSet()) {

                removeSetFromLayout(group);
            }

            // The device is removed from its group's list, but the group's counts stay unchanged.
            group.getDevices().remove(d);

            DeviceInventoryComponent deviceInventoryComponent = deviceLayoutsMap.get(d.getLfdNr());

            if (deviceInventoryComponent != null) {
                // removeView on devicesLayout only affects its direct children, so rows nested
                // inside a group layout stay where they are.
                devicesLayout.removeView(deviceInventoryComponent.getLayout());

                deviceLayoutsMap.remove(d.getLfdNr());
            }
        }
    }

    /**
     * Removes all the set's devices from their typ art group and removes the set group and its layout.
     */
    private void removeSetFromLayout(InventoryDeviceGroupWrapper setGroup) {

        // The master group is found from the first set device, the root; if none exists, only the
        // set group's registrations are dropped.
        InventoryDeviceGroupWrapper typArtSetGroup = getMasterGroupForSet(setGroup.getDevices().get(0));

        if (typArtSetGroup != null) {

            for (Device d : setGroup.getDevices()) {

                // Each member is removed once by lfdNr from the master group's list.
                removeDevicesFromMasterGroup(d, typArtSetGroup);
            }

            //Remove the set layout from the according group/art/typ group.
            LinearLayout typArtSetLayout = groupLayoutsMap.get(typArtSetGroup.getIdent());

            if (typArtSetLayout != null) {
                typArtSetLayout.removeView(groupLayoutsMap.get(setGroup.getIdent()));
            }
        }
        // Dropped from the static list and both maps, so later lookups create a new set group if
        // needed.
        InventoryActivity.deviceGroups.remove(setGroup);
        groupLayoutsMap.remove(setGroup.getIdent());
        setGroupsMap.remove(setGroup.getIdent());
    }

    /**
     * Returns the actual device group for this place.
     */
    @Nullable
    private InventoryDeviceGroupWrapper getMasterGroupForSet(Device devSetChild) {

        // Same art#typ then art#0 lookup as getDeviceGroup, but without the set step, so it always
        // gives the type/art group.
        InventoryDeviceGroupWrapper wrapper;

        String typArtSetGroupIdent = getDeviceGroupIdent(devSetChild, true);

        wrapper = deviceGroupsMap.get(typArtSetGroupIdent);

        if (wrapper == null) {

            String artSetGroupIdent = getDeviceGroupIdent(devSetChild, false);

            wrapper = deviceGroupsMap.get(artSetGroupIdent);
        }

        return wrapper;
    }

    /**
     * Removes the first device with the same lfdNr from the given type art group.
     */
    private void removeDevicesFromMasterGroup(Device d, InventoryDeviceGroupWrapper typArtSetGroup) {

        // Matches by lfdNr, not object identity, and stops after the first match.
        Iterator<Device> iter = typArtSetGroup.getDevices().iterator();

        while (iter.hasNext()) {

            Device typArtSetDevice = iter.next();

            if (typArtSetDevice.getLfdNr() == d.getLfdNr()) {
                iter.remove();

                break;
            }
        }
    }

    public LinearLayout getLayout() {
        return layout;
    }

    /**
     * Returns the live map, so callers see and change this component's rows.
     */
    public Map<Integer, DeviceInventoryComponent> getDeviceLayoutsMap() {
        return deviceLayoutsMap;
    }

    /**
     * True only when no device group exists and all three record lists are empty; the record lists
     * start empty, so categories whose init method never ran count as empty.
     */
    public boolean isEmpty() {
        boolean hasDeviceGroups = deviceGroupsMap.isEmpty();
        boolean hasSpareParts = spareParts.isEmpty();
        boolean hasMedications = medications.isEmpty();
        boolean hasClothes = clothes.isEmpty();

        return hasDeviceGroups && hasSpareParts && hasMedications && hasClothes;
    }

    /**
     * Returns the live map of device groups; set groups are not included.
     */
    public Map<String, InventoryDeviceGroupWrapper> getDeviceGroupsMap() {
        return deviceGroupsMap;
    }
}
