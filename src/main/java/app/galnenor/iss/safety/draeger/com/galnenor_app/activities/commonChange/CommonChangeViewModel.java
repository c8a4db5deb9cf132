/*
 * Holds the state of a screen that edits several devices at once. It records per-module rights,
 * marks devices whose discard date has passed, and adds or strips a date-based discard prefix on
 * identifiers, barcodes and RFIDs as a discard date is entered or cleared. init must run first,
 * since every other method iterates the device list it stores. The discard state reaches observers
 * through a LiveData. Places found for the devices are collected once and later written back from
 * each device's current place.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.commonChange;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class CommonChangeViewModel extends ViewModel {

    private final MutableLiveData<Boolean> dysfunctionalLiveData;
    private final GalnenorApp app;
    /**
     * Both flags are only ever set to true, in init, so a single matching device is enough to
     * raise them for the whole selection.
     */
    private boolean oneOfDevicesHasRightOnlyForPlaceChange;
    private boolean oneOfDevicesHasNotRightForDiscard;
    private ArrayList<Device> devices;
    private final PlaceHelper placeHelper;
    private List<Place> placesForDevices;
    /**
     * True while prefixes added by addDiscardPrefixes are on the devices; tryRemoveDiscardPrefixes
     * strips only when it is set.
     */
    private boolean addedPrefixes;

    public CommonChangeViewModel(final GalnenorApp app, final PlaceHelper placeHelper) {
        this.dysfunctionalLiveData = new MutableLiveData<>();
        this.placesForDevices = new LinkedList<>();
        this.app = app;
        this.placeHelper = placeHelper;
    }

    /**
     * Keeps a reference to the given list, so later prefix changes land in the caller's Device
     * objects. A device whose module has PLACE_CHANGE but not CHANGE raises the place-only flag;
     * one lacking AUSMUSTERN raises the discard flag.
     */
    public void init(final ArrayList<Device> devices) {
        this.devices = devices;
        for (Device d : devices) {
            if (!app.getModuleRightsController().hasRightOnModulAndRight(d.getModulId(), ModuleRightEnum.CHANGE) && app.getModuleRightsController().hasRightOnModulAndRight(d.getModulId(), ModuleRightEnum.PLACE_CHANGE)) {
                oneOfDevicesHasRightOnlyForPlaceChange = true;
            }
            if (!app.getModuleRightsController().hasRightOnModulAndRight(d.getModulId(), ModuleRightEnum.AUSMUSTERN)) {
                oneOfDevicesHasNotRightForDiscard = true;
            }
        }
    }

    /**
     * A device is marked discarded when its stored discard date is non-empty and not after today;
     * null or empty dates leave it unchanged, and no device is reset to false. Running this before
     * checkDiscard keeps already discarded devices out of prefixing.
     */
    void checkAreDevicesDiscarded() {
        for (Device d : devices) {
            final String ausgemustAt = d.getAusgemust();
            if (ausgemustAt != null && !ausgemustAt.isEmpty() && DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(ausgemustAt))) {
                d.setDiscarded(true);
            }
        }
    }
    
    /**
     * When the date in rowSecond counts as reached, observers get true and fresh prefixes are
     * applied; otherwise observers get false and any prefixes this view model added are stripped
     * again.
     */
    public void checkDiscard(final EditRow rowFirst, final EditRow rowSecond) {
        if (checkIsDiscarded(rowFirst, rowSecond)) {
            notifyDysfunctional(true);
            addDiscardPrefixes(rowSecond);
        } else {
            notifyDysfunctional(false);
            tryRemoveDiscardPrefixes();
        }
    }

    /**
     * Both rows must have non-empty text, but only rowSecond's text is parsed as a date, and a
     * date of today or earlier gives true. An empty rowFirst gives false whatever rowSecond holds.
     */
    private boolean checkIsDiscarded(final EditRow rowFirst, final EditRow rowSecond) {
        if (rowFirst.getText() != null && !rowFirst.getText().isEmpty()) {
            if (rowSecond.getText() != null && !rowSecond.getText().isEmpty()) {
                return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(rowSecond.getText()));
            }
        }
        return false;
    }

    private void addDiscardPrefixes(final EditRow rowSecond) {
        // Removing first keeps repeated calls from stacking prefixes: a second date entry replaces
        // the earlier prefix instead of adding another in front of it.
        tryRemoveDiscardPrefixes();
        addedPrefixes = true;
        for (Device d : devices) {
            if (!d.isDiscarded()) {
                addDiscardPrefixToDevice(d, rowSecond);
            }
        }
    }

    /**
     * Each of the three fields gets the prefix only if its system switch is on and the field is
     * non-empty. The prefix is built from the configured template and the date text in rowSecond,
     * then placed in front of the existing value.
     */
    private void addDiscardPrefixToDevice(final Device d, final EditRow rowSecond) {
        if (app.getSystemInfo().getUseDiscardPrefixIdent()) {
            if (d.getGeraetenr() != null && !d.getGeraetenr().isEmpty()) {
                d.setGeraetenr(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), rowSecond.getText()) + d.getGeraetenr());
            }
        }
        if (app.getSystemInfo().getUseDiscardPrefixBarcode()) {
            if (d.getBarcode() != null && !d.getBarcode().isEmpty()) {
                d.setBarcode(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), rowSecond.getText()) + d.getBarcode());
            }
        }
        if (app.getSystemInfo().getUseDiscardPrefixRfid()) {
            if (d.getRFID() != null && !d.getRFID().isEmpty()) {
                d.setRFID(DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), rowSecond.getText()) + d.getRFID());
            }
        }
    }

    /**
     * Undoes addDiscardPrefixes for the same devices: already discarded ones are skipped here as
     * there, and each field is handled only under the same switch that allowed its prefix.
     */
    private void tryRemoveDiscardPrefixes() {
        if (addedPrefixes) {
            for (Device d : devices) {
                if (!d.isDiscarded()) {
                    if (app.getSystemInfo().getUseDiscardPrefixIdent()) d.setGeraetenr(getStringWithoutDiscardPrefix(d.getGeraetenr()));
                    if (app.getSystemInfo().getUseDiscardPrefixBarcode()) d.setBarcode(getStringWithoutDiscardPrefix(d.getBarcode()));
                    if (app.getSystemInfo().getUseDiscardPrefixRfid()) d.setRFID(getStringWithoutDiscardPrefix(d.getRFID()));
                }
            }
            addedPrefixes = false;
        }
    }

    /**
     * Returns null for null input. Otherwise the first match of the built pattern is removed. For
     * example, template A${YYYY}- becomes \QA\E\d{4}\Q-\E, so A1234-X9 turns into X9.
     */
    private String getStringWithoutDiscardPrefix(final String stringWithPrefix) {
        String transformedString = stringWithPrefix;
        if (transformedString != null) {
            final String discardPrefix = app.getSystemInfo().getDiscardPrefix();
            // Date placeholders become digit patterns, so the prefix of any date can be matched.
            // The rest of the prefix is matched literally.
            final String discardPrefixPlaceholdersChangedIntoExpressions = Pattern.quote(discardPrefix)
                    .replace("${YYYY}", "\\E\\d{4}\\Q")
                    .replace("${MM}", "\\E\\d{2}\\Q")
                    .replace("${DD}", "\\E\\d{2}\\Q");
            if (transformedString.length() > discardPrefix.length() && Objects.equals(discardPrefixPlaceholdersChangedIntoExpressions, "")) {
                if (transformedString.substring(0, discardPrefix.length()).equals(discardPrefix)) {
                    transformedString = transformedString.replace(discardPrefix, "");
                }
            } else if (!Objects.equals(discardPrefixPlaceholdersChangedIntoExpressions, "")) {
                transformedString = transformedString.replaceFirst(discardPrefixPlaceholdersChangedIntoExpressions, "");
            }
        }
        return transformedString;
    }

    private void notifyDysfunctional(final boolean dysfunctional) {
        // postValue hands the value to the main thread, so observers see it later, and of several
        // quick posts only the latest may arrive.
        dysfunctionalLiveData.postValue(dysfunctional);
    }

    /**
     * Writes each device's current place to every collected place whose device id equals that
     * device's LfdNr. Does nothing until checkDevicesArePlaces has found a place.
     */
    void updatePlaces() {
        if (!placesForDevices.isEmpty()) {
            for (Place place : placesForDevices) {
                for (Device device : devices) {
                    if (place.getDeviceId() == device.getLfdNr()) {
                        placeHelper.updateDevicePlace(place, device.getPlace());
                    }
                }
            }
        }
    }

    /**
     * Looks up a place for each device id and appends the hits. The list is never cleared, so a
     * second call appends the same places again. The seven rows are set up only when at least one
     * place was found.
     */
    void checkDevicesArePlaces(final StandortRow spinnerRow, final StandortRow eigentuemerRow, final StandortRow regionRow, final StandortRow orgEinheitRow, final StandortRow raumRow, final StandortRow stationRow, final StandortRow klinikRow) {
        for (Device device : devices) {
            Place place = placeHelper.searchPlaceByDevice(device.getId());
            if (place != null) {
                placesForDevices.add(place);
            }
        }
        if (!placesForDevices.isEmpty()) {
            spinnerRow.setComponentsForPlace(placeHelper, placesForDevices);
            eigentuemerRow.setComponentsForPlace(placeHelper, placesForDevices);
            regionRow.setComponentsForPlace(placeHelper, placesForDevices);
            orgEinheitRow.setComponentsForPlace(placeHelper, placesForDevices);
            raumRow.setComponentsForPlace(placeHelper, placesForDevices);
            stationRow.setComponentsForPlace(placeHelper, placesForDevices);
            klinikRow.setComponentsForPlace(placeHelper, placesForDevices);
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

    public ArrayList<Device> getDevices() {
        return devices;
    }

    /**
     * Tells the view model whether prefixes are on the devices, which decides whether the next
     * tryRemoveDiscardPrefixes strips anything.
     */
    public void setAddedPrefixes(final boolean addedPrefixes) {
        this.addedPrefixes = addedPrefixes;
    }
}
