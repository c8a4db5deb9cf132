/*
 * Shows all Auftrag records in a ListView, using AuftragenViewModel for the data and the place
 * filter. The activity keeps its own ViewModelStore and LifecycleRegistry, which lets it act as
 * the LifecycleOwner for LiveData observers. onCreate runs its steps in a fixed order: get the
 * application, build the lifecycle registry, create and init the view model from the launching
 * intent, then observe the list. Each non-null list that is posted rebuilds the adapter. The
 * settings menu entry passes the current filter on to the settings screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftrag;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsAuftragActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AuftragAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Auftrag;

import java.util.List;

public class AuftragenActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    /**
     * Created per activity instance and cleared in onDestroy, so a recreated activity gets a fresh
     * store and a fresh view model.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private GalnenorApp app;
    /**
     * Built in onCreate before any observer is added; LiveData delivers to observers only while
     * this registry is at least STARTED.
     */
    private LifecycleRegistry lifecycleRegistry;
    private AuftragenViewModel viewModel;

    public static final String FILTER_INTENT = "filter";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auftragen);
        app = (GalnenorApp) getApplication();
        // initLifeCycle must come before setupObservers, because observe(this, …) reads
        // getLifecycle(); initViewModel must also come first, because the observer attaches to the
        // view model's LiveData.
        initLifeCycle();
        initViewModel();
        setupObservers();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Moving straight to STARTED makes the observers added in onCreate active without waiting
        // for onStart.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        final AuftragenViewModelFactory factory = new AuftragenViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory).get(AuftragenViewModel.class);
        // init takes the filter from the launching intent and posts the list asynchronously, so
        // the observer registered right after still receives it.
        viewModel.init(getIntent(), getBaseContext());
    }

    private void setupObservers() {
        viewModel.getAuftragListMutableLiveData().observe(this, auftragen -> {
            if (auftragen != null) {
                fillAuftragList(auftragen);
            }
        });
    }

    private void fillAuftragList(final List<Auftrag> auftraege) {
        final ListView auftragenList = findViewById(R.id.auftragen_list_view);
        // A new adapter is built for every posted list, and the current place filter is passed in
        // with the data.
        final AuftragAdapter adapter = new AuftragAdapter(this, R.layout.auftrage_list_item, auftraege, viewModel.getPlaceFilter());
        auftragenList.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After the redirect, finish removes this screen so back does not return to it.
                GalnenorApp.redirectToMainActivity(this);
                finish();
                return true;
            case R.id.action_settings:
                final Intent intent = new Intent(this, SettingsAuftragActivity.class);
                // Uses the same extra key that AuftragenViewModel.init reads when this screen is
                // opened with a filter.
                intent.putExtra(FILTER_INTENT, viewModel.getPlaceFilter());
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @Override
    protected void onPause() {
        // Pausing moves back only to STARTED, so observers stay active until onStop.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // CREATED makes observers inactive while the activity is stopped.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // DESTROYED removes the lifecycle-bound observers, and clearing the store then lets the
        // view model release its state.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        viewModelStore.clear();
        super.onDestroy();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
