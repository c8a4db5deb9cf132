/*
 * Drives the operation screen: it loads event menu options and either restores the last stored
 * operation record or takes a new one from the launching Intent. It also builds new records from
 * form input and checks that required fields are filled. The static lists hold the people, details
 * and devices picked for the current operation. They are shared by every instance and by other
 * classes such as OperationRuckgabeViewModel, and they last until clearStaticArrays or
 * clearFinalStaticArrays is called. destroyIfNotSaved throws away the operation data and these
 * lists only when no operation record has been stored.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EaDbDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentDetails;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * View model class of operation screen with common static arrays among all operation
 * fragments of current operation.
 */
public class OperationViewModel extends ViewModel {
    /**
     * Static, so this state outlives any single ViewModel instance and must be cleared by hand.
     */
    public static final List<EquipmentPerson> selectedPersons = new ArrayList<>();
    public static final List<EquipmentDetails> details = new ArrayList<>();
    public static final List<Equipment> equipmentList = new ArrayList<>();
    /**
     * The final lists are what OperationRuckgabeViewModel reads when saving a return.
     */
    public static final List<EquipmentPerson> finalPersonList = new ArrayList<>();
    public static final List<EquipmentDetails> finalDetailsList = new ArrayList<>();
    public static final List<Equipment> finalDeviceList = new ArrayList<>();
    private final GalnenorApp app;
    private final EaDbDAO eaDbDAO;
    private final MenuOptionDAO menuOptionDAO;
    private final MutableLiveData<EaDb> existingEaDbLiveData = new MutableLiveData<>();
    private final MutableLiveData<EaDb> eaDbLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<MenuOption>> menuOptionsLiveData = new MutableLiveData<>();

    public OperationViewModel(GalnenorApp application, EaDbDAO eaDbDAO, MenuOptionDAO menuOptionDAO) {
        super();
        this.app = application;
        this.eaDbDAO = eaDbDAO;
        this.menuOptionDAO = menuOptionDAO;
    }

    public void init(Intent intent) {
        menuOptionsLiveData.postValue(menuOptionDAO.findAllEventOption());
        checkIfExists(intent);
    }

    /**
     * Exactly one of the two LiveData objects gets a value per call. If any record is stored, the
     * last one returned by findAll is posted as existing. Otherwise the Intent's "eaDb" extra is
     * posted, which may be null.
     */
    private void checkIfExists(Intent intent) {
        List<EaDb> eaDbs = eaDbDAO.findAll();
        if (!eaDbs.isEmpty()) {
            this.existingEaDbLiveData.postValue(eaDbs.get(eaDbs.size()-1));
        } else {
            this.eaDbLiveData.postValue(IntentCompatEx.getSerializableExtra(intent, "eaDb", EaDb.class));
        }
    }

    public EaDb createEaDb(String pickedDate, Date startDate, String startTime, String amount, String depository, String street, String postalCode, String houseNumber, String city) {
        // The record is only built here, not inserted. Its number is the current maximum plus one.
        int ea_db_LfdNr = app.getColumnValueGenerator().getMaxLfdNr("EA_DB");
        EaDb ea_db = new EaDb();
        ea_db.setLfdNr(ea_db_LfdNr + 1);
        ea_db.setEvent(pickedDate);
        ea_db.setDate(DateConverter.getDbFormattedDate(startDate));
        ea_db.setTime(startTime);
        // Integer.parseInt throws NumberFormatException when amount is not a whole number, so
        // areMandatoryFieldsFilled alone does not protect this call.
        ea_db.setYear(Integer.parseInt(amount));
        ea_db.setNumber(depository);
        ea_db.setStreet(street);
        ea_db.setCity(city);
        ea_db.setHouseNr(houseNumber);
        ea_db.setZipCode(postalCode);
        return ea_db;
    }

    public boolean areMandatoryFieldsFilled(MenuOption menuOption, String startDate, String startTime, String amount, String depository) {
        // amount and depository must not be null, or isEmpty throws.
        return menuOption != null && isDateTimeNotEmpty(startDate, startTime) && !amount.isEmpty() && !depository.isEmpty();
    }

    private boolean isDateTimeNotEmpty(String startDate, String startTime) {
        // Rejects null, empty, and the literal text "null", which can appear when a null value has
        // been turned into a string.
        return startDate != null && startTime != null &&
                !Objects.equals(startDate, "null") && !startDate.isEmpty() &&
                !Objects.equals(startTime, "null") && !startTime.isEmpty();
    }

    public MutableLiveData<EaDb> getExistingEaDbLiveData() {
        return existingEaDbLiveData;
    }

    public MutableLiveData<EaDb> getEaDbLiveData() {
        return eaDbLiveData;
    }

    public MutableLiveData<List<MenuOption>> getMenuOptionsLiveData() {
        return menuOptionsLiveData;
    }

    /**
     * Stored records count as saved. With at least one record, neither the database nor the static
     * lists are touched.
     */
    public void destroyIfNotSaved() {
        List<EaDb> eaDbs = eaDbDAO.findAll();
        if (eaDbs.isEmpty()) {
            app.getSqLiteHelper().deleteAllOperation();
            clearStaticArrays();
        }
    }

    public boolean eaDbExists() {
        List<EaDb> eaDbs = eaDbDAO.findAll();
        // Also true when no record is stored but persons have already been picked in memory.
        return !eaDbs.isEmpty() || !selectedPersons.isEmpty();
    }

    public static void clearStaticArrays() {
        selectedPersons.clear();
        details.clear();
        equipmentList.clear();
        clearFinalStaticArrays();
    }

    /**
     * Clears only the final lists and leaves the working selections intact.
     */
    public static void clearFinalStaticArrays() {
        finalPersonList.clear();
        finalDetailsList.clear();
        finalDeviceList.clear();
    }

}
