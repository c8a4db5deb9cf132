package app.galnenor.iss.safety.draeger.com.galnenor_app.components.inventory_place_component;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.SetChildrenWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MatSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TypDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmStoSoll;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the inventory state of one place: groups keyed by identifier strings, complete sets,
 * ignored devices and the loaded records. The getters return the live collections, not copies.
 */
public class InventoryPlaceComponentUtil {

    private InventoryPlaceComponent placeComponent;
    private Place place;
    private Place rootPlace;

    private final Map<String, InventoryDeviceGroupWrapper> deviceGroupsMap; // Hashmap of all device groups.
    private final Map<String, InventoryDeviceGroupWrapper> setGroupsMap; // Hashmap of all set groups.
    private List<InventoryRecordWrapper> spareParts;
    private List<InventoryRecordWrapper> medications;
    private List<InventoryRecordWrapper> clothes;

    // Identifiers of device groups that will be ignored in inventory.
    private Set<String> notAllowedDeviceGroupsSet;
    private final List<Device> ignoredDevices;
    // List of all devices that are part of set and are complete. Also contains parent.
    private List<List<Device>> deviceCompleteSets;
    // List of all devices that contains rows of sets.
    private final List<List<SetChildrenWrapper>> deviceSets;

    private final ModulDAO modulDAO;
    private final ArtDAO artDAO;
    private final TypDAO typDAO;
    private final PrsSetDAO prsSetDAO;
    private final MatSetDAO matSetDAO;
    private final SetUtils setUtils;
    private final PlaceHelper placeHelper;
    private final BmStoSollDAO bmStoSollDAO;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;

    public InventoryPlaceComponentUtil(ModulDAO modulDAO, ArtDAO artDAO, TypDAO typDAO, PrsSetDAO prsSetDAO, MatSetDAO matSetDAO,
                                       SetUtils setUtils, PlaceHelper placeHelper, BmStoSollDAO bmStoSollDAO, BtLaDAO btLaDAO, KklagerDAO kklagerDAO) {
        this.deviceGroupsMap = new HashMap<>();
        this.setGroupsMap = new HashMap<>();
        this.spareParts = new ArrayList<>();
        this.medications = new ArrayList<>();
        this.clothes = new ArrayList<>();
        this.notAllowedDeviceGroupsSet = new HashSet<>();
        this.ignoredDevices = new ArrayList<>();
        this.deviceCompleteSets = new LinkedList<>();
        this.deviceSets = new LinkedList<>();
        this.modulDAO = modulDAO;
        this.artDAO = artDAO;
        this.typDAO = typDAO;
        this.prsSetDAO = prsSetDAO;
        this.matSetDAO = matSetDAO;
        this.setUtils = setUtils;
        this.placeHelper = placeHelper;
        this.bmStoSollDAO = bmStoSollDAO;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
    }

    /**
     * This must be called before methods that read place, rootPlace or placeComponent.
     */
    public void init(InventoryPlaceComponent placeComponent, Place place, Place rootPlace) {
        this.placeComponent = placeComponent;
        this.place = place;
        this.rootPlace = rootPlace;
    }

    /**
     * Get bmstosoll records for modul, place and rootDevice.
     *
     * @param modul      choosen modul, or null.
     * @param place      place for component.
     * @param rootDevice root device.
     * @return bmstosoll records.
     */
    public List<BmStoSoll> getBmStoSolls(Modul modul, Place place, int rootDevice) {
        if (modul != null) {
            return bmStoSollDAO.findByPlaceForInventory(place, rootDevice, modul.getLfdNr());
        } else {
            // -1 is passed as the modul number when no modul is chosen.
            return bmStoSollDAO.findByPlaceForInventory(place, rootDevice, -1);
        }
    }

    /**
     * Get matching devices for selected modul and place.
     *
     * @param modul selected modul, or null.
     * @param place place for component.
     * @return all matching devices.
     */
    public List<Device> getDevices(Modul modul, Place place) {
        List<Device> devices = placeHelper.getDevicesForPlace(place);

        // The iterator allows removal during the loop, and the list from placeHelper is changed in
        // place, so it must be mutable.
        Iterator<Device> it = devices.iterator();
        while (it.hasNext()) {
            final Device device = it.next();
            if (isWrongModul(modul, device.getModulId())) {
                it.remove();
            } else if (matSetDAO.findByDevice(device) != null) { // Ignore materials.
                it.remove();
            }
        }

        return devices;
    }

