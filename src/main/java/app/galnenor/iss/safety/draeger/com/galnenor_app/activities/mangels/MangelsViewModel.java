/*
 * Holds the search logic for the mangel screen and publishes results through four LiveData values:
 * the mangel list, a toast text, a tone and a mangel to open. processBarcode tries the input in
 * this order: as a device barcode (a device tied to a place shows that place's mangels instead),
 * as a mangel number inside the list already shown, and then against other mangel fields. Empty
 * input reloads the full list. Every value is set with postValue, so observers receive it later on
 * the main thread. init must run before any search, because not-found messages read baseContext.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.mangels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.widget.CheckBox;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;
import java.util.Objects;

public class MangelsViewModel extends ViewModel {
    private final MangelDAO mangelDAO;
    private final DeviceDAO deviceDAO;
    private final PlaceHelper placeHelper;
    private final User loggedUser;
    private Context baseContext;
    private final MutableLiveData<List<Mangel>> mangels = new MutableLiveData<>();
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Tones> playerTones = new MutableLiveData<>();
    private final MutableLiveData<Mangel> mangelForRedirect = new MutableLiveData<>();

    /**
     * Set by checkDeviceIsPlace. True means the place's mangels were already posted and the search
     * by device is skipped.
     */
    private boolean isVehicle;

    public MangelsViewModel(MangelDAO mangelDAO, DeviceDAO deviceDAO, PlaceHelper placeHelper, User loggedUser) {
        this.mangelDAO = mangelDAO;
        this.deviceDAO = deviceDAO;
        this.placeHelper = placeHelper;
        this.loggedUser = loggedUser;
    }

    public void init(Context baseContext, CheckBox checkBox) {
        this.baseContext = baseContext;
        initMangels(checkBox);
    }

    public void initMangels(CheckBox checkBox) {
        List<Mangel> initialMangels = mangelDAO.findByPersonOrOrganisation(loggedUser, checkBox.isChecked());
        notifyMangels(initialMangels);
    }

    void processBarcode(String barcode, CheckBox checkBox) {
        // Empty input skips every lookup and reloads the same list that init and updateMangels
        // show.
        if (!barcode.isEmpty()) {
            Device device = (Device) tryToFind(deviceDAO, barcode);
            if (device == null) {
                // Examples: "12345" gives 12345 and is looked up as a mangel number. "AB12" gives
                // -1 and goes to the other fields. "-1" and an over-long digit string also give
                // -1, so they are searched by other fields too.
                int mangelNr = isNumber(barcode);
                if (mangelNr != -1) {
                    // Looks only in the list currently held in mangels, not in the DAO, so a
                    // number missing from that list ends in not found.
                    if (!tryFindRedirectMangel(barcode)) {
                        notFound(barcode);
                    }
                } else {
                    tryFindMangelsByOtherFields(barcode, checkBox);
                }
            } else {
                tryFindMangelsByDevice(barcode, checkBox, device);
            }
        } else {
            List<Mangel> mangels = mangelDAO.findByPersonOrOrganisation(loggedUser, checkBox.isChecked());
            notifyMangels(mangels);
        }
    }

    private void tryFindMangelsByOtherFields(String barcode, CheckBox checkBox) {
        List<Mangel> mangels = mangelDAO.findByOtherFields(barcode, loggedUser, checkBox.isChecked());
        if (!mangels.isEmpty()) {
            notifyMangels(mangels);
        } else {
            // Nothing found
            notFound(barcode);
        }
    }

    private void tryFindMangelsByDevice(String barcode, CheckBox checkBox, Device device) {
        checkDeviceIsPlace(device, checkBox);
        // When the device was a place, checkDeviceIsPlace has already posted the list, so nothing
        // more is done here.
        if (!isVehicle) {
            List<Mangel> mangels = mangelDAO.findByDevice(device.getLfdNr(), loggedUser, checkBox.isChecked());
            if (!mangels.isEmpty()) {
                notifyMangels(mangels);
            } else {
                // Nothing found
                notFound(barcode);
            }
        }
    }

    private boolean tryFindRedirectMangel(String barcode) {
        // The first mangel whose number equals the input string is posted for opening, and the
        // method stops there.
        for (Mangel mangel : mangels.getValue()) {
            if (mangel.getMangelNumber() != null) {
                if (Objects.equals(mangel.getMangelNumber(), barcode)) {
                    mangelForRedirect.postValue(mangel);
                    return true;
                }
            }
        }
        return false;
    }

    private void notFound(String barcode) {
        notifyToastMessage(baseContext.getString(R.string.search_data_not_found, barcode));
        notifyPlayerTones(Tones.FAIL);
    }

    /**
     * Checks if string contains only a number
     *
     * @param string - input string
     * @return integer if string contains only a number, if not then -1
     */
    public int isNumber(String string) {
        // The pattern accepts a leading minus, so "-5" returns -5, which callers treat as a number
        // because only -1 means "not a number".
        if (string.matches("-?\\d+")) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // Too many digits for an int
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Method to search an object by its barcode.
     *
     * @param dao       - DAO to search in
     * @param condition - Search condition
     * @return Found Object. If no match has been found, then {@code null} is returned
     */
    private SearchableObjectInSearcher tryToFind(AbstractDAO<?> dao, String condition) {
        // The DAO result is cast to SearchableObjectInSearcher; null means no barcode matched.
        SearchableObjectInSearcher object = (SearchableObjectInSearcher) dao.findByBarcode(condition);
        if (object != null) return object;
        return null;
    }

    void checkDeviceIsPlace(Device device, CheckBox checkBox) {
        // If the device's lfdNr belongs to a place, the list is made of the mangels that match the
        // device's geraetenr plus those of every sub place, added to the same list the DAO
        // returned.
        Place place = placeHelper.searchPlaceByDevice(device.getLfdNr());
        if (place != null) {
            List<Place> subPlaces = placeHelper.getAllSubPlaces(place);
            List<Mangel> mangels = mangelDAO.findByOtherFields(device.getGeraetenr(), loggedUser, checkBox.isChecked());
            for (int i = 0; i < subPlaces.size(); i++) {
                mangels.addAll(mangelDAO.findBySubstandorts(subPlaces.get(i), loggedUser, checkBox.isChecked()));
            }
            notifyMangels(mangels);
            isVehicle = true;
        } else {
            isVehicle = false;
        }
    }

    public void handleScan(String barcode, CheckBox checkBox) {
        // A found device posts its list even when the list is empty, with no not-found message.
        // There is no place check and no mangel-number lookup here.
        Device device = deviceDAO.findByBarcode(barcode);
        if (device != null) {
            List<Mangel> availableMangels = mangelDAO.findByDevice(device.getLfdNr(), loggedUser, checkBox.isChecked());
            notifyMangels(availableMangels);
        } else {
            notifyToastMessage(baseContext.getString(R.string.search_data_not_found, barcode));
            notifyPlayerTones(Tones.FAIL);
        }
    }

    public void updateMangels(boolean isChecked) {
        List<Mangel> availableMangels = mangelDAO.findByPersonOrOrganisation(loggedUser, isChecked);
        notifyMangels(availableMangels);
    }

    private void notifyMangels(List<Mangel> mangelList) {
        // postValue works from any thread. If it is called several times before the main thread
        // runs, observers receive only the last value.
        mangels.postValue(mangelList);
    }

    private void notifyToastMessage(String message) {
        toastMessage.postValue(message);
    }

    private void notifyPlayerTones(Tones tones) {
        playerTones.postValue(tones);
    }

    public MutableLiveData<List<Mangel>> getMangels() {
        return mangels;
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<Tones> getPlayerTones() {
        return playerTones;
    }

    public MutableLiveData<Mangel> getMangelForRedirect() {
        return mangelForRedirect;
    }

    public boolean isVehicle() {
        return isVehicle;
    }
}
