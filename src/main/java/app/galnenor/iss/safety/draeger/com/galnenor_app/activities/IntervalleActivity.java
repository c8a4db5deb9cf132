/*
 * Shows the logged-in user's maintenance intervals as a list, filtered by an IntervalsFilter that
 * comes from the launching intent or starts empty, and can be pinned to a configured place. Each
 * time the screen comes to the foreground it reloads the list sorted by next date, descending;
 * menu items re-sort it or open the settings screen with the current filter. Typed searches
 * (Enter, D-pad centre or Tab) and external scanner data both go through tryToFind. DeviceActivity
 * opens only when the matched device belongs to one of the loaded intervals. The scanner is
 * registered in onResume and unregistered in onPause.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.IntervalItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.IntervalleAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.IntervalsFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;
import java.util.Objects;

public class IntervalleActivity extends Activity implements ExternalScannerService.ExternalScannerDataHandler {
    /**
     * One extra key both receives the filter from the launching intent and hands it on to
     * SettingsIntervalsActivity.
     */
    public static final String FILTER_INTENT = "filter";

    private ListView availableIntervalsList;
    /**
     * Holds the rows from the last fillIntervalList call. tryToFind checks device ids against this
     * list, so a search only succeeds after onResume has loaded it.
     */
    private List<IntervalItem> intervals;

    private Searcher searcher;

    private GalnenorApp app;
    private PlaceHelper placeHelper;
    private IntervalsFilter filter;
    private PrsWartDAO prsWartDao;
    /**
     * Comma-separated summary of the active filters, rebuilt from scratch on every list fill.
     */
    private String filterText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervalle);

        app = (GalnenorApp) getApplication();
        prsWartDao = new PrsWartDAO((GalnenorApp) getApplication());
        placeHelper = new PlaceHelper((GalnenorApp) getApplication());
        // initFilter uses app and placeHelper, so both must be assigned before it runs.
        initFilter();

        initSearcher();
    }

    private void initFilter() {
        // With no filter in the intent, a fresh IntervalsFilter is used.
        if(getIntent().getSerializableExtra(FILTER_INTENT) != null){
            filter = (IntervalsFilter) getIntent().getSerializableExtra(FILTER_INTENT);
        } else {
            filter = new IntervalsFilter();
        }

        // When the system setting pins the interval place and its UUID is set, the looked-up place
        // replaces any place in the intent's filter, for both lastPlace and place.
        if (app.getSystemInfo().isIntervalPermaStan() && app.getSystemInfo().getIntervalPermaStanUUID() != null){
            filter.setLastPlace(placeHelper.findPlaceByUUID(app.getSystemInfo().getIntervalPermaStanUUID()));
            filter.setPlace(filter.getLastPlace());
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registered only while in the foreground, so scans reach this screen only when it is
        // visible.
        app.getExternalScannerService().registerExternalScanner(this);

        filterText = "";
        // Reloads the list every time the screen comes back to the foreground.
        initAvailableIntervalsList();
    }

    @Override
    protected void onPause(){
        super.onPause();
        app.getExternalScannerService().unregisterExternalScanner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.interval, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each sort option passes an ORDER BY fragment to findAllOrderedByDate, with columns
        // qualified by table aliases. The list is then refetched and a new adapter is set.
        if (id == R.id.sort_art) {
            availableIntervalsList.invalidateViews();
            fillIntervalList("a.BEZEICH ASC");
        }
        else if (id == R.id.sort_date) {
            availableIntervalsList.invalidateViews();
            fillIntervalList("x.NAECHSTE DESC");
        }
        else if (id == R.id.sort_stan) {
            availableIntervalsList.invalidateViews();
            fillIntervalList("s1.BEZEICH ASC");
        }
        else if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsIntervalsActivity.class);
            // The settings screen receives the current filter as a serializable extra.
            i.putExtra(FILTER_INTENT, filter);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    private void initAvailableIntervalsList(){
        availableIntervalsList = findViewById(R.id.available_intervals_list_view);
        // The default order matches the sort_date menu entry.
        fillIntervalList("x.NAECHSTE DESC");
    }

    private void fillIntervalList(String sort){
        
        GalnenorApp app = (GalnenorApp) getApplication();
        // The logged user's id is narrowed to int for the DAO.
        intervals = prsWartDao.findAllOrderedByDate(sort, (int)app.getSystemInfo().getLoggedUserId(), filter);
        filterText = "";
        // The place summary is added before the material summary, which sets their order in the
        // text.
        fillStandortFilterText();
        fillMatFilterText();

        // The summary view is only written when some filter part produced text. An empty summary
        // leaves the view's text and visibility unchanged.
        if(!filterText.equals("")) {
            ((TextView) findViewById(R.id.filters_text)).setText(filterText);
            ((TextView) findViewById(R.id.filters_text)).setVisibility(View.VISIBLE);
        }

        // A new adapter over the freshly loaded rows replaces any previous one.
        IntervalleAdapter adapter = new IntervalleAdapter(this, R.layout.intervalle_list_item, intervals);
        availableIntervalsList.setAdapter(adapter);
    }

    private void fillStandortFilterText(){
        // Place text is built only when the first level is set with a positive LfdNr. Levels two
        // to seven are each passed as 0 when null.
        if (filter.getPlace1() != null && filter.getPlace1().getLfdNr() > 0){
            this.fillFilterText(getString(R.string.place) + ": " + placeHelper.getSubPlacesText(
                    0,
                    filter.getPlace1()!= null ? filter.getPlace1().getLfdNr() : 0,
                    filter.getPlace2() != null ? filter.getPlace2().getLfdNr() : 0,
                    filter.getPlace3() != null ? filter.getPlace3().getLfdNr() : 0,
                    filter.getPlace4() != null ? filter.getPlace4().getLfdNr() : 0,
                    filter.getPlace5() != null ? filter.getPlace5().getLfdNr() : 0,
                    filter.getPlace6() != null ? filter.getPlace6().getLfdNr() : 0,
                    filter.getPlace7() != null ? filter.getPlace7().getLfdNr() : 0
            ));
        }
    }

    private void fillMatFilterText(){
        // Material text is built only when modules are selected. Art and type names are appended
        // only when their LfdNr is positive, giving text like "<mat_hierarchy>: <modules>, <art>,
        // <typ>".
        if (filter.getModules() != null && !filter.getModules().isEmpty()){
            String filter1 = "";
            filter1 += getString(R.string.mat_hierarchy) + ": " + filter.getModulesText();

            if (filter.getArt() != null && filter.getArt().getLfdNr() > 0)
            {
                filter1 += ", " + filter.getArt().getBezeich();
            }

            if (filter.getTyp() != null && filter.getTyp().getLfdNr() > 0){
                filter1 += ", " + filter.getTyp().getBezeich();
            }
            this.fillFilterText(filter1);
        }
    }

    /**
     * Ignores empty parts and puts ", " before every part except the first. For example, adding
     * "A" and then "B" to an empty summary yields "A, B".
     */
    private void fillFilterText(String filter){
        if (!filter.equals("")){
            if(filterText.equals("")){
                filterText += filter;
            }else{
                filterText += ", " + filter;
            }
        }
    }

    private void initSearcher(){

        searcher = findViewById(R.id.autoCompleteTextView);
        // No suggestion adapter is set; lookup happens only when a trigger key is pressed.
        searcher.setAdapter(null);

        searcher.setKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down of Enter, D-pad centre or Tab triggers a lookup. All other keys
                // return false, so normal typing continues.
                if((event.getAction() == KeyEvent.ACTION_DOWN)&&
                        (keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_TAB)) {
                    // An empty field does not consume the key.
                    if (!searcher.getText().toString().isEmpty()){

                        String searchText = searcher.getText().toString().toUpperCase();
                        Activity activity = IntervalleActivity.this;
                        Intent intent = new Intent(IntervalleActivity.this, DeviceActivity.class);
                        SearchableObjectInSearcher obj = tryToFind(searchText);

                        if (obj != null) {
                            intent.putExtra("Object", obj);
                            startActivity(intent);
                            Player.play(Tones.OK, activity);
                        } else {
                            Toaster.show(activity, activity.getString(R.string.search_data_not_found, searchText));
                            Player.play(Tones.FAIL, activity);
                        }
                        // The field is cleared whether or not a device was found, and the key is
                        // consumed.
                        searcher.setText("");
                        return true;
                    }else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

    }

    @Override
    public void handleScannerData(List<String> scannerData) {
        // Only the first scanned value is used, and an empty list is ignored. Unlike the keyboard
        // path, this leaves the search field untouched.
        if(!scannerData.isEmpty()){
            String searchText = scannerData.get(0).toUpperCase();

            Intent intent = new Intent(IntervalleActivity.this, DeviceActivity.class);
            SearchableObjectInSearcher obj = tryToFind(searchText);

            if (obj != null) {
                intent.putExtra("Object", obj);
                startActivity(intent);
                Player.play(Tones.OK, IntervalleActivity.this);
            } else {
                Toaster.show(IntervalleActivity.this, getString(R.string.search_data_not_found, searchText));
                Player.play(Tones.FAIL, IntervalleActivity.this);
            }
        }
    }


    private SearchableObjectInSearcher tryToFind(String searchText) {
        // A device found by its ident fields counts only if some loaded interval has a deviceId
        // equal to its LfdNr. A known device with no listed interval gives null, the same as not
        // found.
        Device dev = searcher.searchDeviceByIdentFields(searchText.toUpperCase());
        if (dev != null) {
            for (IntervalItem item : intervals) {
                if (Objects.equals(item.getDeviceId(), dev.getLfdNr())) {
                    return dev;
                }
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result puts SCAN_RESULT into the search field and focuses it. The synthetic
        // Enter key-down is then delivered to the focused field, so the key listener runs the
        // lookup.
        if(requestCode == 278978989) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("SCAN_RESULT");
                searcher.setText(result);
                searcher.requestFocus();
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }
}
