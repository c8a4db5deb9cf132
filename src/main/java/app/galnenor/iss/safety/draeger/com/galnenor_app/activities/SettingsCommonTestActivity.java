/*
 * Shows every test-occasion definition loaded from PrufanlassDefDAO as a checkbox row, where a
 * ticked box means the entry is not visible. Ticking a box changes the visible flag on that same
 * object in the list, and originValuesMap keeps the flags as they were loaded so isDirty can spot
 * changes. Saving writes each object back through the DAO. It also stores the entries in the
 * "local_settings" preferences, copies those preferences to a backup file and saves a map of the
 * entries to a local file. Back or up with unsaved changes opens a CancelChangesDialog, and
 * confirming it leaves without saving.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsCommonTestActivity extends Activity implements SaveChangesAskable {

    /**
     * Name of the local file that saveSettings passes to FileUtils.saveObjectToLocalFile.
     */
    public static final String SETTINGS_LOCAL_PRUFANLASSES_FILE = "localPrufanlasses";

    /**
     * Visibility of each entry as it was loaded, keyed by identification and PrPgnd, so isDirty can compare
     * it against the live objects.
     */
    private final Map<String, Boolean> originValuesMap = new HashMap<>();
    private PrufanlassDefDAO prufanlassDefDAO;
    /**
     * Objects that the checkbox listeners change in place; saveSettings and isDirty both read this
     * same list.
     */
    private List<PrufanlassDef> prufanlassDefList;

    private LinearLayout prufanlassesLayout;

    private LayoutInflater layoutInflater;

    private GalnenorApp app;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_common_test);

        layoutInflater = this.getLayoutInflater();
        this.app = (GalnenorApp) getApplication();

        this.prufanlassDefDAO = new PrufanlassDefDAO(app);

        preferences = getSharedPreferences("local_settings", MODE_PRIVATE);
        initPrufanlasses();
    }

    /**
     * Must run after setContentView so that the container view exists. Two entries whose
     * identification and PrPgnd join into the same string share one key, and the later entry's
     * flag is the one kept.
     */
    private void initPrufanlasses() {
        prufanlassesLayout = (LinearLayout) findViewById(R.id.prufanlass_layout);
        prufanlassDefList = this.prufanlassDefDAO.findAll();

        for (PrufanlassDef prufanlassDef : prufanlassDefList) {
            addPrufanlass(prufanlassDef);
            originValuesMap.put(prufanlassDef.getIdentification() + prufanlassDef.getPrPgnd(),
                    prufanlassDef.isVisible());
        }
    }

    private void addPrufanlass(PrufanlassDef prufanlassDef) {
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.prufanlass_row,
                null, false);
        ((TextView) layout.findViewById(R.id.prufanlass_name_view)).setText(prufanlassDef.getIdentification());

        CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);

        // Inverse boolean to keep semantic
        checkbox.setChecked(!prufanlassDef.isVisible());
        // The listener writes straight into the object held in prufanlassDefList, so no separate
        // edit map is needed; for example, ticking a visible entry sets visible to false.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) ->
                        prufanlassDef.setVisible(!isChecked));

        prufanlassesLayout.addView(layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_common_test, menu);
        // The up arrow comes back as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // False when nothing changed, so the framework handles up navigation; true when
                // the dialog takes over.
                return onUpButtonPressed();
            case R.id.action_save:
                saveSettings();
                // Saving happens before the redirect, with no confirmation.
                GalnenorApp.redirectToMainActivity(SettingsCommonTestActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Keys in the map and the per-entry booleans use the same identification plus PrPgnd key as
     * originValuesMap, so a repeated key keeps only the last entry.
     */
    private void saveSettings() {
        HashMap<String, PrufanlassDef> prufanlasses = new HashMap<>();
        SharedPreferences.Editor editor = preferences.edit();

        for (PrufanlassDef prufanlassDef : prufanlassDefList) {
            prufanlassDefDAO.update(prufanlassDef);
            prufanlasses.put(prufanlassDef.getIdentification() + prufanlassDef.getPrPgnd(),
                    prufanlassDef);
            editor.putBoolean(prufanlassDef.getIdentification() + prufanlassDef.getPrPgnd(),
                    prufanlassDef.isVisible());
        }

        // add common tests to shared preferences
        Gson gson = new Gson();
        String json = gson.toJson(prufanlasses);
        editor.putString("CommonTests", json);
        // commit() writes synchronously, so the backup copy on the next line already sees the new
        // values.
        editor.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);

        FileUtils.saveObjectToLocalFile(app, prufanlasses, SETTINGS_LOCAL_PRUFANLASSES_FILE);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // A null cancel listener means cancelling only closes the dialog and keeps the screen
            // open.
            showDialog((dialog, which) -> SettingsCommonTestActivity.super.finish(), null);
            return;
        }
        SettingsCommonTestActivity.super.finish();
    }

    @Override
    public boolean isDirty() {
        for (PrufanlassDef prufanlassDef : this.prufanlassDefList) {
            Boolean oldChecked = originValuesMap.get(prufanlassDef.getIdentification()
                    + prufanlassDef.getPrPgnd());
            // Entries with no recorded origin are skipped. Example: loaded visible true, user
            // ticks the box, visible becomes false, and the method returns true.
            if (oldChecked != null && oldChecked != prufanlassDef.isVisible()) return true;
        }
        return false;
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            showDialog((dialog, which) -> GalnenorApp.redirectToMainActivity(SettingsCommonTestActivity.this),
                    null);
            return true;
        }
        return false;
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener confirmOnClickListener, DialogInterface.OnClickListener cancelOnClickListener) {
        new CancelChangesDialog(this, confirmOnClickListener, cancelOnClickListener).show();
    }

}
