package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

/**
 * A labelled plain text field with optional upper-casing. It is marked dirty whenever its text
 * differs from the value passed to add().
 */
public class ClassicRow extends EditRow {
    protected boolean  upperCase;
    private TextView   label;
    protected EditText edit;
    protected String   origin;

    public ClassicRow(Activity activity, LinearLayout group, boolean immutable, boolean required, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
    }

    public ClassicRow(Activity activity, LinearLayout group, boolean immutable, boolean required, boolean upperCase, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
        this.upperCase = upperCase;
    }

    public ClassicRow(Activity activity, LinearLayout group, boolean immutable, boolean required, boolean upperCase, boolean alwaysShow, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
        this.upperCase = upperCase;
        this.alwaysShow = alwaysShow;
    }

    @Override
    public EditRow add(String label, String value) {
        return add(label, value, null);
    }

    public EditRow add(String label, String value, String variableName) {
        // A null value becomes "" so that origin is never null for the equals check below.
        value = value == null ? "" : value;
        setVariableName(variableName);
        this.origin = value;

        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);

        edit = content.findViewById(R.id.deviceinfo_edittext);
        edit.setText(value);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing back the original value clears the flag again.
                isDirty = !origin.equals(editable.toString());
            }
        });

        if (upperCase) {
            // Set after the initial text, so only later input is upper-cased.
            edit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }

        group.addView(content);

        // Visibility and usability are applied only for a loaded device; a new device keeps the
        // state defined in the layout.
        if (wrapper.getDevice().isLoaded()) {
            if (!alwaysShow) {
                setUpVisibility();
            }

            setUpUsability();
        }

        return this;
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp application = (GalnenorApp) activity.getApplication();
        boolean rights = application.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean license = application.haveLicense();

        // The field is editable only with the CHANGE right, a licence, and a mutable row.
        edit.setFocusable(rights && license && !immutable);
        edit.setClickable(rights && license && !immutable);
        edit.setEnabled(rights && license && !immutable);
    }

    /**
     * Switches the field to a digits-only keyboard, e.g. for a km reading.
     */
    public void setNumberEdit() {
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        edit.addTextChangedListener(textWatcher);
    }

    @Override
    public String getText() {
        return edit.getText().toString();
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setText(String text) {
        // Only a real change replaces the text; the row is dirty while it differs from the original.
        if (!edit.getText().toString().equals(text)) {
            edit.setText(text);
            isDirty = !origin.equals(edit.getText().toString());
        }
    }

    @Override
    public boolean focus() {
        return edit.requestFocus();
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // on change not needed here
    }

    @Override
    protected int getLayoutId() {
        return R.layout.classic_row;
    }
}
