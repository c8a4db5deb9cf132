/*
 * Lists maintenance intervals for the logged-in user and lets the user open a device's detail
 * screen by typing a device, scanning with an external scanner, or returning from a scan activity.
 * The activity is its own lifecycle owner and view-model store owner. It builds an
 * IntervalleViewModel through IntervalleViewModelFactory and redraws the list and the filter
 * banner whenever the view model posts new values. onCreate wires up the view model, the observers
 * and the search field. onResume binds the list view and then runs the first query, so the list
 * view reference exists before the intervals observer can receive a list.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsIntervalsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.IntervalleAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class IntervalleActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler, LifecycleOwner, ViewModelStoreOwner {

    /**
     * Intent extra key for the serialized IntervalsFilter. The view model reads it from the
     * starting intent, and the settings screen receives the current filter under it.
     */
    public static final String FILTER_INTENT = "filter";
    private LifecycleRegistry lifecycleRegistry;
    private GalnenorApp app;

    /**
     * Owned by this activity instance, so ViewModelProvider(this, ...) keeps the view model only
     * as long as this instance lives. A recreated activity gets a fresh store and therefore a
     * fresh view model.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    //views
    private ListView availableIntervalsList;
    private Searcher searcher;

    private IntervalleViewModel viewModel;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervalle);
        app = (GalnenorApp) getApplication();

        initLifecycle();
        initViewModel();
        setupObservers();

        initSearcher();
    }

    private void initLifecycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // CREATED and then STARTED are marked at once so that the observers registered in
        // setupObservers are active, because LiveData only delivers to owners at STARTED or above.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        final IntervalleViewModelFactory factory = new IntervalleViewModelFactory(app);
        viewModel = new ViewModelProvider(this, factory).get(IntervalleViewModel.class);
        // The base context is handed over because the view model resolves string resources with it
        // when building the filter text.
        viewModel.init(getIntent(), getBaseContext());
    }

    private void setupObservers() {
        // Null or empty text leaves the banner as it is, so the empty value posted in onResume
        // never hides a banner that is already shown.
        viewModel.getFilterText().observe(this, filtertext -> {
            if (filtertext != null && !filtertext.isEmpty()) {
                ((TextView) findViewById(R.id.filters_text)).setText(filtertext);
                findViewById(R.id.filters_text).setVisibility(View.VISIBLE);
            }
        });

        // A new adapter is built for every posted list instead of updating the existing one.
        viewModel.getIntervals().observe(this, intervals -> {
            if (intervals != null) {
                final IntervalleAdapter intervalleAdapter = new IntervalleAdapter(IntervalleActivity.this,
                        R.layout.intervalle_list_item, intervals);
                availableIntervalsList.setAdapter(intervalleAdapter);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
        // The scanner is registered only while the activity is resumed and is unregistered in
        // onPause, so handleScannerData receives data only while this screen is in front.
        app.getExternalScannerService().registerExternalScanner(this);
        // This empty text is ignored by the observer; the real banner text is posted by
        // fillIntervalList through initAvailableIntervalsList below.
        viewModel.notifyFilterText("");

        initAvailableIntervalsList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.interval, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int i = item.getItemId();

        // Each sort item re-runs the query with its own ORDER BY fragment, and the new adapter
        // from the observer replaces the list contents.
        if (i == R.id.sort_art) {
            availableIntervalsList.invalidateViews();
            viewModel.fillIntervalList("a.BEZEICH ASC");
        } else if (i == R.id.sort_date) {
            availableIntervalsList.invalidateViews();
            viewModel.fillIntervalList("x.NAECHSTE DESC");
        } else if (i == R.id.sort_stan) {
            availableIntervalsList.invalidateViews();
            viewModel.fillIntervalList("s1.BEZEICH ASC");
        } else if (i == R.id.action_settings) {
            final Intent intent = new Intent(IntervalleActivity.this, SettingsIntervalsActivity.class);
            intent.putExtra(IntervalleActivity.FILTER_INTENT, viewModel.getFilter());
            startActivity(intent);
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void initAvailableIntervalsList() {
        availableIntervalsList = findViewById(R.id.available_intervals_list_view);
        // The default order is the same as the date sort item, x.NAECHSTE descending.
        viewModel.fillIntervalList("x.NAECHSTE DESC");
    }
    private void initSearcher() {
        searcher = findViewById(R.id.autoCompleteTextView);
        searcher.setAdapter(null);
        // Only a key-down of DPAD_CENTER, TAB or ENTER with non-empty text triggers a search. Such
        // an event is consumed, and every other event falls through with false.
        searcher.setKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (!searcher.getText().toString().isEmpty()) {
                    final String searchString = searcher.getText().toString().toUpperCase();
                    // The callback runs when the user picks one device among several matches, and
                    // it clears the field again after navigating.
                    final Device device = searcher.searchDevice(searchString, true, false, selectedDevice -> {
                        navigateToDevice(selectedDevice);
                        searcher.setText("");
                    });
                    if (device != null) {
                        navigateToDevice(device);
                    } else if (!searcher.isMultipleDevicesDialogShowing()) {
                        Toaster.show(IntervalleActivity.this, getString(R.string.search_data_not_found, searchString));
                        Player.play(Tones.FAIL, IntervalleActivity.this);
                    }
                    // The field is cleared whatever the search outcome, so the next scan or entry
                    // starts empty.
                    searcher.setText("");
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void handleScannerData(final List<String> data) {
        // Only the first scanned entry is used, and an empty list does nothing. Unlike the typed
        // path, this path never clears the search field.
        if (!data.isEmpty()) {
            final String searchString = data.get(0).toUpperCase();
            final Device device = searcher.searchDevice(searchString, true, false, this::navigateToDevice);
            if (device != null) {
                navigateToDevice(device);
            } else if (!searcher.isMultipleDevicesDialogShowing()) {
                Toaster.show(this, getString(R.string.search_data_not_found, searchString));
                Player.play(Tones.FAIL, this);
            }
        }
    }

    private void navigateToDevice(final Device deviceToFind) {
        // Navigation succeeds only if the device appears among the intervals currently listed. A
        // device that exists but is filtered out is therefore reported with its Geraetenr as not
        // found.
        final SearchableObjectInSearcher object = viewModel.tryToFind(deviceToFind);
        if (object != null) {
            final Intent toDeviceActivityIntent = new Intent(this, DeviceActivity.class);
            toDeviceActivityIntent.putExtra("Object", object);
            startActivity(toDeviceActivityIntent);
            Player.play(Tones.OK, this);
        } else {
            Toaster.show(this, getString(R.string.search_data_not_found, deviceToFind.getGeraetenr()));
            Player.play(Tones.FAIL, this);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only this request code with RESULT_OK is handled. The scanned text is put into the
        // searcher, which takes focus before an ENTER key-down is dispatched, so the focused
        // searcher can run the same search as a typed entry.
        if (requestCode == 278978989 ) {
            if (resultCode == Activity.RESULT_OK) {
                final String contents = intent.getStringExtra("SCAN_RESULT");
                searcher.setText(contents);
                searcher.requestFocus();
                this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

}
