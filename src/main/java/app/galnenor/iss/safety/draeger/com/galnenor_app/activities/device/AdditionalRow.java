/*
 * Builds one editable row for a configurable extra device field and picks its input widget from
 * the field's type: a signed number box, a plain number box, autocomplete text with menu options,
 * a date box with a picker, multiline text or a checkbox. add must run first. It converts the
 * stored value for display, keeps it as origin, lets initField fill the chosen widget into
 * visibleField, and attaches the row to the group. Listeners compare the widget's content with
 * origin to set isDirty, and getText turns the shown value back into its stored form. Editing
 * needs the module's CHANGE right, a license and a row that is not immutable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceEditMenuOptionsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerClearDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalField;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalFieldType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AdditionalRow extends EditRow {

    /**
     * Field definition that supplies the type, caption, field name and menu name; fixed at
     * construction.
     */
    private final AdditionalField additionalField;
    private final TextView label;
    /**
     * The single widget chosen by initField; it stays null until add runs, and getVisibleField
     * covers that case.
     */
    private View visibleField;
    private AdditionalFieldType fieldType;
    /**
     * Display-form starting value; after add it is never null, so the watchers can call equals on
     * it directly.
     */
    private String origin;
    /**
     * Holds the last date picked in the dialog, so the picker reopens on that date; it starts at
     * the current date, not at the field's value.
     */
    private final Calendar myCalendar = Calendar.getInstance();
    /**
     * Set once menu options have been requested, or when add got a non-empty value; while it is
     * false, the first focus of the menu field loads the options.
     */
    private boolean loaded;

    public AdditionalRow(Activity activity, LinearLayout group, EditsManager wrapper, AdditionalField field) {
        super(activity, group, false, false, false, wrapper);
        additionalField = field;
        label = content.findViewById(R.id.label);
    }

    @Override
    public EditRow add(String labelText, String val) {
        // fieldType must be set before isSigned and initField run, because both read it.
        fieldType = additionalField.getType();
        // Dates are turned from stored form into the local display form, and signed numbers get
        // their decimal delimiter changed for display; both steps run before the null check.
        if (fieldType == AdditionalFieldType.DATE) {
            val = DateConverter.getLocalFormattedDate(val, activity);
        } else if (isSigned()) {
            val = NumberFormatUtil.changeDelimiterForAdditionalFieldTextView(val);
        }

        // Null becomes empty so origin and the watchers' equals comparisons always have a string.
        val = val == null ? "" : val;
        origin = val;

        label.setText(labelText);

        initField(labelText, val);
        // Only the chosen widget is switched to visible here.
        visibleField.setVisibility(View.VISIBLE);

        // A non-empty starting value sets loaded, so focusing a menu field then just shows the
        // dropdown and skips loadMenuOptions.
        if (!val.isEmpty()) loaded = true;

        group.addView(content);

        // Usability is applied here only if the device is already loaded.
        if (wrapper.getDevice().isLoaded()) setUpUsability();

        return this;
    }

    private void initField(String labelText, String val) {
        // isSigned is tested first because signed fields are also of type NUMBER; checking NUMBER
        // first would give them the plain number box.
        if (isSigned()) initSignedField(val);
        else if (AdditionalFieldType.NUMBER == fieldType) initNumberField(val);
        else if (AdditionalFieldType.STRING == fieldType) initMenuField(val, createTextWatcher());
        else if (AdditionalFieldType.DATE == fieldType) initDateField(val, createTextWatcher());
        else if (AdditionalFieldType.MEMO == fieldType) initMultilineField(val, createTextWatcher());
        else if (AdditionalFieldType.BOOLEAN == fieldType) initCheckBox(labelText, val);
    }

    /**
     * A NUMBER field counts as signed when its caption contains "GPS" or its field name equals
     * "PRUEFUNTERDRUCK"; only such fields accept a minus sign.
     */
    private boolean isSigned() {
        return AdditionalFieldType.NUMBER == fieldType
                && (additionalField.getCaption().contains("GPS")
                || additionalField.getFieldName().equals("PRUEFUNTERDRUCK"));
    }

    /**
     * Shared watcher for string, date and memo fields: the row is dirty exactly while the text
     * differs from origin, so typing the original back clears it.
     */
    private TextWatcher createTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isDirty = !origin.equals(editable.toString());
            }
        };
        return textWatcher;
    }

    private void initNumberField(String val) {
        final EditText signedEditText = content.findViewById(R.id.editText);
        // The text is set before the watcher is attached, so the starting value does not run the
        // dirty check.
        signedEditText.setText(val);
        signedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A text made only of CR LF leaves isDirty unchanged.
                if (("" + '\r' + '\n').equals(editable.toString())) return;
                isDirty = !origin.equals(editable.toString());
            }
        });
        visibleField = signedEditText;
    }

    private void initSignedField(String val) {
        final EditText signedEditText = content.findViewById(R.id.signedEditText);
        // Only digits, the locale's decimal separator and the minus sign can be typed; with a
        // comma separator, for example, the allowed set is 0-9, ',' and '-'.
        signedEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator() + "-"));
        signedEditText.setText(val);
        signedEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                // keep a single minus sign, always at the front
                if (text.contains("-")) {
                    int firstIndex = text.indexOf('-');
                    // Example: "12-3" has its first minus at index 2 and is rewritten to "-123".
                    if (firstIndex != 0) {
                        text = "-" + text.replace("-", "");
                        // setText runs this watcher again; the rewritten text has a single leading
                        // minus, so that second pass changes nothing.
                        signedEditText.setText(text);
                        // The cursor goes to the end because setText has just replaced the text.
                        signedEditText.setSelection(text.length());
                    } else if (firstIndex == 0 && text.lastIndexOf('-') > 0) {
                        text = "-" + text.substring(1).replace("-", "");
                        signedEditText.setText(text);
                        signedEditText.setSelection(text.length());
                    }
                }

                if (("" + '\r' + '\n').equals(editable.toString())) return;
                isDirty = !origin.equals(editable.toString());

            }
        });
        visibleField = signedEditText;
    }

    private void initMenuField(String val, TextWatcher textWatcher) {
        final AutoCompleteTextView gerateModell = content.findViewById(R.id.autoCompleteTextView);

        // The text is set before the watcher is added, so the starting value does not mark the row
        // dirty.
        gerateModell.setText(val);
        gerateModell.setThreshold(0);

        gerateModell.addTextChangedListener(textWatcher);

        // Options are read from the database only on the first focus while loaded is false; later
        // focus just reopens the dropdown.
        gerateModell.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !loaded) {
                loadMenuOptions(gerateModell);
                loaded = true;
                gerateModell.showDropDown();
            } else if (hasFocus) {
                gerateModell.showDropDown();
            }
        });
        visibleField = gerateModell;
    }

    private void initDateField(String val, TextWatcher textWatcher) {
        final EditText editText = content.findViewById(R.id.dateEditText);

        // Focus in touch mode lets the first tap give focus, and the focus listener then opens the
        // picker.
        editText.setFocusableInTouchMode(true);

        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDatePicker(editText);
            }
        });
        // A tap on a box that already has focus causes no focus change, so this click listener
        // reopens the picker in that case.
        editText.setOnClickListener(v -> {
            if (editText.isFocused()) {
                showDatePicker(editText);
            }
        });

        // Here the watcher is attached before setText, so setting the starting value runs it; the
        // text equals origin, so isDirty stays false.
        editText.addTextChangedListener(textWatcher);
        editText.setText(val);
        visibleField = editText;
    }

    private void initMultilineField(String val, TextWatcher textWatcher) {
        final EditText editText = content.findViewById(R.id.multiline);
        editText.setText(val);
        editText.addTextChangedListener(textWatcher);
        visibleField = editText;
    }

    private void initCheckBox(String labelText, String val) {
        final CheckBox checkBox = content.findViewById(R.id.checkbox);
        checkBox.setText(labelText);
        // "true" or "1" checks the box; any other value, including empty, leaves it unchecked.
        checkBox.setChecked("true".equals(val) || "1".equals(val));
        // Any toggle marks the row dirty, even toggling back to the starting state.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> isDirty = true);
        visibleField = checkBox;
        // The checkbox shows the label as its own text, so the separate label is hidden.
        label.setVisibility(View.GONE);
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp app = (GalnenorApp) this.activity.getApplication();
        boolean hasRight = app.getRightsChecker().hasRight(this.wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean hasLicense = app.haveLicense();
        View editText = getVisibleField();
        editText.setFocusable(hasRight && hasLicense && !immutable);
        editText.setClickable(hasRight && hasLicense && !immutable);
        editText.setEnabled(hasRight && hasLicense && !immutable);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.additional_field_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // on change not needed here
    }

    public AdditionalField getAdditionalField() {
        return additionalField;
    }

    @Override
    public String getText() {
        // Dates go back from local display form to DB form; a checked box gives "1" and an
        // unchecked one ""; other types return the text as it stands.
        if (fieldType == AdditionalFieldType.DATE) {
            return DateConverter.getDbFormattedDate(((EditText) visibleField).getText().toString(), activity);
        } else if (fieldType == AdditionalFieldType.BOOLEAN) {
            return ((CheckBox) visibleField).isChecked() ? "1" : "";
        } else {
            return ((EditText) getVisibleField()).getText().toString();
        }
    }

    /**
     * Unlike getText, this tells unchecked boxes apart: if origin was "1" it returns "0",
     * otherwise it returns origin unchanged, so "" stays "".
     */
    public String getCheckboxValue() {
        if (((CheckBox) visibleField).isChecked()) return "1";
        if ("1".equals(origin)) {
            return "0";
        } else {
            return origin;
        }
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    /**
     * On a text widget, setText runs its watcher, but the assignment that follows forces isDirty
     * to true even if the new value equals origin; a checkbox is always marked dirty.
     */
    @Override
    public void setText(String val) {
        View view = getVisibleField();
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            if (!editText.getText().toString().equals(val)) {
                editText.setText(val);
                isDirty = true;
            }
        } else if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked("true".equals(val) || "1".equals(val));
            isDirty = true;
        }
    }

    @Override
    public boolean focus() {
        return getVisibleField().requestFocus();
    }

    /**
     * Without a menu name no adapter is set, so the dropdown has nothing to list.
     */
    private void loadMenuOptions(AutoCompleteTextView gerateModell) {

        if (additionalField.getMenuName() != null) {
            MenuOptionDAO MenuDAO = new MenuOptionDAO((GalnenorApp) activity.getApplication());
            ArrayList<MenuOption> options = (ArrayList<MenuOption>) MenuDAO.findByMenuName(additionalField.getMenuName());
            gerateModell.setAdapter(new DeviceEditMenuOptionsAdapter(activity, options));
        }
    }

    /**
     * Before a widget is chosen this returns a new detached EditText, so callers don't get null;
     * changes to it never reach the screen.
     */
    private View getVisibleField() {
        if (visibleField != null) return visibleField;

        return new EditText(activity);
    }

    /**
     * Acts only while the picker view is shown. monthOfYear is zero-based like Calendar.MONTH, so
     * it is stored directly, and the next picker opens on this date.
     */
    private final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
        if (view.isShown()) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };

    /**
     * Setting the text runs the shared watcher, which updates isDirty against origin.
     */
    private void updateLabel() {
        final java.text.DateFormat DATE_FORMAT = DateUtils.getDateFormat(activity.getApplicationContext());
        ((EditText) visibleField).setText(DATE_FORMAT.format(myCalendar.getTime()));
    }

    private void showDatePicker(EditText editText) {
        DatePickerClearDialog dialog = new DatePickerClearDialog(
                activity, dateSetListener,
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();

        Button clearButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Clear empties the field and closes without calling dateSetListener, so myCalendar keeps
        // the last picked date.
        clearButton.setOnClickListener(v -> {
            editText.setText("");
            dialog.cancel();
        });

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(v -> dialog.cancel());
    }
}
