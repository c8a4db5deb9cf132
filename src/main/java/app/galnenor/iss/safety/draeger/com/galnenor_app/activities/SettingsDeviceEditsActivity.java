/*
 * Lets the user choose which device edit fields are hidden. It builds a throwaway EditsManager
 * with every device field row, then shows the manager's hidden device edit rows as checkboxes,
 * where a ticked box means the field is hidden (true in editsMap). Saved flags are loaded as JSON
 * from the "EditsMap" preference before the rows are built, and manager defaults only fill a map
 * that is still empty. originValuesMap holds the loaded snapshot and editsMap the live flags;
 * isDirty compares them, and saving writes editsMap back and copies the preferences to a backup
 * file.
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.ClassicRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DateRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MenuRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.MultilineRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.NewMenuRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsDeviceEditsActivity extends Activity implements SaveChangesAskable {

    /**
     * Hidden flags keyed by field variable name, as loaded; these are never changed by the
     * checkboxes.
     */
    private Map<String, Boolean> originValuesMap = new HashMap<>();
    /**
     * Live hidden flags, where true means the field is hidden; changed by the checkbox listeners
     * and written by saveSettings.
     */
    private Map<String, Boolean> editsMap = new HashMap<>();
    /**
     * Rows shown on screen; isDirty checks only these.
     */
    private List<EditRow> availableEdits;

    private LinearLayout editsLayout;
    private LayoutInflater layoutInflater;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_device_edits);

        layoutInflater = getLayoutInflater();
        editsLayout = (LinearLayout) findViewById(R.id.edits_layout);

        preferences = getSharedPreferences("local_settings", MODE_PRIVATE);

        // Order matters: initAvailableEdits only falls back to manager defaults for a map that is
        // still empty after loading.
        initSavedValues();
        initAvailableEdits();
    }

    private void initSavedValues() {
        Gson gson = new Gson();
        String json = preferences.getString("EditsMap", "");
        Type type = new TypeToken<HashMap<String, Boolean>>() {
        }.getType();
        HashMap<String, Boolean> tempMap = (HashMap<String, Boolean>) gson.fromJson(json, type);
        // If parsing yields null, both maps stay empty and are filled with defaults later.
        if (tempMap != null) {
            originValuesMap = tempMap;
            // The JSON is parsed a second time so that editsMap is a separate instance; sharing
            // one map would make every toggle change the snapshot too, and isDirty would always be
            // false.
            editsMap = new Gson().fromJson(json, type);
        }
    }

    private void initAvailableEdits() {
        // The Device only exists so the rows can be built; none of its values are saved by this
        // screen.
        Device dummyDevice = new Device(1);
        EditsManager manager = new EditsManager(this, dummyDevice);
        // Container handed to each row but never added to the screen.
        LinearLayout ll = new LinearLayout(this);

        manager.add(new ClassicRow(this, ll, false, false, manager).add(getString(R.string.serial_number_label), dummyDevice.getSeriennr(),
                "seriennr"));
        manager.add(new ClassicRow(this, ll, false, false, manager).add(getString(R.string.inventory_number_label), dummyDevice.getInventarnr(),
                "inventarnr"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.interval_date_label), dummyDevice.getLauflD(),
                "laufl_d"));
        manager.add(new ClassicRow(this, ll, false, false, manager).add(getString(R.string.akt_betr_h_label), dummyDevice.getAktBetrH(),
                "akt_betr_h"));
        manager.add(new ClassicRow(this, ll, false, false, manager).add(getString(R.string.akt_betr_km_label), dummyDevice.getAktKm(),
                "akt_betr_km"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.ausgemust_label), dummyDevice.getAusgemust(),
                "ausgemust"));
        manager.add(new MenuRow(this, ll, false, false, manager, MenuName.AUSMUSTERUNGSGRUND).add(getString(R.string.ausgegrund_label), dummyDevice.getAusgegrund(),
                "ausgegrund"));
        manager.add(new NewMenuRow(this, ll, false, false, manager, MenuName.BESITZER).add(getString(R.string.owner), dummyDevice.getBesitzer(),
                "besitzer"));
        manager.add(new NewMenuRow(this, ll, false, false, manager, MenuName.KATEGORIE).add(getString(R.string.besitzerka_label), dummyDevice.getBesitzerka(),
                "besitzerka"));
        manager.add(new NewMenuRow(this, ll, false, false, manager, MenuName.HERSTELLER).add(getString(R.string.producer), dummyDevice.getHerstell(),
                "herstell"));
        manager.add(new NewMenuRow(this, ll, false, false, manager, MenuName.LIEFERANT).add(getString(R.string.lieferant_label), dummyDevice.getLieferan(),
                "lieferan"));
        manager.add(new NewMenuRow(this, ll, false, false, manager, MenuName.EIGENTUMER).add(getString(R.string.alt_owner), dummyDevice.getEigentue(),
                "eigentue"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.produced), dummyDevice.getHerstelld(),
                "herstelld"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.lieferd_label), dummyDevice.getLieferd(),
                "lieferd"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.accepted_on), dummyDevice.getAbgenommen(),
                "abgenommen"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.in_service_on), dummyDevice.getIndienst(),
                "indienst"));
        manager.add(new DateRow(this, ll, false, false, manager).add(getString(R.string.warranty_ends_on), dummyDevice.getGarantie(),
                "garantie"));
        manager.add(new MultilineRow(this, ll, false, false, manager).add(getString(R.string.note), dummyDevice.getBemerkung(),
                "bemerkung"));

        availableEdits = manager.getHiddenDeviceEditRows();

        // Defaults from the manager apply only when no saved map was loaded.
        if (originValuesMap.isEmpty()) originValuesMap = manager.getHiddenFieldsMap();
        if (editsMap.isEmpty()) editsMap = manager.getHiddenFieldsMap();
        // Runs after the defaults so that names added to the manager since the last save get
        // entries.
        fillNewEdits(manager);

        for (EditRow editRow : availableEdits) {
            addEdit(editRow);
        }
    }

    // Adds entries for edit rows that are missing from the saved map
    private void fillNewEdits(EditsManager manager) {
        // Only runs when the manager has more rows than the map has keys. Each missing name is
        // added as false (shown) to both maps, so it starts out unchanged for isDirty. For
        // example, 18 rows against 17 saved keys adds the one missing name.
        if (manager.getEdits().size() > editsMap.size()) {
            for (EditRow editRow : manager.getEdits()) {
                Boolean isVisible = editsMap.get(editRow.getVariableName());
                if (isVisible == null) {
                    editsMap.put(editRow.getVariableName(), false);
                    originValuesMap.put(editRow.getVariableName(), false);
                }
            }
        }
    }

    private void addEdit(EditRow editRow) {
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.device_edit_row,
                null, false);
        ((TextView) layout.findViewById(R.id.edit_name_view)).setText(editRow.getLabel());

        CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkbox);
        // A missing or false value counts as shown; only an explicit true ticks the box.
        boolean isEditRowHidden = editsMap.get(editRow.getVariableName()) != null && Boolean.TRUE.equals(editsMap.get(editRow.getVariableName()));
        checkbox.setChecked(isEditRowHidden);
        // The three-argument replace changes the value only if it currently holds the opposite
        // state, and does nothing for an absent key. fillNewEdits therefore has to have added
        // every name before the rows are shown.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> editsMap.replace(editRow.getVariableName(), !isChecked, isChecked));

        editsLayout.addView(layout);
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
                return onUpButtonPressed();
            case R.id.action_save:
                saveSettings();
                // Saving happens before the redirect, with no confirmation.
                GalnenorApp.redirectToMainActivity(SettingsDeviceEditsActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only editsMap is written; originValuesMap is not updated, because the screen is left right
     * after saving.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();

        String json = new Gson().toJson(editsMap);
        editor.putString("EditsMap", json);
        // commit() writes synchronously, so the backup copy on the next line sees the new JSON.
        editor.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // Confirming the dialog leaves without saving; a null cancel listener only closes the
            // dialog.
            showDialog((dialog, which) -> SettingsDeviceEditsActivity.super.finish(), null);
            return;
        }
        SettingsDeviceEditsActivity.super.finish();
    }

    @Override
    public boolean isDirty() {
        for (EditRow editRow : this.availableEdits) {
            Boolean oldChecked = originValuesMap.get(editRow.getVariableName());
            Boolean newChecked = editsMap.get(editRow.getVariableName());
            // Objects.equals treats a null live value as different from a saved one, while names
            // with no snapshot value are skipped.
            if (oldChecked != null && !Objects.equals(oldChecked, newChecked)) return true;
        }
        return false;
    }

    @Override
    public boolean onUpButtonPressed() {
        // False when nothing changed, so the framework handles up navigation; true when the dialog
        // takes over.
        if (isDirty()) {
            showDialog((dialog, which) -> GalnenorApp.redirectToMainActivity(SettingsDeviceEditsActivity.this),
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
