/*
 * Row with a dropdown filled from the aktstand string array; the value kept is the selected
 * position. add(label, int, variableName) sets the label, variable name, adapter and starting
 * selection, records that position as origin and attaches the row, while the String overload of
 * add does nothing. Choosing a position other than origin marks the row dirty, and each selection
 * calls notifyChanged. Editing follows the module's CHANGE right and the license.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

public class AktStandRow extends EditRow {

    private TextView label;
    private Spinner spinner;
    /**
     * Starting position; selections are compared with it to decide isDirty.
     */
    private int origin;

    public AktStandRow(Activity activity, LinearLayout group, boolean initialVisibility, EditsManager wrapper) {
        super(activity, group, false, initialVisibility, wrapper);
    }

    public EditRow add(String labelText, int val) {
        return add(labelText, val, null);
    }

    public EditRow add(String labelText, int val, String variableName) {

        label = content.findViewById(R.id.deviceinfo_label);
        label.setText(labelText);

        setVariableName(variableName);

        // Initialize spinner, add adapter and set initial value
        spinner = (Spinner) content.findViewById(R.id.aktstand_dropdown);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.aktstand, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.spinner.setAdapter(adapter);
        // The selection is set before the listener is attached.
        spinner.setSelection(val);
        this.origin = val;

        // Spinner listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // isDirty is only ever set to true here; choosing the original position again does
                // not clear it.
                if (origin != position) {
                    isDirty = true;
                }
                // Listeners are notified on every selection, even when the position equals origin.
                AktStandRow.this.notifyChanged(null);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing!
            }
        });

        group.addView(content);

        // Visibility and usability are applied here only if the device is already loaded.
        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    @Override
    public EditRow add(String labelText, String val) {
        return this;
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp app = (GalnenorApp)this.activity.getApplication();
        boolean hasRight = app.getRightsChecker().hasRight(this.wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean hasLicense = app.haveLicense();
        spinner.setFocusable(hasRight && hasLicense);
        spinner.setClickable(hasRight && hasLicense);
        spinner.setEnabled(hasRight && hasLicense);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.aktstand_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // on change not needed here
    }

    @Override
    public String getText() {
        // Returns the shown entry text, not its position; getAktstand gives the position.
        if (spinner.getSelectedItem() != null) return spinner.getSelectedItem().toString();

        return "";
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setText(String val) {

    }

    @Override
    public boolean focus() {
        return spinner.requestFocus();
    }

    public int getAktstand() {
        return spinner.getSelectedItemPosition();
    }
}
