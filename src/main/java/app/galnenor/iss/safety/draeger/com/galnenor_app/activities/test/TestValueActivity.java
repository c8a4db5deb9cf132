/*
 * Edits one entry of the editable test value list held by TestViewModel, picked by the index
 * extra. It shows the value, unit, min and max, and an Urteil that is either picked from three
 * options or derived by checking the value against the limits. Entries with kalkuliert 1 and
 * wertTyp 0 get their value and Urteil from TestValueCalculator and show them read-only. Continue
 * writes the screen back into the shared TestValue and starts a new instance for the next index
 * for a result. Finish and cancel result codes then travel back down the chain of instances, each
 * one finishing with the same code.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.AutoCompleteDropDown;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.TestValue;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.InfoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestValueCalcResult;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestValueCalculator;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class TestValueActivity extends Activity {
    /**
     * Request code used when one instance starts the next; onActivityResult only reacts to results
     * carrying it.
     */
    public static final int REQUEST_CODE = 966952877;
    /**
     * Result codes sent back to the previous instance or the caller; onActivityResult forwards
     * cancel and finish, while back only reveals the previous entry again.
     */
    public static final int RESULT_CODE_CANCEL = 966952878;
    public static final int RESULT_CODE_FINISH = 966952879;
    public static final int RESULT_CODE_BACK = 966952880;
    /**
     * Intent extra keys read in onCreate and filled in by redirectToNextTestValue.
     */
    public static final String TEST_VALUE_INDEX = "testValueIndex";
    public static final String DEVICE_ID = "deviceId";
    public static final String PRUFANLASS = "prufanlass";
    public static final String SKIP_TO_INCOMPLETE = "skipToIncomplete";
    private GalnenorApp app;
    private int testValueIndex;
    private TestValue testValue;
    private AutoCompleteDropDown urteilAutoComplete;
    private String[] urteilOptions;
    private TextView urteilView;
    private TextView valueView;
    private TextView minView;
    private TextView maxView;
    /**
     * Parsed limits; null means that limit is empty or unparsable and is not checked.
     */
    private Double min;
    private Double max;
    private TestValueCalculator testValueCalculator;
    /**
     * True only for entries with kalkuliert 1 and wertTyp 0; it picks read-only views and blocks
     * automatic error judgements.
     */
    private boolean calculated;
    private int deviceId;
    private String prufanlassText;
    /**
     * Default-locale symbols whose decimal separator is added to the allowed characters of numeric
     * value input.
     */
    private DecimalFormatSymbols decimalFormatSymbols;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_value);
        app = (GalnenorApp) getApplication();
        Intent intent = getIntent();
        testValueIndex = intent.getIntExtra(TEST_VALUE_INDEX, 0);
        deviceId = intent.getIntExtra(DEVICE_ID, 0);
        prufanlassText = intent.getStringExtra(PRUFANLASS);
        // The list element itself is held, so the setters in updateTestValue change the entry
        // inside the shared list.
        testValue = TestViewModel.getEditableTestValueList().get(testValueIndex);
        testValueCalculator = new TestValueCalculator(app, TestViewModel.getEditableTestValueList(), deviceId,
                prufanlassText);
        // Must be set before initTestValueView, because getRightView picks the value view from it.
        calculated = testValue.getKalkuliert() == 1 && testValue.getWertTyp() == 0;
        decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        urteilOptions = new String[]{
                getString(R.string.test_value_pass),
                getString(R.string.test_value_error),
                getString(R.string.test_value_no)
        };
        initTestValueView();
        initButtons();
        // Runs after initTestValueView, because calculateValue writes into valueView and
        // urteilView, which are assigned there.
        if (calculated) {
            calculateValue();
            setComponentsForCalculatedValue();
        }
        // With the skip flag, a complete entry that has a successor opens the next instance at
        // once and passes the flag on. The chain therefore jumps forward to the first incomplete
        // entry or to the last one, leaving these instances below it.
        if (intent.getBooleanExtra(SKIP_TO_INCOMPLETE, false) && !testValue.isIncomplete()
                && testValueIndex + 1 < TestViewModel.getEditableTestValueList().size()) {
            redirectToNextTestValue(true);
        }
        focusFirstFocusableEditAsync();
    }

    /**
     * Waits one second on a background thread, then focuses on the UI thread, since views may only
     * be touched there. An interrupt restores the flag and still focuses.
     */
    private void focusFirstFocusableEditAsync() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
            runOnUiThread(this::focusFirstFocusableEdit);
        }).start();
    }

    private void focusFirstFocusableEdit() {
        tryFocusEdit(valueView);
    }

    /**
     * Moves focus and shows the soft keyboard only for a visible, focusable, empty field; returns
     * whether that happened.
     */
    private boolean tryFocusEdit(TextView view) {
        if (view.getVisibility() == View.VISIBLE
                && view.isFocusable() && view.getText().toString().isEmpty()) {
            view.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            return true;
        }
        return false;
    }

    private void initTestValueView() {
        final TextView descView = findViewById(R.id.test_value_desc_edit_text);
        descView.setText(testValue.getBezeich());
        initUrteil();
        initValues();
    }

    /**
     * Fills the dropdown with the three option strings and decides whether the stored Urteil is
     * shown or the dropdown is hidden.
     */
    private void initUrteil() {
        urteilView = findViewById(R.id.urteilView);
        urteilAutoComplete = findViewById(R.id.urteil_autocomplete);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, R.layout.simple_spinner_item, urteilOptions);
        urteilAutoComplete.setAdapter(adapter);
        urteilAutoComplete.setOnKeyListener((v, keyCode, event) -> {
            // Tab, enter and D-pad centre on key down are consumed whether or not the text
            // matches, so they don't move on; unknown text only gets a toast and the fail tone.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        if (!tryFindUrteilByText(urteilAutoComplete.getText().toString(),
                                (ArrayAdapter) urteilAutoComplete.getAdapter())) {
                            Toaster.show(this, getString(R.string.entry_not_available));
                            Player.play(Tones.FAIL, this);
                        }
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });
        // Only wertTyp 0 and 2 have an Urteil; for other types the result label and dropdown are
        // hidden.
        if (testValue.getWertTyp() == 0 || testValue.getWertTyp() == 2) {
            urteilAutoComplete.setText(testValue.getUrteil());
        } else {
            findViewById(R.id.textViewResult).setVisibility(View.GONE);
            urteilAutoComplete.setVisibility(View.GONE);
        }
    }

    /**
     * Empty text never matches; otherwise the match ignores case, so text differing from an option
     * only in letter case is accepted here.
     */
    private boolean tryFindUrteilByText(String text, ArrayAdapter<String> adapter) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equalsIgnoreCase(adapter.getItem(i).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculated entries get the read-only TextView and non-calculated ones the EditText; the
     * other view is hidden. The parameter named testValue shadows the field.
     */
    private TextView getRightView(int testValueIdentifier, int calculatedIdentifier) {
        TextView testValue = findViewById(testValueIdentifier);
        EditText calculatedValue = findViewById(calculatedIdentifier);
        if (calculated) {
            testValue.setVisibility(View.VISIBLE);
            calculatedValue.setVisibility(View.GONE);
            return testValue;
        } else {
            testValue.setVisibility(View.GONE);
            calculatedValue.setVisibility(View.VISIBLE);
            return calculatedValue;
        }
    }

    private void initValues() {
        valueView = getRightView(R.id.valueTV, R.id.valueET);
        // Types other than 0 and 1 hide the value block and skip setMinMax, so minView and maxView
        // stay null, which updateTestValue checks for.
        if (testValue.getWertTyp() != 0 && testValue.getWertTyp() != 1) {
            findViewById(R.id.testValuesHeaderLayout).setVisibility(View.GONE);
            findViewById(R.id.testValuesLayout).setVisibility(View.GONE);
        } else {
            // Numeric stored text is turned into display form with changeDelimiterForTextView;
            // updateTestValue reverses this with replaceDelimiter before saving.
            if (NumberFormatUtil.isNumber(testValue.getValue())) {
                valueView.setText(NumberFormatUtil.changeDelimiterForTextView(testValue.getValue()));
            } else {
                valueView.setText(testValue.getValue());
            }
            if (NumberFormatUtil.isNumber(testValue.getEinheit())) {
                ((TextView) findViewById(R.id.unit)).setText(NumberFormatUtil.changeDelimiterForTextView(testValue.getEinheit()));
            } else {
                ((TextView) findViewById(R.id.unit)).setText(testValue.getEinheit());
            }
            // valueView is already assigned above, which updateMinMax needs for input type and the
            // Urteil check.
            setMinMax(testValue);
            addChangeValueListener();
        }
    }

    private void setMinMax(TestValue testValue) {
        setRightMinMaxViews(testValue.getGesperrt());
        if (NumberFormatUtil.isNumber(testValue.getMin())) {
            minView.setText(NumberFormatUtil.changeDelimiterForTextView(testValue.getMin()));
        } else {
            minView.setText(testValue.getMin());
        }
        if (NumberFormatUtil.isNumber(testValue.getMax())) {
            maxView.setText(NumberFormatUtil.changeDelimiterForTextView(testValue.getMax()));
        } else {
            maxView.setText(testValue.getMax());
        }
        // Watchers are attached after the initial texts are set, so filling the fields doesn't
        // fire them; updateMinMax is then run once directly.
        addChangeMinMAxListener(minView);
        addChangeMinMAxListener(maxView);
        updateMinMax();
    }

    // Locked limits are shown as read-only text, otherwise as editable fields.
    private void setRightMinMaxViews(int lock) {
        if (lock == 1) {
            minView = findViewById(R.id.min);
            maxView = findViewById(R.id.max);
            findViewById(R.id.minEdit).setVisibility(View.GONE);
            findViewById(R.id.maxEdit).setVisibility(View.GONE);
        } else {
            minView = findViewById(R.id.minEdit);
            maxView = findViewById(R.id.maxEdit);
            findViewById(R.id.min).setVisibility(View.GONE);
            findViewById(R.id.max).setVisibility(View.GONE);
        }
        // Whichever pair was chosen is made visible, in case the layout starts it hidden.
        minView.setVisibility(View.VISIBLE);
        maxView.setVisibility(View.VISIBLE);
    }

    /**
     * A ',' delimiter is replaced by '.' before parsing. Empty or other text leaves the limit null,
     * and a null limit is not checked.
     */
    private void updateMinMax() {
        try {
            min = Double.valueOf(minView.getText().toString().replace(',', '.'));
        } catch (Exception e) {
            min = null;
        }
        try {
            max = Double.valueOf(maxView.getText().toString().replace(',', '.'));
        } catch (Exception e) {
            max = null;
        }
        // With both limits empty the value accepts any text. Otherwise only digits and the locale
        // decimal separator are typed, so a locale using ',' accepts "12,5" but not "12.5".
        if (minView.getText().toString().equals("") && maxView.getText().toString().equals("")) {
            valueView.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            valueView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            valueView.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalFormatSymbols.getDecimalSeparator()));
        }
        // Re-judges the current value whenever the limits change.
        calculateUrteil(valueView.getText().toString());
    }

    private void addChangeMinMAxListener(TextView view) {
        // Only wertTyp 0 re-checks on limit edits; for wertTyp 1 edited limits are saved but don't
        // change the Urteil.
        if (testValue.getWertTyp() == 0) {
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateMinMax();
                }
            });
        }
    }

    private void addChangeValueListener() {
        // Live judging while typing applies only to non-calculated wertTyp 0 entries.
        if (testValue.getWertTyp() == 0 && testValue.getKalkuliert() != 1) {
            valueView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    calculateUrteil(s.toString());
                }
            });
        }
    }

    private void calculateUrteil(String value) {
        // An empty value leaves the Urteil as it is.
        if (!value.isEmpty()) {
            try {
                if (min == null && max == null) {
                    setUrteilForMinMaxNull();
                } else {
                    setUrteilForMinOrMax(value);
                }
            } catch (NumberFormatException e) {
                if (!calculated) {
                    setUrteilValue(false);
                }
            }
        }
    }

    private void setUrteilForMinOrMax(String value) {
        // Both limits are inclusive. With min 10 and max 20, 20 passes while 20.5 and 9.9 give
        // error; with only max 20, any value up to 20 passes.
        Double valueDouble = Double.valueOf(NumberFormatUtil.replaceDelimiter(value));
        boolean isLessThanMin = min != null && valueDouble < min;
        boolean isMoreThanMax = max != null && valueDouble > max;
        setUrteilValue(!isLessThanMin && !isMoreThanMax);
    }

    private void setUrteilForMinMaxNull() {
        // Without limits a calculated entry shows "N/A", while manual types 0 and 2 get the
        // dropdown back for a manual choice.
        if (calculated) {
            urteilAutoComplete.setVisibility(View.GONE);
            urteilView.setText("N/A");
            urteilView.setVisibility(View.VISIBLE);
        } else if (testValue.getWertTyp() == 0 || testValue.getWertTyp() == 2) {
            urteilAutoComplete.setVisibility(View.VISIBLE);
            urteilView.setVisibility(View.GONE);
        }
    }

    private void setUrteilValue(boolean correct) {
        // wertTyp 2 is never judged automatically. For other types the dropdown is swapped for
        // read-only text, which isUrteilSet and getSelectedUrteil then read.
        if (testValue.getWertTyp() != 2) {
            urteilAutoComplete.setVisibility(View.GONE);
            urteilView.setVisibility(View.VISIBLE);
            if (correct) {
                urteilView.setText(app.getString(R.string.test_value_pass));
            } else {
                urteilView.setText(app.getString(R.string.test_value_error));
            }
        }
    }

    private void calculateValue() {
        // Calculator output replaces the shown value and Urteil; an error Urteil also reveals the
        // red icon and its padding.
        TestValueCalcResult result = testValueCalculator.calculateValue(testValue);
        if (NumberFormatUtil.isNumber(result.getValue())) {
            valueView.setText(NumberFormatUtil.changeDelimiterForTextView(result.getValue()));
        } else {
            valueView.setText(result.getValue());
        }
        if (NumberFormatUtil.isNumber(result.getUrteil())) {
            urteilView.setText(NumberFormatUtil.changeDelimiterForTextView(result.getUrteil()));
        } else {
            urteilView.setText(result.getUrteil());
        }
        if (result.getUrteil().equals(getString(R.string.test_value_error))) {
            findViewById(R.id.textViewPadding).setVisibility(View.VISIBLE);
            findViewById(R.id.red_icon).setVisibility(View.VISIBLE);
        }
    }

    private void setComponentsForCalculatedValue() {
        // Calculated entries always show the Urteil as read-only text with the calculate icon.
        urteilAutoComplete.setVisibility(View.GONE);
        urteilView.setVisibility(View.VISIBLE);
        findViewById(R.id.textViewPadding2).setVisibility(View.VISIBLE);
        findViewById(R.id.calculate_icon).setVisibility(View.VISIBLE);
    }

    private void initButtons() {
        initBackButton();
        initCancelButton();
        initContinueButton();
    }

    private void initBackButton() {
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener((v) -> {
            // On the first entry, back asks for confirmation before returning RESULT_CODE_BACK;
            // later entries save and step back without asking.
            if (testValueIndex == 0) {
                showConfirmCancelDialog(RESULT_CODE_BACK);
            } else {
                onBackPressed();
            }
        });
    }

    private void initCancelButton() {
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener((v) -> showConfirmCancelDialog(RESULT_CODE_CANCEL));
    }

    private void showConfirmCancelDialog(int resultCode) {
        // Choosing no does nothing; only yes ends this activity with the given code.
        DialogInterface.OnClickListener no = (dialog, which) -> {
        };
        DialogInterface.OnClickListener yes = (dialog, which) -> finishActivityWithResultCode(resultCode);
        final YesNoDialog dialog = new YesNoDialog(this, yes, no, getString(R.string.really_cancel),
                null, R.string.positive, R.string.negative);
        dialog.show();
    }

    private void finishActivityWithResultCode(int resultCode) {
        setResult(resultCode);
        finish();
    }

    private void initContinueButton() {
        final Button continueButton = findViewById(R.id.continueButton);
        Button finishButton = findViewById(R.id.finishButton);
        // Worked out once at creation: with a list of 3 entries, index 2 shows finish instead of
        // continue.
        boolean isLastTestValue = TestViewModel.getEditableTestValueList().size() == testValueIndex + 1;
        if (isLastTestValue) {
            continueButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener((b) -> {
                if (checkTestValue()) {
                    updateTestValue();
                    finishActivityWithResultCode(RESULT_CODE_FINISH);
                }
            });
        } else {
            continueButton.setOnClickListener((b) -> {
                if (checkTestValue()) {
                    updateTestValue();
                    redirectToNextTestValue(false);
                }
            });
        }
    }

    private boolean checkTestValue() {
        // Missing input is reported first with a dialog; only a complete entry gets the
        // dropdown-text check.
        if (isTestValueInComplete()) {
            showIncompleteTestValueDialog();
            return false;
        }
        return isEntryValid();
    }

    private boolean isTestValueInComplete() {
        // wertTyp 0 needs both value and Urteil, 1 only the value and 2 only the Urteil; other
        // types are never incomplete.
        return ((testValue.getWertTyp() == 0 || testValue.getWertTyp() == 1) &&
                valueView.getText().toString().isEmpty()) ||
                ((testValue.getWertTyp() == 0 || testValue.getWertTyp() == 2) && !isUrteilSet());
    }

    private boolean isUrteilSet() {
        // A derived Urteil, shown as text with the dropdown hidden, must be non-empty; otherwise
        // the dropdown must hold text.
        if (calculated || (urteilAutoComplete.getVisibility() == View.GONE && urteilView.getVisibility() == View.VISIBLE)) {
            return !urteilView.getText().toString().isEmpty();
        }
        return getSelectedUrteil() != null;
    }

    private String getSelectedUrteil() {
        // The dropdown text is compared with an empty String here.
        if (urteilAutoComplete.getVisibility() == View.VISIBLE) {
            if (Objects.equals(urteilAutoComplete.getText().toString(), ""))
                return null;
            else
                return urteilAutoComplete.getText().toString();
        } else if (urteilView.getVisibility() == View.VISIBLE) {
            // With the dropdown hidden, the read-only text is the chosen Urteil; with neither view
            // visible the result is "".
            return urteilView.getText().toString();
        } else {
            return "";
        }
    }

    private void showIncompleteTestValueDialog() {
        // Pressing OK puts focus back on the value field if it is still empty.
        DialogInterface.OnClickListener ok = (dialog, which) -> focusFirstFocusableEdit();
        final InfoDialog dialog = new InfoDialog(this, ok, getString(R.string.fill_required_fields),
                null, R.string.ok);
        dialog.show();
    }

    private void redirectToNextTestValue(boolean skipToIncomplete) {
        // The next instance gets the following index plus the same device id and prufanlass, and
        // is started for a result so its outcome comes back to onActivityResult.
        Intent intent = new Intent(this, TestValueActivity.class);
        intent.putExtra(TestValueActivity.TEST_VALUE_INDEX, testValueIndex + 1);
        intent.putExtra(TestValueActivity.DEVICE_ID, deviceId);
        intent.putExtra(TestValueActivity.PRUFANLASS, prufanlassText);
        intent.putExtra(TestValueActivity.SKIP_TO_INCOMPLETE, skipToIncomplete);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void updateTestValue() {
        // Calculated entries save the shown Urteil text; others save the dropdown or text view
        // choice, which may be null for an empty dropdown.
        if (calculated) {
            testValue.setUrteil(urteilView.getText().toString());
        } else {
            testValue.setUrteil(getSelectedUrteil());
        }
        // A numeric value is saved with its delimiter converted back, while the limits below are
        // saved exactly as displayed.
        if (NumberFormatUtil.isNumber(valueView.getText().toString())) {
            testValue.setValue(String.valueOf(NumberFormatUtil.replaceDelimiter(valueView.getText().toString())));
        } else {
            testValue.setValue(valueView.getText().toString());
        }
        if (minView != null) {
            testValue.setMin(minView.getText().toString());
        }
        if (maxView != null) {
            testValue.setMax(maxView.getText().toString());
        }
    }

    @Deprecated
    @Override
    public void onBackPressed() {
        // Going back saves without validation, so partial input stays in the list entry.
        updateTestValue();
        finishActivityWithResultCode(RESULT_CODE_BACK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Cancel closes every instance without saving. Finish makes each instance save its own
            // entry before closing, so with three stacked instances all three entries are written.
            // A back result is ignored and this entry becomes visible again.
            if (resultCode == RESULT_CODE_CANCEL) {
                finishActivityWithResultCode(RESULT_CODE_CANCEL);
            } else if (resultCode == RESULT_CODE_FINISH) {
                updateTestValue();
                finishActivityWithResultCode(RESULT_CODE_FINISH);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes without setting a result, so the caller gets the default canceled result,
            // which matches none of the codes above.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isEntryValid() {
        // The dropdown text must equal an option exactly, including letter case, unlike the
        // case-insensitive check in the key handler.
        if (urteilAutoComplete.getVisibility() == View.VISIBLE && !Arrays.asList(urteilOptions).contains(urteilAutoComplete.getText().toString())) {
            Toaster.show(this, getString(R.string.entry_not_available));
            return false;
        }

        return true;
    }
}
