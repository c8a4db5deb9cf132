/*
 * Shows the print settings screen: two print texts, a print-enable flag and one template choice
 * each for test templates and equipment templates, all read from and written to the
 * "local_settings" preferences. onCreate looks up the views and initPrintValues fills the two
 * spinners from the template folders, then loads the stored values and keeps a copy of each as an
 * "origin" value. isDirty compares the current widget state with those origin values, so the back
 * and up handlers can ask through CancelChangesDialog before changes are dropped. The save menu
 * item, shown only when hasRights is set, writes all five values and then returns to the main
 * activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Activity in which a user can specify the print texts, enable printing and choose the print templates.
 */
public class SettingsPrintActivity extends Activity implements SaveChangesAskable {
    /**
     * Preference keys shared by saveSettings and initPrintValues; they are public, so other
     * classes can read the same entries.
     */
    public static final String PRINT_EDIT_1 = "printEdit1";
    public static final String PRINT_EDIT_2 = "printEdit2";
    public static final String ENABLE_PRINT = "enablePrint";
    public static final String PRINT_TEMPLATE = "printTemplate";
    public static final String PRINT_TEMPLATE_DEVICE = "printTemplateDevice";

    /**
     * Values as loaded at startup; isDirty compares the widgets against these, and they are never
     * updated after a save because saving leaves the activity.
     */
    private String printEdit1Origin;
    private String printEdit2Origin;
    private boolean printEnableOrigin;
    private String printTemplateOrigin;
    private String printTemplateOriginDevice;

    private EditText printEdit1;
    private EditText printEdit2;
    private CheckBox printEnableCheckbox;
    private Spinner printTemplateSpinner;
    private Spinner printTemplateDeviceSpinner;
    private SharedPreferences preferences;
    /**
     * Decides whether the save menu item is visible; it is computed once in onCreate and not
     * rechecked later.
     */
    private boolean hasRights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GalnenorApp app = (GalnenorApp) getApplication();
        setContentView(R.layout.activity_settings_print);
        preferences = getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        // True when the logged user id is 0 or the user holds the ADMIN module right; the right
        // check is skipped when the id is 0.
        hasRights = app.getSystemInfo().getLoggedUserId() == 0 || app.getRightsChecker().hasRight(RightsEnums.ModuleRight.ADMIN);

        printEdit1 = findViewById(R.id.print_text1);
        printEdit2 = findViewById(R.id.print_text2);
        printEnableCheckbox = findViewById(R.id.print_checkbox);