    /**
     * Check if selected modul is the same as device modul.
     *
     * @param modul       selected modul.
     * @param deviceModul device modul id.
     * @return true if modul do not match, false otherwise.
     */
    boolean isWrongModul(Modul modul, int deviceModul) {
        // A null modul or a lfdNr of 0 or less selects every modul. For example, modul lfdNr 3
        // rejects a device with modul 5, while modul lfdNr 0 rejects none.
        return modul != null && modul.getLfdNr() > 0 && deviceModul != modul.getLfdNr();
    }

    /**
     * Function logic:
     * Find all unique sets, it means that root devices cannot start in another set (it can be child, but not parent).
     * We can filter it, because if device_x is child of device_y we cannot start looking for parent with device_x, parent will be always the same.
     * Set deviceCompleteSets should contain only complete sets.
     *
     * @param devices all matching devices for place and modul.
     */
    void initDevicesSets(List<Device> devices) {
        // Get sets.
        for (Device device : devices) {
            final List<SetChildrenWrapper> setRows = new ArrayList<>();
            Integer rootDevice = setUtils.getRootDeviceId(device);
            // If there is root device.
            if (rootDevice != null) {
                // Check if root device is correct.
                if (device.getLfdNr() == rootDevice && !device.isAusgemustert()) {
                    // Create new row for table and put it on the list of rows.
                    final SetChildrenWrapper topLevelRow = new SetChildrenWrapper();
                    topLevelRow.setDeviceId(device.getLfdNr());
                    // Find children and add it to the list.
                    this.addDeviceChildren(topLevelRow, setRows, 0, device.getLfdNr());
                }
            }

            // We cannot allowed to display one device as set.
            if (setRows.size() > 1) {
                deviceSets.add(setRows);
            }
        }

        // fillSets removes matched devices from the passed list.
        if (!deviceSets.isEmpty()) {
            fillSets(devices);
        }
    }

    /**
     * Fill sets with devices, function checks that the set is from an allowed group and that all devices have rights,
     * and adds such sets to the complete sets.
     *
     * @param devices matching devices and their modules.
     */
    private void fillSets(List<Device> devices) {

        // Iterate through all device sets.
        for (List<SetChildrenWrapper> deviceSetChildren : deviceSets) {
            // List for devices that will be part of complete set.
            final Iterator<Device> deviceIterator = devices.iterator();
            // The list is pre-sized with null placeholders so each device lands at its row's
            // index. This keeps the depth-first order of the set, with the root at 0, whatever the
            // order of the devices list. Rows that match no device stay null and are removed
            // below.
            final List<Device> completeSet = new ArrayList<>(Collections.nCopies(deviceSetChildren.size(), null));
            // Iterate through all devices.
            while (deviceIterator.hasNext()) {
                final Device device = deviceIterator.next();
                // For each device check if it is part of selected set.
                for (int y = 0; y < deviceSetChildren.size(); y++) {
                    if (device.getLfdNr() == deviceSetChildren.get(y).getDeviceId() &&
                            !device.isAusgemustert()) {
                        // In set, store level in set on device.
                        device.setLevelInSet(deviceSetChildren.get(y).getLevelInSet());
                        device.setParentIdInSet(deviceSetChildren.get(y).getParentIdInSet());
                        // Add the device to set.
                        completeSet.set(y, device);
                        // Remove device from list (set cannot be created again).
                        deviceIterator.remove();
                        break;
                    }
                }
            }

            // If the root row found no device, index 0 now holds the first matched child, and that
            // child is then treated as the set parent.
            removeNullValues(completeSet);

            // Check device conditions.
            if (!completeSet.isEmpty() && isDeviceFromAllowedGroup(completeSet.get(0)) && allDevicesHaveRight(completeSet)) {
                deviceCompleteSets.add(completeSet);
            } else if (!isDeviceFromAllowedGroup(completeSet.get(0))) {
                // It is because of disallowed group.
                ignoredDevices.addAll(completeSet);
            }
        }

    }

    /**
     * Remove null values from list.
     *
     * @param deviceList with null values.
     */
    private void removeNullValues(List<Device> deviceList) {
        final Iterator<Device> deviceIterator = deviceList.iterator();
        while (deviceIterator.hasNext()) {
            final Device device = deviceIterator.next();
            if (device == null) {
                deviceIterator.remove();
            }
        }
    }

