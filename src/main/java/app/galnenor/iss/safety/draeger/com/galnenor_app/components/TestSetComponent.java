/*
 * Drives one row of the test-set screen in one of two modes. The first constructor, used from
 * ChooseTestActivity, makes the row editable. A device can be typed, picked from suggestions or
 * scanned, and is checked against the MatSet's module, art and type filters and against
 * retirement. Each accepted change is written through the activity's view model, and the activity
 * then rebuilds the row at this index; this mode also shows the device's PrsWart intervals and
 * preselects a Prufanlass from the due ones. The second constructor, used from TestActivity, shows
 * the stored device and Prufanlass read-only, loads the device's PrpWart records, and later saves
 * the set and updates those intervals through TestHelper.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.ChooseTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.MatSetDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.TestHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class TestSetComponent {
    private LinearLayout layout;
    private Device device;
    private MatSet matSet;
    /**
     * Id of the device this set belongs to, passed unchanged to every view-model insert, delete
     * and save call.
     */
    private final int parentDeviceId;
    /**
     * Position of this row, handed to chooseTestActivity.reloadSets after each change; the
     * read-only constructor leaves it at 0.
     */
    private int index;

    private List<Prufanlass> prufanlassList;
    private AutoCompleteTextView deviceEdit;
    private final GalnenorApp app;
    private Spinner prufunlassSpinner;
    /**
     * Only one of the two activities is set, depending on the constructor, so methods that use
     * chooseTestActivity belong to the editable mode and those that use testActivity belong to the
     * read-only mode.
     */
    private ChooseTestActivity chooseTestActivity;
    private TestActivity testActivity;
    /**
     * Filled only by initReadOnly and save, so updateTestIntervals and updatePrpWarts need the
     * read-only mode.
     */
    private List<PrpWart> prpWarts;
    private String prufanlassName;
    private int prufanlassId;
    /**
     * Name picked by findTopPrufanlass from the red intervals in loadIntervals, later matched
     * against Prufanlass.getBezeich to choose the spinner entry.
     */
    private String preSelectedPrufanlass;

    /**
     * Set to true by the scanner button and back to false by the next changeDevice(String), so it
     * tells whether a pending device number came from a scan.
     */
    private boolean scan;

    /**
     * Editable mode; a null device means the set has no device yet, and the Prufanlass section is
     * then hidden.
     */
    public TestSetComponent(final GalnenorApp app, final ChooseTestActivity chooseTestActivity, final LinearLayout layout, final Device device, final MatSet matSet, final int parentDeviceId, final int index) {
        this.app = app;
        this.chooseTestActivity = chooseTestActivity;
        this.layout = layout;
        this.device = device;
        this.matSet = matSet;
        this.parentDeviceId = parentDeviceId;
        this.index = index;
        init();
    }

    /**
     * Read-only mode; all values come from the wrapper, including the Prufanlass id that save and
     * updatePrpWarts pass on.
     */
    public TestSetComponent(final GalnenorApp app, final TestActivity testActivity, final LinearLayout layout, TestSetWrapper testSetWrapper) {
        this.app = app;
        this.testActivity = testActivity;
        this.layout = layout;
        this.device = testSetWrapper.getDevice();
        this.matSet = testSetWrapper.getMatSet();
        this.prufanlassName = testSetWrapper.getPrufanlassName();
        this.prufanlassId = testSetWrapper.getPrufanlassId();
        this.parentDeviceId = testSetWrapper.getParentDeviceId();
        initReadOnly();
    }

    /**
     * Disables typing and clicking on the device field, hides the scanner and the spinner, and
     * shows the chosen Prufanlass name in a plain text field instead.
     */
    private void initReadOnly() {
        deviceEdit = layout.findViewById(R.id.device_edit);
        deviceEdit.setFocusable(false);
        deviceEdit.setClickable(false);
        deviceEdit.setText(device.getGeraetenr());
        setIcons();
        this.layout.findViewById(R.id.scanner).setVisibility(View.GONE);

        this.layout.findViewById(R.id.prufunlass_layout).setVisibility(View.GONE);
        this.layout.findViewById(R.id.selected_prufanlass_layout).setVisibility(View.VISIBLE);
        EditText selectedPrüfunlass = layout.findViewById(R.id.selected_prufanlass);
        selectedPrüfunlass.setText(prufanlassName);

       this.loadPrpWarts();

    }

    private void loadPrpWarts() {
        PrpWartDAO prpWartDAO = new PrpWartDAO(app);
        this.prpWarts = prpWartDAO.loadPrpWarts(device);
    }

    /**
     * Passes the Prufanlass id from the wrapper together with the test's number and date; prpWarts
     * must already be loaded.
     */
    public void updatePrpWarts(TestHelper testHelper, Test test, String from, Double relativeFuerkung) {
        testHelper.updatePrpWarts(prpWarts, device, test.getLfdNr(), prufanlassId, test.getDatum(), from, relativeFuerkung);
    }

    /**
     * Rebuilds the table from scratch, removing all rows and then adding a header and one row per
     * PrpWart, so repeated calls never duplicate rows; with an empty list the table and its label
     * are left as they are.
     */
    public void updateTestIntervals(){

        TableLayout table = layout.findViewById(R.id.intervalTable);

        if (!prpWarts.isEmpty()) {
            table.setVisibility(View.VISIBLE);
            layout.findViewById(R.id.intervalSectionLabel).setVisibility(View.VISIBLE);

            table.removeAllViews();

            table.setStretchAllColumns(true);
            table.addView(this.createIntervalTableHeader());

            for (PrpWart prpwart : prpWarts) {
                table.addView(this.createIntervalTableRow(prpwart));
            }
        }
    }


    private TableRow createIntervalTableHeader() {
        TableRow tr = new TableRow(testActivity);

        tr.setBackgroundColor(Color.WHITE);

        tr.addView(createTextColumn(app.getString(R.string.device_test_table_name_header), R.style.testIntervallTableColumn1, false));
        tr.addView(createTextColumn(app.getString(R.string.device_test_table_date_header), R.style.testIntervallTableColumn2, false));
        tr.addView(createTextColumn(app.getString(R.string.device_test_table_naechste_header), R.style.testIntervallTableColumn3, false));
        return tr;
    }


    private TableRow createIntervalTableRow(final PrpWart prpwart) {
        TableRow tr = new TableRow(testActivity);

        tr.setBackgroundColor(Color.WHITE);

        tr.addView(createTextColumn(prpwart.getBezeich(), R.style.testIntervallTableColumn1, prpwart.isChangedByPrufanlass()));
        tr.addView(createTextColumn(DateConverter.getLocalFormattedDate(prpwart.getLetzte(), app), R.style.testIntervallTableColumn2, prpwart.isChangedByPrufanlass()));
        tr.addView(createTextColumn(DateConverter.getLocalFormattedDate(prpwart.getNaechste(), app), R.style.testIntervallTableColumn3, prpwart.isChangedByPrufanlass()));

        return tr;
    }

    /**
     * A highlighted cell, meaning the interval was changed by the Prufanlass, gets a light gray
     * text colour; otherwise the colour comes from the style applied through the
     * ContextThemeWrapper.
     */
    private TextView createTextColumn(String text, int styleId, boolean highlighted) {
        TextView tv = new TextView(new ContextThemeWrapper(testActivity, styleId));
        tv.setText(text);

        if (highlighted) {
            tv.setTextColor(Color.parseColor("#C5C5C5"));
        }

        return tv;
    }

    /**
     * loadIntervals must run before loadPrufanlass, because it sets preSelectedPrufanlass, which
     * the spinner preselection reads.
     */
    private void init() {
        initDeviceEdit();
        initScannerButton();

        if (this.device != null) {
            deviceEdit.setText(device.getGeraetenr());
            setIcons();
            loadIntervals();
            loadPrufanlass();
        } else {
            this.layout.findViewById(R.id.prufunlass_layout).setVisibility(View.GONE);
        }
    }

    private void initDeviceEdit() {
        deviceEdit = layout.findViewById(R.id.device_edit);
        deviceEdit.setAdapter(new MatSetDeviceSearchAdapter(chooseTestActivity, R.layout.main_menu_list_row, matSet));
        // On key down of DPAD center, Tab or Enter, the typed text is uppercased and looked up;
        // returning true consumes the key so it does not also move focus or insert text.
        deviceEdit.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
                changeDevice(deviceEdit.getText().toString().toUpperCase());
                return true;
            }
            return false;
        });

        // A picked suggestion is committed directly. The text is cleared first, and reloadSets
        // rebuilds the row with the new device.
        deviceEdit.setOnItemClickListener((parent, view, position, id) -> {
            Device picked = (Device) deviceEdit.getAdapter().getItem(position);
            deviceEdit.setText("");
            changeDevice(picked);
        });
    }

    /**
     * A zero in the MatSet's module, art or type accepts any value for that field. For example,
     * modul 0, art 5 and typ 0 accept any device whose art id is 5. On rejection the user gets a
     * toast and the fail tone.
     */
    protected boolean hasRight(Device dev) {
        boolean hasRight = (matSet.getModul() == 0 || matSet.getModul() == dev.getModulId())
                && (matSet.getArt() == 0 || matSet.getArt() == dev.getArtId())
                && (matSet.getTyp() == 0 || matSet.getTyp() == dev.getTypId());
        if (!hasRight) {
            Toaster.show(chooseTestActivity, chooseTestActivity.getString(R.string.no_permission_to_read_device));
            Player.play(Tones.FAIL, chooseTestActivity);
        }

        return hasRight;
    }

    private void initScannerButton() {
        ScannerButton scannerButton = layout.findViewById(R.id.scanner);
        scannerButton.setOnClickListener(v -> {
            // set before the scanner is started
            scan = true;
            scannerButton.onButtonClick();
        });
    }


    /**
     * Entry point for typed or scanned numbers. Empty text removes the device from the set. An
     * unknown number shows a toast and restores the field. A found device without the right only
     * gets the message from hasRight, and the typed text stays in the field.
     */
    public void changeDevice(final String geraetenr) {
        scan = false;
        if (!geraetenr.isEmpty()) {
            Device device = chooseTestActivity.getViewModel().searchDeviceByIdentFields(geraetenr.toUpperCase(), matSet);

            if (device != null) {
                if (hasRight(device)) {
                    changeDevice(device);
                }

            } else {
                Toaster.show(app, app.getString(R.string.dev_not_found));
                deviceEditSetBack();
            }
        } else {
            // if no value was set delete the set
            updateSet(null);
        }

    }

    /**
     * A device flagged as retired is rejected and the field is restored to the current device; any
     * other device goes to updateSet.
     */
    private void changeDevice(final Device device) {
        if (device.isAusgemust()) {
            Toaster.show(app, app.getString(R.string.device_is_retired));

            deviceEditSetBack();
        } else {
            updateSet(device);
        }
    }

    /**
     * Handles three cases. A null input deletes the existing set, if there is one. A first device
     * is inserted after checkExistingSet. A device with a different Geraetenr replaces the old one
     * through a delete and then an insert. Picking the device that is already set does nothing and
     * triggers no reload.
     */
    private void updateSet(final Device inputDevice) {
        if (inputDevice == null) {
            // if value was set already delete the set
            if (this.device != null) {
                chooseTestActivity.getViewModel().deletePrsSet(true, parentDeviceId, device.getLfdNr(), matSet.getLfdNr());
                chooseTestActivity.reloadSets(index);
            }
        }
        // if no device was set yet
        else if (this.device == null) {
            // check for existing devices in other sets
            chooseTestActivity.getViewModel().checkExistingSet(inputDevice);

            chooseTestActivity.getViewModel().insertPrsSet(inputDevice, matSet, parentDeviceId);
            chooseTestActivity.reloadSets(index);

        } else if (!Objects.equals(device.getGeraetenr(), inputDevice.getGeraetenr())) {
            chooseTestActivity.getViewModel().deletePrsSet(false, parentDeviceId, device.getLfdNr(), matSet.getLfdNr());

            chooseTestActivity.getViewModel().checkExistingSet(inputDevice);

            chooseTestActivity.getViewModel().insertPrsSet(inputDevice, matSet, parentDeviceId);
            chooseTestActivity.reloadSets(index);
        }
    }

    /**
     * Puts back the current device's number, or empties the field when the set has no device.
     */
    private void deviceEditSetBack() {
        if (device == null) {
            deviceEdit.setText("");
        } else {
            deviceEdit.setText(device.getGeraetenr());
        }
    }

    /**
     * Only makes icons visible or sets them and never hides them again, apart from swapping the
     * functional icon, so it relies on a freshly built layout.
     */
    private void setIcons() {
        LinearLayout iconLayout = (LinearLayout) layout.findViewById(R.id.icons_layout);

        // Funktion
        if (device.getFunktion() == 0) {
            iconLayout.findViewById(R.id.functional_icon).setVisibility(View.VISIBLE);
        } else if (device.isDeviceFunctionalWithNonDoneMangels()) {
            iconLayout.findViewById(R.id.functional_icon).setVisibility(View.GONE);
            iconLayout.findViewById(R.id.functional_with_mangels_icon).setVisibility(View.VISIBLE);
        }

        // Intervall Icon
        if (device.showIntervalIcon()) {
            IconsUtil.setIcon(iconLayout, R.id.intervall_icon, R.drawable.ico_ena_status_service);
        } else if (device.isWarning()) {
            IconsUtil.setIcon(iconLayout, R.id.intervall_icon, R.drawable.ico_ena_status_service_warning);
        }

        // Ausgemustert Icon
        final Date ausgemustert = DateConverter.extractDateFromDbDate(device.getAusgemust());
        // The retired icon appears only when the retirement date parses and is today or earlier; a
        // device flagged as retired with tomorrow's date shows no icon.
        if (device.isAusgemust() && ausgemustert != null && ausgemustert.compareTo(new Date()) <= 0) {
            iconLayout.findViewById(R.id.ausgemustert_icon).setVisibility(View.VISIBLE);
        }
    }

    private void loadIntervals() {
        // Add Row
        TableLayout table = layout.findViewById(R.id.intervalTable);
        table.setStretchAllColumns(true);

        // Collects the PrWart behind each red interval; these decide which Prufanlass is
        // preselected.
        final List<PrWart> redPrpWart = new ArrayList<>(device.getPrswartList().size());

        for (PrsWart wart : device.getPrswartList()) {
            TableRow tr;
            // An interval with no next date is always drawn black; otherwise the view model's
            // isBadInterval decides between red and black.
            if (wart.getNaechste() != null && chooseTestActivity.getViewModel().isBadInterval(wart.getNaechste())) {
                tr = createTestTableRow(wart,
                        Color.RED);
                redPrpWart.add(chooseTestActivity.getViewModel().getPrWartBy(wart));
            } else {
                tr = createTestTableRow(wart,
                        Color.BLACK);
            }

            table.addView(tr);
        }
        // The table and its label are made visible only when at least one interval is red;
        // otherwise their visibility is left untouched.
        if (!redPrpWart.isEmpty()) {
            TextView intervalSectionHeader = layout.findViewById(R.id.intervalSectionLabel);
            intervalSectionHeader.setVisibility(View.VISIBLE);
            table.setVisibility(View.VISIBLE);
        }
        // Called even when no interval is red; a null result leaves the spinner at its default
        // position.
        preSelectedPrufanlass = chooseTestActivity.getViewModel().findTopPrufanlass(redPrpWart);
    }

    private TableRow createTestTableRow(PrsWart prsWart, int color) {
        TableRow tr = new TableRow(app);

        tr.setBackgroundColor(Color.WHITE);

        tr.addView(createTestTableColumn(prsWart.getBezeich(), R.style.chooseTestIntervallTableColumn1, color));

        tr.addView(createTestTableColumn(DateConverter.getLocalFormattedDate(prsWart.getNaechste(), app), R.style.chooseTestIntervallTableColumn2, color));

        return tr;
    }

    private TextView createTestTableColumn(String text, int styleId, int color) {
        TextView tv = new TextView(new ContextThemeWrapper(app, styleId));
        tv.setText(text);
        tv.setTextColor(color);
        return tv;
    }

    /**
     * With an empty list no adapter is set, and getSelectedPrufanlass then returns null, which
     * makes isComplete false for sets where a test is required.
     */
    private void loadPrufanlass() {
        prufanlassList = chooseTestActivity.getViewModel().getPrufanlassList(device);

        prufunlassSpinner = layout.findViewById(R.id.prufunlass_spinner);

        if (!prufanlassList.isEmpty()) {
            ArrayAdapter<Prufanlass> ad = new ArrayAdapter<>(chooseTestActivity, R.layout.simple_spinner_item, prufanlassList);
            prufunlassSpinner.setAdapter(ad);

            setPreSelectedPrufanlass();
        }
    }

    /**
     * The first Prufanlass whose Bezeich equals the preselected name is selected through its
     * adapter position; if none matches, the selection stays as it is.
     */
    private void setPreSelectedPrufanlass() {
        //set preselected prufanlass, if there is one
        if (preSelectedPrufanlass != null && !prufanlassList.isEmpty()) {
            for (Prufanlass prufanlass : prufanlassList) {
                if (prufanlass.getBezeich().equals(preSelectedPrufanlass)) {
                    ArrayAdapter<Prufanlass> adapter = (ArrayAdapter<Prufanlass>) prufunlassSpinner.getAdapter();
                    int spinnerPosition = adapter.getPosition(prufanlass);
                    prufunlassSpinner.setSelection(spinnerPosition);
                    break;
                }
            }
        }
    }

    /**
     * Saves the set first, then reloads the PrpWarts so that the updates work on the stored state.
     * A functional test (getFunktionstuchtig is 1) or a started non-functional test gets the full
     * update with date, Prufanlass and source; any other test gets the non-functional update,
     * which uses only the test number. Afterwards the records are inserted and the device's
     * PrsWarts are updated from them.
     */
    public void save(TestHelper testHelper, Test test, String from, Double relativeFuerkung, boolean nonFunctionalTestStarted) {
        testActivity.getViewModel().saveSet(test.getLfdNr(), parentDeviceId, device, prufanlassName, matSet);
        this.loadPrpWarts();

        if (test.getFunktionstuchtig() == 1 || nonFunctionalTestStarted) {
            testHelper.updatePrpWarts(prpWarts, device, test.getLfdNr(), prufanlassId, test.getDatum(), from, relativeFuerkung);
        } else {
            testHelper.updatePrpWartsForNonfunctionalTest(prpWarts, test.getLfdNr());
        }

        testHelper.insertPrpWarts(prpWarts);
        testHelper.updatePrsWarts(this.device, prpWarts);
    }

    /**
     * Same matching as setPreSelectedPrufanlass but with a caller-given name; it does nothing
     * while no Prufanlass list has been loaded.
     */
    public void setSelectedPrufanlass(String bezeichnung) {
       if(prufanlassList != null  &&  !prufanlassList.isEmpty()) {
            for(Prufanlass prufanlass : prufanlassList) {
                if(prufanlass.getBezeich().equals(bezeichnung)) {
                    ArrayAdapter<Prufanlass> adapter = (ArrayAdapter<Prufanlass>) prufunlassSpinner.getAdapter();
                    int spinnerPosition = adapter.getPosition(prufanlass);
                    prufunlassSpinner.setSelection(spinnerPosition);
                    break;
                }
            }
        }
    }

    /**
     * Returns null when there is no device or no Prufanlass; otherwise it returns the spinner's
     * current item.
     */
    public Prufanlass getSelectedPrufanlass() {
        if (this.device != null && !prufanlassList.isEmpty()) {
            return (Prufanlass) prufunlassSpinner.getSelectedItem();
        }
        return null;
    }

    public void selectDeviceEdit() {
        this.deviceEdit.selectAll();
        this.deviceEdit.requestFocus();
    }

    /**
     * For example, a MatSet with pruefungMust 1 and a device whose Prufanlass list is empty gives
     * false.
     */
    public boolean isComplete() {
        // true if...
        // ... pruefungMust != 1
        // ... pruefungMust == 1; device and prüfanlass specified
        return (matSet.getPruefungMust() != 1) || (this.device != null && this.getSelectedPrufanlass() != null);
    }

    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout layout) {
        this.layout = layout;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public MatSet getMatSet() {
        return matSet;
    }

    public void setMatSet(MatSet matSet) {
        this.matSet = matSet;
    }

    public int getIndex() {
        return index;
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    public AutoCompleteTextView getDeviceEdit() {
        return deviceEdit;
    }

    public int getParentDeviceId() {
        return parentDeviceId;
    }
}
