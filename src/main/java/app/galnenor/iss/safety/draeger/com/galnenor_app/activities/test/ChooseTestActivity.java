/*
 * Shows a device's details, its PrsWart due dates, its Mangel list and its nested MatSet test
 * sets, lets the user pick a Prufanlass, and starts TestActivity with the chosen data. onCreate
 * sets up a hand-driven lifecycle and the view model, whose device LiveData calls init once a
 * non-null device arrives. init fills the header fields, then builds the interval table, spinner,
 * Mangel table, sets and OK button in that order, because loadIntervals computes the preselection
 * that loadPrufanlass applies. Set components are kept in testSetsComponents and rebuilt
 * recursively by reloadSets, which carries per-index Prufanlass choices across rebuilds. Results
 * from TestActivity and from scan requests, plus external scanner data, go to the scan-flagged or
 * focused set component, or to the barcode and RFID fields.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.TestSetWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarPascalListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TestSetComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.mangel.MangelTable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GrammarEvaluationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MatSet;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.InfoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the plain framework Activity, so it supplies its own LifecycleRegistry and
 * ViewModelStore to act as owner for LiveData observers and for the ViewModelProvider.
 */
public class ChooseTestActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler
{
    /**
     * Extra keys under which the OK button passes the test sets, the chosen Prufanlass and its
     * note to TestActivity.
     */
    public static final String TEST_SETS_INTENT = "testSets";
    public static final String PRUFANLASS_INTENT = "prufanlass";
    public static final String NOTE_INTENT = "note";

    /**
     * States are marked by hand, in initLifecycle and onResume.
     */
    private LifecycleRegistry lifecycleRegistry;
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private ChooseTestViewModel viewModel;
    private GalnenorApp app;

    private LayoutInflater layoutInflater;
    private EditText rfid, barcode;
    private Device device;
    private Spinner prufunlassSpinner;
    private List<Prufanlass> prufanlassList;
    /**
     * Bezeich of the Prufanlass to select in the spinner, taken from the intent extra or from the
     * view model's pick among bad intervals; may stay null.
     */
    private String preSelectedPrufanlass;

    private LinearLayout setsLayout;
    /**
     * Components in the order they were added, a depth-first walk of the MatSet tree, so each
     * component's index equals its position here.
     */
    private ArrayList<TestSetComponent> testSetsComponents = new ArrayList<>();
    /**
     * Index passed to the last reloadSets call, with -1 meaning none; the component after it gets
     * focus and the components before it get their saved Prufanlass back.
     */
    private int lastChangedSetIndex = -1;
    /**
     * Next index handed to a new set component; reset to 0 on every reload.
     */
    private int testSetsCounter;
    /**
     * Snapshot of component index to chosen Prufanlass Bezeich, taken just before a reload clears
     * the components.
     */
    private final Map<Integer, String> setsPrufanlassesMap = new HashMap<>();

    private MangelTable mangelTable;
    private CheckBox hideResolvedMangelsCheckbox;

