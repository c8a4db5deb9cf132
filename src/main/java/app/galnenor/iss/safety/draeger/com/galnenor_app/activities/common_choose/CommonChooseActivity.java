/*
 * Collects devices and spare-part items into a selection, from typed text, a picked suggestion, an
 * external barcode scanner or a scan result, and then opens one of three follow-up screens chosen
 * by the view model. The activity acts as its own lifecycle owner and view model store, so a plain
 * Activity can hold a CommonChooseViewModel and observe its toast, tone and charge LiveData. Input
 * handlers pass barcodes or devices to the view model, which receives this activity, the intent
 * and the search field in init. The selection lives in static lists on the view model that the
 * list adapter reads directly, so every change is followed by notifyChange. onCreate must create
 * the lifecycle and view model before the UI init steps, which read view model state.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test.CommonTestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.CommonChooseDeviceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ChargeChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DevicePartAndService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.AddLoadDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.BluetoothBroadcastReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonChooseActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {

    //Konstanten für unterschiedliche Intents!
    private static final int COMMON_ACTION = 8768769;
    /**
     * A result under this code is only used when it is RESULT_OK; its "SCAN_RESULT" text is then
     * run through the search field like a typed entry.
     */
    private static final int ZXING_SCAN_REQUEST_CODE = 278978989;

    /**
     * Intent extra key under which redirectToDevicesSummary passes the view model's return reason.
     */
    public static final String RETURN_REASON_INTENT = "returnReason";

    //Ergebnisse für onActivityResult!

    public static final int FINISHED = 111;
    /**
     * FINISHED, declared just above, is the only result code onActivityResult acts on; any other
     * code, this one included, leaves the selection as it is.
     */
    public static final int BACK = 222;

    /**
     * Obtained from this activity's own viewModelStore in initViewModel, so the instance is tied
     * to this activity object.
     */
    private CommonChooseViewModel viewModel;

    /**
     * Its height is set by hand in setListViewHeight, and its scroll bar is turned off in
     * initList.
     */
    private ListView selectedDevicesListView;

    /**
     * Created and registered in onResume and unregistered in onPause, so each resume registers a
     * new receiver.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;

    private GalnenorApp app;

    // UI
    private Searcher searcher;
    private Button nextButton;
    private LinearLayout groupsLayout;
    private TextView counter;

    // region Life Cycle

    private LifecycleRegistry lifecycleRegistry;
    /**
     * Requirement dialogs opened by showUnfulfilledRequirementsDialog; declining one while devices
     * without requirements exist dismisses all of them.
     */
    private final List<YesNoDialog> activeDialogs = new ArrayList<>();
    /**
     * Owned here because a plain Activity has no framework-provided store; getViewModelStore
     * returns it to satisfy ViewModelStoreOwner.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    /**
     * Order matters: the search field is looked up before initViewModel because init receives it,
     * the lifecycle exists before observers register, and the view model exists before the UI init
     * steps query it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the lists are static, so leftovers of a previous run have to be cleared
        CommonChooseViewModel.clearData();

        setContentView(R.layout.activity_common_choose);

        // Used for the scanner service, DAO access, system info and the view model factory.
        app = (GalnenorApp) this.getApplication();
        searcher = findViewById(R.id.deviceSearcher);

        // Must run before setupObservers, since observe(this, ...) reads getLifecycle and a null
        // registry would fail.
        initLifeCycle();
        initViewModel();
        setupObservers();

        // init UI
        initSearch();
        initLocationText();
        initCounter();
        initList();
        initNextButton();
        initGroups();

        // keep the virtual keyboard hidden
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Focus on the search field lets hardware scanner keystrokes and the dispatched Enter from
        // a scan result reach its key listener.
        searcher.requestFocus();
    }

    /**
     * Moving straight to STARTED makes LiveData observers registered right after active at once,
     * because LiveData only delivers to owners that are at least STARTED.
     */
    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // The factory passes the application into the view model; get returns the same instance
        // for the class as long as this store holds it.
        ViewModelProvider viewModelProvider = new ViewModelProvider(viewModelStore,
                new CommonChooseViewModelFactory(app));

        viewModel = viewModelProvider.get(CommonChooseViewModel.class);
        viewModel.init(getIntent(), this, searcher);
    }

    /**
     * Each observer skips null values, so posting null to any of these LiveData objects shows or
     * plays nothing.
     */
    private void setupObservers() {
        viewModel.getToastMessage().observe(this, messageId -> {
            if (messageId != null) {
                Toaster.show(this, messageId);
            }
        });

        viewModel.getTones().observe(this, tones -> {
            if (tones != null) {
                Player.play(tones, this);
            }
        });

        // Every non-null emission opens a new charge choice dialog via showAvailableCharges.
        viewModel.getAvailableCharges().observe(this, availableCharges -> {
            if (availableCharges != null) {
                showAvailableCharges(availableCharges);
            }
        });
    }

    /**
     * The suggestion adapter receives the target screen class, so suggestions can depend on the
     * flow.
     */
    private void initSearch() {
        searcher.setAdapter(new CommonChooseDeviceSearchAdapter(
                this, R.layout.main_menu_list_row, viewModel.getNextActivity()));

        // Only key-down events of Enter, Tab or D-pad center trigger a lookup; e.g. typing "ab12"
        // then Enter calls findAndAddRecord("AB12") and empties the field. Returning true consumes
        // the key, so Tab does not move focus.
        searcher.setKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Old requirement results are cleared before every new lookup, so a later
                        // requirements dialog only reflects this entry.
                        viewModel.clearRequirementData();
                        viewModel.findAndAddRecord(searcher.getText().toString().toUpperCase());
                        searcher.setText("");
                        return true;
                    default:
                        break;
                }
            }
            return false;
        });

        // Click Or select
        searcher.setOnItemClickListener((parent, view, position, id) -> {
            viewModel.clearRequirementData();
            // The picked device gets its maintenance list from PrsWartDAO and the system's
            // interval warning before it is added, which the typed path leaves to the view model.
            Device device = (Device) searcher.getAdapter().getItem(position);
            PrsWartDAO prsWartDAO = new PrsWartDAO(app);
            device.setPrswartList(
                    prsWartDAO.findByDeviceAndMAT(device), app.getSystemInfo().getIntervalWarning());
            viewModel.addDevice(device);
            searcher.setText("");
        });
    }

    /**
     * Only shown in the Ausgabe flow and only when a place or person is selected; a place wins,
     * and a person also selected is then shown in the smaller text by showPlaceText.
     */
    private void initLocationText() {
        if (viewModel.isAusgabe() && (viewModel.getSelectedPlace() != null ||
                viewModel.getSelectedPerson() != null)) {
            findViewById(R.id.new_standort_wrapper).setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.selected_place_text_view);
            ImageView imageView = findViewById(R.id.standort_image);
            if (viewModel.getSelectedPlace() != null) {
                showPlaceText(textView, imageView);
            } else if (viewModel.getSelectedPerson() != null) {
                showPersonText(imageView, textView);
            }
        }
    }

    /**
     * The icon is hidden and the text left-aligned, since a person has no place icon.
     */
    private void showPersonText(ImageView imageView, TextView textView) {
        imageView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(getPersonText());
    }

    /**
     * Builds the person label, last name, comma, first name and the number in parentheses; it
     * reads getSelectedPerson three times, so it expects a non-null person.
     */
    @NonNull
    private String getPersonText() {
        return this.getString(R.string.person) + ": " +
                viewModel.getSelectedPerson().getNachname() + ", " +
                viewModel.getSelectedPerson().getVorname() + " (" +
                viewModel.getSelectedPerson().getPersNr() + ")";
    }

    /**
     * The place icon comes from a new PlaceHelper built on the application.
     */
    private void showPlaceText(TextView textView, ImageView imageView) {
        textView.setText(viewModel.getSelectedPlace().getBezeich());

        imageView.setImageDrawable(
                new PlaceHelper(app).getPlaceIcon(this,viewModel.getSelectedPlace()));

        // With both place and person selected, the person appears as secondary text under the
        // place.
        if (viewModel.getSelectedPerson() != null) {
            TextView smallText = findViewById(R.id.small_person_text);
            smallText.setVisibility(View.VISIBLE);
            smallText.setText(getPersonText());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The registry is set to RESUMED here but is not moved back in onPause.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);

        // Registration happens on every resume and is balanced by the unregister calls in onPause.
        bluetoothReceiver = app.getExternalScannerService().createAndRegisterBluetoothReceiver(this);
        app.getExternalScannerService().registerExternalScanner(this);
        // The view model counterpart of addGroupDevicesToLists, which the next-button handlers
        // call before leaving; the list is then refreshed to match.
        removeGroupDevicesFromLists();
    }

    private void removeGroupDevicesFromLists() {
        viewModel.removeGroupDevicesFromLists();
        notifyChange();
    }

    /**
     * Receiver and scanner handler are released before super.onPause, mirroring onResume, so no
     * scan reaches a paused screen.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(bluetoothReceiver);
        app.getExternalScannerService().unregisterExternalScanner(this);
        super.onPause();
    }

    //endregion

    // region Menu
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates the menu holding the clear action handled in onOptionsItemSelected.
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.common_choose, menu);
        return true;
    }

    /**
     * Clearing resets the static lists, empties the view model's groups and removes their views,
     * then refreshes the list so counts and height match.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        // clear the selected list
        if (id == R.id.action_clear_list) {
            CommonChooseViewModel.clearData();
            viewModel.getGroups().clear();
            groupsLayout.removeAllViews();
            notifyChange();
            return true;
        }
        // The Up button closes the screen without the confirmation that onBackPressed asks for.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Only selectedItems is checked; with only groups present the screen closes without
        // asking.
        if (!CommonChooseViewModel.selectedItems.isEmpty()) {
            this.showConfirmBackDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showConfirmBackDialog() {
        // Declining does nothing, so the dialog just closes and the selection stays.
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
        };

        DialogInterface.OnClickListener positiveListener = (dialog, which) -> this.forceBack();

        final YesNoDialog yesNoDialog = new YesNoDialog(
                this, positiveListener, negativeListener,
                this.getString(R.string.really_cancel),
                null, R.string.positive, R.string.negative);
        yesNoDialog.show();
    }

    /**
     * Calls finish directly, skipping the confirmation check in onBackPressed.
     */
    private void forceBack() {
        super.finish();
    }

    //endregion

    // region - Init

    private void showAvailableCharges(List<AusgabeItem> availableCharges) {
        // A new dialog is built on every emission; the field keeps the latest so chooseCharge can
        // close it.
        chargeChoiceDialog = new Dialog(this);
        chargeChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        chargeChoiceDialog.setContentView(R.layout.choose_charge_layout);
        final Button buttonCancel = chargeChoiceDialog
                .findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(v -> {
            chargeChoiceDialog.cancel();
        });
        // The adapter is told whether this is the Ausgabe flow, so rows can differ between issue
        // and return.
        ChargeChoiceAdapter adapter = new ChargeChoiceAdapter<>(
                this, R.layout.choose_charge_list_item, availableCharges, viewModel.isAusgabe());
        final ListView list = chargeChoiceDialog
                .findViewById(R.id.choose_charge_list);

        list.setAdapter(adapter);

        // Tapping outside or Back cancels the dialog without choosing a charge.
        chargeChoiceDialog.setCanceledOnTouchOutside(true);
        chargeChoiceDialog.setCancelable(true);
        chargeChoiceDialog.show();

    }

    /**
     * Set only by showAvailableCharges; chooseCharge cancels it, so chooseCharge expects a charge
     * dialog to have been shown.
     */
    private Dialog chargeChoiceDialog;

    /**
     * Closes the charge dialog, then puts the chosen item into a group when grouping is allowed,
     * otherwise into the plain Ausgabe selection.
     */
    public void chooseCharge(AusgabeItem item) {
        chargeChoiceDialog.cancel();
        if (viewModel.isGroupingAllowed()) {
            viewModel.addItemToGroup(item);
        } else {
            viewModel.addAusgabeItem(item);
        }
    }

    // asks whether only the device or all devices of the place should be added
    void askForAddLocationDevices(Device device, Place place, boolean hasBatteries) {
        // The title picks the battery-test text when hasBatteries is true, otherwise the plain
        // load text.
        String title = hasBatteries ?
                getString(R.string.add_load_test) :
                getString(R.string.add_load);

        AddLoadDialog dialog = new AddLoadDialog(this, title, null, hasBatteries);
        // The first button adds only this device, passing true to the set check; the second adds
        // every device of the place. Both close the dialog.
        dialog.addListeners((view) -> {
            viewModel.addDeviceWithSetCheck(device, true);
            dialog.dismiss();
        }, (view) -> {
            viewModel.addDevicesForPlace(place);
            dialog.dismiss();
        });

        // Button icons are the place's icon and a fixed test-result drawable.
        dialog.setButtonsIcons(
                viewModel.getPlaceHelper().getPlaceIcon(this, place),
                this.getDrawable(R.drawable.ena_test_result));

        dialog.show();
    }

    // when requirements are not met
    void showUnfulfilledRequirementsDialog(List<String> requirements, Device device) {
        // The message is the header, each requirement after a blank line, then the take-over
        // question; e.g. two requirements give header, blank, first, blank, second, blank,
        // question.
        StringBuilder requirementMessage = new StringBuilder(
                this.getString(R.string.missing_requirements));

        for (String requirement : requirements) {
            requirementMessage.append("\n\n").append(requirement);
        }

        requirementMessage.append("\n\n").append(this.getString(R.string.take_over_anyway));

        // Accepting adds the device despite its unmet requirements.
        DialogInterface.OnClickListener positiveButtonListener = (dialogInterface, which) -> {
            viewModel.addDeviceWithUnfulfilledRequirements(device);
            dialogInterface.dismiss();
        };

        // Declining rolls back the whole entry only if devices without requirements were
        // collected: all added devices of both lists are removed, emptied groups dropped,
        // requirement data cleared and every open requirement dialog closed. The list is refreshed
        // in both cases.
        DialogInterface.OnClickListener negativeButtonListener = (dialogInterface, which) -> {
            if (!viewModel.getDevicesWithoutRequirements().isEmpty()) {
                viewModel.removeAddedDevices(viewModel.getDevicesWithRequirements());
                viewModel.removeAddedDevices(viewModel.getDevicesWithoutRequirements());
                viewModel.removeEmptyGroups();
                viewModel.clearRequirementData();

                for (YesNoDialog dialog : activeDialogs) {
                    dialog.dismiss();
                }
            }
            dialogInterface.dismiss();
            notifyChange();
        };

        YesNoDialog dialog = new YesNoDialog(this, positiveButtonListener, negativeButtonListener,
                this.getString(R.string.requirements_not_met), requirementMessage.toString(),
                R.string.positive, R.string.negative);
        // Tracked so a later decline can dismiss this dialog too.
        activeDialogs.add(dialog);
        dialog.show();
    }

    private void initCounter() {
        counter = findViewById(R.id.deviceCountValue);
    }

    private void initList() {
        selectedDevicesListView = findViewById(R.id.selectedDevicesList);
        selectedDevicesListView.setVerticalScrollBarEnabled(false);

        // The adapter is given the static lists themselves, so it and the view model share one set
        // of data; the first flag is true outside the Ausgabe flow.
        CommonChooseSelectedItemAdapter adapter = new CommonChooseSelectedItemAdapter(
                this, R.layout.common_choose_device_row, !viewModel.isAusgabe(),
                CommonChooseViewModel.selectedItems, CommonChooseViewModel.selectedDevices,
                searcher, viewModel.getSelectedPrufanlass(), true, false);

        // Every count change in the adapter calls initListener on the view model.
        adapter.addCountChangeListener(() -> viewModel.initListener());
        selectedDevicesListView.setAdapter(adapter);
    }

    /**
     * With a Prüfanlass selected, the button is enabled only when the view model allows every
     * device.
     */
    void updateNextButton() {
        // if no prüfanlass is given, then nothing is checked and all devices are allowed
        if (viewModel.getSelectedPrufanlass() != null) {
            nextButton.setEnabled(viewModel.allDevicesAllowed());
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * The listener is picked by the target screen class; for any other class no listener is set
     * and the button does nothing.
     */
    private void initNextButton() {
        nextButton = findViewById(R.id.nextButton);
        // different onClickListeners ...
        if (viewModel.getNextActivity().equals(CommonChangeActivity.class)) {
            nextButton.setOnClickListener(commonChangeNextButtonListener);

        } else if (viewModel.getNextActivity().equals(CommonTestActivity.class)) {
            nextButton.setOnClickListener(commonTestNextButtonListener);

        } else if (viewModel.getNextActivity().equals(DevicesSummaryActivity.class)) {
            nextButton.setOnClickListener(devicesSummaryNextButtonListener);
        }
    }

    /**
     * Group views are added to this layout elsewhere and removed all at once by the clear action.
     */
    private void initGroups() {
        groupsLayout = findViewById(R.id.mat_group);
    }

    // endregion

    // region Next Button Listener

    private final View.OnClickListener commonChangeNextButtonListener = v -> {
        // Counts as empty when no device is selected and groups cannot help, either because
        // grouping is off or none exist; e.g. grouping on, no devices, one group proceeds.
        if (CommonChooseViewModel.selectedDevices.isEmpty() &&
                (!viewModel.isGroupingAllowed() || viewModel.getGroups().isEmpty())) {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        } else {
            // Group devices are copied into the static lists only just before leaving, and
            // onResume takes them out again.
            if (viewModel.isGroupingAllowed()) {
                viewModel.addGroupDevicesToLists();
            }
            final Intent intent = new Intent(this, viewModel.getNextActivity());
            startActivityForResult(intent, COMMON_ACTION);
        }
    };

    private final View.OnClickListener commonTestNextButtonListener = v -> {
        // Computed first because a negative count blocks moving on even when devices are selected.
        final Map<Integer, DevicePartAndService> negativeParts = viewModel.checkNegativeParts();

        boolean checkBoxIsEmpty =
                CommonChooseViewModel.selectedDevices.isEmpty() &&
                        (!viewModel.isGroupingAllowed() || viewModel.getGroups().isEmpty());

        // A negative part takes precedence over the empty-selection message.
        if (checkBoxIsEmpty || !negativeParts.isEmpty()) {
            if (!negativeParts.isEmpty()) {
                showNegativeCountErrorToast(negativeParts);
            } else {
                Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
            }
        } else {
            if (viewModel.isGroupingAllowed()) {
                viewModel.addGroupDevicesToLists();
            }

            final Intent intent = new Intent(this, viewModel.getNextActivity());
            // This path calls getSelectedPrufanlass twice without a null check, so the test flow
            // expects a selected Prüfanlass.
            intent.putExtra("prufanlass", viewModel.getSelectedPrufanlass().getText());
            intent.putExtra("ausmustGrund", viewModel.getSelectedPrufanlass().getAusmustGrund());
            startActivityForResult(intent, COMMON_ACTION);
        }
    };

    private final View.OnClickListener devicesSummaryNextButtonListener = v -> {
        // hier müssen die Geräte gegen den gewählten Standort geprüft werden
        boolean readyToPass = viewModel.getPlaceHelper().checkDevicesBySelectedPlace(
                this, CommonChooseViewModel.selectedDevices, viewModel.getSelectedPlace());
        if (readyToPass) {
            if (viewModel.isAusgabe()) {
                this.tryRedirectToSummaryForAusgabe();
            } else {
                this.tryRedirectToSummaryForRueckgabe();
            }
        }
    };

    /**
     * Lists each negative part's name on its own line; trim drops the last newline.
     */
    private void showNegativeCountErrorToast(Map<Integer, DevicePartAndService> negativeParts) {
        StringBuilder message = new StringBuilder(getString(R.string.negative_count_is_not_allowed))
                .append("\n\n");

        for (DevicePartAndService devicePart : negativeParts.values()) {
            message.append(devicePart.getBezeich()).append("\n");
        }

        final View layout = getLayoutInflater().inflate(R.layout.custom_toast_layout, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(message.toString().trim());

        // A custom-view toast shown long near the top, centered, 14 pixels down.
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 14);
        toast.show();
    }

    private void tryRedirectToSummaryForAusgabe() {
        // The selection counts as non-empty when items or groups exist.
        if (!CommonChooseViewModel.selectedItems.isEmpty() || !viewModel.getGroups().isEmpty()) {

            if (viewModel.isGroupingAllowed()) {
                viewModel.addGroupDevicesToLists();
            }

            // Discard devices or parts are checked before exceeded counts, so both problems show
            // only the discard message; either way group devices are taken back out of the lists.
            if (viewModel.containsDiscardDevices(CommonChooseViewModel.selectedDevices) ||
                    viewModel.containsDiscardSpareParts()) {
                this.clearGroupDevices();
                Toaster.show(this, getString(R.string.discard_devices_cannot_released));

            } else if (viewModel.containsExceededCount()) {
                this.clearGroupDevices();
                Toaster.show(this, getString(R.string.negative_count_is_not_allowed));

            } else {
                redirectToDevicesSummary();
            }

        } else {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        }
    }

    /**
     * Undoes addGroupDevicesToLists, but only when grouping is allowed, matching the guarded call
     * in tryRedirectToSummaryForAusgabe.
     */
    private void clearGroupDevices() {
        if (viewModel.isGroupingAllowed()) {
            viewModel.removeGroupDevicesFromLists();
        }
    }

    /**
     * Unlike the Ausgabe path, this one adds group devices without checking isGroupingAllowed and
     * runs no discard or count checks.
     */
    private void tryRedirectToSummaryForRueckgabe() {
        if (!CommonChooseViewModel.selectedItems.isEmpty() || !viewModel.getGroups().isEmpty()) {
            viewModel.addGroupDevicesToLists();
            redirectToDevicesSummary();
        } else {
            Toaster.show(this, getString(R.string.no_swap_device_selected_toast));
        }
    }

    private void redirectToDevicesSummary() {
        // Passes place, pickup person, flow flag, return reason and person to the summary screen.
        final Intent intent = new Intent(this, viewModel.getNextActivity());
        intent.putExtra("selectedPlace", viewModel.getSelectedPlace());
        intent.putExtra("abholer", viewModel.getAbholer());
        intent.putExtra("ausgabe", viewModel.isAusgabe());
        intent.putExtra(RETURN_REASON_INTENT, viewModel.getReturnReason());
        intent.putExtra("selectedPerson", viewModel.getSelectedPerson());
        startActivityForResult(intent, COMMON_ACTION);
    }

    //endregion

    // region onActivityResult

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent returnedIntent) {
        // Only FINISHED clears the remaining data and refreshes; any other result code leaves the
        // selection for further editing.
        if (requestCode == COMMON_ACTION) {
            if (resultCode == FINISHED) {
                viewModel.clearDataOnFinished();
                notifyChange();
            }
        } else if (requestCode == ZXING_SCAN_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // The barcode is placed in the search field and a synthetic Enter is dispatched, so
            // with the field focused its key listener runs the usual lookup and empties the field.
            final String barcode = returnedIntent.getStringExtra("SCAN_RESULT");
            searcher.setText(barcode);
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    //endregion

    void notifyChange() {
        // The height is recalculated before the adapter is told to refresh, both from the shared
        // lists.
        setListViewHeight();
        ((CommonChooseSelectedItemAdapter) selectedDevicesListView.getAdapter()).notifyChanged();
    }

    /**
     * Sums the unconstrained measured height of every row plus dividers between rows, so the list
     * shows all rows without scrolling; e.g. 3 rows of 48 px and 2 px dividers give 144 + 2 * 2 =
     * 148. Math.max keeps zero rows at height 0.
     */
    private void setListViewHeight() {
        int height = 0;
        for (int i = 0; i < selectedDevicesListView.getAdapter().getCount(); i++) {
            // Each row view is created fresh with no recycled view, so every call inflates all
            // rows.
            View view = selectedDevicesListView.getAdapter().getView(i, null, selectedDevicesListView);
            view.measure(0, 0);
            height += view.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = selectedDevicesListView.getLayoutParams();
        params.height = height + (selectedDevicesListView.getDividerHeight() *
                Math.max(0, selectedDevicesListView.getAdapter().getCount() - 1));
        selectedDevicesListView.setLayoutParams(params);
    }

    // region ExternalScannerDataHandler

    @Override
    public void handleScannerData(List<String> barcodes) {
        // One barcode follows the same path as a typed entry; any other count, an empty list
        // included, goes to addItemsByMultiScan, which returns early when empty.
        viewModel.clearRequirementData();
        if (barcodes.size() == 1) {
            viewModel.findAndAddRecord(barcodes.get(0).toUpperCase());
        } else {
            this.addItemsByMultiScan(barcodes);
        }
    }

    //endregion

    //region Multi scan

    private void addItemsByMultiScan(final List<String> barcodes) {
        // A null or empty list does nothing; a single barcode uses findAndAddDevice instead of
        // findAndAddRecord.
        if (barcodes == null || barcodes.isEmpty()) {
            return;
        }

        if (barcodes.size() == 1) {
            viewModel.findAndAddDevice(barcodes.get(0).toUpperCase());
        } else {
            addMultiScanDevicesAsync(barcodes);
        }
    }

    private void addMultiScanDevicesAsync(final List<String> barcodes) {
        // Filled by the background step and read by onPostExecute.
        final List<Device> multiScanDevices = new ArrayList<>();
        final LongProcessingCommand command = new LongProcessingCommand() {

            // Only the lookup runs here; the shown lists are changed and refreshed in onPostExecute.
            @Override
            public void doInBackgroung() {
                // Only the barcode lookup runs in the background.
                multiScanDevices.addAll(viewModel.findMultiScanDevices(barcodes));
            }

            @Override
            public void onPostExecute() {
                viewModel.tryAddMultiScanDevices(multiScanDevices);
                notifyChange();
            }
        };
        // The task shows the please-wait text while the command runs.
        LongProcessingTask.execute(this, getString(R.string.please_wait), command);
    }

    //endregion

    public LinearLayout getGroupsLayout() {
        // Exposes the group container so group views can be added outside this class.
        return groupsLayout;
    }

    /**
     * Exposes the device count view so its value can be set outside this class.
     */
    public TextView getCounter() {
        return this.counter;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Returns the registry that initLifeCycle fills, so it is null before onCreate.
        return lifecycleRegistry;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        // Returns the store that holds the view model created in initViewModel.
        return viewModelStore;
    }
}
