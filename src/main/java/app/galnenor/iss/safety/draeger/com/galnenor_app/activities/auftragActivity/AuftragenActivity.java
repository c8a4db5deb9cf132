/*
 * Lists all orders on a plain Activity that acts as its own LifecycleOwner and
 * ViewModelStoreOwner. onCreate sets the layout, drives its own LifecycleRegistry to STARTED,
 * obtains an AuftragenViewModel from its own store, and then observes the order list. Each emitted
 * list is shown through an AuftragAdapter together with the view model's place filter. The menu
 * offers two actions: home goes back to the main activity, and settings opens
 * SettingsAuftragActivity with the current filter.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.auftragActivity;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

    private LifecycleRegistry lifecycleRegistry;
    /**
     * The store belongs to this activity instance. A new instance creates a new store and
     * therefore a new view model.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    private GalnenorApp app;
    private AuftragenViewModel viewModel;
    public static final String FILTER_INTENT = "filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auftragen);
        app = (GalnenorApp) this.getApplication();
        // The lifecycle must exist before setupObservers, because observe reads getLifecycle.
        // LiveData only delivers values to an owner that is at least STARTED.
        initLifeCycle();
        initViewModel();
        setupObservers();
    }

    private void initLifeCycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Moves the registry through CREATED to STARTED, so the observer registered next is
        // already active.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        AuftragenViewModelFactory factory = new AuftragenViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory).get(AuftragenViewModel.class);
        // Reads the filter from the launching intent and posts the order list.
        viewModel.init(getIntent(),getBaseContext());
    }

    private void setupObservers() {
        viewModel.getAuftragListMutableLiveData().observe(this, new Observer<List<Auftrag>>() {
            @Override
            public void onChanged(@Nullable List<Auftrag> list) {
                // A null list leaves the current adapter in place.
                if (list != null)
                    fillAuftragList(list);
            }
        });
    }

    private void fillAuftragList(List<Auftrag> list) {
        ListView listView = findViewById(R.id.auftragen_list_view);
        // A new adapter is set on every emission, and it gets the place filter current at that
        // moment.
        listView.setAdapter(new AuftragAdapter(this, R.layout.auftrage_list_item, list,viewModel.getPlaceFilter()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.general_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow returns to the main activity and closes this one.
        if (id == android.R.id.home) {
            GalnenorApp.redirectToMainActivity(this);
            finish();
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsAuftragActivity.class);
            // The filter, which may be null, travels to the settings screen under the same key
            // that AuftragenViewModel reads.
            intent.putExtra(FILTER_INTENT,viewModel.getPlaceFilter());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the hand-driven lifecycle to RESUMED; no lower state is set anywhere here.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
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