    /**
     * Registered in onResume and unregistered in onPause; the two calls must stay paired.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_choose_test);

        app = (GalnenorApp) getApplication();
        layoutInflater = LayoutInflater.from(getBaseContext());

        // Order matters: the lifecycle must exist before observers are registered against this
        // owner, and the view model must exist before its LiveData is observed.
        initLifecycle();
        initViewModel();
        setUpObservers();
    }

    @Override
    public Lifecycle getLifecycle()
    {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore()
    {
        return viewModelStore;
    }

    private void initLifecycle()
    {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Marking STARTED makes observers registered in setUpObservers active, so the device value
        // is delivered while this activity is being created.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel()
    {
        // The factory receives the application; the provider returns the same view model for as
        // long as this store lives, and init reads its input from the launching intent.
        viewModel = new ViewModelProvider(this, new ChooseTestViewModelFactory(app)).get(ChooseTestViewModel.class);
        viewModel.init(getIntent());
    }

    private void setUpObservers()
    {
        // Each non-null device value replaces the field and runs init; null values are ignored.
        viewModel.getDevice().observe(this, device ->
        {
            if (device != null)
            {
                this.device = device;

                init();
            }
        });
    }

    private void init()
    {
        // Focus goes to the focus_layout view first, so the edit fields filled below do not start
        // out focused.
        View waypoint = findViewById(R.id.focus_layout);
        waypoint.requestFocus();

        ((EditText) findViewById(R.id.deviceGeraetenr)).setText(device.getGeraetenr());
        barcode = findViewById(R.id.barcode_edit);
        barcode.setText(device.getBarcode());
        ((EditText) findViewById(R.id.deviceType)).setText(device.getTyp().getBezeich());

        // The RFID row is shown only when useRFID is Boolean.TRUE, with null counting as false;
        // the rfid field is assigned only in this branch.
        if(Boolean.TRUE.equals(app.getSystemInfo().getUseRFID()))
        {
            TextView barcodeLabel = findViewById(R.id.barcode_label);
            barcodeLabel.setText(getString(R.string.barcode));

            View rfidLabel = findViewById(R.id.rfid_label);
            rfidLabel.setVisibility(View.VISIBLE);
            rfid = findViewById(R.id.rfid_edit);
            rfid.setVisibility(View.VISIBLE);
            rfid.setText(device.getRFID());
        }

        // loadIntervals must run before loadPrufanlass, since it sets preSelectedPrufanlass, which
        // the spinner setup applies.
        loadIntervals();
        loadPrufanlass();
        initMangels();
        initSets();
        initOkButton();
    }

    private void loadIntervals()
    {
        TableLayout tableLayout = findViewById(R.id.intervalTable);
        tableLayout.setStretchAllColumns(true);

        // Collects the PrWart for each bad interval; these feed the view model's choice of the top
        // Prufanlass.
        List<PrWart> badIntervalsPrWarte = new ArrayList<>(device.getPrswartList().size());
        for (PrsWart prsWart : device.getPrswartList())
        {
            // A PrsWart with a null Naechste never counts as bad and is drawn in black.
            if (prsWart.getNaechste() != null && viewModel.isBadInterval(prsWart.getNaechste()))
            {
                tableLayout.addView(createTestTableRow(prsWart, Color.RED));
                badIntervalsPrWarte.add(viewModel.getPrWartBy(prsWart));
            }
            else
            {
                tableLayout.addView(createTestTableRow(prsWart, Color.BLACK));
            }
        }

        // Label and table are made visible only when at least one interval is bad; otherwise their
        // visibility is left as the layout defines it.
        if (!badIntervalsPrWarte.isEmpty())
        {
            TextView label = findViewById(R.id.intervalSectionLabel);
            label.setVisibility(View.VISIBLE);
            tableLayout.setVisibility(View.VISIBLE);
        }

        // A preSelectedPrufanlass extra in the intent wins over the Prufanlass computed from the
        // bad intervals.
        if (getIntent().getStringExtra("preSelectedPrufanlass") != null)
        {
            preSelectedPrufanlass = getIntent().getStringExtra("preSelectedPrufanlass");
        }
        else
        {
            preSelectedPrufanlass = viewModel.findTopPrufanlass(badIntervalsPrWarte);
        }
    }

    private TableRow createTestTableRow(PrsWart prsWart, int color)
    {
        // One white row with two columns, the PrsWart Bezeich and its Naechste date formatted for
        // the locale, both in the given text color.
        TableRow tableRow = new TableRow(this);
        tableRow.setBackgroundColor(Color.WHITE);

        tableRow.addView(createTestTableColumn(prsWart.getBezeich(), R.style.chooseTestIntervallTableColumn1, color));
        tableRow.addView(createTestTableColumn(DateConverter.getLocalFormattedDate(prsWart.getNaechste(), this), R.style.chooseTestIntervallTableColumn2, color));

        return tableRow;
    }

    private TextView createTestTableColumn(String value, int style, int color)
    {
        // Wrapping the context with the style resource as theme lets that style's attributes apply
        // to the new TextView.
        TextView textView = new TextView(new ContextThemeWrapper(this, style));
        textView.setText(value);
        textView.setTextColor(color);
        return textView;
    }

    private void loadPrufanlass()
    {
        // When the list is empty the spinner gets no adapter, so its selected item is null and the
        // OK button later shows the not-selected toast.
        prufanlassList = viewModel.getPrufanlassList(device);

        prufunlassSpinner = findViewById(R.id.prufunlass_spinner);
        if (!prufanlassList.isEmpty())
        {
            // The closed spinner view wraps to at most four lines; drop-down rows also get
            // explicit line breaks.
            ArrayAdapter<Prufanlass> adapter = new ArrayAdapter<Prufanlass>(this, R.layout.simple_spinner_item, prufanlassList)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    return configureWrap((TextView)super.getView(position, convertView, parent), false);
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    TextView view = (TextView)super.getDropDownView(position, convertView, parent);
                    return configureWrap(view, true);
                }
            };

            prufunlassSpinner.setAdapter(adapter);
            setPreSelectedPrufanlass();
        }
        else
        {
            Toaster.show(this, "Prufanlass not found");
        }
    }


    private TextView configureWrap(TextView tv, boolean forDropDown)
    {
        // Turns off single-line mode, horizontal scrolling and ellipsis so a long Bezeich wraps
        // instead of being cut off.
        tv.setSingleLine(false);
        tv.setHorizontallyScrolling(false);
        tv.setEllipsize(null);
        tv.setMaxLines(4);    // set limit you need

        if(forDropDown)
        {
            // Only drop-down rows get soft breaks, measured against the spinner's current width.
            tv.setText(insertSoftBreaks(tv));
        }
        return tv;
    }

    /**
     * Greedy word wrap: words are added to the current line until the measured line would exceed
     * the width, then a newline is inserted. With a width of 100 px and words "ab cd ef" measuring
     * 40, 90 and 140 px cumulatively, the result is "ab cd\nef". The result is a plain String, so
     * any spans on the text are dropped.
     */
    private CharSequence insertSoftBreaks(TextView tv)
    {
        CharSequence text = tv.getText();
        if(text == null)
        {
            return null;
        }

        // Usable width is the spinner width minus the spinner's and the text view's left and right
        // padding.
        int width = prufunlassSpinner
                .getWidth() - prufunlassSpinner.getPaddingLeft()
                - prufunlassSpinner.getPaddingRight()
                - tv.getPaddingLeft()
                - tv.getPaddingRight();

        // A width of zero or less, as before the spinner is laid out, leaves the text unchanged.
        if(width <= 0)
        {
            return text;
        }

        String[] words = text.toString().split(" ");
        StringBuilder result = new StringBuilder();
        StringBuilder line = new StringBuilder();

        for(String word : words)
        {
            String candidate = line.length() == 0 ? word : line + " " + word;
            float candidateWidth = tv.getPaint().measureText(candidate);

            // A word is only moved to a new line when the current line is non-empty, so a single
            // word wider than the width still gets its own line.
            if(line.length() > 0 && candidateWidth > width)
            {
                result.append(line).append('\n');
                line.setLength(0);
                line.append(word);
            }
            else
            {
                if(line.length() > 0)
                {
                    line.append(' ');
                }
                line.append(word);
            }
        }

        result.append(line);
        return result.toString();
    }

