/*
 * Shows one label plus a spinner of module, art or type choices for the device held by the edits
 * manager, and tracks whether the current pick differs from the value given at build time. add
 * fills the label, builds a MATAdapter for the row's kind of MAT, preselects the given text and
 * appends the row to the group, so add must run before getText, getLabel, focus or getSpinner,
 * which read fields it sets. Each selection updates the dirty flag, may toggle a field on the
 * create activity, stores the new MAT and notifies listeners.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MAT;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;

/**
 * Class to represent a module-art-type row in layout {@link R.layout#mat_row}.
 */
public class MatRow extends EditRow {
    private MAT mat;
    private Spinner spinner;
    private MATAdapter adapter;
    private String origin;
    private TextView label;

    public MatRow(Activity context, LinearLayout group,
                  MAT mat, boolean endRow, EditsManager wrapper) {
        super(context, group, false, endRow, wrapper);
        this.mat = mat;
    }

    @Override
    public EditRow add(String label, String selected) {
        TextView labelField = content.findViewById(R.id.deviceinfo_label);
        {
            labelField.setText(label);
        }
        this.label = labelField;
        spinner = content.findViewById(R.id.mat_dropdown);

        adapter = new MATAdapter(activity, wrapper.getDevice(), mat);
        spinner.setAdapter(adapter);
        // getIdOf falls back to position 0, the empty entry the adapter always puts first, so an
        // unknown selected text shows the blank choice.
        spinner.setSelection(adapter.getIdOf(selected));
        origin = selected;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MAT item = (MAT) spinner.getItemAtPosition(position);
                // The row is dirty only while the chosen item's description differs from origin;
                // picking the original value again resets the flag to false.
                if (!origin.equals(item.getBezeich())) {
                    isDirty = true;
                }
                else
                    isDirty = false;
                // Side effects on the activity follow every choice, including a return to the
                // original value.
                updateActivity(item);
                // Replacing mat keeps getMat in step with the latest choice, not the one passed to
                // the constructor.
                mat = item;
                notifyChanged(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        group.addView(content);

        // Visibility and usability are only set up once the device has been loaded.
        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    private void updateActivity(MAT item) {
        if (activity instanceof CreateDeviceActivity && item instanceof Modul) {
            // The field is shown only for a module whose internal number is "600"; picking any
            // other module hides it, while art and type picks leave it unchanged.
            boolean isVisible = "600".equals(((Modul) item).getIntNr());
            ((CreateDeviceActivity) activity).setKennzeichenVisibility(isVisible);
        }
    }

    /**
     * Ignored on purpose; the value changes only through the spinner.
     */
    @Override
    public void setText(String text) {
        //no setting available
    }

    @Override
    public String getText() {
        return spinner.getSelectedItem().toString();
    }

    @Override
    public void addChangeListener(AdapterChangeListener adapterChangeListener) {
        // nothing to do here
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    public MAT getMat() {
        return mat;
    }

    public MATAdapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean focus() {
        return spinner.requestFocus();
    }

    @Override
    protected void setUpUsability() {
        //not necessary here
    }

    public Spinner getSpinner() {
        return spinner;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mat_row;
    }
}
