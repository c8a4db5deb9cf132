/*
 * Row with one checkbox that serves as both label and value. add(String, boolean) builds it,
 * attaches it and applies usability at once, without waiting for a loaded device; the String
 * overload of add does nothing. The row is dirty while the checkbox differs from its starting
 * value.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;

public class CheckboxRow extends EditRow {

    private CheckBox checkBox;

    public CheckboxRow(Activity activity, LinearLayout group, EditsManager wrapper) {
        super(activity, group, false, false, wrapper);
    }


    public CheckboxRow(Activity activity, LinearLayout group, boolean canNotify, EditsManager wrapper) {
        super(activity, group, canNotify, false, wrapper);
    }


    public EditRow add(String labelText, boolean val) {
        checkBox = content.findViewById(R.id.checkbox);
        checkBox.setText(labelText);
        checkBox.setChecked(val);
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // val is the starting value captured by the listener, so toggling back clears isDirty.
            isDirty = (val != b);
        });

        group.addView(content);

        this.setUpUsability();
        return this;
    }


    @Override
    public EditRow add(String labelText, String textOfInitialEditText) {
        return this;
    }

    @Override
    protected void setUpUsability() {
        // Only the immutable flag matters here; no rights or license check is made.
        checkBox.setEnabled(!immutable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.checkbox_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // on change not needed here
    }

    @Override
    public String getText() {
        // Gives "true" or "false", the form setText reads back.
        return String.valueOf(checkBox.isChecked());
    }

    public int getIntValue() {
        return checkBox.isChecked() ? 1 : 0;
    }

    @Override
    public String getLabel() {
        return checkBox.getText().toString();
    }

    @Override
    public void setText(String val) {
        // Only "true" checks the box, and any other value, including "1", unchecks it; the change
        // listener then updates isDirty.
        this.checkBox.setChecked("true".equals(val));
    }

    @Override
    public boolean focus() {
        return checkBox.requestFocus();
    }

    public CheckBox getCheckBox() {
        return this.checkBox;
    }
}
