/*
 * Shows the details of one person received in the launching intent under "person": number, names,
 * barcode, and their departments and groups joined into comma-separated text. Departments and
 * groups are loaded through their DAOs by the person's id; other fields come straight from the
 * Person object. Clicking the email field opens a send-mail chooser addressed to the text in the
 * field. The back button and the home menu item both leave the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDepartmentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonGroupDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonDepartment;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonGroup;

import java.util.LinkedList;
import java.util.List;

public class PersonInfoActivity extends Activity {

    private GalnenorApp app;

    private Person person;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);
        this.app = (GalnenorApp) getApplication();
        // The person must be in the intent, since every display method reads its fields.
        this.person = (Person) getIntent().getSerializableExtra("person");
        displayPersonData();
        initBackButton();
    }

    private void displayPersonData() {
        ((EditText) findViewById(R.id.person_personal_nr)).setText(this.person.getPersNr());
        ((EditText) findViewById(R.id.person_firstname)).setText(person.getVorname());
        ((EditText) findViewById(R.id.person_lastname)).setText(person.getNachname());
        ((EditText) findViewById(R.id.person_barcode)).setText(person.getBarcode());
        ((EditText) findViewById(R.id.person_departments)).setText(getStringFromList(getDepartments()));
        ((EditText) findViewById(R.id.person_groups)).setText(getStringFromList(getGroups()));
        // The email field is filled here too, along with its click handler.
        initEmailEdit();
    }

    private List<String> getDepartments() {
        // Each department link is mapped to its name, in the order the DAO returns them.
        List<PersonDepartment> departments = new PersonDepartmentDAO(this.app).findByPerson(this.person.getId());
        List<String> departmentStrings = new LinkedList<>();
        for (PersonDepartment department :
                departments) {
            departmentStrings.add(department.getAbteilung());
        }
        return departmentStrings;
    }

    private List<String> getGroups() {
        // Same mapping as getDepartments, but for group names.
        List<PersonGroup> groups = new PersonGroupDAO(this.app).findByPerson(this.person.getId());
        List<String> groupsAsStrings = new LinkedList<>();
        for (PersonGroup group:
             groups) {
            groupsAsStrings.add(group.getGruppe());
        }
        return groupsAsStrings;
    }

    /**
     * Puts ", " before every item except the first. For example, ["A", "B", "C"] becomes "A, B, C"
     * and an empty list becomes "". Despite its name, isFirst turns true after the first item.
     */
    private String getStringFromList(List<String> list){
        StringBuilder assembledString = new StringBuilder();
        boolean isFirst = false;
        for(String item : list){
            if(!isFirst){
                isFirst = true;
            }else {
                assembledString.append(", ");
            }
            assembledString.append(item);
        }
        return assembledString.toString();
    }

    private void initEmailEdit() {
        final EditText emailEdit = findViewById(R.id.person_email);
        emailEdit.setText(this.person.getEmail());
        emailEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                // The address is read when clicked, so the current text of the field is used,
                // including any edits, not only the stored email.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailEdit.getText().toString()});
                // A chooser with an empty title lets the user pick which app sends the message.
                startActivity(Intent.createChooser(intent, ""));
            }
        });
    }

    private void initBackButton() {
        Button backButton = findViewById(R.id.person_info_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen directly; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
