/*
 * Builds the in-memory list of equipment assignments, each linking one person to one device, and
 * writes a whole operation to the database through four DAOs. addEquipment replaces the chosen
 * person's assignments with one per selected device, numbering new entries above the highest
 * lfdNr, and allPersonHaveDevice checks that each person got at least one. The save methods insert
 * the EaDb record first, then, person by person, the person, the matching details and, in the
 * device variant, the equipment, passing the same lfdNr to every insert.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationDeviceComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EaDbDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentDetailsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EquipmentPersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Equipment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentDetails;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EquipmentPerson;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OperationUtils {
    /**
     * Supplies the starting lfdNr when the equipment list is empty.
     */
    private final UniqueColumnValueGenerator columnValueGenerator;
    private final EaDbDAO eaDbDAO;
    private final EquipmentDAO equipmentDAO;
    private final EquipmentDetailsDAO equipmentDetailsDAO;
    private final EquipmentPersonDAO equipmentPersonDAO;

    public OperationUtils(GalnenorApp app) {
        columnValueGenerator = app.getColumnValueGenerator();
        eaDbDAO = new EaDbDAO(app);
        equipmentDAO = new EquipmentDAO(app);
        equipmentDetailsDAO = new EquipmentDetailsDAO(app);
        equipmentPersonDAO = new EquipmentPersonDAO(app);
    }

    /**
     * Uses the DAOs the caller passes in, but still reads the column value generator from the app.
     */
    public OperationUtils(
            GalnenorApp app,
            EaDbDAO eaDbDAO,
            EquipmentDAO equipmentDAO,
            EquipmentDetailsDAO equipmentDetailsDAO,
            EquipmentPersonDAO equipmentPersonDAO) {
        columnValueGenerator = app.getColumnValueGenerator();
        this.eaDbDAO = eaDbDAO;
        this.equipmentDAO = equipmentDAO;
        this.equipmentDetailsDAO = equipmentDetailsDAO;
        this.equipmentPersonDAO = equipmentPersonDAO;
    }

    /**
     * Changes the list in place; indexInPersons must be a valid index into persons, or List.get
     * throws.
     */
    public void addEquipment(List<Equipment> equipments, Map<String, OperationDeviceComponent> devices, List<EquipmentPerson> persons, int indexInPersons) {
        int maxLfdNr = 0;
        // With no entries, the start value is whatever the generator returns for the EA_UAS_GER
        // key.
        if (!equipments.isEmpty()) maxLfdNr = getMaxId(equipments);
        else
            maxLfdNr = columnValueGenerator.getMaxLfdNr("EA_UAS_GER");

        // The maximum is taken before removal, so new numbers also stay above the entries removed
        // here.
        removeAllPrevious(equipments, persons, indexInPersons);

        for (Map.Entry<String, OperationDeviceComponent> entry : devices.entrySet()) {
            Equipment equipment = new Equipment();
            // Example: lfdNrs 5, 6 and 7, with 7 owned by this person, give a maximum of 7 and
            // leave two entries, so new entries get 7+1+2=10, then 11.
            equipment.setLfdNr(maxLfdNr + 1 + equipments.size());
            equipment.setPersonId(persons.get(indexInPersons).getLfdNr());
            equipment.setDeviceId(entry.getValue().getDevice().getLfdNr());
            equipment.setGeraeteNr(entry.getValue().getDevice().getGeraetenr());
            equipment.setParentId(entry.getValue().getDevice().getParentIdInSet());

            // This person's entries were just removed, so a match here means two map entries share
            // a device lfdNr; the later one is dropped and uses no number, because the size does
            // not grow.
            if (!equipmentIsInList(equipment, equipments))
                equipments.add(equipment);
        }
    }

    /**
     * Called only with a non-empty list; returns 0 when every lfdNr is 0 or below.
     */
    private int getMaxId(List<Equipment> equipmentList) {
        // Retrieve the current max lfdNr
        int max = 0;
        for (Equipment eq : equipmentList) {
            if (eq.getLfdNr() > max) {
                max = eq.getLfdNr();
            }
        }
        return max;
    }

    /**
     * An entry counts as present when its person id and device id both match; lfdNr is ignored.
     */
    private boolean equipmentIsInList(Equipment equipmentToFind, List<Equipment> equipmentList) {
        boolean result = false;
        for (Equipment eq : equipmentList) {
            if (eq.getPersonId() == equipmentToFind.getPersonId() && eq.getDeviceId() == equipmentToFind.getDeviceId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Removing through the iterator avoids a ConcurrentModificationException while looping.
     */
    private void removeAllPrevious(List<Equipment> equipments, List<EquipmentPerson> persons, int indexInPersons) {
        Iterator<Equipment> iterator = equipments.iterator();

        while (iterator.hasNext()) {
            Equipment item = iterator.next();
            if (item.getPersonId() == persons.get(indexInPersons).getLfdNr()) {
                iterator.remove();
            }
        }
    }

    /**
     * The break counts each person at most once. Example: three persons with equipment for two
     * gives 2, not 3, so the result is false; an empty person list gives true.
     */
    public boolean allPersonHaveDevice(List<Equipment> equipments, List<EquipmentPerson> persons) {
        boolean result = false;
        int nrPersons = 0;
        for (EquipmentPerson person : persons) {
            for (Equipment equipment : equipments) {
                if (equipment.getPersonId() == person.getLfdNr()) {
                    nrPersons++;
                    break;
                }
            }
        }
        if (nrPersons == persons.size()) result = true;
        return result;
    }

    /**
     * Equipment inserts sit inside the detail loop, so a person's equipment is written only if a
     * detail matches that person, once per matching detail.
     */
    public void saveOperationDeviceActivity(
            EaDb eaDb,
            int lfdNr,
            List<EquipmentPerson> equipmentPersons,
            List<EquipmentDetails> details,
            List<Equipment> equipments) {
        eaDbDAO.insert(eaDb, lfdNr);
        for (EquipmentPerson person : equipmentPersons) {
            equipmentPersonDAO.insert(person, lfdNr);
            for (EquipmentDetails detail : details) {
                if (detail.getPersonId() == person.getLfdNr()) {
                    equipmentDetailsDAO.insert(detail, lfdNr);
                    for (Equipment equipment : equipments) {
                        if (equipment.getPersonId() == person.getLfdNr()) {
                            equipmentDAO.insert(equipment, lfdNr);
                        }
                    }
                }
            }
        }
    }

    public void saveOperationPersonActivity(
            EaDb eaDb,
            int lfdNr,
            List<EquipmentPerson> equipmentPersons,
            List<EquipmentDetails> details) {

        eaDbDAO.insert(eaDb, lfdNr);
        for (EquipmentPerson person : equipmentPersons) {
            equipmentPersonDAO.insert(person, lfdNr);
            for (EquipmentDetails detail : details) {
                if (detail.getPersonId() == person.getLfdNr()) {
                    equipmentDetailsDAO.insert(detail, lfdNr);
                }
            }
        }
    }
}
