/*
 * Builds the person and equipment-detail entries of one operation and saves them. init reads the
 * operation from the intent and loads both option lists; checkIfExists then loads stored entries
 * into OperationViewModel's static lists. addNewPerson appends a new entry or overwrites the one
 * at personIndex, and save writes everything out. Persons and details sit in two parallel static
 * lists that share an index: the person at index i belongs to the detail at index i. Other screens
 * also read and clear these lists.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentDetailsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentPersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentDetails;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.OperationUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.List;
import java.util.Objects;

public class OperationPersonViewModel extends ViewModel {

    // current operation and the entry being edited
    private EaDb eaDb;
    /**
     * Non-null only while an existing entry is being edited; addNewPerson creates a new one when
     * it is null and resets it to null afterwards.
     */
    private EquipmentPerson person;
    private EquipmentDetails detail;

    // dependencies and init from database
    private GalnenorApp app;
    private PersonDAO personDAO;
    private MenuOptionDAO menuOptionDAO;
    private EquipmentPersonDAO equipmentPersonDAO;
    private EquipmentDetailsDAO equipmentDetailsDAO;
    private OperationUtils operationUtils;
    private UniqueColumnValueGenerator columnValueGenerator;

    // selection state and option lists
    private Person selectedPerson;
    /**
     * Qualification options, with an empty option at index 0.
     */
    private List<MenuOption> menuOptionList;
    private List<MenuOption> protectionOptionList;
    /**
     * Position of the edited entry in both static lists; initPerson and the edit branch of
     * addNewPerson read it.
     */
    private int personIndex;
    private MenuOption selectedProtection;
    private MenuOption selectedQualification;

    // constructor production
    public OperationPersonViewModel(GalnenorApp app) {
        this.app = app;
        personDAO = new PersonDAO(app);
        menuOptionDAO = new MenuOptionDAO(app);
        equipmentPersonDAO = new EquipmentPersonDAO(app);
        equipmentDetailsDAO = new EquipmentDetailsDAO(app);
        operationUtils = new OperationUtils(app);
        this.columnValueGenerator = app.getColumnValueGenerator();
    }

    // constructor with injected dependencies
    public OperationPersonViewModel(GalnenorApp app,
                                    PersonDAO personDAO,
                                    MenuOptionDAO menuOptionDAO,
                                    EquipmentPersonDAO equipmentPersonDAO,
                                    EquipmentDetailsDAO equipmentDetailsDAO,
                                    OperationUtils operationUtils) {
        this.app = app;
        this.personDAO = personDAO;
        this.menuOptionDAO = menuOptionDAO;
        this.equipmentPersonDAO = equipmentPersonDAO;
        this.equipmentDetailsDAO = equipmentDetailsDAO;
        this.operationUtils = operationUtils;
        this.columnValueGenerator = app.getColumnValueGenerator();
    }

    /**
     * Must run before the other methods, because they use eaDb and the option lists.
     */
    public void init(Intent intent) {
        eaDb = IntentCompatEx.getSerializableExtra(intent, "eaDb", EaDb.class);
        initProtectionList();
        initQualificationList();
    }

    /**
     * Adds an empty MenuOption at the front, so the first entry of the list holds no
     * qualification.
     */
    private void initQualificationList() {
        menuOptionList = menuOptionDAO.findAllQualification();
        MenuOption menuOption = new MenuOption();
        menuOptionList.add(0, menuOption);
    }

    private void initProtectionList() {
        protectionOptionList = menuOptionDAO.findAllProtection();
        MenuOption menuOption = new MenuOption();
        protectionOptionList.add(0, menuOption);
    }

    /**
     * Adds the stored persons for this operation's LfdNr to selectedPersons and replaces details
     * with every stored detail; if any person exists, the last one becomes the selected person.
     */
    public void checkIfExists() {
        OperationViewModel.selectedPersons.addAll(equipmentPersonDAO.findByEaDb(eaDb.getLfdNr()));
        OperationViewModel.details.clear();
        OperationViewModel.details.addAll(equipmentDetailsDAO.findAll());
        if (!OperationViewModel.selectedPersons.isEmpty()) {
            fillPerson();
        }
    }

    private void fillPerson() {
        EquipmentPerson equipmentPerson = OperationViewModel.selectedPersons.get(OperationViewModel.selectedPersons.size() - 1);
        selectedPerson = personDAO.find(equipmentPerson.getPersonId());
    }

    /**
     * Requires selectedPerson to be set (see areMandatoryFieldsFilled); the four fields are
     * duration, note, protection and qualification text.
     */
    public void addNewPerson(EditText editText1,
                             EditText editText2,
                             EditText editText3,
                             EditText editText4) {
        int maxPersonLfdNr = columnValueGenerator.getMaxLfdNr("EA_MANNS");
        int maxDetailLfdNr = columnValueGenerator.getMaxLfdNr("EA_UAS");
        boolean createNewPerson = false;
        if (person == null) {
            person = new EquipmentPerson();
            // New ids count on from the table maximum plus the entries not yet saved, so they do
            // not clash: with max 40 and two pending persons the new LfdNr is 43.
            person.setLfdNr(maxPersonLfdNr + 1 + OperationViewModel.selectedPersons.size());
            createNewPerson = true;
        }
        person.setPersonId(selectedPerson.getLfdNr());
        person.setName(selectedPerson.getFullName());
        person.setEquipmentId(eaDb.getLfdNr());

        // set details of equipment
        if (detail == null) {
            detail = new EquipmentDetails();
            detail.setLfdNr(maxDetailLfdNr + 1 + OperationViewModel.details.size());
        }

        // set person linked to this detail
        detail.setPersonId(person.getLfdNr());

        // An empty duration field leaves the previous duration; non-numeric text throws
        // NumberFormatException.
        if (!Objects.equals(editText1.getText().toString(), "")) {
            detail.setDuration(Integer.parseInt(editText1.getText().toString()));
        }

        // The chosen qualification is kept only while the field still shows its exact text; if the
        // user edited the text, it becomes null.
        if (selectedQualification != null && Objects.equals(selectedQualification.getMenuOption(), editText4.getText().toString())) {
            detail.setQualification(selectedQualification.getMenuOption());
        } else {
            detail.setQualification(null);
        }

        if (selectedProtection != null && Objects.equals(selectedProtection.getMenuOption(), editText3.getText().toString())) {
            detail.setProtection(selectedProtection.getMenuOption());
        } else {
            detail.setProtection(null);
        }

        detail.setNote(editText2.getText().toString());

        // logic for new person or edit person
        if (createNewPerson) {
            OperationViewModel.selectedPersons.add(person);
            OperationViewModel.details.add(detail);
        } else {
            OperationViewModel.selectedPersons.remove(personIndex);
            OperationViewModel.details.remove(personIndex);

            OperationViewModel.selectedPersons.add(personIndex, person);
            OperationViewModel.details.add(personIndex, detail);
        }
        // Clears the edit state so the next call starts a fresh entry.
        selectedPerson = null;
        detail = null;
        person = null;
    }

    /**
     * Clears the stored operation data first, then writes it again from the static lists.
     */
    public void save(int operationType) {
        app.getSqLiteHelper().deleteAllOperation();

        // if list with devices and details are given in previous activity use it for saving
        if (!OperationViewModel.finalPersonList.isEmpty()) {
            prepareDataForSave();
            operationUtils.saveOperationDeviceActivity(eaDb, operationType, OperationViewModel.finalPersonList, OperationViewModel.finalDetailsList, OperationViewModel.finalDeviceList);
        } else {
            operationUtils.saveOperationPersonActivity(eaDb, operationType, OperationViewModel.selectedPersons, OperationViewModel.details);
        }
        // Empties the shared lists after the save so the next operation starts clean.
        OperationViewModel.clearStaticArrays();
    }

    private void prepareDataForSave() {
        OperationViewModel.finalPersonList.addAll(OperationViewModel.selectedPersons);
        OperationViewModel.finalDetailsList.addAll(OperationViewModel.details);
    }

    /**
     * Loads the entry at personIndex for editing and shows its qualification and protection in the
     * two dropdowns.
     */
    public void initPerson(AutoCompleteDropDown autoCompleteTextView1, AutoCompleteDropDown autoCompleteTextView2) {
        person = OperationViewModel.selectedPersons.get(personIndex);
        detail = OperationViewModel.details.get(personIndex);
        selectedPerson = personDAO.find(person.getPersonId());
        selectedQualification = initMenuSpinner(menuOptionList, autoCompleteTextView1, detail.getQualification());
        selectedProtection = initMenuSpinner(protectionOptionList, autoCompleteTextView2, detail.getProtection());
    }

    /**
     * Looks for an option with positive id whose text equals identifier and shows that text in the
     * view. It returns the adapter item whose toString matches identifier ignoring case. If
     * nothing matches, the field is cleared and null is returned, meaning no selection.
     */
    public MenuOption initMenuSpinner(List<MenuOption> menuOptionList, AutoCompleteDropDown autoCompleteTextView, String identifier) {
        for (MenuOption menu : menuOptionList) {
            if (menu.getId() > 0 && Objects.equals(menu.getMenuOption(), identifier)) {
                autoCompleteTextView.setText(menu.getMenuOption());
                ArrayAdapter<MenuOption> adapter = (ArrayAdapter<MenuOption>) autoCompleteTextView.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (identifier.equalsIgnoreCase(adapter.getItem(i).toString())) {
                        return adapter.getItem(i);
                    }
                }
            }
        }
        autoCompleteTextView.setText("");
        return null;
    }

    /**
     * Only a chosen person is required; every other field may be empty.
     */
    public boolean areMandatoryFieldsFilled() {
        return selectedPerson != null;
    }

    public EaDb getEaDb() {
        return eaDb;
    }

    public EquipmentPerson getPerson() {
        return person;
    }

    public EquipmentDetails getDetail() {
        return detail;
    }

    public Person getSelectedPerson() {
        return selectedPerson;
    }

    public UniqueColumnValueGenerator getColumnValueGenerator() {
        return columnValueGenerator;
    }

    public List<MenuOption> getMenuOptionList() {
        return menuOptionList;
    }

    public List<MenuOption> getProtectionOptionList() {
        return protectionOptionList;
    }

    public int getPersonIndex() {
        return personIndex;
    }

    public MenuOption getSelectedProtection() {
        return selectedProtection;
    }

    public MenuOption getSelectedQualification() {
        return selectedQualification;
    }

    public void setSelectedProtection(MenuOption selectedProtection) {
        this.selectedProtection = selectedProtection;
    }

    public void setSelectedQualification(MenuOption selectedQualification) {
        this.selectedQualification = selectedQualification;
    }

    public void setPersonIndex(int personIndex) {
        this.personIndex = personIndex;
    }

    public void setEaDb(EaDb eaDb) {
        this.eaDb = eaDb;
    }

    public void setSelectedPerson(Person selectedPerson) {
        this.selectedPerson = selectedPerson;
    }
}
