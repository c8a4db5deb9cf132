/*
 * Lets the user choose a module and the substo checkbox for the inventory list, preset from the
 * "modulFilter" and "substoCheck" extras of the starting intent. Save sends both values in a local
 * "inventoryFilter" broadcast and closes the screen; the up arrow closes it without sending
 * anything.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MATAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

public class SettingsInventoryActivity extends Activity {

    private Spinner modulSpinner;
    private CheckBox withSubstoCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_inventory);

        initModulSpinner();
        initCheckbox();
    }

    private void initModulSpinner() {
        modulSpinner = (Spinner) findViewById(R.id.modul_spinner);
        MATAdapter modulAdapter = new MATAdapter(this);
        // The adapter is filled before it is attached. A preset module is selected by mapping its
        // Bezeich to a row position with getIdOf.
        modulAdapter.loadModulesForBestandeSettings();
        modulSpinner.setAdapter(modulAdapter);
        if(IntentCompatEx.getSerializableExtra(getIntent(), "modulFilter", Modul.class) != null) {
            modulSpinner.setSelection(modulAdapter.getIdOf(IntentCompatEx.getSerializableExtra(getIntent(), "modulFilter", Modul.class).getBezeich()));
        }
    }

    private void initCheckbox() {
        withSubstoCheck = (CheckBox) findViewById(R.id.substo_check);
        // The checkbox defaults to checked when the intent has no "substoCheck" extra.
        withSubstoCheck.setChecked(getIntent().getBooleanExtra("substoCheck", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                // The result goes out as a local broadcast, not through setResult, so only
                // receivers registered with LocalBroadcastManager for the "inventoryFilter" action
                // in this process get it. The selected Modul and the checkbox state travel as
                // extras.
                Intent intent = new Intent("inventoryFilter");
                intent.putExtra("modulFilter", (Modul) modulSpinner.getSelectedItem());
                intent.putExtra("substoCheck", withSubstoCheck.isChecked());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