    /**
     * Function check every device for user conditions.
     *
     * @param devices set to check.
     * @return true if all devices meet conditions, false otherwise.
     */
    private boolean allDevicesHaveRight(List<Device> devices) {
        for (Device device : devices) {
            if (!placeComponent.getViewModel().hasRight(device, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Find all children of given device.
     *
     * @param parentNode   device from which children may be attached.
     * @param set          filled with children.
     * @param currentLevel current set depth level.
     * @param rootId       id of the parent in set.
     */
    private void addDeviceChildren(SetChildrenWrapper parentNode, List<SetChildrenWrapper> set,
                                   int currentLevel, Integer rootId) {
        // This builds a depth-first preorder, and the top row gets its own id as parent. For
        // example, root A with children B (which has child C) and D yields A(0, A), B(1, A), C(2,
        // B), D(1, A). The children from getChildren must form a tree, since there is no check for
        // repeats.
        parentNode.setLevelInSet(currentLevel);
        parentNode.setParentIdInSet(rootId);
        set.add(parentNode);
        List<SetChildrenWrapper> children = prsSetDAO.getChildren(parentNode.getDeviceId());

        for (SetChildrenWrapper child : children) {
            addDeviceChildren(child, set, currentLevel + 1, parentNode.getDeviceId());
        }
    }

    /**
     * Check if device is from allowed group, it cannot inventoried in items.
     *
     * @param device to check.
     * @return true if allowed, false otherwise.
     */
    boolean isDeviceFromAllowedGroup(Device device) {
        // First check group with type, then group without type.
        String groupIdent = this.getDeviceGroupIdent(device, true);
        if (notAllowedDeviceGroupsSet.contains(groupIdent)) {
            return false;
        }

        groupIdent = this.getDeviceGroupIdent(device, false);
        return !notAllowedDeviceGroupsSet.contains(groupIdent);
    }

    /**
     * Init single devices in place fragment.
     *
     * @param devices matching devices.
     * @param modul   selected modul, or null.
     */
    void initDevices(List<Device> devices, Modul modul) {
        if (devices != null && !devices.isEmpty()) {
            for (Device device : devices) {
                // Devices of another modul or without the right are skipped and are not added to
                // ignoredDevices.
                if (isWrongModul(modul, device.getModulId()) || !placeComponent.getViewModel().hasRight(device, false)) {
                    continue;
                }

                // An ausgemustert device from an allowed group is neither shown nor ignored.
                if (!device.isAusgemustert() && isDeviceFromAllowedGroup(device)) {
                    loadDataToDevice(device);
                    InventoryDeviceGroupWrapper deviceGroup = initDeviceGroupByDevice(device);
                    placeComponent.initDevice(device, deviceGroup, false, false, false);
                } else {
                    if (!isDeviceFromAllowedGroup(device)) {
                        this.ignoredDevices.add(device);
                    }
                }
            }
        }
    }

    /**
     * Init devices of all complete sets.
     *
     * @param modul selected modul, or null.
     */
    void checkSets(Modul modul) {
        if (deviceCompleteSets != null && !deviceCompleteSets.isEmpty()) {
            for (List<Device> groupSet : deviceCompleteSets) {
                // The first row is loaded before the loop because it is passed as parent, and its
                // typ name is shown when groups are created. This happens even when its own modul
                // is filtered out. At i 0 it is loaded again.
                Device firstRow = groupSet.get(0);
                loadDataToDevice(firstRow);

                for (int i = 0; i < groupSet.size(); i++) {
                    Device device = groupSet.get(i);
                    if (isWrongModul(modul, device.getModulId())) {
                        continue;
                    }

                    loadDataToDevice(device);
                    initSetOrDeviceGroup(groupSet, device, firstRow, i);
                }
            }
        }
    }

    /**
     * Create device groups from bmstosoll records, groups of records marked as without inventory are not allowed.
     *
     * @param modul selected modul, or null.
     */
    void initDeviceGroupsByBmStoSolls(Modul modul) {
        List<BmStoSoll> bmStoSolls = getBmStoSolls(modul, place, rootPlace.getDeviceId());
        if (!bmStoSolls.isEmpty()) {
            for (BmStoSoll item : bmStoSolls) {
                // A record with typ 0 produces the generic identifier "art#0", the same key that
                // devices fall back to.
                String ident = getDeviceGroupIdent(item);
                // Only ohneInv equal to 1 blocks a group; null or any other value creates it. The
                // block affects devices only if this runs before isDeviceFromAllowedGroup is used
                // for them.
                if (item.getOhneInv() != null && item.getOhneInv() == 1) {
                    notAllowedDeviceGroupsSet.add(ident);
                    continue;
                }

                InventoryDeviceGroupWrapper deviceGroup = createDeviceGroup(item, ident, false);
                placeComponent.showNewDeviceGroup(getGroupBezeich(item), deviceGroup, false);
            }
        }
    }

    /**
     * Init device either in set group or in device group.
     *
     * @param deviceGroup list of devices that can be a set.
     * @param device      device.
     * @param parent      set parent.
     * @param index       index of device in set.
     */
    private void initSetOrDeviceGroup(List<Device> deviceGroup, Device device, Device parent, int index) {
        // A set that kept only one device after null removal is shown as a single device in an
        // ordinary group.
        if (deviceGroup.size() > 1) {
            // When groupSet has size > 1, we know that device is part of set.
            InventoryDeviceGroupWrapper setGroup = initSetGroupByParent(device, parent, true, index);
            placeComponent.initDevice(device, setGroup, false, device.getLfdNr() == parent.getLfdNr(), true);
        } else {
            InventoryDeviceGroupWrapper group = this.initDeviceGroupByDevice(device);
            placeComponent.initDevice(device, group, false, false, false);
        }
    }

    /**
     * Return device group for device.
     * Firstly check if there is already device group created, if not create a group with type and show it.
     * Then increment old amount, update counts in UI and add device to group.
     *
     * @param device searched device.
     * @return device group.
     */
    private InventoryDeviceGroupWrapper initDeviceGroupByDevice(Device device) {
        InventoryDeviceGroupWrapper deviceGroup = this.getDeviceGroup(device);

        // A missing group is created under the type identifier with soll 0 and is put at the top
        // of the list.
        if (deviceGroup == null) {
            // Create group for selected device with type.
            deviceGroup = this.createDeviceGroup(device, false);
            placeComponent.showNewDeviceGroup(device.getTyp().getBezeich(), deviceGroup, true);
        }
        // Update old device amount.
        deviceGroup.setOldCount(deviceGroup.getOldCount() + 1);
        placeComponent.updateDeviceGroupCounts(deviceGroup, false);
        // Add device to group.
        deviceGroup.addDevice(device);

        return deviceGroup;
    }

    /**
     * Search for set group and master device group of set, create them if they do not exist.
     * Device is added to both groups.
     *
     * @param device    device from set.
     * @param parent    root device for set.
     * @param oldDevice if old counts should be incremented.
     * @param index     index of device in master group.
     * @return device set group.
     */
    public InventoryDeviceGroupWrapper initSetGroupByParent(Device device, Device parent, boolean oldDevice, int index) {
        // First find set group.
        InventoryDeviceGroupWrapper setGroup = getSetGroup(parent);
        if (setGroup == null) {
            setGroup = this.createSetGroup(parent, true);
            placeComponent.showNewSetGroup(setGroup, true, parent);
        }

        InventoryDeviceGroupWrapper masterDeviceGroup = getMasterGroupForSet(parent);
        if (masterDeviceGroup == null) {
            masterDeviceGroup = this.createDeviceGroup(parent, true);
            placeComponent.showNewDeviceGroup(parent.getTyp().getBezeich(), masterDeviceGroup, true);
        }

        // createNewSet passes false, so devices newly put into a set never raise old counts.
        if (oldDevice) {
            // Update old count.
            if (device.getLfdNr() == parent.getLfdNr()) {
                masterDeviceGroup.setOldCount(masterDeviceGroup.getOldCount() + 1);
                placeComponent.updateDeviceGroupCounts(masterDeviceGroup, false);
            }

            setGroup.setOldCount(setGroup.getOldCount() + 1);
        }
        placeComponent.updateDeviceGroupCounts(setGroup, true);
        // Now add device to set group
        setGroup.addDevice(device);
        // The master group keeps set members at their position in the set, and the index is the
        // position within the set list.
        masterDeviceGroup.addDeviceAtIndex(device, index);
        setGroup.setIsSet(true);

        return setGroup;
    }

    /**
     * Get group for device, but first we have to consider that device can be part of set.
     * If is part of group first search for set, if not found return generic group.
     *
     * @param device searched device.
     * @return device group.
     */
    InventoryDeviceGroupWrapper getDeviceGroup(Device device) {
        InventoryDeviceGroupWrapper deviceGroup = null;
        final Device parent = findSetParent(device);
        // A device outside any set looks for its type group first. A set member looks only for its
        // set group. Both then fall back to the generic art group.
        if (parent == null) {
            // Device is not part of set.
            // Check if group with type was found.
            String ident = getDeviceGroupIdent(device, true);
            deviceGroup = deviceGroupsMap.get(ident);
        } else {
            // Device is part of set.
            String setIdent = getSetGroupIdent(parent);
            deviceGroup = setGroupsMap.get(setIdent);
        }

        if (deviceGroup == null) {
            // Check generic group.
            String ident = getDeviceGroupIdent(device, false);
            deviceGroup = this.deviceGroupsMap.get(ident);
        }

        return deviceGroup;
    }

    /**
     * Find device set if is part of one.
     *
     * @param device searched device.
     * @return set group, or null if device is not part of set.
     */
    InventoryDeviceGroupWrapper getSetGroup(Device device) {
        Device parent = findSetParent(device);
        if (parent == null) {
            return null;
        }

        String setIdent = getSetGroupIdent(parent);
        return setGroupsMap.get(setIdent);
    }

    /**
     * Search device in complete sets to find top device.
     *
     * @param device child device.
     * @return parent of set, if device is not part of set return null.
     */
    private Device findSetParent(Device device) {
        // Only sets with more than one device count. The scan is linear over all sets and members,
        // and the first set containing the device wins.
        for (List<Device> devices : deviceCompleteSets) {
            if (devices.size() > 1) {
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getLfdNr() == device.getLfdNr()) {
                        return devices.get(0);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Create group for selected BmStoSoll, function also sets group ident and put device group to hashmap and list.
     * Soll of created group equals to soll count in BmStoSoll record. After this, group will be visible on UI.
     *
     * @param item      BmStoSoll.
     * @param ident     group identifier.
     * @param isHintSet if group should be added.
     * @return created group.
     */
    InventoryDeviceGroupWrapper createDeviceGroup(BmStoSoll item, String ident, boolean isHintSet) {
        return this.createDeviceGroup(item.getModul(), item.getArt(), item.getTyp(), item.getSoll(), ident, isHintSet);
    }

    /**
     * Create group for device, function also sets group ident and put device group to hashmap and list. After this, group will be visible on UI.
     *
     * @param device   device from DB.
     * @param hasSpace if group should be added on top of the list.
     * @return created group.
     */
    InventoryDeviceGroupWrapper createDeviceGroup(Device device, boolean hasSpace) {
        String ident = getDeviceGroupIdent(device, true);
        return this.createDeviceGroup(device.getModulId(), device.getArtId(), device.getTypId(), 0, ident, hasSpace);
    }

    /**
     * Create set group same as with function above, but with set group identifier.
     *
     * @param device   device from DB.
     * @param hasSpace if group should be added on top of the list.
     * @return created group.
     */
    InventoryDeviceGroupWrapper createSetGroup(Device device, boolean hasSpace) {
        String ident = getSetGroupIdent(device);
        return this.createDeviceGroup(device.getModulId(), device.getArtId(), device.getTypId(), 0, ident, hasSpace);
    }

    /**
     * Create device group with according to input parameters, also it is put into map and added to the list, after this, group will be visible on UI.
     *
     * @param modul   modul id.
     * @param art     art id.
     * @param typ     typ id.
     * @param soll    required amount.
     * @param ident   group identifier.
     * @param isAdded if group should be added, it means that it is put on top of the list.
     * @return created group.
     */
    private InventoryDeviceGroupWrapper createDeviceGroup(int modul, int art, int typ, Integer soll, String ident, boolean isAdded) {
        InventoryDeviceGroupWrapper deviceGroup = new InventoryDeviceGroupWrapper();
        deviceGroup.setModul(modul);
        deviceGroup.setArt(art);
        deviceGroup.setTyp(typ);
        deviceGroup.setSoll(soll);
        deviceGroup.setAdded(isAdded);
        deviceGroup.setIdent(ident);
        deviceGroup.setPlace(place);

        // Set identifiers always contain "set" ("<geraetenr>set#<typ>"). Device and BmStoSoll
        // identifiers are two numbers joined by "#". This substring alone decides which map a
        // group goes into.
        if (ident.contains("set")) {
            setGroupsMap.put(ident, deviceGroup);
        } else {
            deviceGroupsMap.put(ident, deviceGroup);
        }

        if (isAdded) {
            // The group list lives in a static field of InventoryViewModel, so every instance adds
            // to the same list. With isAdded true the newest group goes to the front.
            InventoryViewModel.deviceGroups.add(0, deviceGroup);
        } else {
            InventoryViewModel.deviceGroups.add(deviceGroup);
        }

        return deviceGroup;
    }

    /**
     * Generate group identifier, parts are splitted with #.
     *
     * @param item bmstosoll item.
     * @return generated group ident.
     */
    public String getDeviceGroupIdent(BmStoSoll item) {
        return item.getArt().toString() + "#" + item.getTyp().toString();
    }

    /**
     * Generate device group identifier.
     *
     * @param device   which will be checked.
     * @param withType if type id is used.
     * @return generated group.
     */
    public String getDeviceGroupIdent(Device device, boolean withType) {
        // For example, art 12 and typ 34 give "12#34", and without the type "12#0".
        StringBuilder builder = new StringBuilder(device.getArtId() + "");
        if (withType) {
            builder.append("#" + device.getTypId());
        } else {
            builder.append("#" + 0);
        }

        return builder.toString();
    }

    /**
     * Generate set group identifier.
     *
     * @param device root of set
     * @return generated group ident.
     */
    public String getSetGroupIdent(Device device) {
        // For example, geraetenr X and typ 34 give "Xset#34".
        return device.getGeraetenr() + "set" + "#" + device.getTypId();
    }

    /**
     * Prevent getting not setted data from device, set places and loads typ and art.
     *
     * @param device device to load.
     */
    void loadDataToDevice(Device device) {
        // Typ and art are looked up again on every call, even for a device that was already
        // loaded.
        device.setTyp(typDAO.find(device.getTypId()));
        device.setArt(artDAO.find(device.getArtId()));
        placeHelper.setPlacesToDevice(device);
    }

    /**
     * Get group bezeich for bmstosoll.
     *
     * @param item bmstosoll item.
     * @return group name.
     */
    String getGroupBezeich(BmStoSoll item) {
        // Typ 0 marks a record that covers a whole art, so the art name is used.
        if (item.getTyp() == 0) {
            return artDAO.find(item.getArt()).getBezeich();
        } else {
            return typDAO.find(item.getTyp()).getBezeich();
        }
    }

    /**
     * Loads spare parts in place.
     *
     * @param modul actually selected modul.
     * @return spare parts modul, or null if there is no such modul.
     */
    public Modul initSpareParts(Modul modul) {
        // When no modul has this number, nothing is loaded and the list keeps its previous
        // content. The modul is returned even when the selected modul filters the records out.
        Modul spareModul = modulDAO.findByIntNr(Modul.SPARE_PARTS_MODUL_NR);
        if (spareModul != null) {
            if (!isWrongModul(modul, spareModul.getLfdNr())) {
                this.spareParts = filterInventoryRecords(btLaDAO.getAllSparePartRecordsForInventory(place, rootPlace.getDeviceId()));
            }
        }
        return spareModul;
    }

    /**
     * Loads medication in place.
     *
     * @param modul actually selected modul.
     * @return medications modul, or null if there is no such modul.
     */
    public Modul initMedications(Modul modul) {
        // Same rule as for spare parts, with int number 950.
        Modul medModul = modulDAO.findByIntNr(Modul.MEDICATIONS_MODUL_NR);
        if (medModul != null) {
            if (!isWrongModul(modul, medModul.getLfdNr())) {
                this.medications = filterInventoryRecords(btLaDAO.getAllMedicationsRecordsForInventory(place, rootPlace.getDeviceId()));
            }
        }
        return medModul;
    }

    /**
     * Filter medication and spare parts to remove not allowed records from list.
     *
     * @param recordList to filter.
     * @return filtered list with allowed inventory records.
     */
    private List<InventoryRecordWrapper> filterInventoryRecords(List<InventoryRecordWrapper> recordList) {
        // Summing must run before the filter, because the filter reads the expected counts that
        // summing rewrites.
        sumChargenRecords(recordList);

        final List<InventoryRecordWrapper> filteredList = new LinkedList<>();
        for (InventoryRecordWrapper record : recordList) {
            // Making sure that inventory do not use mhd charges as separate records from main mhd record.
            if ((record.getChargen() == null || record.getChargen() == 0 || record.getCharge() == null || record.getCharge().isEmpty() || record.getExpectedCount() != 0)
                    && isInventoryRecordAllowedByVerwOrt(record)) {
                filteredList.add(record);
            }
        }

        return filteredList;
    }

    /**
     * Sum expected count of not expired chargen records into the first record with the same record info.
     *
     * @param btLaList list with records.
     */
    private void sumChargenRecords(List<InventoryRecordWrapper> btLaList) {
        // Runs are found by comparing each record's recordInfo with the one before it, so records
        // with the same recordInfo must be adjacent in the list. Records with chargen null or 0
        // are skipped and do not end a run. The first record of a run is reset to 0 and then
        // receives the expected counts of the later, not expired records of that run. For example,
        // counts 2, 3 and 4 with none expired leave the first record at 7 and the others at 3 and
        // 4.
        String recordInfo = "";
        InventoryRecordWrapper mainRecord = null;
        for (InventoryRecordWrapper record : btLaList) {
            if (record.getChargen() == null || record.getChargen() == 0) {
                continue;
            }
            if (recordInfo.equals(record.getRecordInfo())) {
                if (mainRecord != null && !record.isExpired()) {
                    mainRecord.setExpectedCount(mainRecord.getExpectedCount() + record.getExpectedCount());
                }
            } else {
                recordInfo = record.getRecordInfo();
                record.setExpectedCount(0.0);
                mainRecord = record;
            }
        }
    }

    /**
     * Check if record is allowed: records with verwOrt 1 or chargen 1 are allowed only when they have soll or expected count.
     */
    private boolean isInventoryRecordAllowedByVerwOrt(InventoryRecordWrapper record) {
        // A record with neither verwOrt 1 nor chargen 1 always passes. Otherwise it needs a
        // non-zero soll or a non-zero expected count. For example, verwOrt 1 with soll 0 and
        // expected count 0 is dropped.
        return (!((record.getVerwOrt() != null && record.getVerwOrt() == 1)
                || (record.getChargen() != null && record.getChargen() == 1))
                || (record.getSoll() != null && record.getSoll() != 0)
                || record.getExpectedCount() != 0);
    }

    /**
     * Loads clothes in place.
     *
     * @param modul actually selected modul.
     * @return clothes modul, or null if there is no such modul.
     */
    public Modul initClothes(Modul modul) {
        // Same rule as for spare parts, with int number 1400.
        Modul blueModul = modulDAO.findByIntNr(Modul.CLOTHES_MODUL_NR);
        if (blueModul != null) {
            if (!isWrongModul(modul, blueModul.getLfdNr())) {
                this.clothes = filterClothes(kklagerDAO.getRecordsForInventory(place, rootPlace.getDeviceId()));
            }
        }
        return blueModul;
    }

    /**
     * Filter clothes, according to verwort parameter.
     *
     * @param recordList to filter.
     * @return filtered list with allowed inventory records.
     */
    private List<InventoryRecordWrapper> filterClothes(List<InventoryRecordWrapper> recordList) {
        final List<InventoryRecordWrapper> filteredList = new LinkedList<>();
        for (InventoryRecordWrapper record : recordList) {
            if (isInventoryRecordAllowedByVerwOrt(record)) {
                filteredList.add(record);
            }
        }

        return filteredList;
    }

    /**
     * Get top group for a set.
     *
     * @param parent device from which group will be searched.
     * @return top device group.
     */
    InventoryDeviceGroupWrapper getMasterGroupForSet(Device parent) {
        String ident = getDeviceGroupIdent(parent, true);
        InventoryDeviceGroupWrapper masterGroup = deviceGroupsMap.get(ident);
        // If group cannot be found, try to find generic group.
        if (masterGroup == null) {
            ident = getDeviceGroupIdent(parent, false);
            masterGroup = deviceGroupsMap.get(ident);
        }

        return masterGroup;
    }

    /**
     * Function removes device from master group.
     *
     * @param device singleDevice that is added into set.
     * @param group  top group created for set.
     */
    void removeDevicesFromMasterGroup(Device device, InventoryDeviceGroupWrapper group) {
        // Only the first device with a matching lfdNr is removed.
        final Iterator<Device> deviceIterator = group.getDevices().iterator();
        while (deviceIterator.hasNext()) {
            final Device checkDevice = deviceIterator.next();
            if (checkDevice.getLfdNr() == device.getLfdNr()) {
                deviceIterator.remove();
                break;
            }
        }
    }

    /**
     * Create new set, load data to devices, add set to the list, initialize set and add it to the view.
     *
     * @param deviceComplete devices of new set.
     */
    void createNewSet(List<Device> deviceComplete) {
        // The caller must pass the root first, because index 0 is used as the parent of every
        // member.
        final Device parent = deviceComplete.get(0);

        loadDataToDevice(parent);

        // The set is registered before the loop so findSetParent, and with it getDeviceGroup and
        // getSetGroup, already see these devices as set members.
        deviceCompleteSets.add(deviceComplete);

        for (int i = 0; i < deviceComplete.size(); i++) {
            Device singleDevice = deviceComplete.get(i);
            loadDataToDevice(singleDevice);
            singleDevice.setAdded(true);
            InventoryDeviceGroupWrapper group = initSetGroupByParent(singleDevice, parent, false, i);
            placeComponent.initDevice(singleDevice, group, true, singleDevice.getLfdNr() == parent.getLfdNr(), true);
        }
    }

    /**
     * Unselect device, decrease new device group count and update view for device.
     * If given device is part of set, then unselect master for it.
     *
     * @param device       device to unselect, it should be still assigned to group.
     * @param forceRefresh if the group of device is a set group.
     */
    void unselectDevice(Device device, boolean forceRefresh) {
        device.setSelected(false);

        // As device is unselected, we have to decrease count of devices in group.
        InventoryDeviceGroupWrapper group = getDeviceGroup(device);
        group.setNewCount(group.getNewCount() - 1);

        // If group is child. Check if it is last deselect child.
        if (forceRefresh && getNumberOfUnchecked(group) == 1) {
            // Now get master group and decrease count.
            InventoryDeviceGroupWrapper masterGroup = getMasterGroupForSet(group.getDevices().get(0));
            if (masterGroup != null) {
                // First decrease count.
                masterGroup.setNewCount(masterGroup.getNewCount() - 1);
                placeComponent.updateDeviceGroupCounts(masterGroup, false);
                // Now get its reference.
                int index = masterGroup.getDevices().indexOf(device);
                masterGroup.getDevices().get(index).setSelected(false);
            }
        }

        placeComponent.updateDeviceGroupCounts(group, forceRefresh);
    }

    /**
     * Get number of unchecked devices in given group.
     *
     * @param group group in which number of unchecked devices will be checked.
     * @return amount of unselected devices.
     */
    private int getNumberOfUnchecked(InventoryDeviceGroupWrapper group) {
        int sum = 0;
        for (Device device : group.getDevices()) {
            if (!device.isSelected()) {
                sum++;
            }
        }

        return sum;
    }

    /**
     * Check if device is part of set.
     *
     * @param device device which will be checked.
     * @return set status of device.
     */
    public boolean isDeviceGroupSet(Device device) {
        InventoryDeviceGroupWrapper group = getDeviceGroup(device);
        if (group != null) {
            return group.isSet();
        }

        return false;
    }

    /**
     * Removes set identifier from map.
     *
     * @param ident group set identifier.
     */
    public void removeSetFromGroup(String ident) {
        setGroupsMap.remove(ident);
    }

    /**
     * Check if device can be added to current place according to its own place.
     * Found place is stored on device as representing place.
     *
     * @param device device for what place should be searched.
     * @return true if device can be added to place, false otherwise.
     */
    public boolean canAddDeviceByPlace(Device device) {
        // A device with no place of its own can always be added, and no representing place is set
        // for it.
        Place devicePlace = placeHelper.searchPlaceByDevice(device.getLfdNr());
        if (devicePlace == null) {
            return true;
        }
        device.setRepresentingPlace(devicePlace);
        // The device is accepted only when its place differs from the current place, is not below
        // it, and may be changed to it.
        return !placeHelper.equalsPlaces(place, devicePlace) && !placeHelper.isSubPlace(devicePlace, place)
                && placeHelper.canChangePlace(devicePlace, place);
    }

    /**
     * Check if there are devices and device groups.
     *
     * @return state of device groups.
     */
    public boolean isEmpty() {
        // Set groups are not checked, because creating a set group always creates or finds its
        // master group in deviceGroupsMap.
        return deviceGroupsMap.isEmpty() && spareParts.isEmpty() && medications.isEmpty() && clothes.isEmpty();
    }

    /**
     * @return loaded spare parts.
     */
    public List<InventoryRecordWrapper> getSpareParts() {
        return spareParts;
    }

    /**
     * @return loaded medications.
     */
    public List<InventoryRecordWrapper> getMedications() {
        return medications;
    }

    /**
     * @return loaded clothes.
     */
    public List<InventoryRecordWrapper> getClothes() {
        return clothes;
    }

    /**
     * @return complete sets.
     */
    public List<List<Device>> getDeviceCompleteSets() {
        return deviceCompleteSets;
    }

    public Map<String, InventoryDeviceGroupWrapper> getDeviceGroupsMap() {
        return deviceGroupsMap;
    }

    /**
     * @param notAllowedDeviceGroupsSet Set with not allowed identifiers for device groups.
     */
    public void setNotAllowedDeviceGroupsSet(Set<String> notAllowedDeviceGroupsSet) {
        // The given set object is used directly, and initDeviceGroupsByBmStoSolls adds blocked
        // identifiers to it.
        this.notAllowedDeviceGroupsSet = notAllowedDeviceGroupsSet;
    }

    /**
     * @return ignored devices.
     */
    public List<Device> getIgnoredDevices() {
        return ignoredDevices;
    }

    /**
     * @param deviceCompleteSets complete sets.
     */
    public void setDeviceCompleteSets(List<List<Device>> deviceCompleteSets) {
        // findSetParent, checkSets and createNewSet work on the list given here from then on.
        this.deviceCompleteSets = deviceCompleteSets;
    }

    public Map<String, InventoryDeviceGroupWrapper> getSetGroupsMap() {
        return setGroupsMap;
    }
}
