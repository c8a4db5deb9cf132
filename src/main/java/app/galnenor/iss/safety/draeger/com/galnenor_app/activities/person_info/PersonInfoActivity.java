/*
 * Shows a read-only detail screen for one person. onCreate builds a PersonInfoViewModel and lets
 * it read the person from the launching intent. It then fills the text fields from that person and
 * from the comma-joined department and group names the view model loads. Tapping the email field
 * opens a send chooser, and both the back button and the home action close the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;

public class PersonInfoActivity extends Activity {

    private PersonInfoViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        // Must run before displayPersonData, because getPerson stays null until init has read the
        // intent.
        initViewModel();

        displayPersonData();

        initBackButton();
    }

    private void initViewModel() {
        viewModel = new PersonInfoViewModel((GalnenorApp) getApplication());
        viewModel.init(getIntent());
    }

    private void displayPersonData() {
        Person person = viewModel.getPerson();

        EditText persNrEdit = findViewById(R.id.person_personal_nr);
        persNrEdit.setText(person.getPersNr());

        EditText firstnameEdit = findViewById(R.id.person_firstname);
        firstnameEdit.setText(person.getVorname());

        EditText lastnameEdit = findViewById(R.id.person_lastname);
        lastnameEdit.setText(person.getNachname());

        EditText barcodeEdit = findViewById(R.id.person_barcode);
        barcodeEdit.setText(person.getBarcode());

        EditText departmentsEdit = findViewById(R.id.person_departments);
        // Each of these two getters queries its DAO synchronously, so both lookups run on the UI
        // thread inside onCreate.
        departmentsEdit.setText(viewModel.getDepartmentsString());

        EditText groupsEdit = findViewById(R.id.person_groups);
        groupsEdit.setText(viewModel.getGroupsString());

        // Called last because it reads the person again through the view model, which must already
        // be initialised.
        initEmailEdit();
    }

    private void initEmailEdit() {
        EditText emailEdit = findViewById(R.id.person_email);
        emailEdit.setText(viewModel.getPerson().getEmail());
        // The recipient is taken from the field's text when it is clicked, not from the stored
        // person email, so whatever text the field holds at that moment is used.
        emailEdit.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailEdit.getText().toString()});
            // The chooser is given an empty title, so only the list of matching apps is shown.
            startActivity(Intent.createChooser(emailIntent, ""));
        });
    }

    private void initBackButton() {
        Button backButton = findViewById(R.id.person_info_back_button);
        backButton.setOnClickListener(view -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the screen the same way the back button does; any
        // other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
