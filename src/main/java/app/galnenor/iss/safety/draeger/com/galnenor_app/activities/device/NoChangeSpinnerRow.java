/*
 * Shows a spinner built from a string-array resource with the R.string.nochange_spinner_option
 * entry inserted at position 0. Option ids are therefore spinner positions: 0 is the inserted
 * entry, and array item k sits at position k + 1. add(String, int) selects the given position,
 * records it as origin and installs a listener that sets isDirty and calls notifyChanged(null).
 * The two-argument add binds nothing, so the row works only after the int overload has run.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoChangeSpinnerRow extends EditRow {
    /**
     * Position selected by add, compared with later selections to set isDirty.
     */
    private int origin;

    private TextView label;
    private Spinner spinner;

    /**
     * Id of the string-array resource that supplies the options after the inserted first entry.
     */
    private final int stringArrayResource;

    public NoChangeSpinnerRow(Activity activity, LinearLayout group, boolean mandatory, EditsManager wrapper, int stringArrayResource) {
        // The advanced flag is always passed as false for this row.
        super(activity, group, mandatory, false, wrapper);
        this.stringArrayResource = stringArrayResource;
    }

    public EditRow add(String label, int optionId) {

        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);
        spinner = content.findViewById(R.id.nochange_dropdown);

        String[] optionsStrings = activity.getResources().getStringArray(stringArrayResource);
        List<String> optionsList = Arrays.asList(optionsStrings);
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before an entry
        // is inserted at index 0.
        ArrayList<String> options = new ArrayList<>(optionsList);
        options.add(0, activity.getString(R.string.nochange_spinner_option));

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(activity,
                        R.layout.simple_spinner_item, options);
        spinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // optionId counts the inserted entry, so 0 selects it and 2 selects the second item of the
        // array.
        spinner.setSelection(optionId);

        origin = optionId;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the original position again clears isDirty.
                isDirty = origin != position;
                notifyChanged(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        group.addView(content);

        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    @Override
    public EditRow add(String label, String value) {
        // Returns without binding any views, so the row needs add(String, int) to become usable.
        return this;
    }

    @Override
    public void setUpUsability() {
        GalnenorApp app = (GalnenorApp) activity.getApplication();

        boolean hasRight = app.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean license = app.haveLicense();

        // Unlike the other rows, the immutable flag is not consulted here; only the right and the
        // license decide.
        enableSpinner(hasRight && license);
    }

    @Override
    public void setText(String text) {
        //do nothing
    }

    @Override
    public String getText() {
        return spinner.getSelectedItem().toString();
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nochange_row;
    }

    /**
     * Returns the position in the extended list, so 0 means the inserted entry and k + 1 means
     * array item k.
     */
    public int getSelectedOptionId() {
        return spinner.getSelectedItemPosition();
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // do nothing
    }

    @Override
    public boolean focus() {
        return spinner.requestFocus();
    }

    public Spinner getSpinner() {
        return spinner;
    }

    /**
     * Public so that callers can enable or disable the spinner directly, overriding the
     * rights-based setting.
     */
    public void enableSpinner(boolean condition) {
        spinner.setFocusable(condition);
        spinner.setClickable(condition);
        spinner.setEnabled(condition);
    }
}