        // Must run after the edit texts and checkbox are looked up, because initPrintValues writes
        // the stored values into them.
        initPrintValues();
    }

    /**
     * Gets Print Values from local settings and sets the view values accordingly.
     */
    private void initPrintValues() {
        printTemplateSpinner = findViewById(R.id.templates_dropdown);
        printTemplateDeviceSpinner = findViewById(R.id.templates_dropdown_device);

        File testTemplateFolder = new File(PrintActivity.TEST_TEMPLATE_FOLDER);
        File equipmentTemplateFolder = new File(PrintActivity.EQUIPMENT_TEMPLATE_FOLDER);
        List<String> templatesItem = new ArrayList<>();
        List<String> templatesDeviceItem = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory; an empty array is used
        // instead, so a missing folder gives an empty spinner rather than an exception.
        File[] testTemplateFiles = testTemplateFolder.listFiles();
        for (File file : testTemplateFiles != null ? testTemplateFiles : new File[0]) {
            // Only the part before the first dot is kept, so "report.xml" shows as "report" and
            // "a.b.xml" as "a"; a name starting with a dot yields an empty entry.
            templatesItem.add(file.getName().split("\\.")[0]);
        }

        File[] equipmentTemplateFiles = equipmentTemplateFolder.listFiles();
        for (File file : equipmentTemplateFiles != null ? equipmentTemplateFiles : new File[0]) {
            templatesDeviceItem.add(file.getName().split("\\.")[0]);
        }

        // The returned name becomes the origin value for isDirty, so the spinners must be filled
        // before the dirty check can give a meaningful answer.
        printTemplateOrigin = setOrigin(templatesItem, PRINT_TEMPLATE, printTemplateSpinner);
        printTemplateOriginDevice = setOrigin(templatesDeviceItem, PRINT_TEMPLATE_DEVICE, printTemplateDeviceSpinner);

        // A missing key yields an empty text, which also becomes the origin value.
        printEdit1Origin = preferences.getString(PRINT_EDIT_1, "");
        printEdit2Origin = preferences.getString(PRINT_EDIT_2, "");
        printEdit1.setText(printEdit1Origin);
        printEdit2.setText(printEdit2Origin);

        // Printing is disabled unless the preference was stored as true.
        printEnableOrigin = preferences.getBoolean(ENABLE_PRINT, false);
        printEnableCheckbox.setChecked(printEnableOrigin);
    }

    /**
     * Set adapter to spinner with given templates and set selected item
     *
     * @param templatesItem    template names shown in the spinner
     * @param PRINT_TEMPLATE   which key to use from application settings
     * @param printTemplateSpinner spinner to set items
     * @return origin print template name
     */
    private String setOrigin(List<String> templatesItem, String PRINT_TEMPLATE, Spinner printTemplateSpinner) {
        // Binds the names to the spinner, selects the stored name if it is in the list, and
        // returns the name to treat as unchanged; the key parameter shadows the constant of the
        // same name, so the caller's key is the one read.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, templatesItem);

        printTemplateSpinner.setAdapter(spinnerAdapter);

        String printTemplateName = preferences.getString(PRINT_TEMPLATE, "");
        // The first matching entry wins; with no match the spinner keeps its default selection.
        if (!Objects.equals(printTemplateName, "")) {
            for (int i = 0; i < templatesItem.size(); i++) {
                if (templatesItem.get(i).equals(printTemplateName)) {
                    printTemplateSpinner.setSelection(i);
                    break;
                }
            }
        }
        // With no stored name, the origin is whatever the spinner shows, e.g. the first template,
        // or "" when the folder was empty. With a stored name that no longer exists, e.g. "old"
        // against ["a","b"], "old" is returned while "a" is shown, so isDirty reports a change
        // until it is saved.
        if (Objects.equals(printTemplateName, "")) {
            return Objects.toString(printTemplateSpinner.getSelectedItem(), "");
        } else {
            return printTemplateName;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the save item for users without rights; they can still open the screen and edit
        // fields, but nothing is written.
        MenuItem saveItem = menu.findItem(R.id.action_save);
        saveItem.setVisible(hasRights);

        return true;
    }

    /**
     * Persist local values to SharedPreferences.
     */
    private void saveSettings() {
        // The spinner selections are stored as their names, with "" when the list is empty,
        // matching how setOrigin computes the origin.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PRINT_EDIT_1, printEdit1.getText().toString());
        editor.putString(PRINT_EDIT_2, printEdit2.getText().toString());
        editor.putBoolean(ENABLE_PRINT, printEnableCheckbox.isChecked());
        editor.putString(PRINT_TEMPLATE, Objects.toString(printTemplateSpinner.getSelectedItem(), ""));
        editor.putString(PRINT_TEMPLATE_DEVICE, Objects.toString(printTemplateDeviceSpinner.getSelectedItem(), ""));

        // commit writes synchronously, so the preferences are stored before the JSON backup copy
        // is made from them.
        editor.commit();
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Returning false when nothing changed leaves the up item to the default framework
            // handling.
            return onUpButtonPressed();
        } else if (itemId == R.id.action_save) {
            // Saving is followed directly by leaving the screen, so the origin values never need
            // refreshing.
            saveSettings();
            GalnenorApp.redirectToMainActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isDirty() {
        // All five comparisons are evaluated before the loop; any single true entry makes the
        // screen dirty.
        List<Boolean> compareVals = new ArrayList<>(Arrays.asList(
                !printEdit1.getText().toString().equals(printEdit1Origin),
                !printEdit2.getText().toString().equals(printEdit2Origin),
                printEnableCheckbox.isChecked() != printEnableOrigin,
                !Objects.toString(printTemplateSpinner.getSelectedItem(), "").equals(printTemplateOrigin),
                !Objects.toString(printTemplateDeviceSpinner.getSelectedItem(), "").equals(printTemplateOriginDevice)
        ));
        for (Boolean cv : compareVals) {
            if (Boolean.TRUE.equals(cv)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            DialogInterface.OnClickListener onPositiveClicked;
            // super.finish() inside the lambda still finishes this activity, and it runs only if
            // the user confirms discarding the changes.
            onPositiveClicked = (dialog, which) -> {
                super.finish();
            };
            // The negative listener is null, so declining just closes the dialog and the edits
            // remain.
            showDialog(onPositiveClicked, null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            DialogInterface.OnClickListener onPositiveClicked;
            // On confirmation the user goes to the main activity instead of simply closing this
            // one.
            onPositiveClicked = (dialog, which) -> GalnenorApp.redirectToMainActivity(this);
            showDialog(onPositiveClicked, null);
            return true;
        } else {
            return false;
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Routes the system back key through the same dirty check as the custom back handling.
        onBackButtonPressed();
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener onPositiveClicked, DialogInterface.OnClickListener onNegativeClicked) {
        CancelChangesDialog cancelChangesDialog = new CancelChangesDialog(
                this,
                onPositiveClicked,
                onNegativeClicked);
        cancelChangesDialog.show();
    }
}
