/*
 * Holds the person shown on the info screen and turns that person's department and group rows into
 * display text. init reads the Person from the intent extra "person". The list getters look up
 * rows by the person's getLfdNr through the two DAOs and keep only each row's name.
 * getStringFromList then joins those names with ", ". The second constructor takes the DAOs
 * directly instead of building them from the app.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_info;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDepartmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonGroupDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonDepartment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonGroup;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.LinkedList;
import java.util.List;

public class PersonInfoViewModel extends ViewModel {

    private final PersonDepartmentDAO personDepartmentDAO;
    private final PersonGroupDAO personGroupDAO;
    /**
     * Stays null until init runs; getDepartments and getGroups dereference it, so init must be
     * called before either of them.
     */
    private Person person;

    public PersonInfoViewModel(GalnenorApp app) {
        personDepartmentDAO = new PersonDepartmentDAO(app);
        personGroupDAO = new PersonGroupDAO(app);
    }

    public PersonInfoViewModel(PersonDepartmentDAO personDepartmentDAO, PersonGroupDAO personGroupDAO) {
        this.personDepartmentDAO = personDepartmentDAO;
        this.personGroupDAO = personGroupDAO;
    }

    public void init(Intent intent) {
        // The extra is read under the key "person" as a Person, so the launching code must put it
        // under that same key.
        person = IntentCompatEx.getSerializableExtra(intent, "person", Person.class);
    }

    public String getDepartmentsString() {
        return getStringFromList(getDepartments());
    }

    /**
     * Package-private. The names keep the order in which the DAO returns the rows, and duplicates
     * are kept.
     */
    List<String> getDepartments() {
        List<PersonDepartment> personDepartments = personDepartmentDAO.findByPerson(person.getLfdNr());
        List<String> departmentNames = new LinkedList<>();
        for (PersonDepartment personDepartment : personDepartments) {
            departmentNames.add(personDepartment.getAbteilung());
        }
        return departmentNames;
    }

    public String getGroupsString() {
        return getStringFromList(getGroups());
    }

    /**
     * Same projection as getDepartments, using each group row's getGruppe value.
     */
    List<String> getGroups() {
        List<PersonGroup> personGroups = personGroupDAO.findByPerson(person.getLfdNr());
        List<String> groupNames = new LinkedList<>();
        for (PersonGroup personDepartment : personGroups) {
            groupNames.add(personDepartment.getGruppe());
        }
        return groupNames;
    }
    /**
     * Adds the separator only before elements after the first. For example, ["A", "B", "C"] gives
     * "A, B, C", ["A"] gives "A", and an empty list gives "".
     */
    String getStringFromList(List<String> list) {
        StringBuilder result = new StringBuilder();
        boolean isFirstElement = true;
        for (String departmentName : list) {
            if (!isFirstElement) {
                result.append(", ");
            } else {
                isFirstElement = false;
            }
            result.append(departmentName);
        }
        return result.toString();
    }

    public Person getPerson() {
        return person;
    }
}
