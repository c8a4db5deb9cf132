/*
 * Backs the place screen: it loads a place with its devices (only those the user may read),
 * collects scanned or chosen devices into a selection list, and on save stores a new place barcode
 * and moves the selected devices to this place. init (or setActivity plus the place setters) must
 * run before the other methods, because they call back into the activity and use the loaded place.
 * Barcode lookups branch on the system version: from version 4 on, a scanned barcode is first
 * tried as a place that stands for a device. User feedback goes out through the toast and tone
 * LiveData fields, never directly.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PlaceViewModel extends ViewModel {
    /**
     * Posted with postValue, so observers see only the latest toast text if several are posted
     * before the main thread runs.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> playTones = new MutableLiveData<>();
    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final PlaceHelper placeHelper;
    private String placeBezeich;
    private PlaceActivity activity;
    private Place place;
    /**
     * Devices already on the place, reloaded after each save; a device in here cannot be selected
     * again.
     */
    private List<Device> devicesOnPlace = new ArrayList<>();
    /**
     * Devices picked for moving to this place, newest first; emptied after a successful
     * saveSelectedDevices.
     */
    private List<Device> selectedDevices = new ArrayList<>();
    /**
     * Barcode the place had when loaded or last saved, used by isDirty and save to detect a
     * change.
     */
    private String originBarcode;
    private boolean isPlaceVehicle;
    private int placeLevel;
    private int placeId;

    public PlaceViewModel(GalnenorApp app, DeviceDAO deviceDAO, PlaceHelper placeHelper) {
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.placeHelper = placeHelper;
    }

    public void init(Intent intent, PlaceActivity activity) {
        this.activity = activity;
        initPlace(intent);
    }


    private void initPlace(Intent intent) {
        // Level defaults to 1 and id to 0 when the extras are missing; a serialized Place under
        // "Object" overrides both.
        placeLevel = intent.getIntExtra("level", 1);
        placeId = intent.getIntExtra("_id", 0);
        if (intent.hasExtra("Object")) {
            Place place = IntentCompatEx.getSerializableExtra(intent, "Object", Place.class);
            placeLevel = place.getLevel();
            placeId = place.getLfdNr();
        }

        loadDevicesOnPlace(placeLevel, placeId);
        // Reads the field set by loadDevicesOnPlace, not the intent's object, so the barcode comes
        // from the stored place.
        originBarcode = place != null ? place.getIdBarcode() : null;
    }

    private void loadDevicesOnPlace(int placeLevel, int placeId) {
        // Places and devices are queried only for a level that PlaceActivity.PlaceLevel knows;
        // otherwise the earlier place and device list are kept.
        if (PlaceActivity.PlaceLevel.fromInteger(placeLevel) != null) {
            Place place = placeHelper.getPlaceById(placeId, placeLevel);
            // A failed lookup leaves the previous place in place rather than clearing it.
            if (place != null) {
                this.place = place;
            }
            devicesOnPlace = deviceDAO.searchByPlace(placeId, placeLevel);
        }
        placeBezeich = getFullPlaceBezeich(this.place);
        devicesOnPlace = filterDevicesByReadRight(devicesOnPlace);
    }

    /**
     * Recurses to the root first, so names run from outermost to innermost, e.g. a root "Hall"
     * with child "Shelf 3" gives "Hall, Shelf 3"; a null place gives "".
     */
    String getFullPlaceBezeich(Place place) {
        if (place == null) {
            return "";
        }
        if (place.getParentPlace() == null) {
            return place.getBezeich();
        } else {
            return getFullPlaceBezeich(place.getParentPlace()) + ", " + place.getBezeich();
        }
    }

    private List<Device> filterDevicesByReadRight(List<Device> devices) {
        List<Device> result = new ArrayList<>();
        RightsChecker rightsChecker = this.app.getRightsChecker();

        for (Device device : devices) {
            if (rightsChecker.hasRight(device.getModulId(), RightsEnums.ModuleRight.READ)) {
                result.add(device);
            }
        }

        return result;
    }

    /**
     * Selected devices are saved whatever happens to the barcode, even when it is not unique.
     */
    public void save(String barcode) {
        // The barcode is only checked and stored when it differs from the original.
        if (isDirty(barcode) && !barcode.equals(originBarcode)) {
            // Stored in upper case, the same case used for searching in findAndAddDevice.
            String upperBarcode = barcode.toUpperCase();
            if (isBarcodeUnique(upperBarcode)) {
                place.setIdBarcode(upperBarcode);

                placeHelper.insertOrUpdatePlace(place, false);
                notifyToastMessage(activity.getString(R.string.place_update_successful));
                originBarcode = barcode;
            } else {
                notifyToastMessage(activity.getString(R.string.barcode_not_unique_toast));
            }
        }
        saveSelectedDevices();
    }

    /**
     * Stamps each selected device with this place, the current date and time and the logged-in
     * user, writes it, and if it stands for a place moves that place under this one too; then
     * reloads the list so the moved devices show as on the place.
     */
    private void saveSelectedDevices() {
        if (!selectedDevices.isEmpty()) {
            for (Device device : selectedDevices) {
                device.setPlace(place);
                device.setModiD(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                device.setModiZ(new SimpleDateFormat("HH:mm:ss").format(new Date()));
                device.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());

                deviceDAO.update(device);

                if (device.getRepresentingPlace() != null) {
                    placeHelper.updateDevicePlace(device.getRepresentingPlace(), place);
                }
            }

            selectedDevices.clear();
            activity.getSelectedDeviceOnPlaceAdapter().notifyDataSetChanged();
            loadDevicesOnPlace(placeLevel, placeId);
            activity.getDeviceOnPlaceAdapter().setData(devicesOnPlace);
            notifyToastMessage(activity.getString(R.string.place_update_successful));
        }
    }

    /**
     * Uses &= instead of &&, so all seven location tables are queried even after a clash; true
     * only if no table already holds the barcode.
     */
    private boolean isBarcodeUnique(String barcode) {
        boolean result = true;

        UniqueColumnValueGenerator columnValueGenerator = this.app.getColumnValueGenerator();
        result &= columnValueGenerator.isUnique("BM_STO1", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO2", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO3", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO4", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO5", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO6", "ID_BARCODE", barcode);
        result &= columnValueGenerator.isUnique("BM_STO7", "ID_BARCODE", barcode);

        return result;
    }

    /**
     * True when the barcode differs from the original or any device is selected. A null original
     * counts as "", so an empty barcode with no selection is not dirty. A null barcode throws
     * here.
     */
    public boolean isDirty(String barcode) {
        if (originBarcode == null) {
            this.originBarcode = "";
        }

        List<Boolean> attributes = new ArrayList<>(
                Arrays.asList(
                        !barcode.equals(originBarcode),
                        !selectedDevices.isEmpty()
                )
        );

        for (Boolean currentAttr : attributes) {
            if (Boolean.TRUE.equals(currentAttr)) {
                return true;
            }
        }

        return false;
    }


    /**
     * @param barcode search for device with given barcode below app version 4,
     *                or location with given barcode on version 4 or later
     */
    void findAndAddDevice(String barcode, Searcher searcher) {
        if (this.app.getSystemInfo().getVersion() >= 4) {
            addDeviceByPlace(barcode, searcher);
        } else {
            tryAddDevice(barcode, true, searcher);
        }
    }

    /**
     * Any one of READ, CHANGE or PLACE_CHANGE is enough. A refusal also posts a toast and a FAIL
     * tone, so each call on a refused device notifies again.
     */
    protected boolean hasRight(Device foundDevice) {
        boolean result = false;

        RightsChecker rightsChecker = this.app.getRightsChecker();

        if (rightsChecker.hasRight(foundDevice.getModulId(), RightsEnums.ModuleRight.READ)
                || rightsChecker.hasRight(foundDevice.getModulId(), RightsEnums.ModuleRight.CHANGE)
                || rightsChecker.hasRight(foundDevice.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE)) {
            result = true;
        }

        if (!result) {
            notifyToastMessage(activity.getString(R.string.no_permission_to_read_device));
            notifyTones(Tones.FAIL);
        }

        return result;
    }

    /**
     * Falls back to a device search, not a direct add, when no place matches, the place has no
     * device id (0), the device is missing or the user lacks rights.
     */
    private void addDeviceByPlace(final String barcode, Searcher searcher) {
        Place place = searcher.searchPlace(barcode.toUpperCase());

        if (place == null || place.getDeviceId() == 0) {
            tryAddDevice(barcode, false, searcher);
        } else {
            Device device = deviceDAO.find(place.getDeviceId());
            if (device == null || !hasRight(device)) {
                tryAddDevice(barcode, false, searcher);
            } else {
                device.setRepresentingPlace(place);

                addDeviceByBarcodeComaprision(place, device);
            }
        }
    }

    /**
     * When the place carries the device's own barcode the activity asks the user; otherwise every
     * device of the place is added, each checked by addInternDevice.
     */
    private void addDeviceByBarcodeComaprision(Place place, Device device) {
        if (hasSameBarcode(place, device)) {
            activity.askForAddLocationDevices(device, place);
        } else {
            addDevicesForPlace(place);
        }
    }

    void addDevicesForPlace(Place place) {
        List<Device> devices = placeHelper.getDevicesForPlace(place);
        if (devices != null) {
            for (Device currentDevice : devices) {
                addInternDevice(currentDevice);
            }
        }
    }

    /**
     * A device without a barcode never matches.
     */
    private boolean hasSameBarcode(Place place, Device device) {
        if (device.getBarcode() != null) {
            return device.getBarcode().equals(place.getIdBarcode());
        }

        return false;
    }

    private void tryAddDevice(final String barcode, final boolean addDirectly, Searcher searcher) {
        // The callback handles a device the searcher delivers itself, separately from the return
        // value below.
        Device device = searcher.searchDevice(barcode.toUpperCase(), false, false, foundDevice -> {
            if (hasRight(foundDevice)) {
                if (addDirectly) {
                    addInternDevice(foundDevice);
                } else {
                    tryAddDevicesInLocation(foundDevice);
                }
            }
        });

        if (device != null && hasRight(device)) {
            if (addDirectly) {
                addInternDevice(device);
            } else {
                tryAddDevicesInLocation(device);
            }
        } else if (device == null && !searcher.isMultipleDevicesDialogShowing()) {
            notifyToastMessage(activity.getString(R.string.device_barcode_not_found_toast));
            notifyTones(Tones.FAIL);
        }
    }

    /**
     * Same version split as findAndAddDevice, for a device that is already known.
     */
    void addDevice(Device device) {
        if (this.app.getSystemInfo().getVersion() >= 4) {
            tryAddDevicesInLocation(device);
        } else {
            addInternDevice(device);
        }
    }

    /**
     * A device that has its own place triggers the activity's question; one without goes straight
     * into the selection.
     */
    private void tryAddDevicesInLocation(Device device) {
        Place place = placeHelper.searchPlaceByDevice(device.getLfdNr());

        if (place == null) {
            addInternDevice(device);
        } else {
            device.setRepresentingPlace(place);
            activity.askForAddLocationDevices(device, place);
        }
    }

    /**
     * Checks run in order: not already selected or on the place (by Device.equals), some right,
     * placeHelper allows the device here, and its current place may change. Each failure posts its
     * own toast and a FAIL tone; success puts the device first and plays OK.
     */
    void addInternDevice(Device device) {
        if (!selectedDevices.contains(device) && !devicesOnPlace.contains(device)) {
            if (hasAtLeasOneNeededRight(device)) {
                if (placeHelper.canAddDeviceToPlace(device, place)) {
                    if (canAddDevice(device)) {
                        selectedDevices.add(0, device);
                        activity.getSelectedDeviceOnPlaceAdapter().notifyDataSetChanged();
                        notifyTones(Tones.OK);
                    } else {
                        notifyToastMessage(activity.getString(R.string.change_location_not_allowed));
                        notifyTones(Tones.FAIL);
                    }
                } else {
                    notifyToastMessage(activity.getString(R.string.cannot_add_device_to_list));
                    notifyTones(Tones.FAIL);
                }
            } else {
                notifyToastMessage(activity.getString(R.string.no_permission_to_read_device));
                notifyTones(Tones.FAIL);
            }
        } else {
            notifyToastMessage(activity.getString(R.string.device_already_selected_toast));
            notifyTones(Tones.FAIL);
        }
    }

    private boolean hasAtLeasOneNeededRight(Device device) {
        return (this.app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.CHANGE)
                || this.app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE)
                || this.app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.READ));
    }

    /**
     * A device with no current place can always be added. A found place is cached on the device so
     * later calls skip the search.
     */
    private boolean canAddDevice(Device device) {
        Place devicePlace = getDevicePlace(device);
        if (devicePlace == null) {
            return true;
        }
        device.setRepresentingPlace(devicePlace);
        return placeHelper.canChangePlace(devicePlace, place);
    }

    private Place getDevicePlace(Device device) {
        if (device.getRepresentingPlace() != null) {
            return device.getRepresentingPlace();
        } else {
            return placeHelper.searchPlaceByDevice(device.getLfdNr());
        }
    }

    public void loadOnResume() {
        loadDevicesOnPlace(placeLevel, placeId);
    }

    /**
     * Walks up the parent chain and sets isPlaceVehicle once a place is tied to an existing device
     * and the user holds the general CHANGE right. It never sets the flag back to false.
     */
    void checkPlaceIsDeviceAndHasRights(Place place) {
        if (place.getDeviceId() != 0 && deviceDAO.find(place.getDeviceId()) != null
                && this.app.getRightsChecker().hasRight(RightsEnums.ModuleRight.CHANGE)) {
            isPlaceVehicle = true;
        } else {
            Place parentPlace = place.getParentPlace();
            if (parentPlace != null) {
                checkPlaceIsDeviceAndHasRights(parentPlace);
            }
        }
    }

    /**
     * Needs a loaded place; looks up the device by that place's device id.
     */
    public Device findVehicle() {
        return deviceDAO.find(place.getDeviceId());
    }

    private void notifyToastMessage(String message) {
        this.toastMessage.postValue(message);
    }

    private void notifyTones(Tones tones) {
        this.playTones.postValue(tones);
    }

    /**
     * Full name from getFullPlaceBezeich, refreshed on each device reload.
     */
    public String getPlaceBezeich() {
        return placeBezeich;
    }

    public MutableLiveData<String> getToastMessage() {
        return this.toastMessage;
    }

    public MutableLiveData<Tones> getPlayTones() {
        return this.playTones;
    }

    public Place getPlace() {
        return place;
    }

    public void setOriginBarcode(String originBarcode) {
        this.originBarcode = originBarcode;
    }

    public List<Device> getDevicesOnPlace() {
        return devicesOnPlace;
    }

    public List<Device> getSelectedDevices() {
        return selectedDevices;
    }

    public boolean isPlaceVehicle() {
        return isPlaceVehicle;
    }


    public void setPlaceLevel(int placeLevel) {
        this.placeLevel = placeLevel;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setSelectedDevices(List<Device> selectedDevices) {
        this.selectedDevices = selectedDevices;
    }

    public int getPlaceLevel() {
        return placeLevel;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setActivity(PlaceActivity activity) {
        this.activity = activity;
    }

}
