/*
 * Keeps the current person index for the device screen and moves device assignments between the
 * activity's slots and the static lists shared through OperationViewModel. Before any index change
 * or save, the shown components are filed under the current person in the shared equipment list
 * through operationUtils. Rebuilds read that list and call the activity's chooseComponent. Saving
 * copies the selected persons, details and equipment into the final lists, deletes stored
 * operation rows and writes the final lists back. The activity creates it with new and it holds
 * that activity directly.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.OperationUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SetUtils;

import java.util.List;
import java.util.Map;

public class OperationDeviceViewModel extends ViewModel {
    private GalnenorApp app;
    private OperationDeviceActivity activity;
    private DeviceDAO deviceDAO;
    private EquipmentDAO equipmentDAO;
    private OperationUtils operationUtils;
    private SetUtils setUtils;
    private EaDb eaDb;
    private List<EquipmentPerson> selectedPersons;
    private int personIndex;

    public OperationDeviceViewModel(GalnenorApp app, OperationDeviceActivity activity) {
        this.app = app;
        this.activity = activity;
        deviceDAO = new DeviceDAO(app);
        equipmentDAO = new EquipmentDAO(app);
        operationUtils = new OperationUtils(app);
        setUtils = new SetUtils(app);
    }

    /**
     * Takes every collaborator; an eaDb given here is overwritten if init is called later.
     */
    public OperationDeviceViewModel(GalnenorApp app, OperationDeviceActivity activity, DeviceDAO deviceDAO, EquipmentDAO equipmentDAO, EaDb eaDb, OperationUtils operationUtils, SetUtils setUtils) {
        this.app = app;
        this.activity = activity;
        this.deviceDAO = deviceDAO;
        this.equipmentDAO = equipmentDAO;
        this.eaDb = eaDb;
        this.operationUtils = operationUtils;
        this.setUtils = setUtils;
    }

    /**
     * eaDb comes from the intent extra; selectedPersons is the same list object as the shared one,
     * so clearing it in newGroup affects this view too.
     */
    public void init(Intent intent) {
        eaDb = IntentCompatEx.getSerializableExtra(intent, "eaDb", EaDb.class);
        selectedPersons = OperationViewModel.selectedPersons;
    }

    /**
     * Resolves the root of the device's set first, then returns that whole set, which the activity
     * expects to include the device itself.
     */
    public List<Device> getSetDevices(Device device) {
        Integer rootDeviceId = setUtils.getRootDeviceId(device);

        return setUtils.findSetForRootDevice(rootDeviceId);
    }

    /**
     * Each of the current person's entries passes its parent id to the device and is placed with
     * ignoreExisting true, so a later entry for the same slot replaces an earlier one.
     */
    public void fillDevicesForPerson() {
        for(Equipment equipment : OperationViewModel.equipmentList) {
            if(equipment.getPersonId() == selectedPersons.get(personIndex).getLfdNr()) {
                Device device = deviceDAO.find(equipment.getDeviceId());
                device.setParentIdInSet(equipment.getParentId());

                activity.chooseComponent(device, false, true);
            }
        }
    }

    public boolean isNotLastPerson() {
        return personIndex < selectedPersons.size() - 1;
    }

    public boolean isLastPerson() {
        return personIndex == selectedPersons.size() - 1;
    }

    public void nextPerson(Map<String, OperationDeviceComponent> components) {
        // Files the slots before the increment, so they go to the person who was shown.
        operationUtils.addEquipment(OperationViewModel.equipmentList, components, selectedPersons, personIndex);
        personIndex++;
    }

    public void previousPerson(Map<String, OperationDeviceComponent> components) {
        operationUtils.addEquipment(OperationViewModel.equipmentList, components, selectedPersons, personIndex);
        personIndex--;
    }

    public boolean canEnd(Map<String, OperationDeviceComponent> components) {
        // Files the current slots first, so the check also sees devices not yet moved to the list.
        addEquipment(components);

        return operationUtils.allPersonHaveDevice(OperationViewModel.equipmentList, selectedPersons);
    }

    public void end() {
        // Moves to the last person before copying into the final lists, which are appended to, not
        // replaced.
        personIndex = selectedPersons.size() - 1;
        prepareDataForSave();
    }

    /**
     * Order matters: file the slots, delete stored rows, copy into the final lists, write them,
     * then clear the shared lists.
     */
    public void save(int status, Map<String, OperationDeviceComponent> components) {
        addEquipment(components);
        app.getSqLiteHelper().deleteAllOperation(); //delete old equipment

        prepareDataForSave();

        operationUtils.saveOperationDeviceActivity(eaDb, status, OperationViewModel.finalPersonList, OperationViewModel.finalDetailsList, OperationViewModel.finalDeviceList);

        OperationViewModel.clearStaticArrays();
    }

    public void addEquipment(Map<String, OperationDeviceComponent> components) {
        // An empty map is skipped, so nothing is filed for a person with no devices shown.
        if(!components.isEmpty())
            operationUtils.addEquipment(OperationViewModel.equipmentList, components, selectedPersons, personIndex);
    }

    /**
     * Saves the group with status 0 and clears the selection, details and equipment; the final
     * lists are not cleared here, so they keep this group's rows.
     */
    public void newGroup(Map<String, OperationDeviceComponent> components) {
        addEquipment(components);
        prepareDataForSave();

        app.getSqLiteHelper().deleteAllOperation(); //delete old equipment
        operationUtils.saveOperationDeviceActivity(eaDb, 0, OperationViewModel.finalPersonList, OperationViewModel.finalDetailsList, OperationViewModel.finalDeviceList);

        OperationViewModel.selectedPersons.clear();
        OperationViewModel.details.clear();
        OperationViewModel.equipmentList.clear();
    }

    private void prepareDataForSave() {
        OperationViewModel.finalPersonList.addAll(OperationViewModel.selectedPersons);
        OperationViewModel.finalDetailsList.addAll(OperationViewModel.details);
        OperationViewModel.finalDeviceList.addAll(OperationViewModel.equipmentList);
    }

    /**
     * Loads every stored equipment row into the shared list and restores the screen only if any
     * exist.
     */
    public void checkIfExists(LinearLayout nextButton, LinearLayout newGroupButton) {
        OperationViewModel.equipmentList.addAll(equipmentDAO.findAll());

        if(!OperationViewModel.equipmentList.isEmpty()) {
            fillEquipment(nextButton, newGroupButton);
        }
    }

    private void fillEquipment(LinearLayout nextButton, LinearLayout newGroupButton) {
        // Restore the devices of the person stored last
        for(Equipment equipment : equipmentDAO.findByPersonId(OperationViewModel.equipmentList.get(OperationViewModel.equipmentList.size() - 1).getPersonId())) {
            Device device = deviceDAO.find(equipment.getDeviceId());
            device.setParentIdInSet(equipment.getParentId());

            activity.chooseComponent(device, false, true);
        }

        // The person of the last loaded entry sets the index; if no selected person matches, the
        // index stays unchanged.
        for(int i = 0; i < selectedPersons.size(); i++) {
            if(selectedPersons.get(i).getLfdNr() == OperationViewModel.equipmentList.get(OperationViewModel.equipmentList.size() - 1).getPersonId()) {
                personIndex = i;
                break;
            }
        }

        activity.setPersonText();


        // If the restored person is the last one, New group replaces Next.
        if(personIndex == selectedPersons.size() - 1) {
            nextButton.setVisibility(View.GONE);
            newGroupButton.setVisibility(View.VISIBLE);
        }
    }


    public int getPersonIndex() {
        return personIndex;
    }

    public void setPersonIndex(int personIndex) {
        this.personIndex = personIndex;
    }

    public List<EquipmentPerson> getSelectedPersons() {
        return selectedPersons;
    }

    public void setSelectedPersons(List<EquipmentPerson> selectedPersons) {
        this.selectedPersons = selectedPersons;
    }

    public EaDb getEaDb() {
        return eaDb;
    }

    public void setEaDb(EaDb eaDb) {
        this.eaDb = eaDb;
    }
}
