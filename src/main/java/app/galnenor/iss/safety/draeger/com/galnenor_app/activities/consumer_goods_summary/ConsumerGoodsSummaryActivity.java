/*
 * Shows a summary of the outgoing items passed in the launching intent, with their count and a
 * list of rows, and stores them when the save action is chosen. onCreate first fills the
 * superclass fields, then calls the view model's init with the intent and this activity, and only
 * then builds the count text and the list from the items that init read. During saving, the view
 * model calls back into this activity for each item, and afterwards the user is sent to the main
 * activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_summary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

public class ConsumerGoodsSummaryActivity extends SummaryActivity {

    private ConsumerGoodsSummaryViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consumer_goods_summary);

        // These fields come from SummaryActivity. Assigning them first means they are set before
        // displayPlace runs and before save can call back into this activity.
        this.app = (GalnenorApp) this.getApplication();
        placeHelper = new PlaceHelper();
        columnValueGenerator = ((GalnenorApp)getApplication()).getColumnValueGenerator();
        btLaDAO = new BtLaDAO((GalnenorApp) getApplication());
        kklagerDAO = new KklagerDAO((GalnenorApp)getApplication());
        selectedPlace = IntentCompatEx.getSerializableExtra(getIntent(), "selectedPlace", Place.class);

        // The view model is built with new rather than fetched from a ViewModelProvider, so each
        // onCreate gets a fresh one. init must run before initCountText and initList, which read
        // its item list.
        viewModel = new ConsumerGoodsSummaryViewModel((GalnenorApp)getApplication());
        viewModel.init(getIntent(), this);

        displayPlace();
        initCountText();
        initList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.devices_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save stores the header and its articles, confirms with a toast and leaves for the main
        // activity.
        if (id == R.id.action_save_summary) {
            viewModel.save();
            Toaster.show(this, getString(R.string.abgang_saved));
            GalnenorApp.redirectToMainActivity(this);
            return true;
        }
        // The up/home arrow closes without saving and hands result code 222 to the caller.
        if (id == android.R.id.home) {
            setResult(222);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initCountText(){
        int count = viewModel.getAbgangItems().size();
        TextView countText = findViewById(R.id.consumerGoodsCountValue);
        countText.setText(String.valueOf(count));
    }

    private void initList(){
        ListView list = findViewById(R.id.abgang_items_list);
        AbgangItemAdapter adapter = new AbgangItemAdapter(this, R.layout.abgang_record_list_row, viewModel.getAbgangItems(), true);
        list.setAdapter(adapter);
    }

}
