/*
 * Shows a scrolling list of stock article components fed by a BestandeViewModel. The activity acts
 * as its own LifecycleOwner and ViewModelStoreOwner, with a lifecycle whose states it marks by
 * hand. Intent extras pick the mode: a title equal to the umbuchung string picks another layout,
 * registers a local broadcast receiver and changes what saving does, while isFunc drives the
 * title, icon, menu and back handling. onCreate binds the views and then runs the view model's
 * init in a background task. Observers, the searcher and paged scrolling are set up only once that
 * task finishes. Typed text, keys, the external scanner and barcode results all go to view model
 * handlers, whose LiveData then update the views or start other activities.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.bestandeActivity;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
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
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LagerortActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.MainMenuActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SettingsBestandeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.UmbuchungActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.BestandeArtikelComponent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ModuleRightsController;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BestandeActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, ExternalScannerService.ExternalScannerDataHandler {
    /**
     * Intent extra keys, also used when this activity relaunches itself from onSave and the
     * options menu.
     */
    public static final String LAGERORT_INTENT = "lagerortArtikel";
    public static final String TITLE_INTENT = "title";
    public static final String IS_FUNC_INTENT = "isFunc";
    public static final String FILTER_INTENT = "filter";
    public static final String ICON_INTENT = "icon";
    public static final String IS_LAGERORT_INTENT = "isLagerort";

    /**
     * Created with each activity instance and cleared in onDestroy, so the view model lives
     * exactly as long as this instance and is rebuilt after a recreation.
     */
    private ViewModelStore viewModelStore = new ViewModelStore();
    /**
     * Marked CREATED and STARTED in initLifecycle and RESUMED in onResume; LiveData observers
     * registered against it only receive values while it is at least STARTED.
     */
    private LifecycleRegistry lifecycleRegistry;
    private BestandeViewModel viewModel;
    private Searcher searcher;
    private ScrollView scrollView;
    private LinearLayout artikelsLayout;
    private TextView filterTextView;
    private GalnenorApp app;
    private String title;
    /**
     * True for the function screens (bestandskorr, umbuchung) that the options menu starts; false
     * for the plain stock view.
     */
    private boolean isFunc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById, because it is the call that sets the content view.
        this.setTitleAndLayout();
        this.app = (GalnenorApp) getApplication();
        this.artikelsLayout = findViewById(R.id.bestande_artikels_layout);
        this.filterTextView = findViewById(R.id.filters_text);
        this.scrollView = findViewById(R.id.bestande_scroll);
        // The registry must exist before setupObservers passes this activity as the observer
        // owner.
        this.initLifecycle();
        this.initViewModel();
    }

    private void setTitleAndLayout() {
        this.title = getIntent().getStringExtra(TITLE_INTENT);
        this.isFunc = getIntent().getBooleanExtra(IS_FUNC_INTENT, false);
        // Objects.equals tolerates a null title, as in the plain stock view, which then gets
        // activity_bestande.
        int layout = (Objects.equals(title, this.getString(R.string.umbuchung))) ? R.layout.activity_bestande_umbuchung : R.layout.activity_bestande;
        setContentView(layout);
        if (isFunc) {
            setTitle(this.title);
            // The icon extra defaults to 0 when it is absent.
            getActionBar().setIcon(getIntent().getIntExtra(ICON_INTENT, 0));
        }
        if (Objects.equals(this.title, this.getString(R.string.umbuchung))) {
            // Registered only in umbuchung mode; the receiver is unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("umbuchArtikel"));
        }
    }

    private void initLifecycle() {
        this.lifecycleRegistry = new LifecycleRegistry(this);
        // Marking STARTED right away makes observers added later active at once, so they get the
        // latest LiveData values as soon as they subscribe.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // The factory supplies the view model's dependencies; the provider keeps the instance in
        // this activity's own store.
        this.viewModel = new ViewModelProvider(this, new BestandeViewModelFactory(this.app)).get(BestandeViewModel.class);
        // init runs off the UI thread behind a please-wait message; the UI wiring waits in
        // onPostExecute until it completes, and values set during init reach the observers when
        // they attach.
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
        // Each new map rebuilds the whole list: all views are removed first, then added back in
        // article order.
        this.viewModel.getArtikelComponentMap().observe(this, new Observer<Map<String, BestandeArtikelComponent>>() {
            @Override
            public void onChanged(Map<String, BestandeArtikelComponent> artikelComponentMap) {
                artikelsLayout.removeAllViews();
                if (artikelComponentMap != null) {
                    loadItemsViews(artikelComponentMap);
                }
            }
        });
        this.viewModel.getFilterTextData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String text) {
                if (text != null && !text.isEmpty()) {
                    filterTextView.setVisibility(View.VISIBLE);
                    filterTextView.setText(text);
                } else {
                    filterTextView.setVisibility(View.GONE);
                }
            }
        });
        this.viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String toastMessage) {
                if (toastMessage != null && !toastMessage.isEmpty()) {
                    Toaster.show(BestandeActivity.this, toastMessage);
                    // Resetting to null keeps the same message from showing again on a later
                    // delivery; the null that follows is ignored by the check above.
                    viewModel.notifyToastMessage(null);
                }
            }
        });
        this.viewModel.getDestinationArtikel().observe(this, new Observer<Artikel>() {
            @Override
            public void onChanged(Artikel artikel) {
                if (artikel != null) {
                    // The source comes from the view model and the destination from the emitted
                    // value; both are put as extras, so Artikel must be storable in an Intent.
                    Intent umbuchIntent = new Intent(BestandeActivity.this, UmbuchungActivity.class);
                    umbuchIntent.putExtra("source", viewModel.getSourceArtikel());
                    umbuchIntent.putExtra("destination", artikel);
                    startActivity(umbuchIntent);
                }
            }
        });

        // A single component emitted here is built with initView and appended at the end of the
        // list, which is how paged loading adds rows without a full rebuild.
        this.viewModel.getArtikelComponentLiveData().observe(this, new Observer<BestandeArtikelComponent>() {
            @Override
            public void onChanged(BestandeArtikelComponent artikelComponent) {
                if (artikelComponent != null) {
                    artikelComponent.initView();
                    artikelsLayout.addView(artikelComponent.getLayout());
                }
            }
        });

        this.viewModel.getLimitReached().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean limitReached) {
                if (limitReached != null && limitReached) {
                    // Opens the settings screen flagged with limitReached, passing along the
                    // current filter.
                    Intent intent = new Intent(BestandeActivity.this, SettingsBestandeActivity.class);
                    intent.putExtra("limitReached", true);
                    intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Order follows viewModel.getArticles(), not the map's iteration order. Lookups use
     * String.valueOf(lfdNr), so lfdNr 42 matches key "42"; articles without a component are
     * skipped.
     */
    private void loadItemsViews(Map<String, BestandeArtikelComponent> artikelComponentMap) {
        for (Artikel articles : viewModel.getArticles()) {
            BestandeArtikelComponent component = artikelComponentMap.get(String.valueOf(articles.getLfdNr()));
            if (component != null) {
                artikelsLayout.addView(component.getLayout());
            }
        }
    }

    /**
     * Refreshes one row in place. It expects the component map LiveData to already hold a value; a
     * null article or one without a component changes nothing.
     */
    private void updateArticleComponent(Artikel artikel) {
        if (artikel == null) {
            return;
        }
        BestandeArtikelComponent component = viewModel.getArtikelComponentMap().getValue().get(String.valueOf(artikel.getLfdNr()));
        if (component != null) {
            // The index is read before the update so the refreshed layout is put back at the same
            // position and the list order stays the same.
            int oldViewIndex = artikelsLayout.indexOfChild(component.getLayout());
            component.setArtikel(artikel);
            component.setUmbuchung(true);
            component.initView();
            artikelsLayout.removeViewAt(oldViewIndex);
            artikelsLayout.addView(component.getLayout(), oldViewIndex);
            artikelsLayout.invalidate();
        }
    }

    /**
     * Handles "umbuchArtikel" local broadcasts: the "artikel" extra refreshes its row, and the
     * "newCharge" extra, which may be null, goes to the view model.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            if (Objects.equals(title, getString(R.string.umbuchung))) {
                Artikel artikel = (Artikel) intent.getSerializableExtra("artikel");
                updateArticleComponent(artikel);
                Artikel newCharge = (Artikel) intent.getSerializableExtra("newCharge");
                viewModel.updateNewCharges(newCharge);
            }
        }
    };

    private void setupSearcher() {
        this.searcher = findViewById(R.id.deviceSearcher);
        // Clearing the adapter first leaves modes other than place search without suggestions.
        this.searcher.setAdapter(null);
        // A null title means the plain stock view, which searches places through a suggestion
        // adapter; umbuchung only changes the hint.
        if (this.title == null) {
            this.searcher.setHint(R.string.search_place);
            this.searcher.setAdapter(new PlaceSearchAdapter(this, R.layout.main_menu_list_row));
        } else if (Objects.equals(this.title, getString(R.string.umbuchung))) {
            this.searcher.setHint(R.string.search_warehouse);
        }

        searcher.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is forwarded, so the view model always holds the current text.
                viewModel.setSearchText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter, Tab and D-pad center on key down submit the text, then clear the field.
                // Returning false lets the key's default handling still run.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_TAB:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            viewModel.handleSearchKey(searcher, true);
                            // Clearing the field also fires onTextChanged, which resets the view
                            // model's search text to "".
                            searcher.setText("");
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        searcher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only place-search mode has an adapter, so only there is the clicked item a
                // Place; every mode clears the field.
                if (title == null) {
                    Place selectedPlace = (Place) searcher.getAdapter().getItem(position);
                    viewModel.handleSearchItemClick(selectedPlace, true);
                }
                searcher.setText("");
            }
        });

        this.searcher.requestFocus();
    }

    @Override
    public void handleScannerData(List<String> scanResultList) {
        // Only the first scan result is used, and it goes through the same submit-and-clear path
        // as the Enter key; an empty list is ignored.
        if (!scanResultList.isEmpty()) {
            searcher.setText(scanResultList.get(0));
            viewModel.handleSearchKey(searcher, true);
            searcher.setText("");
        }
    }

    private void initScrollView() {
        this.scrollView = this.findViewById(R.id.bestande_scroll);
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // load the next items once the bottom of the list is reached
                View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Zero means the bottom edge is reached: a child 2000 px high in an 800 px view
                // scrolled to 1200 gives 2000 - (800 + 1200) = 0, which loads the next batch.
                int diff = (view.getHeight() - (scrollView.getHeight() + scrollView.getScrollY()));
                if (diff == 0 && viewModel.getLoadedItemsIndex() <= viewModel.getArticles().size()) {
                    viewModel.loadItemsViews(viewModel.getArticles(), false, true);
                }
            }
        });
    }

    private void onSave() {
        // Saves according to the mode, then starts a fresh plain BestandeActivity with the storage
        // place, if any, and the current filter so the list is reloaded.
        if (Objects.equals(title, getString(R.string.umbuchung))) {
            this.viewModel.doUmbuchSave();
        } else if (Objects.equals(title, getString(R.string.bestandskorr))) {
            this.viewModel.doBestandskorrSave();
        }

        Intent intent = new Intent(this, BestandeActivity.class);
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
        // The scanner is registered only between onResume and onPause, so scan data reaches this
        // screen only while it is in front.
        this.app.getExternalScannerService().registerExternalScanner(this);
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    public void onBackPressed() {
        // Dirty and isFunc shows the cancel dialog; dirty without isFunc goes straight back; clean
        // and isFunc goes back; clean without isFunc opens the main menu.
        if (this.viewModel.isDirty()) {
            // Only used when isFunc is true, so when the dialog invokes it, it performs the normal
            // back navigation.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (!isFunc) {
                        final Intent intent = new Intent(BestandeActivity.this, MainMenuActivity.class);
                        startActivity(intent);
                    } else {
                        BestandeActivity.super.onBackPressed();
                    }
                }
            };
            if (isFunc) {
                CancelChangesDialog cancelDialog = new CancelChangesDialog(this, listener, null);
                cancelDialog.show();
            } else {
                super.onBackPressed();
            }
        } else {
            if (!isFunc) {
                Intent intent = new Intent(this, MainMenuActivity.class);
                startActivity(intent);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // result of the barcode scanner
        if (requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                this.searcher.setText(contents);
                this.searcher.requestFocus();
                this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Function screens get the settings menu; the plain view gets the lagerort menu when
        // opened for a storage place, and the default menu otherwise.
        if (this.isFunc) {
            getMenuInflater().inflate(R.menu.bestande_settings_menu, menu);
        } else {
            if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false)) {
                getMenuInflater().inflate(R.menu.bestande_lagerort_menu, menu);
            } else {
                getMenuInflater().inflate(R.menu.bestande_menu, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The bestandskorr and umbuchung items only act if the user has ARTIKEL_CHANGE on at least
        // one module; otherwise they fall through to super.
        ModuleRightsController moduleRightsController = new ModuleRightsController(this.app);
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsBestandeActivity.class);
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(intent);
        } else if (id == R.id.action_bestandskorr && moduleRightsController.hasRightAtLeastOnOneModule(ModuleRightEnum.ARTIKEL_CHANGE)) {
            final Intent intent = new Intent(this, BestandeActivity.class);
            intent.putExtra(IS_FUNC_INTENT, true);
            intent.putExtra(TITLE_INTENT, this.getString(R.string.bestandskorr));
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            intent.putExtra(ICON_INTENT, R.drawable.ico_bestandskorr);
            // The storage place is passed on only when this screen itself was opened for one; the
            // umbuchung branch below passes none.
            if (getIntent().getBooleanExtra(IS_LAGERORT_INTENT, false)) {
                intent.putExtra(LAGERORT_INTENT, viewModel.getLagerortArtikel());
            }
            startActivity(intent);
        } else if (id == R.id.action_umbuchung && moduleRightsController.hasRightAtLeastOnOneModule(ModuleRightEnum.ARTIKEL_CHANGE)) {
            final Intent intent = new Intent(this, BestandeActivity.class);
            intent.putExtra(IS_FUNC_INTENT, true);
            intent.putExtra(TITLE_INTENT, this.getString(R.string.umbuchung));
            intent.putExtra(ICON_INTENT, R.drawable.ico_umbuchung);
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(intent);
        } else if (id == R.id.action_save) {
            onSave();
        } else if (id == android.R.id.home) {
            onBackPressed();
            // Home returns true here; every other item returns whatever super gives.
            return true;
        } else if (id == R.id.action_open) {
            Intent intent = new Intent(this, LagerortActivity.class);
            intent.putExtra(LAGERORT_INTENT, viewModel.getLagerortArtikel());
            intent.putExtra(FILTER_INTENT, viewModel.getSettingsBestandeFilter());
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // Returns the hand-driven registry that the LiveData observers above are bound to.
        return this.lifecycleRegistry;
    }

    @Override
    @NonNull
    public ViewModelStore getViewModelStore() {
        return this.viewModelStore;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the store lets the view model release its resources; the receiver is
        // unregistered here whatever the mode.
        this.viewModelStore.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }
}
