/*
 * Holds the state of a bulk edit over several devices: init keeps the device list and sets two
 * permission flags from the rights checker, checkAreDevicesDiscarded marks devices whose stored
 * discard date has passed, and checkDiscard reacts to an entered discard date by posting a
 * dysfunctional flag and adding or stripping date-based prefixes on identifiers, barcodes and
 * RFIDs. The addedPrefixes flag links adding and removing, so old prefixes are stripped before new
 * ones are added. checkDevicesArePlaces collects each device's place and hands the list to the
 * location rows; updatePlaces later writes the devices' places back through the PlaceHelper.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class CommonChangeViewModel extends ViewModel {
    private final GalnenorApp app;
    private final PlaceHelper placeHelper;
    /**
     * Tells observers whether the entered discard date makes the devices dysfunctional; it is read
     * through getDysfunctionalLiveData.
     */
    private final MutableLiveData<Boolean> dysfunctionalLiveData = new MutableLiveData<>();

    /**
     * Only init sets these flags, and it only ever sets them to true, so one device lacking the
     * right is enough.
     */
    private boolean oneOfDevicesHasRightOnlyForPlaceChange;
    private boolean oneOfDevicesHasNotRightForDiscard;
    /**
     * True while non-discarded devices carry prefixes from addDiscardPrefixes;
     * tryRemoveDiscardPrefixes strips prefixes only when it is set.
     */
    private boolean addedPrefixes;

    private List<Device> devices;
    /**
     * Filled by checkDevicesArePlaces and read by updatePlaces; it is never cleared, so repeated
     * calls append further entries.
     */
    private final List<Place> placesForDevices = new LinkedList<>();

    public CommonChangeViewModel(GalnenorApp application, PlaceHelper ph) {
        app = application;
        placeHelper = ph;
    }

    /**
     * Must run before the methods that iterate devices, which would otherwise meet a null list;
     * the list is kept by reference, so prefix edits change the caller's Device objects.
     */
    public void init(List<Device> deviceList) {
        devices = deviceList;

        for(Device device : deviceList) {
            // The place-only flag is set when the module grants PLACE_CHANGE but not CHANGE.
            if (!app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.CHANGE) &&
                    app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE)) {
                oneOfDevicesHasRightOnlyForPlaceChange = true;
            }

            if (!app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.AUSMUSTERN)) {
                oneOfDevicesHasNotRightForDiscard = true;
            }
        }
    }

    // Marks devices whose discard date is today or already past
    void checkAreDevicesDiscarded() {
        for (Device device : devices) {
            String ausgemust = device.getAusgemust();

            // Missing or empty dates are skipped, and a device already marked stays marked because
            // the flag is never cleared here.
            if (ausgemust != null && !ausgemust.isEmpty()) {
                boolean isDeviceDiscarded = DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ausgemust));
                if (isDeviceDiscarded) {
                    device.setDiscarded(true);
                }
            }
        }
    }


    /**
     * Rechecks on each call, so moving the entered date from the past to the future posts false
     * and undoes the prefixes added earlier.
     */
    public void checkDiscard(EditRow editRow, EditRow editText) {
        boolean isDiscarded = checkIsDiscarded(editRow, editText);
        if(isDiscarded) {
            notifyDysfunctional(true);
            addDiscardPrefixes(editText);
        } else {
            notifyDysfunctional(false);
            tryRemoveDiscardPrefixes();
        }
    }

    private boolean checkIsDiscarded(EditRow editRow, EditRow editText) {
        // Both rows need text, but only editText's date is evaluated; editRow merely has to be
        // filled.
        boolean editsNotNullAndNotEmpty = editRow.getText()!=null && !editRow.getText().isEmpty()
                && editText.getText()!=null && !editText.getText().isEmpty();

        if(editsNotNullAndNotEmpty) {
            return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(editText.getText()));
        }
        return false;
    }

    private void addDiscardPrefixes(EditRow editText) {
        // Stripping first keeps repeated calls from stacking a second prefix on identifiers that
        // already have one.
        tryRemoveDiscardPrefixes();
        addedPrefixes = true;
        for (Device device : devices) {
            // Devices already discarded are skipped here and in tryRemoveDiscardPrefixes, so their
            // identifiers are never changed.
            if(!device.isDiscarded()) {
                addDiscardPrefixToDevice(device, editText);
            }
        }
    }

    private void addDiscardPrefixToDevice(Device device, EditRow editText) {
        // Each identifier is prefixed only when its system switch is Boolean.TRUE, with null
        // counting as off, and its value is non-empty; all three use the same configured prefix
        // and entered date through DateConverter.decodePrefixDate.
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixIdent()) &&
                device.getGeraetenr()!=null && !device.getGeraetenr().isEmpty()) {
            device.setGeraetenr(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(),
                    editText.getText()) + device.getGeraetenr());
        }
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixBarcode()) &&
                device.getBarcode()!=null && !device.getBarcode().isEmpty()) {
            device.setBarcode(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(),
                    editText.getText()) + device.getBarcode());
        }
        if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixRfid()) &&
                device.getRFID()!=null && !device.getRFID().isEmpty()) {
            device.setRFID(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(),
                    editText.getText()) + device.getRFID());
        }
    }

    private void tryRemoveDiscardPrefixes() {
        if(addedPrefixes) {
            for (Device device : devices) {
                if(!device.isDiscarded()) {
                    // Unlike adding, removal does not check for empty values;
                    // getStringWithoutDiscardPrefix returns null input unchanged.
                    if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixIdent())) {
                        device.setGeraetenr(getStringWithoutDiscardPrefix(device.getGeraetenr()));
                    }
                    if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixBarcode())) {
                        device.setBarcode(getStringWithoutDiscardPrefix(device.getBarcode()));
                    }
                    if (Boolean.TRUE.equals(app.getSystemInfo().getUseDiscardPrefixRfid())) {
                        device.setRFID(getStringWithoutDiscardPrefix(device.getRFID()));
                    }
                }
            }
            // Reset so that later calls do nothing until prefixes are added again.
            addedPrefixes=false;
        }
    }

    private String getStringWithoutDiscardPrefix(String value) {
        if(value!=null) {
            String prefix = app.getSystemInfo().getDiscardPrefix();
            // Date placeholders become digit patterns; the rest of the prefix is matched literally
            // at the start. For example, "A${MM}-" becomes "A\d{2}-", so "A07-X12" turns into "X12".
            String regexPrefix = prefix.replace("${YYYY}", "\\d{4}")
                    .replace("${MM}", "\\d{2}")
                    .replace("${DD}", "\\d{2}");

            // regexPrefix only picks the branch; the pattern below is rebuilt from Pattern.quote,
            // which wraps the prefix in \Q...\E, and each placeholder becomes \E...\Q around its
            // digit pattern so that only the placeholders act as regex and characters such as dots
            // stay literal.
            if (value.length() > prefix.length() && Objects.equals(regexPrefix, "")) {
                if (value.substring(0, prefix.length()).equals(prefix)) {
                    value = value.replace(prefix, "");
                }
            } else if (!Objects.equals(regexPrefix, "")) {
                // replaceFirst removes only a match at the start of the value.
                value = value.replaceFirst("^" + Pattern.quote(prefix)
                        .replace("${YYYY}", "\\E\\d{4}\\Q")
                        .replace("${MM}", "\\E\\d{2}\\Q")
                        .replace("${DD}", "\\E\\d{2}\\Q"), "");
            }
        }
        // Returns null for null input, and the value unchanged when its start does not match the
        // prefix.
        return value;
    }

    private void notifyDysfunctional(boolean bool) {
        // postValue can be called off the main thread; observers get the value later on the main
        // thread, and of several quick posts only the last may be delivered.
        dysfunctionalLiveData.postValue(bool);
    }

    /**
     * Works only after checkDevicesArePlaces has filled placesForDevices; each stored place is
     * matched to devices by comparing its device id with the running number and is updated with
     * that device's current place.
     */
    void updatePlaces() {
        if(!placesForDevices.isEmpty()) {
            for (Place place : placesForDevices) {
                for (Device device : devices) {
                    if (place.getDeviceId() == device.getLfdNr()) {
                        placeHelper.updateDevicePlace(place, device.getPlace());
                    }
                }
            }
        }
    }

    void checkDevicesArePlaces(
            StandortRow standort1,
            StandortRow standort2,
            StandortRow standort3,
            StandortRow standort4,
            StandortRow standort5,
            StandortRow standort6,
            StandortRow standort7) {
        for (Device device : devices) {
            // Devices without a place get null and are left out, so the list can be shorter than
            // the device list.
            Place place = placeHelper.searchPlaceByDevice(device.getLfdNr());

            if(place!=null) {
                placesForDevices.add(place);
            }
        }

        // The seven rows are configured only when at least one place was found; otherwise they are
        // left untouched.
        if (!placesForDevices.isEmpty()) {
            standort1.setComponentsForPlace(placeHelper, placesForDevices);
            standort2.setComponentsForPlace(placeHelper, placesForDevices);
            standort3.setComponentsForPlace(placeHelper, placesForDevices);
            standort4.setComponentsForPlace(placeHelper, placesForDevices);
            standort5.setComponentsForPlace(placeHelper, placesForDevices);
            standort6.setComponentsForPlace(placeHelper, placesForDevices);
            standort7.setComponentsForPlace(placeHelper, placesForDevices);
        }
    }

    public MutableLiveData<Boolean> getDysfunctionalLiveData() {
        return dysfunctionalLiveData;
    }

    public boolean isOneOfDevicesHasRightOnlyForPlaceChange() {
        return oneOfDevicesHasRightOnlyForPlaceChange;
    }

    public boolean isOneOfDevicesHasNotRightForDiscard() {
        return oneOfDevicesHasNotRightForDiscard;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /**
     * Lets the caller mark prefixes as present, so the next tryRemoveDiscardPrefixes strips them
     * from the non-discarded devices.
     */
    public void setAddedPrefixes(boolean addedPrefixes) {
        this.addedPrefixes = addedPrefixes;
    }
}