    /**
     * Selects the first Prufanlass whose Bezeich equals the preselection; with no match the
     * spinner keeps its default selection.
     */
    private void setPreSelectedPrufanlass()
    {
        if (preSelectedPrufanlass != null && !prufanlassList.isEmpty())
        {
            for (Prufanlass prufanlass : prufanlassList)
            {
                if (prufanlass.getBezeich().equals(preSelectedPrufanlass))
                {
                    ArrayAdapter<Prufanlass> adaptar = (ArrayAdapter<Prufanlass>) prufunlassSpinner.getAdapter();
                    // ArrayAdapter.getPosition finds the item with equals, which is the object
                    // taken from the same list.
                    int i = adaptar.getPosition(prufanlass);

                    prufunlassSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private void initOkButton()
    {
        // Flow on click: a selected Prufanlass, then passing checkRequirements, then no incomplete
        // set component, then TestActivity is started for a result.
        findViewById(R.id.okButton).setOnClickListener((view ->
        {
            Prufanlass selectedPrufanlass = (Prufanlass) prufunlassSpinner.getSelectedItem();
            if (selectedPrufanlass != null)
            {
                if (checkRequirements(selectedPrufanlass))
                {
                    TestSetComponent incompleteSetComponent = getIncompleteSet();
                    if (incompleteSetComponent == null)
                    {
                        Intent intent = new Intent(this, TestActivity.class);

                        intent.putExtra("device", device);
                        intent.putExtra(PRUFANLASS_INTENT, selectedPrufanlass);
                        intent.putExtra(NOTE_INTENT, selectedPrufanlass.getNote());
                        // Only components that have a device end up in the list passed to
                        // TestActivity.
                        intent.putExtra(TEST_SETS_INTENT, createTestSets());

                        startActivityForResult(intent, REQUEST_CODE);
                    }
                    else
                    {
                        // The first incomplete set blocks the start; its device field gets focus
                        // so the user can fill it.
                        Toaster.show(this, getString(R.string.field_cannto_be_empty));
                        incompleteSetComponent.selectDeviceEdit();
                    }
                }
            }
            else
            {
                Toaster.show(this, "Prufanlass not selected");
            }

        }));
    }

    /**
     * Looks up a grammar for "PRU" and the Prufanlass LfdNr. With no grammar or no logged-in user
     * the check passes. With both and canAddMangel TRUE, the grammar is parsed and walked, and
     * unmet requirements fail it with a dialog. With both but canAddMangel null or false, for
     * example grammar present, user 12, canAddMangel null, the toast is shown and false is
     * returned.
     */
    private boolean checkRequirements(Prufanlass prufanlass)
    {
        GrammarEvaluationDAO evaluationDAO = new GrammarEvaluationDAO(app);
        String prufanlassNr = String.valueOf(prufanlass.getLfdNr());
        String grammar = evaluationDAO.checkPlausib("PRU", prufanlassNr);

        if(grammar != null && app.getSystemInfo().getLoggedUserPvLfdNr() != null && Boolean.TRUE.equals(app.getSystemInfo().getCanAddMangel()))
        {
            GrammarUtil grammarUtil = new GrammarUtil(grammar, app.getSystemInfo().getLoggedUserPvLfdNr(), app);
            grammarUtil.initLexerAndParser();
            grammarUtil.walkTree();

            if(grammarUtil.notMetRequirements())
            {
                // The list shown is read from a static field on GrammarPascalListener, not from
                // grammarUtil.
                showUnfulfilledRequirementsDialog(GrammarPascalListener.unfulfilledRequirements);
                return false;
            }
            return true;
        }
        else if (app.getSystemInfo().getLoggedUserPvLfdNr() != null && grammar != null)
        {
            Toaster.show(this, getString(R.string.person_not_found));
            return false;
        }

        return true;
    }

    private final DialogInterface.OnClickListener unfulfilledDialogListener = (dialog, id) -> dialog.dismiss();

    private void showUnfulfilledRequirementsDialog(List<String> unfulfilledRequirements)
    {
        // Message is the heading string followed by each requirement, each preceded by a blank
        // line.
        StringBuilder stringBuilder = new StringBuilder(getString(R.string.missing_requirements));

        for (String requirement : unfulfilledRequirements)
        {
            stringBuilder.append("\n\n").append(requirement);
        }

        InfoDialog infoDialog = new InfoDialog(this, unfulfilledDialogListener, getString(R.string.requirements_not_met), stringBuilder.toString(), R.string.ok);
        infoDialog.show();
    }

    /**
     * Returns the first component, in display order, that reports itself incomplete; null when all
     * are complete or there are none.
     */
    private TestSetComponent getIncompleteSet()
    {
        for (TestSetComponent testSetComponent : testSetsComponents)
        {
            if (!testSetComponent.isComplete())
            {
                return testSetComponent;
            }
        }

        return null;
    }

    private ArrayList<TestSetWrapper> createTestSets()
    {
        ArrayList<TestSetWrapper> testSets = new ArrayList<>();

        for (TestSetComponent tSC : testSetsComponents)
        {
            if (tSC.getDevice() != null)
            {
                testSets.add(new TestSetWrapper(tSC.getDevice(), tSC.getMatSet(), tSC.getParentDeviceId(), tSC.getSelectedPrufanlass()));
            }
        }
        return testSets;
    }

    private void initMangels()
    {
        // The Mangel section is built only when the system version is 3 or higher, the user has
        // MANGEL_READ for the device's module and the device has Mangels; otherwise mangelTable
        // and the checkbox stay null, which updateMangels checks.
        if(app.getSystemInfo().getVersion() >= 3)
        {
            if (app.getRightsChecker().hasRight(device.getModulId(), RightsEnums.ModuleRight.MANGEL_READ) && !device.getMangelList().isEmpty())
            {
                View mangelSection = findViewById(R.id.mangelSectionLabel);
                mangelSection.setVisibility(View.VISIBLE);

                LinearLayout mangelRecyclerView = findViewById(R.id.mangel_table);

                boolean hideResolvedMangels = initMangelCheckbox();
                mangelTable = new MangelTable(this, device, true, hideResolvedMangels);
                mangelRecyclerView.addView(mangelTable);
            }
        }
    }

    /**
     * The hide-resolved choice is kept in the "local_settings" preferences under
     * hideResolvedMangels, defaulting to true; the stored value is returned so the table is built
     * with it.
     */
    private boolean initMangelCheckbox()
    {
        SharedPreferences prefs = getSharedPreferences("local_settings", MODE_PRIVATE);
        boolean hideResolvedMangels = prefs.getBoolean("hideResolvedMangels", true);

        hideResolvedMangelsCheckbox = findViewById(R.id.hideResolvedMangelsCheckbox);
        hideResolvedMangelsCheckbox.setVisibility(View.VISIBLE);
        hideResolvedMangelsCheckbox.setChecked(hideResolvedMangels);
        hideResolvedMangelsCheckbox.setOnCheckedChangeListener((btn, isChecked) ->
        {
            SharedPreferences sharedPrefs = getSharedPreferences("local_settings", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            prefsEditor.putBoolean("hideResolvedMangels", isChecked);
            // commit writes synchronously before the table is refilled with the new setting.
            prefsEditor.commit();

            mangelTable.refillMangels(isChecked);
        });

        return hideResolvedMangels;
    }

    private void initSets()
    {
        // A fresh list plus reloadSets(-1) means no component is focused and no Prufanlass is
        // restored on the first build.
        testSetsComponents = new ArrayList<>();
        setsLayout = findViewById(R.id.sets_layout);

        reloadSets(-1);
    }

    /**
     * Rebuilds every set component from the root device. The snapshot must be taken before the
     * list is cleared, since it reads the current components. For reloadSets(2), component 3 gets
     * its device field focused and components 0 and 1 get their saved Prufanlass back, while 2 and
     * later do not.
     */
    public void reloadSets(int selectedSetComponentIndex)
    {
        saveSetsPrufanlasses();
        lastChangedSetIndex = selectedSetComponentIndex;
        testSetsCounter = 0;
        testSetsComponents.clear();
        setsLayout.removeAllViews();
        addTestSetsForDevice(device);
    }

    private void saveSetsPrufanlasses()
    {
        setsPrufanlassesMap.clear();
        for (TestSetComponent testSetComponent : testSetsComponents)
        {
            Prufanlass prufanlass = testSetComponent.getSelectedPrufanlass();
            if (prufanlass != null)
            {
                setsPrufanlassesMap.put(testSetComponent.getIndex(), prufanlass.getBezeich());
            }
        }
    }

    /**
     * Recursive with addTestSet and addSetDeviceChildComponent: each child device gets its
     * component before its own sets are added, so indices follow a depth-first pre-order.
     */
    private void addTestSetsForDevice(Device device)
    {
        List<MatSet> matSets = viewModel.getMatSetsForDevice(device);
        for (MatSet matSet : matSets)
        {
            addTestSet(matSet, device);
        }
    }

    private void addTestSet(MatSet matSet, Device device)
    {
        // Each MatSet gets a title row followed by its child components.
        LinearLayout testSet = (LinearLayout) layoutInflater.inflate(R.layout.set_title_row, null, false);
        ((TextView) testSet.findViewById(R.id.set_title)).setText(matSet.getBezeichnung());
        setsLayout.addView(testSet);

        List<Integer> setDeviceIds = viewModel.getChildrenInSet(device.getLfdNr(), matSet.getLfdNr());
        // A MatSet with no child devices still gets one empty component, so the user can fill in a
        // device.
        if (!setDeviceIds.isEmpty())
        {
            for (Integer deviceId : setDeviceIds)
            {
                addSetDeviceChildComponent(deviceId, matSet, device.getLfdNr());
            }
        }
        else
        {
            addSetEmptyComponent(matSet, device.getLfdNr());
        }
    }

    private void addSetDeviceChildComponent(Integer deviceId, MatSet matSet, int parentDeviceId)
    {
        // An id the view model cannot resolve is skipped, with no component and no index used.
        Device device = viewModel.findDevice(deviceId);
        if(device != null)
        {
            addSetComponent(device, matSet, parentDeviceId);
            addTestSetsForDevice(device);
        }
    }

    private void addSetEmptyComponent(MatSet matSet, int parentDeviceId)
    {
        addSetComponent(null, matSet, parentDeviceId);
    }

    private void addSetComponent(Device device, MatSet matSet, int parentDeviceId)
    {
        LinearLayout testSetGroup = (LinearLayout) layoutInflater.inflate(R.layout.test_set_group, null, false);
        // The component takes the current counter as its index, then the counter is incremented.
        TestSetComponent testSetComponent = new TestSetComponent(app, this, testSetGroup, device, matSet, parentDeviceId, testSetsCounter++);
        testSetsComponents.add(testSetComponent);
        setsLayout.addView(testSetGroup);

        // The -1 check keeps component 0 from being focused on a full rebuild, since -1 + 1 would
        // match index 0.
        if (lastChangedSetIndex != -1 && testSetComponent.getIndex() == lastChangedSetIndex + 1)
        {
            testSetComponent.selectDeviceEdit();
        }

        // With lastChangedSetIndex at -1 no index is smaller, so nothing is restored.
        if (testSetComponent.getIndex() < lastChangedSetIndex)
        {
            String setPrufanlass = setsPrufanlassesMap.get(testSetComponent.getIndex());
            if (setPrufanlass != null)
            {
                testSetComponent.setSelectedPrufanlass(setPrufanlass);
            }
        }
    }

    @Deprecated
    @Override
    public void onBackPressed()
    {
        // Back goes to DeviceActivity as a new cleared task, then this activity finishes.
        redirectToDeviceActivity();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.choose_test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // The home button leaves the same way as back.
            redirectToDeviceActivity();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void redirectToDeviceActivity()
    {
        Intent intent = new Intent(this, DeviceActivity.class);

        // NEW_TASK with CLEAR_TASK clears the current task so DeviceActivity becomes its root; the
        // device LfdNr is passed under "_id".
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("_id", device.getLfdNr());

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK from TestActivity leaves for DeviceActivity; any other result keeps this
        // screen open.
        if (requestCode == REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                redirectToDeviceActivity();
                finish();
            }
        }
        // barcode scan request
        else if (requestCode == 278978989)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String contents = data.getStringExtra("SCAN_RESULT");

                // A component flagged for scanning takes the barcode as its device; without one,
                // the main barcode field gets it with the cursor at the end.
                TestSetComponent scanSetComponent = getScanSetComponent();
                if (scanSetComponent != null)
                {
                    scanSetComponent.changeDevice(contents);
                }
                else
                {
                    barcode.setText(contents);
                    barcode.setSelection(barcode.getText().length());
                    barcode.requestFocus();
                }
            }
            // Scan flags are cleared even when the scan was cancelled, so a stale flag cannot
            // route the next scan.
            resetScanSetComponent();
        }
        // RFID scan request
        else if (requestCode == 999999661)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String contents = data.getStringExtra("SCAN_RESULT");
                rfid.setText(contents);
                rfid.setSelection(rfid.getText().length());
                rfid.requestFocus();
            }
        }
    }

    /**
     * Returns the first component whose scan flag is set, or null.
     */
    private TestSetComponent getScanSetComponent()
    {
        for (TestSetComponent testSetComponent : testSetsComponents)
        {
            if (testSetComponent.isScan())
            {
                return testSetComponent;
            }
        }

        return null;
    }

    private void resetScanSetComponent()
    {
        for (TestSetComponent testSetComponent : testSetsComponents)
        {
            testSetComponent.setScan(false);
        }
    }

    /**
     * Gives outside callers access to this activity's view model.
     */
    public ChooseTestViewModel getViewModel()
    {
        return viewModel;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Marks RESUMED, then reloads the Mangel table and registers the Bluetooth receiver and
        // external scanner, which onPause removes.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        updateMangels();
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    /**
     * Reloads the mangel table with the stored hide-resolved setting.
     */
    private void updateMangels()
    {
        // Both are null when the Mangel section was not built. If the stored value differs from
        // the checkbox, setChecked also fires its listener, which writes the value back and
        // refills the table once more.
        if (hideResolvedMangelsCheckbox != null && mangelTable != null)
        {
            SharedPreferences prefs = getSharedPreferences ("local_settings", MODE_PRIVATE);
            boolean resolvedMangelsHidden = prefs.getBoolean("hideResolvedMangels", true);

            hideResolvedMangelsCheckbox.setChecked(resolvedMangelsHidden);
            mangelTable.refillMangels(resolvedMangelsHidden);
        }
    }

    @Override
    public void handleScannerData(List<String> data)
    {
        for (TestSetComponent setComponent : testSetsComponents)
        {
            if (setComponent.getDeviceEdit().hasFocus())
            {
                setComponent.changeDevice(data.get(0));
            }
        }
    }

    /**
     * Request code for TestActivity, matched in onActivityResult.
     */
    public static final int REQUEST_CODE = 767776767;
    public static final int RESULT_BACK = 767776769;
}
