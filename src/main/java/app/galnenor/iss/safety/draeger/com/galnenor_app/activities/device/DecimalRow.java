/*
 * Builds one labelled numeric input row from the decimal_row layout. add() fills the label and
 * text and limits typing to digits plus the locale decimal separator. It then appends the row to
 * the group and, once the device is loaded, applies visibility and edit rights. The value captured
 * as origin in add() is the baseline the text watcher compares against to keep isDirty current, so
 * add() must run before any edit or setText call. getText returns the text as shown, with the
 * display delimiter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalRow extends EditRow {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecimalRow.class);
    /**
     * When true, add() installs an AllCaps input filter; it is false unless a six- or
     * seven-argument constructor sets it.
     */
    protected boolean  upperCase;
    private TextView label;
    protected EditText edit;
    /**
     * Display form of the value passed to add(), never null after add(); isDirty is true whenever
     * the edit text differs from it.
     */
    protected String   origin;

    /**
     * Leaves upperCase and alwaysShow false, so the row hides when empty and takes no caps filter.
     */
    public DecimalRow(Activity activity, LinearLayout group, boolean immutable, boolean required, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
    }

    public DecimalRow(Activity activity, LinearLayout group, boolean immutable, boolean required, boolean upperCase, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
        this.upperCase = upperCase;
    }

    /**
     * alwaysShow is set after super() returns but before add() reads it, which is all the base
     * class needs.
     */
    public DecimalRow(Activity activity, LinearLayout group, boolean immutable, boolean required, boolean upperCase, boolean alwaysShow, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);

        this.upperCase = upperCase;
        this.alwaysShow = alwaysShow;
    }

    @Override
    public EditRow add(String label, String value) {
        // No variable name is attached, so getVariableName() returns null for rows added this way.
        return add(label, value, null);
    }

    public EditRow add(String label, String value, String variableName) {
        // Null becomes an empty string so origin is never null and the equals call in the text
        // watcher cannot fail.
        value = value == null ? "" : NumberFormatUtil.changeDelimiterForTextView(value);
        setVariableName(variableName);
        this.origin = value;

        this.label = content.findViewById(R.id.decimal_label);
        this.label.setText(label);

        edit = content.findViewById(R.id.decimal_edittext);
        edit.setText(value);

        // With a comma separator the accepted characters are "0123456789,"; no minus sign is
        // included, so negative numbers cannot be typed.
        String digits = "0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator();
        edit.setKeyListener(DigitsKeyListener.getInstance(digits));

        initEditTextChangedListener(edit);
        initEditTextOnFocusChangeListener(edit);

        if (upperCase) {
            InputFilter[] inputFilters = {new InputFilter.AllCaps()};
            edit.setFilters(inputFilters);
        }

        // Rows appear in the group in the order add() is called.
        group.addView(content);

        // Until the device is loaded, neither visibility nor rights are applied and the row stays
        // as inflated.
        if (wrapper.getDevice().isLoaded()) {
            if (!alwaysShow) {
                setUpVisibility();
            }

            setUpUsability();
        }

        return this;
    }

    private void initEditTextChangedListener(EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that is exactly "\r\n" leaves isDirty at its previous value.
                if ("\r\n".equals(editable.toString())) {
                    return;
                }

                // Example: origin "1,5"; typing "1,50" sets isDirty true, and deleting back to
                // "1,5" sets it false again.
                isDirty = !origin.equals(editable.toString());
            }
        });

    }

    private void initEditTextOnFocusChangeListener(EditText edit) {
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // Trimming through setText fires the text watcher again, so isDirty is recomputed
                // on the trimmed text.
                edit.setText(edit.getText().toString().trim());
                LOGGER.debug("|{}|", edit.getText());
            }
        });
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp application = (GalnenorApp) activity.getApplication();
        boolean rights = application.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean license = application.haveLicense();

        // All three flags need the module CHANGE right, a licence and a mutable row; any one
        // missing leaves the field read-only.
        edit.setFocusable(rights && license && !immutable);
        edit.setClickable(rights && license && !immutable);
        edit.setEnabled(rights && license && !immutable);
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
        // Only the CHANGE right is checked here, not the licence or immutable.
        GalnenorApp application = (GalnenorApp) activity.getApplication();
        boolean rights = application.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);

        //Damit normales setzen der Zratten nicht den isDirty flag setzt!
        if (rights && !edit.getText().toString().equals(text)) {
            edit.setText(text);
            // The watcher already ran inside edit.setText and compared against origin; this line
            // then forces isDirty true even if text equals origin.
            isDirty = true;
        }
    }

    @Override
    public boolean focus() {
        // Returns false when the view cannot take focus, for example after setUpUsability disabled
        // it.
        return edit.requestFocus();
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.decimal_row;
    }
}
