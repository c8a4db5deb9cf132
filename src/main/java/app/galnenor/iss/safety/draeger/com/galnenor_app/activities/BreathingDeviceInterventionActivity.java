/*
 * Shows one qualification record passed in the launching intent under "qualification" as text in
 * seven EditText fields, and closes on the home/up button. onCreate must set the layout before
 * displayData looks up the field views.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.PersonQualification;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

public class BreathingDeviceInterventionActivity extends Activity {

    private PersonQualification qualification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breathing_device_intervention);

        // displayData reads this object without a null check, so the launching intent must carry a
        // PersonQualification under the "qualification" key.
        qualification = IntentCompatEx
                .getSerializableExtra(getIntent(), "qualification", PersonQualification.class);

        displayData();
    }

    private void displayData() {
        // title (Untersuch)
        EditText qualificationTitle = (EditText) findViewById(R.id.qualification_title);
        qualificationTitle.setText(qualification.getUntersuch());

        // from (von)
        EditText qualificationFrom = (EditText) findViewById(R.id.qualification_from);
        qualificationFrom.setText(qualification.getVon());

        // position (ort)
        EditText qualificationPosition = (EditText) findViewById(R.id.qualification_position);
        qualificationPosition.setText(qualification.getOrt());

        // use nr, ea int jahrnr and ea int einsatznr
        EditText qualificationUseNr = (EditText) findViewById(R.id.qualification_use_nr);
        // Year number and use number are joined with " - ", so 24 and 7 show as "24 - 7".
        qualificationUseNr.setText(qualification.getEaIntJahrnr() + " - " + qualification.getEaIntEinsatznr());

        // activity, tatigkeit
        EditText qualificationActivity = (EditText) findViewById(R.id.qualification_activity);
        qualificationActivity.setText(qualification.getTatigkeit());

        // use duration, dauer minuten
        EditText qualificationDuration = (EditText) findViewById(R.id.qualification_duration);
        // Appending "" turns the numeric duration into text, because setText with a plain int
        // would be taken as a string resource id.
        qualificationDuration.setText(qualification.getDauerMin() + "");

        // additional information, uasinfo
        EditText qualificationInfo = (EditText) findViewById(R.id.qualification_info);
        qualificationInfo.setText(qualification.getUasInfo());
    }

    @Override
    @Deprecated
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar home/up button closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
