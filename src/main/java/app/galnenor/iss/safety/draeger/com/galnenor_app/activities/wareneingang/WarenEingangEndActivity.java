/*
 * Final step of a goods receipt: the user enters a booking text and ends the step, which saves it
 * through WarenEingangViewModel.saveEndActivity and returns to the main activity. Because the
 * class extends a plain Activity, it supplies its own LifecycleRegistry and ViewModelStore so that
 * ViewModelProvider can create the view model with WarenEingangViewModelFactory. The end button is
 * enabled only while the booking text is not empty.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang;

import android.app.ActionBar;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;

import java.util.Objects;

public class WarenEingangEndActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    private EditText bookingEditText;
    private Button endButton;

    private WarenEingangViewModel viewModel;

    private LifecycleRegistry lifecycleRegistry;

    /**
     * ViewModelProvider keeps the view model in this store, so it lives as long as this activity
     * instance.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();

    private GalnenorApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wareneingang_end);
        // This must come before initViewModel, because the factory is built from app.
        app = (GalnenorApp) getApplication();
        // Looked up before initBookingText, because the text watcher enables and disables this
        // button.
        endButton = findViewById(R.id.end_button);
        initLifecycle();
        initViewModel();
        initBookingText();
        initEndButton();
    }

    private void initLifecycle() {
        this.lifecycleRegistry = new LifecycleRegistry(this);
        // The lifecycle is moved through CREATED to STARTED at once. RESUMED is set later in
        // onResume.
        this.lifecycleRegistry.markState(Lifecycle.State.CREATED);
        this.lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        // get returns the WarenEingangViewModel already held in this activity's store, or creates
        // one through the factory.
        this.viewModel = new ViewModelProvider(
                this, new WarenEingangViewModelFactory(app)).get(WarenEingangViewModel.class);
        this.viewModel.initForEndActivity(getIntent());
    }

    private void initBookingText() {
        bookingEditText = findViewById(R.id.booking_edit_text);
        bookingEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables the button, whitespace included. Clearing the field
                // disables it again.
                endButton.setEnabled(!Objects.equals(editable.toString(), ""));
            }
        });
    }

    private void initEndButton() {
        endButton.setOnClickListener(view -> save());
    }

    private void save() {
        viewModel.saveEndActivity(bookingEditText.getText().toString());
        // Saving happens before the redirect, so the booking text is passed on while this screen
        // is still open.
        GalnenorApp.redirectToMainActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final ActionBar actionBar = getActionBar();
        // Shows the up arrow. The menu itself has no items, and returning true lets it be
        // displayed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without saving the booking text.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Lifecycle getLifecycle() {
        return this.lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the hand-made lifecycle in step, so observers tied to it see the activity as
        // resumed.
        this.lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }
}
