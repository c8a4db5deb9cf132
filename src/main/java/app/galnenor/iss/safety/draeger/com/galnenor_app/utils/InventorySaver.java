/*
 * Writes the result of an inventory count to the database and applies its consequences to stock
 * and device locations. saveInventory is the single entry point. It resolves the missing place,
 * logs an Inventory header for the counted place, and logs one InventoryResult per device group,
 * device, spare part, medication and clothing record. It then updates Kklager and BtLa stock and
 * moves devices to new places. The isAdded and isSelected flags on the passed devices decide both
 * the result amounts and which devices move. invisibleSetDevices is filled while unchecked devices
 * are moved and is emptied into the last move.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryDeviceGroupWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.InventoryDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.InventoryResultDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsSetDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Inventory;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.InventoryResult;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class InventorySaver {

    private final GalnenorApp app;
    private final List<InventoryRecordWrapper> spareParts;
    private final List<InventoryRecordWrapper> medications;
    private final List<InventoryRecordWrapper> clothes;
    /**
     * Devices left unconfirmed in the count. When the list is non-empty it triggers the
     * missing-place lookup, and these devices are moved there together with their hidden set
     * children.
     */
    private final List<Device> uncheckedDevices;
    private final List<InventoryDeviceGroupWrapper> deviceGroups;
    private final Modul modul;
    private final boolean withSubsto;
    private final DeviceDAO deviceDAO;
    private final PrsSetDAO prsSetDAO;
    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final InventoryDAO inventoryDAO;
    private final InventoryResultDAO inventoryResultDAO;
    private final Place1DAO place1DAO;
    private final PlaceHelper placeHelper;
    /**
     * Set children found by addDeviceChildren that the user never saw. The list is filled only
     * while uncheckedDevices are moved, and these devices are moved afterwards without their own
     * children.
     */
    private final List<Device> invisibleSetDevices = new ArrayList<>();

    /**
     * Builds every DAO and the PlaceHelper from app itself.
     */
    public InventorySaver(GalnenorApp app, List<InventoryRecordWrapper> spareParts, List<InventoryRecordWrapper> medications,
                          List<InventoryRecordWrapper> clothes, List<Device> uncheckedDevices, List<InventoryDeviceGroupWrapper> deviceGroups,
                          Modul modul, boolean withSubsto) {
        this.app = app;
        this.spareParts = spareParts;
        this.medications = medications;
        this.clothes = clothes;
        this.uncheckedDevices = uncheckedDevices;
        this.deviceGroups = deviceGroups;
        this.modul = modul;
        this.withSubsto = withSubsto;
        deviceDAO = new DeviceDAO(this.app);
        prsSetDAO = new PrsSetDAO(this.app);
        btLaDAO = new BtLaDAO(this.app);
        kklagerDAO = new KklagerDAO(this.app);
        inventoryDAO = new InventoryDAO(this.app);
        inventoryResultDAO = new InventoryResultDAO(this.app);
        place1DAO = new Place1DAO(this.app);
        placeHelper = new PlaceHelper(this.app);
    }

    /**
     * Takes every collaborator from the caller instead of building them, so the DAOs and the
     * PlaceHelper can be replaced.
     */
    public InventorySaver(GalnenorApp app, List<InventoryRecordWrapper> spareParts, List<InventoryRecordWrapper> medications,
                          List<InventoryRecordWrapper> clothes, List<Device> uncheckedDevices, List<InventoryDeviceGroupWrapper> deviceGroups,
                          PlaceHelper placeHelper, Modul modul, boolean withSubsto, DeviceDAO deviceDAO, PrsSetDAO prsSetDAO,
                          BtLaDAO btLaDAO, KklagerDAO kklagerDAO, InventoryDAO inventoryDAO, InventoryResultDAO inventoryResultDAO,
                          Place1DAO place1DAO) {
        this.app = app;
        this.spareParts = spareParts;
        this.medications = medications;
        this.clothes = clothes;
        this.uncheckedDevices = uncheckedDevices;
        this.deviceGroups = deviceGroups;
        this.modul = modul;
        this.withSubsto = withSubsto;
        this.deviceDAO = deviceDAO;
        this.prsSetDAO = prsSetDAO;
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.inventoryDAO = inventoryDAO;
        this.inventoryResultDAO = inventoryResultDAO;
        this.place1DAO = place1DAO;
        this.placeHelper = placeHelper;
    }

    public void saveInventory(Place place) {
        // Resolved first so that a newly created missing place is already inserted before any
        // device is moved into it. It is null when uncheckedDevices is empty, and then the move of
        // uncheckedDevices does nothing.
        Place missingPlace = getMissingPlace();
        saveBasicInventory(place);
        saveInventoryResults();
        updateClothes();
        updateBtLaInventoryRecords(spareParts);
        updateBtLaInventoryRecords(medications);
        changePlaceForDevicesInGroups();
        // withChildren is true only here, so this call is the one that fills invisibleSetDevices.
        // It must therefore run before the move of invisibleSetDevices.
        changePlaceForDevices(uncheckedDevices, missingPlace, true);
        // Moves the hidden set children collected above to the missing place without searching for
        // further children.
        changePlaceForDevices(invisibleSetDevices, missingPlace, false);
    }

    //change place for devices (but not for sets with children - parents)
    private void changePlaceForDevicesInGroups() {
        // Set groups are skipped. In the other groups, only devices that were both added during
        // the count and selected are moved to the group's place, and their set children are not
        // followed.
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            if (!deviceGroup.isSet()) {
                List<Device> devices = new LinkedList<>();
                for (Device device : deviceGroup.getDevices()) {
                    if (device.isAdded() && device.isSelected())
                        devices.add(device);
                }
                changePlaceForDevices(devices, deviceGroup.getPlace(), false);
            }
        }
    }

    /**
     * Returns null when no device is unchecked. Otherwise it looks up the place named by the
     * system info by its Bezeich; when none exists, it creates and inserts one so that later
     * device updates can refer to it.
     */
    private Place getMissingPlace() {
        Place missingPlace = null;
        if (!uncheckedDevices.isEmpty()) {
            String missingPlaceName = app.getSystemInfo().getMissingPlace();
            if ((missingPlace = place1DAO.findByBezeich(missingPlaceName)) == null) {
                missingPlace = createMissingPlace(missingPlaceName);
                place1DAO.insert((Place1) missingPlace);
            }
        }
        return missingPlace;
    }

    /**
     * The new LfdNr is one above the current maximum reported for the key passed to getMaxLfdNr,
     * so a maximum of 41 gives 42. The place is not stored here; the caller inserts it.
     */
    private Place1 createMissingPlace(String missingPlaceName) {
        int maxLfdNr = app.getColumnValueGenerator().getMaxLfdNr("BM_STO1");
        Place1 newmissingPlace = new Place1();
        newmissingPlace.setBezeich(missingPlaceName);
        newmissingPlace.setLfdNr(++maxLfdNr);
        return newmissingPlace;
    }

    /**
     * Logs one Inventory header describing the counted place. The module id is set only for a
     * non-null modul with a positive LfdNr, and withSubsto is stored as 1 or 0.
     */
    private void saveBasicInventory(Place place) {
        Inventory inventory = new Inventory();
        inventory.setPlaceName(place.getBezeich());
        inventory.setPlaceId(place.getLfdNr());
        inventory.setPlaceLevel(place.getLevel());
        if (modul != null && modul.getLfdNr() > 0)
            inventory.setModulId(modul.getLfdNr());
        inventory.setWithSubStandorts(withSubsto ? 1 : 0);
        inventoryDAO.logInventory(inventory);
    }

    private void saveInventoryResults() {
        List<InventoryResult> inventoryResults = collectInventoryResults();
        for (InventoryResult inventoryResult : inventoryResults) {
            inventoryResultDAO.logInventoryResult(inventoryResult);
        }
    }

    /**
     * Results are ordered as device groups first, then spare parts and medications (both linked by
     * BtLa id), then clothes (linked by Kklager id). saveInventoryResults logs them in this order.
     */
    private List<InventoryResult> collectInventoryResults() {
        List<InventoryResult> result = new LinkedList<>();
        result.addAll(createInventoryResultsForDeviceGroups());
        for (InventoryRecordWrapper sparePart : spareParts) {
            result.add(createSparePartsInventoryResult(sparePart));
        }
        for (InventoryRecordWrapper medication : medications) {
            result.add(createSparePartsInventoryResult(medication));
        }
        for (InventoryRecordWrapper cloth : clothes) {
            result.add(createClothesInventoryResult(cloth));
        }
        return result;
    }

    private List<InventoryResult> createInventoryResultsForDeviceGroups() {
        LinkedList<InventoryResult> results = new LinkedList<>();
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            if (canAddDeviceGroupResults(deviceGroup)) {
                processDeviceGroup(deviceGroup, results);
            }
        }
        return results;
    }

    /**
     * A non-set group yields one summary row for the group followed by per-device rows. A set
     * group yields no rows; its set links are only split where the selection divides them.
     */
    private void processDeviceGroup(InventoryDeviceGroupWrapper deviceGroup, List<InventoryResult> results) {
        if (!deviceGroup.isSet()) {
            results.add(createInventoryResultFromGroup(deviceGroup));
            for (Device device : deviceGroup.getDevices()) {
                // A device row is skipped only when the device was added during the count, is
                // unselected and has no parent in a set. For example, an expected device (not
                // added) gets a row even when unselected, recording old 1 and new 0.
                if ((!device.isAdded() || device.isSelected()) || (device.getParentIdInSet() != null && device.isAdded() && !device.isSelected()))
                    results.add(createInventoryResultFromDevice(device, deviceGroup));
            }
        } else {
            checkIfDividingSet(deviceGroup.getDevices());
        }
    }

    /**
     * True only if the group has at least one device that was expected (not added) or is selected.
     * An empty group gives false in both branches, and so does a group whose devices are all added
     * and unselected.
     */
    private boolean canAddDeviceGroupResults(InventoryDeviceGroupWrapper deviceGroup) {
        if (deviceGroup.getDevices().isEmpty() && deviceGroup.isAdded()) {
            return false;
        } else {
            if (!deviceGroup.getDevices().isEmpty()) {
                for (Device device : deviceGroup.getDevices()) {
                    if (!device.isAdded() || device.isSelected()) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }

        }
    }

    /**
     * The group row carries the group's own old and new counts. The place fields stay unset when
     * the group has no place.
     */
    private InventoryResult createInventoryResultFromGroup(InventoryDeviceGroupWrapper group) {
        InventoryResult result = new InventoryResult();
        result.setModul(group.getModul());
        result.setArt(group.getArt());
        result.setTyp(group.getTyp());
        result.setOldAmount(group.getOldCount());
        result.setNewAmount(group.getNewCount());
        if (group.getSoll() != null)
            result.setSoll(Double.valueOf(group.getSoll()));
        if (group.getPlace() != null) {
            result.setPlaceId(group.getPlace().getLfdNr());
            result.setPlaceLevel(group.getPlace().getLevel());
        }
        return result;
    }

    /**
     * Walks the devices in list order and records the LfdNr of each selected one. A device's
     * PrsSet link, found with the device as client, is deleted when its selection differs from
     * what was recorded for its master so far: unselected while the master was selected, or
     * selected while the master was not. Masters therefore need to come before their clients; a
     * selected client listed before its selected master also loses its link.
     */
    private void checkIfDividingSet(List<Device> devices) {
        List<Integer> set = new ArrayList<>();
        for (Device device : devices) {
            PrsSet prsSet = prsSetDAO.findByClient(device.getLfdNr());
            if (prsSet != null) {
                if ((!device.isSelected() && set.contains(prsSet.getPrStammMaster())) || (device.isSelected() && !set.contains(prsSet.getPrStammMaster())))
                    prsSetDAO.delete(prsSet.getLfdNr());
            }
            if (device.isSelected()) {
                set.add(device.getLfdNr());
            }
        }
    }

    /**
     * The parent id is kept only when it is set and differs from the device's own LfdNr; otherwise
     * it is null. The group's place wins when present, and the device's own place is used only
     * when no group is passed, so a group without a place leaves the place fields unset.
     */
    private InventoryResult createInventoryResultFromDevice(Device device, InventoryDeviceGroupWrapper group) {
        InventoryResult result = new InventoryResult();
        result.setModul(device.getModulId());
        result.setArt(device.getArtId());
        result.setTyp(device.getTypId());
        result.setPrStammId(device.getLfdNr());
        if (device.getParentIdInSet() != null && device.getParentIdInSet() != device.getLfdNr()) {
            result.setParentIdInSet(device.getParentIdInSet());
        } else {
            result.setParentIdInSet(null);
        }
        setAmounts(result, device);
        if (group != null && group.getPlace() != null) {
            result.setPlaceId(group.getPlace().getLfdNr());
            result.setPlaceLevel(group.getPlace().getLevel());
        } else if (group == null && device.getPlace() != null) {
            result.setPlaceId(device.getPlace().getLfdNr());
            result.setPlaceLevel(device.getPlace().getLevel());
        }
        return result;
    }

    /**
     * Old amount is 1 when the device was expected at the place (not added) and 0 when it was
     * added during the count; new amount is 1 when selected. For example, an added, selected
     * device gives old 0 and new 1.
     */
    private void setAmounts(InventoryResult result, Device device) {
        if (!device.isAdded()) {
            result.setOldAmount(1.0);
        } else {
            result.setOldAmount(0.0);
        }
        if (device.isSelected()) {
            result.setNewAmount(1.0);
        } else {
            result.setNewAmount(0.0);
        }
    }

    /**
     * Used for both spare parts and medications, which are BtLa records.
     */
    private InventoryResult createSparePartsInventoryResult(InventoryRecordWrapper sparePart) {
        InventoryResult result = new InventoryResult();
        result.setBtLaId(sparePart.getRecordId());
        setCommonFieldsForInventoryResult(sparePart, result);
        return result;
    }

    private InventoryResult createClothesInventoryResult(InventoryRecordWrapper cloth) {
        InventoryResult result = new InventoryResult();
        result.setKklagerId(cloth.getRecordId());
        setCommonFieldsForInventoryResult(cloth, result);
        return result;
    }

    /**
     * Old amount is the expected count and new amount is the real count. Soll is copied only when
     * present.
     */
    private void setCommonFieldsForInventoryResult(InventoryRecordWrapper obj, InventoryResult result) {
        result.setOldAmount(obj.getExpectedCount());
        result.setNewAmount(obj.getRealCount());
        result.setPlaceId(obj.getPlaceId());
        result.setPlaceLevel(obj.getPlaceLevel());
        if (obj.getSoll() != null)
            result.setSoll(obj.getSoll());
    }

    /**
     * Writes a Kklager row only when its Bestand differs from the counted value. At zero or below,
     * and when canUpdateVerwOrt allows it, VerwOrt becomes 99; in every other case a VerwOrt of 99
     * is cleared to null. For example, Bestand 3 counted as 0 sets VerwOrt 99 when allowed, and a
     * later count of 2 clears it.
     */
    private void updateClothes() {
        for (InventoryRecordWrapper cloth : clothes) {
            Kklager kklager = kklagerDAO.find(cloth.getRecordId());
            if (kklager.getBestand() != cloth.getRealCount()) {
                kklager.setBestand(cloth.getRealCount());
                if (kklagerDAO.canUpdateVerwOrt(kklager.getKkStamm(), kklager.getLfdNr()) && kklager.getBestand() <= 0) {
                    kklager.setVerwOrt(99);
                } else if (kklager.getVerwOrt() != null && kklager.getVerwOrt() == 99) {
                    kklager.setVerwOrt(null);
                }
                kklagerDAO.update(kklager);
            }
        }
    }

    /**
     * Group records are skipped, and only rows whose Bestand changed are saved.
     */
    private void updateBtLaInventoryRecords(List<InventoryRecordWrapper> records) {
        for (InventoryRecordWrapper record : records) {
            if (!record.isGroupRecord()) {
                BtLa inventoryRecord = btLaDAO.find(record.getRecordId());
                if (inventoryRecord.getBestand() != record.getRealCount()) {
                    inventoryRecord.setBestand(record.getRealCount());
                    // A record counts as a charge when its charge is non-null and non-empty.
                    // Charges roll up into a warehouse parent found by findWarehouseByCharge.
                    boolean isCharge = inventoryRecord.getCharge() != null && !Objects.equals(inventoryRecord.getCharge(), "");
                    // An emptied charge keeps its VerwOrt. The marking is decided on the parent
                    // instead, from the sum over all its charges.
                    if (inventoryRecord.getBestand() <= 0 && isCharge) {
                        btLaDAO.update(inventoryRecord);
                        updateParentBtLa(btLaDAO.findWarehouseByCharge(inventoryRecord));
                    } else {
                        // Non-charge rows and charges still in stock follow the same VerwOrt rule
                        // as clothes, gated by canUpdateEmptyVerwOrt. For a charge, the parent is
                        // then recomputed because the charge's stock changed.
                        if (inventoryRecord.getBestand() <= 0 && canUpdateEmptyVerwOrt(inventoryRecord)) {
                            inventoryRecord.setVerwOrt(99);
                        } else if (inventoryRecord.getVerwOrt() != null && inventoryRecord.getVerwOrt() == 99) {
                            inventoryRecord.setVerwOrt(null);
                        }
                        btLaDAO.update(inventoryRecord);
                        if (isCharge)
                            updateParentBtLa(btLaDAO.findWarehouseByCharge(inventoryRecord));
                    }
                }
            }
        }
    }

    /**
     * Does nothing for a null parent or one with any of Soll, Mindest or Melde set. Otherwise it
     * sums the Bestand of all charges of the parent. Charges of 2 and 0 give 2, which clears a
     * VerwOrt of 99; charges of 0 and 0 give 0, which stores VerwOrt 99. The parent is written
     * only in these two cases.
     */
    private void updateParentBtLa(BtLa parent) {
        double bestand;
        if (parent != null && canUpdateEmptyVerwOrt(parent)) {
            bestand = 0;
            for (BtLa child : btLaDAO.findChargesForWarehouse(parent)) {
                bestand += child.getBestand();
            }
            if (bestand <= 0) {
                parent.setVerwOrt(99);
                btLaDAO.update(parent);
            } else if (parent.getVerwOrt() != null && parent.getVerwOrt() == 99) {
                parent.setVerwOrt(null);
                btLaDAO.update(parent);
            }
        }
    }

    /**
     * True only when Soll, Mindest and Melde are all null.
     */
    boolean canUpdateEmptyVerwOrt(BtLa btLa) {
        if (btLa.getSoll() == null && btLa.getMindest() == null && btLa.getMelde() == null)
            return true;
        else
            return false;
    }

    /**
     * For each device, the old place is read before the new one is set, so placeHelper can be told
     * about the move afterwards. The device is stamped with the current date (yyyy-MM-dd), the
     * time (HH:mm:ss) and the logged-in user, then saved with updateWithoutLogging. With
     * withChildren, the device's hidden set children are collected into invisibleSetDevices.
     */
    private void changePlaceForDevices(List<Device> devices, Place place, boolean withChildren) {
        for (Device device : devices) {
            Place oldPlace = placeHelper.searchPlaceByDevice(device.getLfdNr());
            device.setPlace(place);
            device.setModiD(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            device.setModiZ(new SimpleDateFormat("HH:mm:ss").format(new Date()));
            device.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
            deviceDAO.updateWithoutLogging(device);
            if (withChildren) {
                addDeviceChildren(device.getLfdNr(), false);
            }
            // No place update is passed on when the device had no known previous place.
            if (oldPlace != null)
                placeHelper.updateDevicePlace(oldPlace, device.getPlace());
        }
    }

    /**
     * The root call (isChild false) never adds the device itself, and an id with no stored device
     * ends the branch. Recursion continues only through devices not shown as selected in a non-set
     * group. A child is collected only if it is also not in uncheckedDevices, so it is not moved
     * twice.
     */
    private void addDeviceChildren(Integer id, boolean isChild) {
        //recursive search for children (also devices that were not displayed on the screen!)
        Device device = deviceDAO.find(id);
        if (device != null) {
            if (deviceNotVisible(device)) {
                if (isChild && deviceNotInUnchecked(device)) {
                    //add only not visible for user devices
                    invisibleSetDevices.add(device);
                }
                for (Integer childId : prsSetDAO.getChildrenIds(id)) {
                    addDeviceChildren(childId, true);
                }
            }
        }
    }

    /**
     * Only selected devices of non-set groups count as visible, so an added but unselected device
     * is treated as not visible.
     */
    private boolean deviceNotVisible(Device d) {
        //verify whether the device was visible for user (was included in checked or added to checked field)
        for (InventoryDeviceGroupWrapper deviceGroup : deviceGroups) {
            if (!deviceGroup.isSet()) {
                for (Device device : deviceGroup.getDevices()) {
                    if ((device.isSelected() && device.getLfdNr() == d.getLfdNr())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean deviceNotInUnchecked(Device d) {
        //verify whether the device is not included in the "unchecked" list
        for (Device device : uncheckedDevices) {
            if (device.getLfdNr() == d.getLfdNr()) {
                return false;
            }
        }
        return true;
    }

}
