/*
 * Row with a text field and a scanner button for entering codes, with optional forced upper case.
 * add sets the label, text and variable name, keeps the starting value as origin and wires two
 * listeners: one turns a trailing CR LF into an Enter key press, the other trims whitespace when
 * focus leaves. The row is dirty whenever the text differs from origin. If the device is already
 * loaded, add also applies visibility (unless alwaysShow) and usability.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BarcodeRow extends EditRow {

    private static final Logger LOGGER = LoggerFactory.getLogger(BarcodeRow.class);
    protected String origin;
    /**
     * Stays false when the short constructor is used.
     */
    protected boolean upperCase;
    protected EditText edit;
    protected ScannerButton scanner;
    private TextView label;

    public BarcodeRow(Activity activity, LinearLayout group, boolean canNotify, boolean initialVisibility, EditsManager wrapper) {
        super(activity, group, canNotify, initialVisibility, wrapper);
    }

    public BarcodeRow(Activity activity, LinearLayout group, boolean canNotify, boolean initialVisibility, boolean upperCase, EditsManager wrapper) {
        super(activity, group, canNotify, initialVisibility, wrapper);
        this.upperCase = upperCase;
    }

    public BarcodeRow(Activity activity, LinearLayout group, boolean canNotify, boolean initialVisibility, boolean upperCase, boolean alwaysShow, EditsManager wrapper) {
        super(activity, group, canNotify, initialVisibility, wrapper);
        this.upperCase = upperCase;
        this.alwaysShow = alwaysShow;
    }

    @Override
    public EditRow add(String labelText, String val) {
        return add(labelText, val, null);
    }

    public EditRow add(String labelText, String val, String variableName) {

        if(val == null) val = "";

        setVariableName(variableName);
        // A value made only of CR LF gives an empty origin, matching how afterTextChanged ignores
        // that text.
        origin = ("" + '\r' + '\n').equals(val) ? "" : val;

        // Bind the label and the edit text
        label = content.findViewById(R.id.deviceinfo_label);
        label.setText(labelText);

        edit = (EditText) content.findViewById(R.id.deviceinfo_edittext);
        edit.setText(val);

        // Both listeners are added after the starting text is set, so the starting value does not
        // run them.
        initEditTextChangedListener(edit);
        initEditTextOnFocusChangeListener(edit);

        // scanner button
        scanner = (ScannerButton) content.findViewById(R.id.scanner);

        // set Upper-Case
        if (this.upperCase) {
            // The filter is set after the starting text, so the starting value keeps its case;
            // later input and later setText calls are upper-cased.
            edit.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }

        group.addView(content);

        if (wrapper.getDevice().isLoaded()) {
            if (!alwaysShow) setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    private void initEditTextChangedListener(EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // a trailing CR LF from the scanner is stripped and turned into an Enter key press
                if (charSequence.length() >= 2) {
                    if (charSequence.charAt(charSequence.length() - 1) == '\n' && charSequence.charAt(charSequence.length() - 2) == '\r') {
                        // Example: "ABC\r\n" becomes "ABC"; setText runs this watcher again, and
                        // the new text no longer ends in CR LF.
                        edit.setText(charSequence.subSequence(0, charSequence.length() - 2));

                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                        // Enter is sent to the activity, not to this field.
                        activity.dispatchKeyEvent(event);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A text made only of CR LF leaves isDirty unchanged.
                if (("" + '\r' + '\n').equals(editable.toString())) return;
                isDirty = !origin.equals(editable.toString());
            }
        });
    }

    private void initEditTextOnFocusChangeListener(EditText edit) {
        edit.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                // Filters are removed while the trimmed text is set and restored afterwards, so
                // setText does not run them over the value again.
                InputFilter[] filters = edit.getFilters();
                edit.setFilters(new InputFilter[0]);
                edit.setText(edit.getText().toString().trim());
                edit.setFilters(filters);
                LOGGER.debug("|{}|", edit.getText());
            }
        });
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp app = (GalnenorApp) this.activity.getApplication();
        boolean hasRight = app.getRightsChecker().hasRight(this.wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean hasLicense = app.haveLicense();
        // Only focusable and clickable change for the text box; the scanner button's enabled state
        // follows the same condition.
        edit.setFocusable(hasRight && hasLicense && !immutable);
        edit.setClickable(hasRight && hasLicense && !immutable);
        scanner.setEnabled(hasRight && hasLicense && !immutable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.barcode_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // on change not needed here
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
    public void setText(String val) {
        // Only a real change replaces the text; the row is dirty while it differs from the original.
        if (!edit.getText().toString().equals(val)) {
            edit.setText(val);
            isDirty = !origin.equals(edit.getText().toString());
        }
    }

    @Override
    public boolean focus() {
        // The cursor is put at the end of the text before focus is requested.
        edit.setSelection(edit.getText().length());
        return edit.requestFocus();
    }

    /**
     * Extra watchers run alongside the dirty-tracking one added in add.
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        edit.addTextChangedListener(textWatcher);
    }

    public void setSpecialRequestCode(int specialRequestCode) {
        this.scanner.setSpecialRequestCode(specialRequestCode);
    }
}
