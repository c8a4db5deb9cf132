/*
 * Backs a person detail screen. init loads the person named by the "personId" intent extra and
 * caches that person's department names, and every rights check here passes those names to the
 * RightsChecker. Trainings, qualifications, devices, clothes and spare parts are read through DAOs
 * keyed by the person's LfdNr. Spare parts follow a stateful flow: loadSpareParts keeps the list,
 * the screen edits new counts, canEnableSaveEquipmentButton gates saving, then
 * updateChangedSpareParts must run before saveChangedSpareParts, because the latter resets each
 * count to its new count. init must run before any method that reads the person.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.PersonEquipmentItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDepartmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonGroupDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonQualificationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonTrainingDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonDepartment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonGroup;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonTraining;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class PersonViewModel extends ViewModel {
    private final GalnenorApp app;
    private final DeviceDAO deviceDAO;
    private final PersonQualificationDAO personQualificationDAO;
    private final PersonTrainingDAO personTrainingDAO;
    private final ModulDAO modulDAO;
    private final PersonGroupDAO personGroupDAO;
    private final BtLaDAO btLaDAO;
    private final AusrueckDAO ausrueckDAO;
    private final KklagerDAO kklagerDAO;
    private final PersonDAO personDAO;
    private final PersonDepartmentDAO personDepartmentDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;

    private final RightsChecker rightsChecker;
    private final UniqueColumnValueGenerator columnValueGenerator;

    /**
     * Null until init runs, so every method that calls person.getLfdNr() throws
     * NullPointerException before then.
     */
    private Person person;
    /**
     * Empty until init, so a rights check made earlier receives an empty department list.
     */
    private List<String> departments = new ArrayList<>();
    /**
     * Replaced by loadSpareParts; the update, save and enable methods work on these same item
     * objects that the screen edits.
     */
    private List<PersonEquipmentItem> spareParts = new ArrayList<>();

    /**
     * Builds its own DAO for each table from app; the rights checker and column value generator
     * also come from app.
     */
    public PersonViewModel(GalnenorApp app){
        this.app = app;
        this.deviceDAO = new DeviceDAO(app);
        this.personQualificationDAO = new PersonQualificationDAO(app);
        this.personTrainingDAO = new PersonTrainingDAO(app);
        this.modulDAO = new ModulDAO(app);
        this.personGroupDAO = new PersonGroupDAO(app);
        this.btLaDAO = new BtLaDAO(app);
        this.ausrueckDAO = new AusrueckDAO(app);
        this.kklagerDAO = new KklagerDAO(app);
        this.personDAO = new PersonDAO(app);
        this.personDepartmentDAO = new PersonDepartmentDAO(app);
        this.ausrueckArticleDAO = new AusrueckArticleDAO(app);
        this.rightsChecker = app.getRightsChecker();
        this.columnValueGenerator = app.getColumnValueGenerator();
    }

    /**
     * Lets the caller supply every DAO instead of building them, while the rights checker and
     * column value generator are still taken from app.
     */
    public PersonViewModel(GalnenorApp app, DeviceDAO deviceDAO, PersonQualificationDAO personQualificationDAO, PersonTrainingDAO personTrainingDAO, ModulDAO modulDAO, PersonGroupDAO personGroupDAO, BtLaDAO btLaDAO, AusrueckDAO ausrueckDAO, KklagerDAO kklagerDAO, PersonDAO personDAO, PersonDepartmentDAO personDepartmentDAO, AusrueckArticleDAO ausrueckArticleDAO){
        this.app = app;
        this.deviceDAO = deviceDAO;
        this.personQualificationDAO = personQualificationDAO;
        this.personTrainingDAO = personTrainingDAO;
        this.modulDAO = modulDAO;
        this.personGroupDAO = personGroupDAO;
        this.btLaDAO = btLaDAO;
        this.ausrueckDAO = ausrueckDAO;
        this.kklagerDAO = kklagerDAO;
        this.personDAO = personDAO;
        this.personDepartmentDAO = personDepartmentDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
        this.rightsChecker = app.getRightsChecker();
        this.columnValueGenerator = app.getColumnValueGenerator();
    }

    /**
     * A missing extra gives 0, which is then looked up like any other id; if find yields null,
     * getDepartmentsList throws NullPointerException on the next line.
     */
    public void init(Intent intent){
        int personId = intent.getIntExtra("personId", 0);
        this.person = personDAO.find(personId);
        // Computed once here, so department changes made later in storage are not seen until init
        // runs again.
        this.departments = this.getDepartmentsList();
    }

    private List<String> getDepartmentsList(){
        List<PersonDepartment> personDepartments = this.personDepartmentDAO.findByPerson(this.person.getLfdNr());
        List<String> departments = new LinkedList<>();
        for (PersonDepartment personDepartment : personDepartments) {
            departments.add(personDepartment.getAbteilung());
        }
        return departments;
    }

    public String getDepartmentsString(){
        return this.getStringFromList(this.departments);
    }

    /**
     * Unlike departments, groups are queried afresh on every call.
     */
    public String getGroupsString(){
        List<String> groups = this.getGroups();
        return this.getStringFromList(groups);
    }

    private List<String> getGroups(){
        List<PersonGroup> personGroups = this.personGroupDAO.findByPerson(this.person.getLfdNr());
        List<String> groups = new LinkedList<>();
        for (PersonGroup personGroup : personGroups) {
            groups.add(personGroup.getGruppe());
        }
        return groups;
    }

    /**
     * Joins with ", " placed only between entries, e.g. ["A", "B", "C"] gives "A, B, C"; an empty
     * list gives "".
     */
    private String getStringFromList(List<String> list){
        boolean addComma = false;
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if(addComma){
                sb.append(", ");
            }else{
                addComma = true;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Needs both the TRAINING_READ right for the person's departments and the system setting that
     * allows person trainings.
     */
    public boolean canAddNewTraining(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.TRAINING_READ, this.departments)
                && this.app.getSystemInfo().getAllowedPersonTrainings();
    }

    public List<PersonTraining> getPersonTrainings(){
        return this.personTrainingDAO.findByPerson(this.person.getLfdNr());
    }

    public boolean canDeleteTrainig(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.TRAINING_DELETE, this.departments);
    }

    public void deleteTraining(PersonTraining personTraining){
        this.personTrainingDAO.delete(personTraining.getId());
    }

    public boolean canChangeTraining(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.TRAINING_CHANGE, this.departments);
    }

    public boolean canReadQualifications(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.QUALIFICATION_READ, this.departments);
    }

    /**
     * Generic check for any right the caller passes, against the same cached departments.
     */
    public boolean canCreate(RightsEnums.PersonRight right){
        return this.rightsChecker.hasRight(right, this.departments);
    }

    public boolean canChangeQualification(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.QUALIFICATION_CHANGE, this.departments);
    }

    public void deleteQualification(PersonQualification qualification){
        this.personQualificationDAO.delete(qualification.getId());
    }

    /**
     * The flag only picks which DAO query runs; no filtering happens here.
     */
    public List<PersonQualification> getPersonQualifications(boolean showExpiredAndFailedQualifications){
        if(showExpiredAndFailedQualifications){
            return this.personQualificationDAO.findByPerson(this.person.getLfdNr());
        }else{
            return this.personQualificationDAO.findByPersonWithoutExpiredAndFailed(this.person.getLfdNr());
        }
    }

    /**
     * Even with the delete right, deletion is refused whenever the qualification has a non-null
     * EaUasLfdNr.
     */
    public boolean canDeleteQualification(PersonQualification qualification){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.QUALIFICATION_DELETE, this.departments) && qualification.getEaUasLfdNr() == null;
    }

    public boolean canReadEquipment(){
        return this.rightsChecker.hasRight(RightsEnums.PersonRight.EQUIPMENT_READ, this.departments);
    }

    /**
     * Returns devices for the first module whose IntNr is null or is not "900", "1400" or "950";
     * later modules are never queried. E.g. modules "900", "100", "200" yield only the devices of
     * "100". If every module has one of those three values, the result is empty.
     */
    public List<Device> loadDevices(){
        List<Modul> modules = this.modulDAO.findAll();
        for (Modul modul : modules) {
            if(modul.getIntNr() == null || !("900".equals(modul.getIntNr()) || "1400".equals(modul.getIntNr()) ||  "950".equals(modul.getIntNr()))){
                return this.findDevices(modul);
            }
        }
        return Collections.emptyList();
    }

    public List<Device> findDevices(Modul modul){
        return this.deviceDAO.findByModulAndPerson(modul.getLfdNr(), this.person.getLfdNr());
    }

    public Modul findModulByIntNr(int intNr){
        return this.modulDAO.findByIntNr(intNr);
    }

    public List<PersonEquipmentItem> loadClothes(){
        return this.kklagerDAO.getKkLagerItemForPersonEquipment(this.person.getLfdNr());
    }

    /**
     * Stores the loaded list so that the enable, update and save methods act on it.
     */
    public List<PersonEquipmentItem> loadSpareParts(){
        this.spareParts = this.btLaDAO.getBtLaItemForPersonEquipment(this.person.getLfdNr());
        return this.spareParts;
    }

    /**
     * True when at least one item's new count lies in [0, count). E.g. count 5: new count 3
     * enables, 7 or -1 does not, so increases alone never enable saving.
     */
    public boolean canEnableSaveEquipmentButton(){
        for (PersonEquipmentItem spareParts : this.spareParts) {
            if(spareParts.getNewCount() < spareParts.getCount() && spareParts.getNewCount() >= 0){
                return true;
            }
        }
        return false;
    }

    /**
     * For each item whose new count differs from its count, reloads the BtLa row and writes the
     * new count as its Bestand. Objects.equals compares the two values by value rather than by
     * reference.
     */
    public void updateChangedSpareParts(){
        for (PersonEquipmentItem spareParts : this.spareParts) {
            if(!Objects.equals(spareParts.getCount(), spareParts.getNewCount())){
                BtLa spare = this.btLaDAO.find(spareParts.getId());
                spare.setBestand(spareParts.getNewCount());
                // When stock drops to zero or below and canUpdateEmptyVerwOrt allows it, VerwOrt
                // is set to 99 before the update.
                if(spare.getBestand() <= 0 && this.canUpdateEmptyVerwOrt(spare)){
                    spare.setVerwOrt(99);
                }
                this.btLaDAO.update(spare);
            }
        }
    }

    // True when no target, minimum or reporting stock level is set
    boolean canUpdateEmptyVerwOrt(BtLa spare){
        return spare.getSoll() == null && spare.getMindest() == null && spare.getMelde() == null;
    }

    /**
     * Inserts one Ausrueck header, then one article per changed item. The header is inserted even
     * when no item changed.
     */
    public void saveChangedSpareParts(){
        Ausrueck lastAusrueckSave = this.createAusrueck();
        this.ausrueckDAO.insert(lastAusrueckSave);
        // Article LfdNr values continue from the current maximum, e.g. max 40 and two changed
        // items give 41 at position 0 and 42 at position 1.
        int maxLfdNr = this.columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");
        int position = 0;
        for (PersonEquipmentItem spareParts : this.spareParts) {
            if(!Objects.equals(spareParts.getCount(), spareParts.getNewCount())){
                AusrueckArticle ausrueckArticle = this.createArticleFromSparePart(spareParts, lastAusrueckSave.getLfdNr(), ++maxLfdNr, position);

                this.ausrueckArticleDAO.insert(ausrueckArticle);
                // Syncing count to the new count means a repeated save records nothing more for
                // this item and canEnableSaveEquipmentButton turns false for it; it also hides the
                // change from a later updateChangedSpareParts call.
                spareParts.setCount(spareParts.getNewCount());
                position++;
            }
        }
    }

    /**
     * LfdNr is the current maximum of AUSRUECK plus one, the editor is the logged-in user, and IsA
     * is fixed at 3.
     */
    private Ausrueck createAusrueck(){
        int maxLfdNrOfAusrueckData = this.columnValueGenerator.getMaxLfdNr("AUSRUECK");
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setIsA(3);
        ausrueck.setLfdNr(++maxLfdNrOfAusrueckData);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        // Date and time are formatted from two separate Date instances, so around midnight they
        // can fall on different days.
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        return ausrueck;
    }

    /**
     * Links the article to the header through lfdNrOfExit and to the spare part through the item
     * id.
     */
    private AusrueckArticle createArticleFromSparePart(PersonEquipmentItem personEquipmentItem, int lfdNrOfExit, int lfdNr, int articlePosition){
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setParentlfdNr(lfdNrOfExit);
        ausrueckArticle.setLfdNr(lfdNr);
        // Quantity taken from stock is old minus new count, e.g. 5 to 3 gives 2; an increase gives
        // a negative quantity.
        ausrueckArticle.setMengeLager(personEquipmentItem.getCount() - personEquipmentItem.getNewCount());
        ausrueckArticle.setBtLa(personEquipmentItem.getId());
        ausrueckArticle.setPos(articlePosition);
        return ausrueckArticle;
    }

    /**
     * Null until init has run.
     */
    public Person getPerson(){
        return this.person;
    }
}
