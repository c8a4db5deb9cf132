/*
 * Stock screen that lists Artikel components. Intent extras choose its mode: a plain list, a
 * Lagerort view, or a functional mode (Bestandskorrektur or Umbuchung) with its own title and
 * icon. The costly view-model init runs in a LongProcessingTask. Only once it finishes are the
 * LiveData observers, the search field and the endless-scroll listener attached. Typed text,
 * Enter/Tab, dropdown picks, the external scanner and camera scans all go through the view model's
 * search handling. The view model answers through LiveData with components, filter text, toasts, a
 * transfer target and a limit flag. In Umbuchung mode a local broadcast refreshes single
 * components in place.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestande;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LagerortActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsBestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.umbuchung.UmbuchungActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BestandeArtikelComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BestandeActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler {

    private final ViewModelStore viewModelStore = new ViewModelStore();
    private GalnenorApp app;
    private LifecycleRegistry lifecycleRegistry;
    private BestandeViewModel viewModel;
    private Searcher searcher;
    private LinearLayout artikelsLayout;
    private ScrollView scrollView;
    /**
     * True only in a functional mode; it decides the title and icon, the menu and what back does.
     */
    private boolean isFunc;
    private TextView filterTextView;
    /**
     * Compared against string resources to choose Umbuchung or Bestandskorrektur behaviour; null
     * means plain mode with place search.
     */
    private String title;
    /**
     * Registered in setTitleAndLayout only in Umbuchung mode, for "umbuchArtikel" broadcasts, and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Objects.equals(title, getString(R.string.umbuchung))) {
                final Artikel item = IntentCompatEx.getSerializableExtra(intent, "artikel", Artikel.class);
                updateArticleComponent(item);

                final Artikel newCharge = IntentCompatEx.getSerializableExtra(intent, "newCharge", Artikel.class);
                // The newCharge extra goes to the view model even when the article extra is
                // missing.
                viewModel.updateNewCharges(newCharge);
            }
        }

        private void updateArticleComponent(final Artikel item) {
            if (item == null) {
                return;
            }
            // Components are keyed by the article's lfdNr as a string, the same key loadItemsViews
            // uses.
            final BestandeArtikelComponent artikelComponent = viewModel.getArtikelComponentMap().getValue().get(String.valueOf(item.getLfdNr()));
            if (artikelComponent != null) {
                // The index is read before the component is rebuilt, so the new layout goes back
                // into the same slot. For example, a component at child 3 is removed at 3 and
                // re-added at 3, which keeps the list order.
                final int index = artikelsLayout.indexOfChild(artikelComponent.getLayout());
                artikelComponent.setArtikel(item);
                artikelComponent.setUmbuchung(true);
                artikelComponent.initView();

                artikelsLayout.removeViewAt(index);
                artikelsLayout.addView(artikelComponent.getLayout(), index);
                artikelsLayout.invalidate();
            }
        }
    };

    public static final String LAGERORT_INTENT = "lagerortArtikel";
    public static final String IS_LAGERORT_INTENT = "isLagerort";
    public static final String IS_FUNC_INTENT = "isFunc";
    public static final String ICON_INTENT = "icon";
    public static final String TITLE_INTENT = "title";
    public static final String FILTER_INTENT = "filter";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, because it sets the content view; it also
        // registers the receiver.
        setTitleAndLayout();

        app = (GalnenorApp) getApplication();

        artikelsLayout = findViewById(R.id.bestande_artikels_layout);
        filterTextView = findViewById(R.id.filters_text);
        scrollView = findViewById(R.id.bestande_scroll);

        initLifecycle();
        initViewModel();
    }

    private void setTitleAndLayout() {
        title = getIntent().getStringExtra(TITLE_INTENT);
        isFunc = getIntent().getBooleanExtra(IS_FUNC_INTENT, false);
        setContentView(Objects.equals(title, getString(R.string.umbuchung)) ?
                R.layout.activity_bestande_umbuchung : R.layout.activity_bestande);
        if (isFunc) {
            setTitle(title);
            // If the icon extra is missing, the default of 0 is passed.
            getActionBar().setIcon(getIntent().getIntExtra(BestandeActivity.ICON_INTENT, 0));
        }

        if (Objects.equals(title, getString(R.string.umbuchung))) {
            final IntentFilter filter = new IntentFilter("umbuchArtikel");
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        }
    }

    private void initLifecycle() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        final BestandeViewModelFactory factory = new BestandeViewModelFactory(app);
        // Passing this as the ViewModelStoreOwner uses the viewModelStore field, which is cleared
        // in onDestroy.
        viewModel = new ViewModelProvider(this, factory).get(BestandeViewModel.class);
        // init runs off the main thread. Observers, searcher and scroll listener are attached in
        // onPostExecute, so they only ever see an initialised view model.
        LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {
            @Override
            public void doInBackgroung() {
                viewModel.init(getIntent(), getBaseContext(), getLayoutInflater(), true);
            }

            @Override
            public void onPostExecute() {
                setupObservers();
                setupSearcher();
                initScrollView();
            }
        });
    }

    private void setupObservers() {
        // Each new map clears the layout and rebuilds it completely.
        viewModel.getArtikelComponentMap().observe(this, components -> {
            artikelsLayout.removeAllViews();
            if (components != null) {
                loadItemsViews(components);
            }
        });

        viewModel.getFilterTextData().observe(this, filterText -> {
            if (filterText == null || filterText.isEmpty()) {
                filterTextView.setVisibility(View.GONE);
            } else {
                filterTextView.setVisibility(View.VISIBLE);
                filterTextView.setText(filterText);
            }
        });

        viewModel.getToastMessage().observe(this, toastMessage -> {
            if (toastMessage != null && !toastMessage.isEmpty()) {
                Toaster.show(this, toastMessage);
                // Resetting to null stops the same message from showing again when the observer
                // becomes active again; the guard above skips the null itself.
                viewModel.notifyToastMessage(null);
            }
        });

        // A non-null destination opens UmbuchungActivity with the source article stored in the
        // view model.
        viewModel.getDestinationArtikel().observe(this, artikel -> {
            if (artikel != null) {
                final Intent intent = new Intent(this, UmbuchungActivity.class);
                intent.putExtra("source", viewModel.getSourceArtikel());
                intent.putExtra("destination", artikel);
                startActivity(intent);
            }
        });

        // Single components posted here are appended at the end, which is how scroll paging adds
        // items.
        viewModel.getArtikelComponentLiveData().observe(this, component -> {
            if (component != null) {
                component.initView();
                artikelsLayout.addView(component.getLayout());
            }
        });

        viewModel.getLimitReached().observe(this, limitReached -> {
            // Boolean.TRUE.equals also treats null as false.
            if (Boolean.TRUE.equals(limitReached)) {
                final Intent intent = new Intent(this, SettingsBestandeActivity.class);
                intent.putExtra("limitReached", true);
                intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
                startActivity(intent);
            }
        });
    }

    private void loadItemsViews(final Map<String, BestandeArtikelComponent> components) {
        // Walks the articles in view-model order, not map order, so the layout follows
        // getArticles; articles without a component yet are skipped.
        for (final Artikel artikel : viewModel.getArticles()){
            final BestandeArtikelComponent component = components.get(String.valueOf(artikel.getLfdNr()));
            if (component != null) {
                artikelsLayout.addView(component.getLayout());
            }
        }
    }

    private void setupSearcher() {
        searcher = findViewById(R.id.deviceSearcher);
        // Clears any old adapter; only plain mode gets place suggestions.
        searcher.setAdapter(null);
        if (title == null) {
            searcher.setHint(R.string.search_place);
            searcher.setAdapter(new PlaceSearchAdapter(this, R.layout.main_menu_list_row));
        } else if (Objects.equals(title, getString(R.string.umbuchung))) {
            searcher.setHint(R.string.search_warehouse);
        }
        searcher.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Every text change goes to the view model, not just committed input.
                viewModel.setSearchText(s.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        searcher.setKeyListener((view, keyCode, event) -> {
            // Checking only ACTION_DOWN handles each press once, not again on key-up. Returning
            // false still lets the key reach default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                viewModel.handleSearchKey(searcher, true);
                searcher.setText("");
            }
            return false;
        });

        searcher.setOnItemClickListener((parent, itemView, position, id) -> {
            if (title == null) {
                // The cast holds only in plain mode, because only there is a PlaceSearchAdapter
                // set.
                final Place place = (Place) searcher.getAdapter().getItem(position);
                viewModel.handleSearchItemClick(place, true);
            }
            searcher.setText("");
        });
        searcher.requestFocus();
    }

    @Override
    public void handleScannerData(final List<String> codes) {
        // searcher stays null until the init task finishes, so scans that arrive earlier are
        // dropped. Only the first code is used.
        if (searcher != null && !codes.isEmpty()) {
            // Takes the same path as pressing Enter: set the text, handle it, then clear it.
            searcher.setText(codes.get(0));
            viewModel.handleSearchKey(searcher, true);
            searcher.setText("");
        }
    }

    private void initScrollView() {
        scrollView = findViewById(R.id.bestande_scroll);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            final View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
            // Content height minus the visible bottom edge; 0 means scrolled exactly to the end.
            // For example, child height 2000, view height 800 and scrollY 1200 give 0, which loads
            // the next batch.
            final int diff = (view.getHeight() - (scrollView.getHeight() + scrollView.getScrollY()));
            if (diff == 0 && viewModel.getLoadedItemsIndex() <= viewModel.getArticles().size()) {
                // New components arrive through the getArtikelComponentLiveData observer, which
                // appends them.
                viewModel.loadItemsViews(viewModel.getArticles(), false, true);
            }
        });
    }

    private void onSave() {
        // Saves according to the mode, then opens this activity again with the Lagerort article
        // and filter. Plain mode saves nothing but still reopens.
        if (Objects.equals(title, getString(R.string.umbuchung))) {
            viewModel.doUmbuchSave();
        } else if (Objects.equals(title, getString(R.string.bestandskorr))) {
            viewModel.doBestandskorrSave();
        }
        final Intent intent = new Intent(this, BestandeActivity.class);
        if (viewModel.getLagerortArtikel() != null) {
            intent.putExtra(LAGERORT_INTENT, viewModel.getLagerortArtikel());
            intent.putExtra(IS_LAGERORT_INTENT, true);
        }
        intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause.
        app.getExternalScannerService().registerExternalScanner(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // With unsaved changes in a functional mode, CancelChangesDialog asks first and its
        // listener does a normal back. Dirty non-functional screens go back directly. With no
        // changes, functional modes go back and other modes open MainMenuActivity.
        if (viewModel.isDirty()) {
            final DialogInterface.OnClickListener dialogListener = (di, which) -> {
                if (!isFunc) {
                    startActivity(new Intent(this, MainMenuActivity.class));
                } else {
                    super.onBackPressed();
                }
            };
            if (isFunc) {
                new CancelChangesDialog(this, dialogListener, null).show();
            } else {
                super.onBackPressed();
            }
        } else {
            if (!isFunc) {
                startActivity(new Intent(this, MainMenuActivity.class));
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Result of a camera barcode scan
        if (requestCode == 278978989 && resultCode == Activity.RESULT_OK) {
            // The scanned text is put into the focused searcher, and an Enter key-down is
            // dispatched, the same key the searcher's listener treats as submit.
            final String scanContent = data.getStringExtra("SCAN_RESULT");
            searcher.setText(scanContent);
            searcher.requestFocus();
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Functional modes get the settings menu, Lagerort screens their own menu, and everything
        // else the default.
        if (isFunc) {
            getMenuInflater().inflate(R.menu.bestande_settings_menu, menu);
        } else if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false)) {
            getMenuInflater().inflate(R.menu.bestande_lagerort_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.bestande_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_settings) {
            final Intent intent = new Intent(this, SettingsBestandeActivity.class);
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(intent);
        } else if (id == R.id.action_bestandskorr && app.getRightsChecker().hasRightOnAtLeastOneSparePart(RightsEnums.EtRight.CHANGE)) {
            final Intent intent = new Intent(this, BestandeActivity.class);
            intent.putExtra(IS_FUNC_INTENT, true);
            intent.putExtra(TITLE_INTENT, getString(R.string.bestandskorr));
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            intent.putExtra(ICON_INTENT, R.drawable.ico_bestandskorr);
            // The Lagerort article is passed on only when this screen was itself opened as a
            // Lagerort view.
            if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false)) {
                intent.putExtra(LAGERORT_INTENT, viewModel.getLagerortArtikel());
            }
            startActivity(intent);
        } else if (id == R.id.action_umbuchung && app.getRightsChecker().hasRightOnAtLeastOneSparePart(RightsEnums.EtRight.CHANGE)) {
            final Intent intent = new Intent(this, BestandeActivity.class);
            intent.putExtra(IS_FUNC_INTENT, true);
            intent.putExtra(TITLE_INTENT, getString(R.string.umbuchung));
            intent.putExtra(ICON_INTENT, R.drawable.ico_umbuchung);
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(intent);
        } else if (id == R.id.action_save) {
            onSave();
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_open) {
            // Opens the Lagerort screen for the current Lagerort article, keeping the active
            // filter.
            final Intent lagerortIntent = new Intent(this, LagerortActivity.class);
            lagerortIntent.putExtra(LAGERORT_INTENT, viewModel.getLagerortArtikel());
            lagerortIntent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(lagerortIntent);
        }
        return super.onOptionsItemSelected(item);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called in every mode, even though the receiver is registered only in Umbuchung mode.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        viewModelStore.clear();
    }
}
