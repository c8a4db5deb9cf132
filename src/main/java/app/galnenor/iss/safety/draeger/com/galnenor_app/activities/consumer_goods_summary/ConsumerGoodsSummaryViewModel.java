/*
 * Turns the list of outgoing items from the intent into stored records: one AUSRUECK header plus
 * one AUSRUECK_ART article per item, linked through the header's lfdNr. init must be called first,
 * since it supplies the item list, the optional selected place and the activity that save calls
 * back into. save builds and inserts the header, then walks the items in list order. For each item
 * it inserts an article and asks the activity to move either clothes or spare parts.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.consumer_goods_summary;

import android.arch.lifecycle.ViewModel;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AbgangItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckArticleDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AusrueckDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Ausrueck;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AusrueckArticle;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsumerGoodsSummaryViewModel extends ViewModel {

    private ConsumerGoodsSummaryActivity activity;
    private final GalnenorApp app;

    private final UniqueColumnValueGenerator columnValueGenerator;
    private final AusrueckDAO ausrueckDAO;
    private final AusrueckArticleDAO ausrueckArticleDAO;
    private ArrayList<AbgangItem> abgangItems;
    private Place selectedPlace;

    public ConsumerGoodsSummaryViewModel(GalnenorApp app){
        this.app = app;
        columnValueGenerator = this.app.getColumnValueGenerator();
        ausrueckDAO = new AusrueckDAO(this.app);
        ausrueckArticleDAO = new AusrueckArticleDAO(this.app);
    }

    /**
     * Takes the generator and both DAOs from the caller instead of building them from the app.
     */
    public ConsumerGoodsSummaryViewModel(GalnenorApp app, UniqueColumnValueGenerator columnValueGenerator, AusrueckDAO ausrueckDAO, AusrueckArticleDAO ausrueckArticleDAO){
        this.app = app;
        this.columnValueGenerator = columnValueGenerator;
        this.ausrueckDAO = ausrueckDAO;
        this.ausrueckArticleDAO = ausrueckArticleDAO;
    }

    public void init(Intent intent, ConsumerGoodsSummaryActivity activity){
        this.activity = activity;
        selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
        // The extra is read as a raw ArrayList, and its elements are later used as AbgangItem
        // objects, so callers must put that type into the intent.
        this.abgangItems = IntentCompatEx.getSerializableExtra(intent, "abgangItems", ArrayList.class);
    }

    public boolean save() {
        // The header's lfdNr, set in createAusrueck, is passed on as the parent number of every
        // article.
        Ausrueck ausrueck = createAusrueck();
        ausrueckDAO.insert(ausrueck);
        saveArticles(ausrueck.getLfdNr());
        return true;
    }

    private Ausrueck createAusrueck(){
        // The new number is one above the current maximum in AUSRUECK; for example, a maximum of
        // 41 gives 42.
        int lfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK");
        Ausrueck ausrueck = new Ausrueck();
        ausrueck.setIsA(3);
        ausrueck.setLfdNr(lfdNr + 1);
        ausrueck.setBearbeiter(app.getSystemInfo().getLoggedUserUsername());
        // Date and time are stored as separate strings, yyyy-MM-dd and 24-hour HH:mm, formatted in
        // the default time zone.
        ausrueck.setDatum(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ausrueck.setUhrzeit(new SimpleDateFormat("HH:mm").format(new Date()));
        ausrueck.setDevicesCount(abgangItems.size());
        // Without a selected place, the header is stored with no place and no location UUID.
        if(selectedPlace != null) {
            ausrueck.setPlace(selectedPlace);
            ausrueck.setStandortUUID(selectedPlace.getUUID());
        }
        return ausrueck;
    }

    private void saveArticles(int parentLfdNr){
        // Article numbers continue from the AUSRUECK_ART maximum, one per item, in list order. A
        // maximum of 100 and three items give 101, 102 and 103.
        int maxLfdNr = columnValueGenerator.getMaxLfdNr("AUSRUECK_ART");
        if(abgangItems != null){

            for(AbgangItem item : abgangItems){
                maxLfdNr += 1;
                AusrueckArticle article = createArticle(parentLfdNr, item, maxLfdNr);
                if(selectedPlace != null) {
                    article.setStandortUUID(selectedPlace.getUUID());
                }
                ausrueckArticleDAO.insert(article);
                if(item.getType() == ConsumerGoodsType.CLOTHES){
                    activity.moveClothes(item.getRecordId(), item.getRealCount());
                } else {
                    // noChargen is true when getChargen is null or 0, and false for any other
                    // value, negative ones included.
                    boolean noChargen = true;
                    if(item.getChargen() != null && item.getChargen() != 0){
                        noChargen = false;
                    }
                    activity.moveSpareParts(item.getRecordId(), item.getRealCount(), noChargen);
                }
            }
        }
    }

    private AusrueckArticle createArticle(int parentLfdNr, AbgangItem item, int maxLfdNr) {
        AusrueckArticle article = new AusrueckArticle();
        article.setParentlfdNr(parentLfdNr);
        article.setLfdNr(maxLfdNr);
        article.setMengeLager(item.getRealCount());
        // Clothes reference the record as a Kklager entry and every other type as a BtLa entry.
        // The same type test in saveArticles decides which move method is called.
        if(item.getType() == ConsumerGoodsType.CLOTHES) {
            article.setKklager(item.getRecordId());
        } else {
            article.setBtLa(item.getRecordId());
        }
        return article;
    }

    public List<AbgangItem> getAbgangItems() {
        return abgangItems;
    }

    public Place getSelectedPlace() {
        return selectedPlace;
    }

}
