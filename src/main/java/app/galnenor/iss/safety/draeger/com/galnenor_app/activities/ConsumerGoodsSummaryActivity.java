/*
 * Lists the consumer goods handed over in the intent for a withdrawal and, when the user saves,
 * writes one Ausrueck header row and then one AusrueckArticle row per item. onCreate must run
 * first, because save relies on the app, the column value generator and the selected place it
 * sets. The header is inserted first so that each article can carry its lfdNr as parent number.
 * After inserting each article, the item's stock is moved through the inherited moveClothes or
 * moveSpareParts, depending on the item type.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AbgangItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConsumerGoodsSummaryActivity extends SummaryActivity {

    /**
     * Read once from the "abgangItems" intent extra; it supplies the count text, the list rows and
     * every article written by save.
     */
    private ArrayList<AbgangItem> abgangItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_goods_summary);
        // The app and the generator are assigned before any save can run, because createAusrueck
        // and saveArticles read them for keys and the user name.
        app = (GalnenorApp) getApplication();
        this.placeHelper = new PlaceHelper();
        columnValueGenerator = app.getColumnValueGenerator();
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        // selectedPlace may be null; the header and the articles then get no place or standort
        // UUID.
        selectedPlace = (Place) getIntent().getSerializableExtra("selectedPlace");
        abgangItems = (ArrayList<AbgangItem>) getIntent().getSerializableExtra("abgangItems");
        displayPlace();
        initCountText();
        initList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.devices_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Saving persists everything, shows a toast and jumps to the main activity; the boolean
        // from save is not checked.
        if (id == R.id.action_save_summary) {
            save();
            Toaster.show(this, getString(R.string.abgang_saved));
            GalnenorApp.redirectToMainActivity(this);
            return true;
        } else if (id == android.R.id.home) {
            // Up navigation closes the screen with result code 222 and saves nothing.
            setResult(222);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initCountText() {
        int itemsCount = abgangItems.size();
        // Shows how many items were passed in, which is also the devicesCount stored on the
        // header.
        TextView countText = (TextView) this.findViewById(R.id.consumerGoodsCountValue);
        countText.setText(String.valueOf(itemsCount));
    }

    private void initList() {
        ListView abgangItemsList = (ListView) findViewById(R.id.abgang_items_list);
        AbgangItemAdapter itemAdapter = new AbgangItemAdapter(this,
                R.layout.abgang_record_list_row, abgangItems, true);
        abgangItemsList.setAdapter(itemAdapter);
    }

    /**
     * The header is inserted before the articles so that its lfdNr already exists when the
     * articles point to it. The method always returns true.
     */
    private boolean save() {
        Ausrueck ausrueck = createAusrueck();
        AusrueckDAO ausrueckDAO = new AusrueckDAO(app);
        ausrueckDAO.insert(ausrueck);

        int lfdNr = ausrueck.getLfdNr();
        saveArticles(lfdNr);

        return true;
    }

    private Ausrueck createAusrueck() {
        // The new key is the table's current maximum plus one; for example, a maximum of 41 gives
        // 42. It is derived from the rows that exist at this moment.
        int ausrueckLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK");

        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setIsA(3);
        ausrueck.setLfdNr(ausrueckLfdNr + 1);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        ausrueck.setDevicesCount(abgangItems.size());

        if (selectedPlace != null) {
            ausrueck.setPlace(selectedPlace);
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        }

        return ausrueck;
    }

    private void saveArticles(int parentLfdNr) {
        AusrueckArticleDAO ausrueckArticleDAO = new AusrueckArticleDAO(app);
        // Article keys continue from the current AUSRUECK_ART maximum and are incremented before
        // use. With a maximum of 10 and three items, the articles get 11, 12 and 13.
        int aralfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");

        if (abgangItems != null) {
            for (AbgangItem item : abgangItems) {
                aralfdNr++;
                int articleLfdNr = aralfdNr;
                AusrueckArticle ausrueckArticle = createArticle(parentLfdNr, item, articleLfdNr);

                if (selectedPlace != null) {
                    ausrueckArticle.setStandortUUID(selectedPlace.getUUID());
                }

                ausrueckArticleDAO.insert(ausrueckArticle);
                // Clothes items move through moveClothes, and every other type goes through
                // moveSpareParts, with the item's record id and real count.
                if (item.getType() == ConsumerGoodsType.CLOTHES) {
                    moveClothes(item.getRecordId(), item.getRealCount());
                } else {
                    // serialchecked is true when getChargen is null or 0, and false for any other
                    // value such as 5.
                    boolean serialchecked = (item.getChargen() == null || item.getChargen() == 0);
                    moveSpareParts(item.getRecordId(), item.getRealCount(), serialchecked);
                }
            }
        }
    }

    /**
     * The item's record id goes into the Kklager field for clothes and into the BtLa field
     * otherwise, matching the split in saveArticles. mengeLager takes the real count.
     */
    private AusrueckArticle createArticle(int parentLfdNr, AbgangItem abgangItem,
                                          int lfdNr) {
        AusrueckArticle ausrueckArticle = new AusrueckArticle();
        ausrueckArticle.setParentlfdNr(parentLfdNr);
        ausrueckArticle.setLfdNr(lfdNr);
        ausrueckArticle.setMengeLager(abgangItem.getRealCount());

        if (abgangItem.getType() == ConsumerGoodsType.CLOTHES) {
            ausrueckArticle.setKklager(abgangItem.getRecordId());
        } else {
            ausrueckArticle.setBtLa(abgangItem.getRecordId());
        }

        return ausrueckArticle;
    }
}
