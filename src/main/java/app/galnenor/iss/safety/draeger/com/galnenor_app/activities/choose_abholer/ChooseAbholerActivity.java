/*
 * Screen where the user picks a name for this step, either from the names previously used at the
 * selected place or by typing a new one. ChooseAbholerViewModel reads the place, direction flag
 * and person from the launching intent and keeps remembered names in shared preferences. The
 * activity observes that list and passes the chosen name, together with those intent values, on to
 * CommonChooseActivity. As a plain Activity it drives its own LifecycleRegistry and
 * ViewModelStore, which must be set up before the model and the observers.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer;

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
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.util.List;

public class ChooseAbholerActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {
    /**
     * Extra key under which the chosen name is passed to the next screen.
     */
    public static final String ABHOLER_INTENT="abholer";

    private LifecycleRegistry lifecycleRegistry;
    private final ViewModelStore viewModelStore=new ViewModelStore();
    private ChooseAbholerViewModel viewModel;

    private ListView lastAbholerListView;
    private EditText abholerEditText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_abholer);

        abholerEditText=findViewById(R.id.abholer_edit_text);
        lastAbholerListView=findViewById(R.id.last_abholer_list_view);

        initLifeCycle();
        initViewModel();
        setupObservers();
        initNextButton();
    }

    private void initLifeCycle() {
        lifecycleRegistry=new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        viewModel =new ViewModelProvider(viewModelStore,new ChooseAbholerViewModelFactory())
                .get(ChooseAbholerViewModel.class);
        viewModel.init(getIntent(),getBaseContext());
    }

    private void setupObservers() {
        // Each new list replaces the adapter and the click listener; null values are ignored.
        viewModel.getLastAbholers().observe(this,strings -> {
            if(strings!=null)
                initLastAbholerList(strings);
        });
    }

    private void initLastAbholerList(List<String> abholers){
        fillLastAbholerSpinner(abholers);
        lastAbholerListView.setOnItemClickListener((parent,view,position,id)->{
            // A tapped entry is used as is and is not saved again, since it already came from the
            // stored set.
            String choose=lastAbholerListView.getItemAtPosition(position).toString();
            redirectTonextScreen(choose);
        });
    }

    private void initNextButton(){
        Button next=findViewById(R.id.next_button);
        next.setOnClickListener(g->{
            // Surrounding whitespace is trimmed, so a name made only of spaces counts as empty and
            // is rejected with a toast.
            String abholerName=abholerEditText.getText().toString().trim();
            if(abholerName.isEmpty()) {
                Toaster.show(this,getString(R.string.abholer_is_not_filled));
            }
            else{
                // Only typed names are stored, before moving on, so they appear in the list next
                // time for this place.
                viewModel.saveLocalAbholer(abholerName);
                redirectTonextScreen(abholerName);
            }
        });
    }

    private void redirectTonextScreen(String abholerName){
        Intent nextScreen=new Intent(this, CommonChooseActivity.class);
        // Passes the class to open after CommonChooseActivity, and forwards the place, direction
        // flag and person unchanged from this screen's intent.
        nextScreen.putExtra("nextClass",DevicesSummaryActivity.class);
        nextScreen.putExtra("selectedPlace", viewModel.getSelectedPlace());
        nextScreen.putExtra(ABHOLER_INTENT,abholerName);
        nextScreen.putExtra("ausgabe", viewModel.isAusgabe());
        nextScreen.putExtra("selectedPerson", viewModel.getSelectedPerson());
        startActivity(nextScreen);
    }

    private void fillLastAbholerSpinner(List<String> lastAbholerList){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lastAbholerList);

        lastAbholerListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity is not finished after starting the next screen, so refreshing here shows
        // names saved before the user came back.
        viewModel.fillLastAbholerList();
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @Deprecated
    @Override
    public void onBackPressed() {
        // Back and the home button both set this same result code before finishing.
        setResult(987654785);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(987654785);
            this.finish();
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
