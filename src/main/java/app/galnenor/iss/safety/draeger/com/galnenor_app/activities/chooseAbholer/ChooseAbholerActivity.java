/*
 * Lets the user pick the abholer for a selected place, either by tapping a name used there before
 * or by typing a new one. The view model reads the place, ausgabe flag and selected person from
 * the launching intent and posts the sorted stored names, which the observer shows in the list.
 * Either choice starts CommonChooseActivity, forwarding those values together with the chosen name
 * and DevicesSummaryActivity as the next class. Typed names are saved first, and onResume reloads
 * the list. Back and home both end the screen with the same fixed result code.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseAbholer;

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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

public class ChooseAbholerActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    /**
     * Public extra key under which the chosen name is forwarded.
     */
    public static final String ABHOLER_INTENT = "abholer";
    private ChooseAbholerViewModel viewModel;
    private EditText abholerEditText;
    private ListView lastAbholerListView;
    private LifecycleRegistry lifecycleRegistry;
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_abholer);
        abholerEditText = (EditText) findViewById(R.id.abholer_edit_text);
        lastAbholerListView = (ListView) findViewById(R.id.last_abholer_list_view);
        // The registry must exist before setupObservers calls observe, and the view model must
        // exist before its LiveData is read.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initNextButton();
    }

    private void initLifeCycle()
    {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        // LiveData delivers only to owners that are at least STARTED, so marking STARTED here lets
        // the list observer fire straight away.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ViewModelProvider.Factory factory = new ChooseAbholerViewModelFactory();
        viewModel = new ViewModelProvider(viewModelStore, factory).get(ChooseAbholerViewModel.class);
        Intent intent = this.getIntent();
        viewModel.init(intent, this.getBaseContext());
    }

    private void setupObservers() {
        viewModel.getLastAbholers().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(@Nullable List<String> lastAbholers) {
                if(lastAbholers != null)
                {
                    // Each new list replaces the adapter and reattaches the click listener, so the
                    // rows always match the latest stored names.
                    initLastAbholerList(lastAbholers);
                }
            }
        });
    }

    private void initLastAbholerList(List<String> lastAbholers) {
        fillLastAbholerSpinner(lastAbholers);
        lastAbholerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped name is read from the adapter's item and forwarded as is; it is not
                // saved again.
                redirectTonextScreen(lastAbholerListView.getItemAtPosition(position).toString());
            }
        });
    }

    private void initNextButton() {
        Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first: "  Max " is sent and stored as "Max". Input of only
                // spaces becomes empty and shows the not-filled toast.
                String abholer = abholerEditText.getText().toString().trim();
                if(abholer != null && !abholer.isEmpty())
                {
                    // The name is saved before navigating, so it is already in preferences when
                    // this screen resumes and reloads its list.
                    viewModel.saveLocalAbholer(abholer);
                    redirectTonextScreen(abholer);
                }
                else
                {
                    Toaster.show(ChooseAbholerActivity.this, getString(R.string.abholer_is_not_filled));
                }
            }
        });
    }

    private void redirectTonextScreen(String abholer) {
        Intent intent = new Intent(this, CommonChooseActivity.class);
        // The Class object goes in as a Serializable extra under nextClass.
        intent.putExtra("nextClass", DevicesSummaryActivity.class);
        intent.putExtra("selectedPlace", viewModel.getSelectedPlace());
        intent.putExtra(ABHOLER_INTENT, abholer);
        intent.putExtra("ausgabe", viewModel.isAusgabe());
        intent.putExtra("selectedPerson", viewModel.getSelectedPerson());
        startActivity(intent);
    }

    private void fillLastAbholerSpinner(List<String> lastAbholers) {
        // Rows use the platform spinner dropdown item layout, one text row per name, in the list's
        // sorted order.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lastAbholers);
        lastAbholerListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the names on every resume, including the first one, so names saved before
        // leaving are listed on return.
        viewModel.fillLastAbholerList();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and finishes with this result code for the caller; the
        // home item does the same.
        setResult(987654785);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            setResult(987654785);
            finish();
            return true;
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
}
