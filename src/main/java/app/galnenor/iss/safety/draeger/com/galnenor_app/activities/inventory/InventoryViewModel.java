/*
 * Runs an inventory count for the place passed in the starting intent and, when sub-places are
 * included, for each of its sub-places. initPlaces builds one InventoryPlaceComponent per place
 * and appends its spare-part, medication and clothes records to static lists that later feed the
 * save. Scanned or picked devices go through a chain of checks (read right, set record, retired
 * flag, module filter, sub-place rule, set membership) before being confirmed in a place component
 * or placed in a matching device group. Barcodes that match no device fall back to a
 * consumer-goods lookup. Messages and tones are published through LiveData, and init must run
 * before any other method because it sets the activity and the place.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.view.MenuItem;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DeviceInventoryComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.inventory_place_component.InventoryPlaceComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.InventorySaver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InventoryViewModel extends ViewModel {

    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final TypDAO typDAO;
    private final ArtDAO artDAO;
    private final PrsSetDAO prsSetDAO;
    private final MatSetDAO matSetDAO;
    private final BtLaDAO btLaDAO;
    private final ModulDAO modulDAO;
    private final KklagerDAO kklagerDAO;
    private final PrsWartDAO prsWartDAO;
    private final BmStoSollDAO bmStoSollDAO;
    private final PlaceHelper placeHelper;
    private final SetUtils setUtils;
    /**
     * Component of the intent's place. It receives whole sets and any device that no other
     * component or group takes.
     */
    private InventoryPlaceComponent rootPlaceComponent;
    /**
     * Filled with postValue, so any thread may publish, and observers receive the value on the
     * main thread.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> tones = new MutableLiveData<>();
    /**
     * When true, sub-places get their own components and devices from sub-places are accepted.
     * When false, only the root place is built and sub-place items are rejected with a message.
     */
    private boolean withSubsto = true;
    /**
     * A null filter, or one whose lfdNr is zero or negative, means no module restriction. See
     * isDeviceWrongModul and isWrongModul.
     */
    private Modul modulFilter;
    /**
     * These lists are static, so they outlive this ViewModel instance and are shared with any code
     * that reads them. clearData empties all of them.
     */
    public static final List<InventoryDeviceGroupWrapper> deviceGroups = new ArrayList<>();
    public static final List<InventoryRecordWrapper> spareParts = new ArrayList<>();
    public static final List<InventoryRecordWrapper> medications = new ArrayList<>();
    public static final List<InventoryRecordWrapper> clothes = new ArrayList<>();
    public static final List<Device> uncheckedDevices = new ArrayList<>();
    private InventoryActivity activity;
    /**
     * Keyed by placeHelper.getFullPlaceName. getRightPlaceComponent looks components up with
     * placeHelper.getPlaceTextForDevice, so a device finds its component only when those two
     * strings are equal.
     */
    private Map<String, InventoryPlaceComponent> placeComponentsMap = new HashMap<>();
    /**
     * Holds components in registration order: root first, then the non-empty sub-places in
     * getAllSubPlaces order. tryFindGroupForDevice depends on this order to pick the first fitting
     * group.
     */
    private List<InventoryPlaceComponent> placeComponents = new LinkedList<>();
    private Place place;

    /**
     * Only stores the dependencies. No place or component exists until init is called.
     */
    public InventoryViewModel(GalnenorApp app, DeviceDAO deviceDAO, TypDAO typDAO, ArtDAO artDAO,
                              PrsSetDAO prsSetDAO, MatSetDAO matSetDAO,
                              BtLaDAO btLaDAO, ModulDAO modulDAO, KklagerDAO kklagerDAO, PrsWartDAO prsWartDAO,
                              BmStoSollDAO bmStoSollDAO, PlaceHelper placeHelper, SetUtils setUtils) {
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.typDAO = typDAO;
        this.artDAO = artDAO;
        this.prsSetDAO = prsSetDAO;
        this.matSetDAO = matSetDAO;
        this.btLaDAO = btLaDAO;
        this.modulDAO = modulDAO;
        this.kklagerDAO = kklagerDAO;
        this.prsWartDAO = prsWartDAO;
        this.bmStoSollDAO = bmStoSollDAO;
        this.placeHelper = placeHelper;
        this.setUtils = setUtils;
    }

    /**
     * Sets the activity before initPlaces runs, because each component needs the activity and its
     * layout inflater.
     */
    public void init(InventoryActivity activity) {
        this.activity = activity;
        place = IntentCompatEx.getSerializableExtra(activity.getIntent(), "place", Place.class);
        initPlaces();
    }

    /**
     * The root component is always registered. Each record is appended to the static lists, so
     * calling this twice without clearData duplicates every record, which is why processFilter
     * clears first.
     */
    void initPlaces() {
        rootPlaceComponent = initDevicesForPlace(place, true, place);
        if (withSubsto) {
            for (Place subPlace : placeHelper.getAllSubPlaces(place)) {
                initDevicesForPlace(subPlace, false, place);
            }
        }
    }

    /**
     * Records are appended to the shared lists before the emptiness check, so they are collected
     * even for a sub-place that is not shown. Only non-empty components, or the required root, are
     * added to the layout and to both lookup collections.
     */
    private InventoryPlaceComponent initDevicesForPlace(Place place, boolean placeIsRequired, Place rootPlace) {
        InventoryPlaceComponent placeComponent = new InventoryPlaceComponent(app, activity, place, placeHelper,
                activity.getLayoutInflater(), rootPlace);

        // Hands the component its data-access objects before the init* loaders below query through
        // it.
        placeComponent.init(modulDAO, artDAO, typDAO, prsSetDAO, matSetDAO, prsWartDAO, setUtils,
                bmStoSollDAO, btLaDAO, kklagerDAO);

        placeComponent.initDevicesGroups(modulFilter);
        List<InventoryRecordWrapper> spares = placeComponent.initSpareParts(modulFilter);
        spareParts.addAll(spares);
        List<InventoryRecordWrapper> medicines = placeComponent.initMedications(modulFilter);
        medications.addAll(medicines);
        List<InventoryRecordWrapper> nis = placeComponent.initClothes(modulFilter);
        clothes.addAll(nis);

        if (!placeComponent.getComponentUtil().isEmpty() || placeIsRequired) {
            activity.addPlaceComponentToLayout(placeComponent.getLayout());
            placeComponentsMap.put(getPlaceIdent(place), placeComponent);
            placeComponents.add(placeComponent);
        }
        return placeComponent;
    }

    private String getPlaceIdent(Place place) {
        return placeHelper.getFullPlaceName(place);
    }

    /**
     * Used for a device picked directly rather than scanned. It loads the type and article by id
     * and resolves places, since confirmDevice and deviceNotFromSubstandort read
     * device.getPlace().
     */
    void addItemClickDevice(Device device, Searcher searcher, MenuItem menuItem){
        device.setTyp(typDAO.find(device.getTypId()));
        device.setArt(artDAO.find(device.getArtId()));
        placeHelper.setPlacesToDevice(device);
        confirmDevice(device, false, searcher, menuItem);
    }

    /**
     * The barcode is upper-cased before the search. A device returned directly is handled here,
     * while the lambda handles a device the searcher delivers later. Both paths check the read
     * right and enrich the device the same way.
     */
    void findAndConfirmDevice(String barcode, Searcher searcher, MenuItem menuItem) {
        Device device = searcher.searchDevice(barcode.toUpperCase(),
                false,
                true, foundDevice -> {
                    if (hasRight(foundDevice, true)) {
                        foundDevice.setTyp(typDAO.find(foundDevice.getTypId()));
                        foundDevice.setArt(artDAO.find(foundDevice.getArtId()));
                        placeHelper.setPlacesToDevice(foundDevice);
                        confirmDevice(foundDevice, false, searcher, menuItem);
                    }
                });
        if (device != null && hasRight(device, true)) {
            device.setTyp(typDAO.find(device.getTypId()));
            device.setArt(artDAO.find(device.getArtId()));
            placeHelper.setPlacesToDevice(device);
            confirmDevice(device, false, searcher, menuItem);
        } else if (device == null && !searcher.isMultipleDevicesDialogShowing()) {
            tryAddConsumerGoods(barcode, menuItem);
        }
    }

    /**
     * Checks the READ right for the device's module. On denial it optionally posts the
     * no-permission message together with the FAIL tone.
     */
    public boolean hasRight(Device device, boolean showToastMessage) {
        boolean hasRight = app.getRightsChecker()
                .hasRight(device.getModulId(), RightsEnums.ModuleRight.READ);
        if (!hasRight) {
            if (showToastMessage){
                notifyToast(activity.getString(R.string.no_permission_to_read_device));
                notifyTones(Tones.FAIL);
            }
        }
        return hasRight;
    }

    /**
     * qrScan is always passed as false by this class's callers. Branch order matters. A device
     * whose place has a component is confirmed there unless it belongs to a multi-device set that
     * the component does not treat as a set group. Sets are moved to the root component as a
     * whole. Devices without a component for their place go to an existing group, then a fitting
     * group, then the root.
     */
    private void confirmDevice(Device device, boolean qrScan, Searcher searcher, MenuItem menuItem) {
        MatSet matSet = matSetDAO.findByDevice(device);
        if (canAddDevice(device, matSet)) {
            InventoryPlaceComponent placeComponent = getRightPlaceComponent(device);
            List<Device> checkedSets = checkSet(device);
            // Returns before the menu item is disabled and before focus is restored, so a set with
            // any unreadable member changes nothing.
            if (hasNoRightOnSetComponent(checkedSets)){
                return;
            }
            // The scan menu item is disabled as soon as a device is accepted into the count.
            menuItem.setEnabled(false);
            menuItem.setIcon(R.drawable.ico_settings_dis);
            if (placeComponent != null && (checkedSets.isEmpty() || placeComponent.getComponentUtil().isDeviceGroupSet(device))) {
                placeComponent.confirmDevice(device, qrScan, false);
            } else if (!checkedSets.isEmpty()) {
                removeExistingDevicesFromLayout(checkedSets);
                rootPlaceComponent.confirmSet(checkedSets, device, qrScan);
            } else if (!checkDeviceIsInGroup(device) && checkedSets.isEmpty()) {
                List<InventoryDeviceGroupWrapper> deviceGroups = new ArrayList<>();
                if (!tryFindGroupForDevice(device, deviceGroups)) {
                    tryAddDeviceToFinalGroup(device, qrScan, deviceGroups);
                }
            }
        } else {
            showError(device, matSet);
        }
        searcher.requestFocus();
    }

    /**
     * Stops at the first member without the right, so at most one message and tone is posted.
     */
    private boolean hasNoRightOnSetComponent(List<Device> checkedSets) {
        for (Device setDevice: checkedSets){
            if (!hasRight(setDevice, true)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each condition that canAddDevice rejects maps to one message, checked in this order. Only a
     * toast is posted here, with no tone.
     */
    private void showError(Device device, MatSet matSet) {
        if (device.isAusgemustert()) {
            notifyToast(activity.getString(R.string.device_is_retired));
        } else if (!deviceNotFromSubstandort(device)) {
            notifyToast(activity.getString(R.string.inventory_no_substandorts_artikel));
        } else if (isDeviceWrongModul(device)) {
            notifyToast(activity.getString(R.string.device_wrong_modul));
        } else if (matSet != null) {
            notifyToast(activity.getString(R.string.device_hidden));
        }
    }

    private boolean canAddDevice(Device device, MatSet matSet) {
        // A device with a MatSet record is never added. It must also be active, in the filtered
        // module, and allowed by the sub-place rule.
        return matSet == null && !device.isAusgemustert() && !isDeviceWrongModul(device) && deviceNotFromSubstandort(device);
    }

    /**
     * Example: a filter with lfdNr 3 rejects a device in module 5. A filter with lfdNr 0 accepts
     * every module.
     */
    private boolean isDeviceWrongModul(Device device) {
        return modulFilter != null && modulFilter.getLfdNr() > 0 &&
                device.getModulId() != modulFilter.getLfdNr();
    }

    /**
     * Each set member is removed from the component of its own place, if one is registered, so
     * that members are not shown twice once the root confirms the whole set.
     */
    private void removeExistingDevicesFromLayout(List<Device> sets) {
        InventoryPlaceComponent resultPlaceComponent;
        for (Device setDevice : sets) {
            resultPlaceComponent = getRightPlaceComponent(setDevice);
            if (resultPlaceComponent != null) {
                resultPlaceComponent.removeDeviceFromGroup(setDevice);
            }
        }
    }

    /**
     * Picks the group with the smallest newCount minus soll, which is the one furthest below
     * target. Groups with a null soll are ignored. Example: (soll 5, new 2) gives -3 and (soll 2,
     * new 2) gives 0, so the first is chosen. Ties keep the earlier group because the comparison
     * is strict. The method returns null when no group has a soll.
     */
    private InventoryDeviceGroupWrapper getFinalDeviceGroup(List<InventoryDeviceGroupWrapper> deviceGroups) {
        int deltaQtty, diff = 100000;
        InventoryDeviceGroupWrapper finalDeviceGroup = null;
        for (int i = 0; i < deviceGroups.size(); i++) {
            InventoryDeviceGroupWrapper deviceGroup = deviceGroups.get(i);
            if (deviceGroup.getSoll() != null && (deltaQtty = deviceGroup.getNewCount() - deviceGroup.getSoll()) < diff) {
                diff = deltaQtty;
                finalDeviceGroup = deviceGroup;
            }
        }
        return finalDeviceGroup;
    }

    /**
     * Collects the set starting from its root device. A result of one device means the device is
     * not part of a set, and an empty immutable list is returned instead.
     */
    private List<Device> checkSet(Device device) {
        List<Device> result = new ArrayList<>();
        addDeviceChildren(setUtils.getRootDeviceId(device), result, 0, setUtils.getRootDeviceId(device));
        if (result.size() > 1) {
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Walks the set depth-first. It stores each device's depth (root 0) and the lfdNr of its
     * parent, where the root's parent is its own id. A retired device, or one with a MatSet
     * record, is left out together with its whole subtree.
     */
    private void addDeviceChildren(int deviceLfdNr, List<Device> result, int level, Integer parentLfdnr) {
        Device device = deviceDAO.find(deviceLfdNr);
        if (device != null && !device.isAusgemustert() && matSetDAO.findByDevice(device) == null) {
            device.setLevelInSet(level);
            device.setParentIdInSet(parentLfdnr);
            result.add(device);
            List<SetChildrenWrapper> childrens = prsSetDAO.getChildren(deviceLfdNr);
            for (SetChildrenWrapper children : childrens) {
                addDeviceChildren(children.getDeviceId(), result, level + 1, device.getLfdNr());
            }
        }
    }

    /**
     * With sub-places included, every device passes. Otherwise a device fails when its place
     * equals one of the sub-places by both lfdNr and level. Example: with the flag off, a device
     * stored in sub-place lfdNr 7 at level 2 matches sub-place (7, 2) and returns false.
     */
    private boolean deviceNotFromSubstandort(Device device) {
        if (withSubsto) {
            return true;
        }
        boolean deviceNotFromSubstandort = false;
        List<Place> places = placeHelper.getAllSubPlaces(place);
        // The loop variable shadows the place field, so the comparisons use each sub-place, not
        // the root.
        for (Place place : places) {
            if (place.getLfdNr() == device.getPlace().getLfdNr() && place.getLevel() == device.getPlace().getLevel()) {
                deviceNotFromSubstandort = true;
                break;
            }
        }
        return !deviceNotFromSubstandort;
    }

    /**
     * The break leaves only the inner loop, so every component whose matching group already lists
     * the device by lfdNr confirms it.
     */
    private boolean checkDeviceIsInGroup(Device device) {
        boolean inGroup = false;
        for (int i = 0; i < placeComponents.size(); i++) {
            InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(placeComponents.get(i), device);
            if (deviceGroup != null) {
                for (Device innerDevice : deviceGroup.getDevices()) {
                    if (innerDevice.getLfdNr() == device.getLfdNr()) {
                        placeComponents.get(i).confirmDevice(device, false, false);
                        inGroup = true;
                        break;
                    }
                }
            }
        }
        return inGroup;
    }

    /**
     * Fills deviceGroups, which the caller passes in, with each matching group in component order.
     * It adds the device to the first group whose soll exceeds both its new and old count.
     * Example: soll 3, old 2, new 2 accepts the device, while soll 3, old 3 moves on to the next
     * group. Groups after the accepted one are not collected.
     */
    private boolean tryFindGroupForDevice(Device device, List<InventoryDeviceGroupWrapper> deviceGroups) {
        for (int i = 0; i < placeComponents.size(); i++) {
            InventoryDeviceGroupWrapper deviceGroup = getDeviceGroup(placeComponents.get(i), device);
            if (deviceGroup != null) {
                deviceGroups.add(deviceGroup);
                if (deviceGroup.getSoll() != null &&
                        deviceGroup.getSoll() > deviceGroup.getNewCount() &&
                        deviceGroup.getSoll() > deviceGroup.getOldCount()) {
                    placeComponents.get(i).addDeviceToGroup(device, deviceGroup);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no matching group anywhere, the device is confirmed at the root. Otherwise it goes to
     * the group furthest below target, in the component found by the group place's full name. If
     * no group has a soll, or that component is not registered, the device is neither added nor
     * confirmed.
     */
    private void tryAddDeviceToFinalGroup(Device device, boolean qrScan, List<InventoryDeviceGroupWrapper> deviceGroups) {
        if (!deviceGroups.isEmpty()) {
            InventoryDeviceGroupWrapper finalDeviceGroup = getFinalDeviceGroup(deviceGroups);
            if (finalDeviceGroup != null) {
                InventoryPlaceComponent placeComponent = placeComponentsMap.get(getPlaceIdent(finalDeviceGroup.getPlace()));
                if (placeComponent != null) {
                    placeComponent.addDeviceToGroup(device, finalDeviceGroup);
                }
            }
        } else {
            rootPlaceComponent.confirmDevice(device, qrScan, false);
        }
    }

    /**
     * Keys have the form article#type, tried from most to least specific. For article 12 and type
     * 7 the lookup tries "12#7", then "12#0", then "0#7".
     */
    private InventoryDeviceGroupWrapper getDeviceGroup(InventoryPlaceComponent placeComponent, Device device) {
        InventoryDeviceGroupWrapper deviceGroup = placeComponent.getComponentUtil().
                getDeviceGroupsMap().
                get(device.getArtId() + "#" + device.getTypId());
        if (deviceGroup == null) {
            deviceGroup = placeComponent.getComponentUtil()
                    .getDeviceGroupsMap()
                    .get(device.getArtId() + "#" + 0);
            if (deviceGroup == null) {
                deviceGroup = placeComponent.getComponentUtil()
                        .getDeviceGroupsMap()
                        .get(0 + "#" + device.getTypId());
            }
        }

        return deviceGroup;
    }

    /**
     * Returns null when the device's place has no registered component, for example an empty
     * sub-place or one skipped because sub-places were excluded.
     */
    private InventoryPlaceComponent getRightPlaceComponent(Device device) {
        String placeIdent = placeHelper.getPlaceTextForDevice(device);
        return placeComponentsMap.get(placeIdent);
    }

    /**
     * Each component in turn may take the barcode, and the first that does ends the search with
     * the menu item disabled. Otherwise the barcode is looked up again only to choose a failure
     * message, and every message on this path is paired with the FAIL tone.
     */
    private void tryAddConsumerGoods(String barcode, MenuItem scanMenuItem) {
        for (InventoryPlaceComponent placeComponent : placeComponents) {
            if (placeComponent.tryAddConsumerGoods(barcode)) {
                scanMenuItem.setEnabled(false);
                scanMenuItem.setIcon(R.drawable.ico_settings_dis);
                return;
            }
        }
        Artikel artikel = getArtikel(barcode);
        Kklager kklager = getKklager(barcode, artikel);
        Modul modul = determineModul(artikel, kklager);
        // With sub-places excluded, the lookup above searches only sub-places, so any hit here
        // means the item lies in a sub-place.
        if ((artikel != null || kklager != null) && !withSubsto) {
            notifyToast(activity.getString(R.string.inventory_no_substandorts_artikel));
        } else if (isWrongModul(modul)) {
            notifyToast(activity.getString(R.string.artikel_wrong_modul));
        } else if (isArtikelHidden(artikel, kklager)) {
            notifyToast(activity.getString(R.string.artikel_hidden));
        } else {
            notifyToast(activity.getString(R.string.search_data_not_found, barcode));
        }
        notifyTones(Tones.FAIL);
    }

    /**
     * With sub-places included, it searches the root place. Otherwise it returns the first
     * sub-place that has the article.
     */
    private Artikel getArtikel(String barcode) {
        return withSubsto ?
                btLaDAO.findArtikelWithType(barcode, place) :
                getArtikelForSubstandort(barcode);
    }

    /**
     * Clothes are looked up only when no article matched. A found article yields null here, so at
     * most one of the two results is non-null.
     */
    private Kklager getKklager(String barcode, Artikel artikel) {
        return artikel == null && withSubsto ?
                kklagerDAO.findRecordWithType(barcode, place) :
                artikel == null ?
                        getClothesForSubstandort(barcode) :
                        null;
    }

    /**
     * Returns the first hit in getAllSubPlaces order, or null when nothing matches or there are no
     * sub-places.
     */
    private Artikel getArtikelForSubstandort(String barcode) {
        Artikel artikel = null;
        List<Place> allSubPlaces = placeHelper.getAllSubPlaces(place);
        for (Place subPlace : allSubPlaces) {
            artikel = btLaDAO.findArtikelWithType(barcode, subPlace);
            if (artikel != null) {
                break;
            }
        }
        return artikel;
    }

    private Kklager getClothesForSubstandort(String barcode) {
        Kklager kklager = null;
        List<Place> allSubPlaces = placeHelper.getAllSubPlaces(place);
        for (Place subPlace : allSubPlaces) {
            kklager = kklagerDAO.findRecordWithType(barcode, subPlace);
            if (kklager != null) {
                break;
            }
        }
        return kklager;
    }

    /**
     * Spare-part and medication articles map to their fixed module numbers, and clothes records
     * map to the clothes module. An article of any other type yields null, which isWrongModul
     * never treats as wrong.
     */
    private Modul determineModul(Artikel artikel, Kklager kklager) {
        if (artikel != null) {
            if (Objects.equals(artikel.getType(), ConsumerGoodsType.SPARE_PART)) {
                return modulDAO.findByIntNr(Modul.SPARE_PARTS_MODUL_NR);
            } else if (Objects.equals(artikel.getType(), ConsumerGoodsType.MEDICATION)) {
                return modulDAO.findByIntNr(Modul.MEDICATIONS_MODUL_NR);
            }
        } else if (kklager != null) {
            return modulDAO.findByIntNr(Modul.CLOTHES_MODUL_NR);
        }
        return null;
    }

    /**
     * Applies the same rule as isDeviceWrongModul, but to the module derived from the
     * consumer-goods type.
     */
    private boolean isWrongModul(Modul modul) {
        return modul != null && modulFilter != null &&
                modulFilter.getLfdNr() > 0 &&
                modul.getLfdNr() != modulFilter.getLfdNr();
    }

    /**
     * An ohneInv value of 1 marks the item as hidden. Objects.equals lets a null ohneInv count as
     * not hidden.
     */
    private boolean isArtikelHidden(Artikel artikel, Kklager kklager) {
        Integer ohneInvValue = 1;
        return (artikel != null && Objects.equals(artikel.getOhneInv(), ohneInvValue)) ||
                (kklager != null && Objects.equals(kklager.getOhneInv(), ohneInvValue));
    }

    /**
     * Passes the shared static lists plus the current filter and sub-place flag to InventorySaver,
     * which writes them for the root place.
     */
    void saveInventory() {
        InventorySaver saver = new InventorySaver(app,
                spareParts,
                medications,
                clothes,
                uncheckedDevices,
                deviceGroups,
                modulFilter,
                withSubsto);
        saver.saveInventory(place);
    }

    /**
     * Returns true as soon as any device layout in any registered component is flagged as an
     * incomplete set.
     */
    boolean isIncompleteSet() {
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
     * Rebuilds the list from scratch so repeated calls never duplicate entries. Only devices in
     * non-set groups that are neither selected nor added count as unchecked.
     */
    static void collectUncheckedDevices() {
        uncheckedDevices.clear();
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            if (!deviceGroup.isSet()) {
                for (Device device : deviceGroup.getDevices()) {
                    if  (!device.isSelected() && !device.isAdded()) {
                        uncheckedDevices.add(device);
                    }
                }
            }
        }
    }

    /**
     * Each of the three categories must pass. Group records are exempt, and an empty list counts
     * as confirmed.
     */
    boolean areInventoryRecordsConfirmed() {
        return areConcreteInventoryRecordsConfirmed(spareParts)
                && areConcreteInventoryRecordsConfirmed(medications)
                && areConcreteInventoryRecordsConfirmed(clothes);
    }

    private boolean areConcreteInventoryRecordsConfirmed(List<InventoryRecordWrapper> inventoryRecords) {
        for (InventoryRecordWrapper inventoryRecord : inventoryRecords) {
            if (!inventoryRecord.isConfirmed() && !inventoryRecord.isGroupRecord()) {
                return false;
            }
        }
        return true;
    }

    public List<Device> findAllowedDevices(List<String> codes) {
        List<Device> devices = deviceDAO.findByBarcodes(codes);
        return getAllowedDevices(devices);
    }

    /**
     * Keeps devices the user may read whose place has a registered component, or which the root
     * component accepts by place. Each denied device posts its own message and FAIL tone. Places
     * are resolved on every device first, because both checks read them.
     */
    private List<Device> getAllowedDevices(List<Device> devices) {
        List<Device> result = new LinkedList<>();
        for (Device device : devices) {
            if (hasRight(device, true)) {
                placeHelper.setPlacesToDevice(device);
                InventoryPlaceComponent rightPlaceComponent = getRightPlaceComponent(device);
                if (rightPlaceComponent != null) {
                    result.add(device);
                } else if (rootPlaceComponent.getComponentUtil().canAddDeviceByPlace(device)) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    /**
     * Retired devices are skipped. Each remaining device goes to the component of its own place,
     * falling back to the root.
     */
    void showDevices(List<Device> devices) {
        for (Device device : devices) {
            if (device.isAusgemustert()) {
                continue;
            }
            InventoryPlaceComponent rightPlaceComponent = getRightPlaceComponent(device);
            if (rightPlaceComponent != null) {
                rightPlaceComponent.addDevice(device);
            } else {
                rootPlaceComponent.addDevice(device);
            }
        }
    }

    /**
     * The shared lists and both component collections are cleared before the new filter is read,
     * so initPlaces rebuilds from empty. A missing "substoCheck" extra means sub-places are
     * included.
     */
    void processFilter(Intent data) {
        clearData();
        placeComponents.clear();
        placeComponentsMap.clear();
        modulFilter = IntentCompatEx.getSerializableExtra(data, "modulFilter", Modul.class);
        withSubsto = data.getBooleanExtra("substoCheck", true);
        initPlaces();
    }

    public Place getPlace() {
        return place;
    }

    /**
     * Static, so it can reset the shared lists without an instance.
     */
    public static void clearData() {
        deviceGroups.clear();
        spareParts.clear();
        medications.clear();
        clothes.clear();
        uncheckedDevices.clear();
    }

    private void notifyToast(String message) {
        toastMessage.postValue(message);
    }

    private void notifyTones(Tones tone) {
        this.tones.postValue(tone);
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<Tones> getTones() {
        return tones;
    }

    public boolean isWithSubsto() {
        return withSubsto;
    }

    public Modul getModulFilter() {
        return modulFilter;
    }

    /**
     * Each setter replaces state that initPlaces normally builds. Nothing is rebuilt, so the map,
     * list and root component supplied must agree with one another for the lookups above to work.
     */
    public void setPlaceComponentsMap(Map<String, InventoryPlaceComponent> placeComponentsMap) {
        this.placeComponentsMap = placeComponentsMap;
    }

    public void setRootPlaceComponent(InventoryPlaceComponent rootPlaceComponent) {
        this.rootPlaceComponent = rootPlaceComponent;
    }

    public void setPlaceComponents(List<InventoryPlaceComponent> placeComponents) {
        this.placeComponents = placeComponents;
    }

    /**
     * Changing the flag alone affects later checks and lookups, but not components already built;
     * processFilter both sets it and rebuilds.
     */
    public void setWithSubsto(boolean withSubsto) {
        this.withSubsto = withSubsto;
    }

    public void setModulFilter(Modul modulFilter) {
        this.modulFilter = modulFilter;
    }

}
