/*
 * Validates and stores a new place, reporting back through two LiveData values: a toast text and a
 * saved flag. save first checks the name against the place's level table, then assigns UUIDs and
 * hands over to insertPlace. insertPlace checks the barcode across all seven level tables before
 * writing through PlaceHelper. init must be called before save, because both message paths read
 * strings from the context it stores.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.UUID;

public class CreatePlaceViewModel extends ViewModel {

    private final MutableLiveData<String> toastMessage;
    private final MutableLiveData<Boolean> onSave;

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    private Context baseContext;

    public CreatePlaceViewModel(GalnenorApp app, PlaceHelper placeHelper) {
        this.toastMessage = new MutableLiveData<>();
        this.onSave = new MutableLiveData<>();
        this.app = app;
        this.placeHelper = placeHelper;
    }

    public void init(Context baseContext){
        this.baseContext = baseContext;
    }

    /**
     * Checks in the database, whether element with the same description exists yet or not.
     * Database table is determined by place level of the given place, the compare value is determined by the parent place number of the given place element.
     * Level 1 places are checked by description only.
     * @param place Place element
     * @return boolean true=isUnique, false=isNotUnique
     */
    boolean checkPlaceUniqueness(Place place) {
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        int level = place.getLevel();
        if (level == 1) {
            // Level 1 places are checked by name alone in BM_STO1, without a parent.
            return columnValueGenerator.isUnique("BM_STO1", "BEZEICH", place.getBezeich());
        } else {
            // Table and parent column follow from the level: a level 3 place with parent lfdNr 17
            // is checked in BM_STO3 for a matching BEZEICH where STANDO2 equals "17". Levels above
            // 1 need a non-null parent place here.
            String table = "BM_STO" + level;
            String col1 = "STANDO" + (level - 1);
            int parentPlaceLfdNr = place.getParentPlace().getLfdNr();
            return columnValueGenerator.isUnique(table, "BEZEICH", col1, place.getBezeich(), "" + parentPlaceLfdNr);
        }
    }

    boolean save(Place place, EditText barcodeET) {
        boolean isUnique = checkPlaceUniqueness(place);
        if (isUnique) {
            // The UUID is stored as 32 uppercase hex digits with the dashes removed.
            String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            place.setUUID(uuid);
            // Places above level 1 also record their parent's UUID.
            if (place.getLevel() > 1) {
                String parentUUID = place.getParentPlace().getUUID();
                place.setParentUUID(parentUUID);
            }
            // save returns true once the name is unique. Whether the place is actually written
            // depends on the barcode check in insertPlace, which reports through onSave and the
            // toast.
            insertPlace(barcodeET, place);
            return true;
        } else {
            return false;
        }
    }

    void insertPlace(EditText barcodeET, Place place) {
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        // Only a barcode that is empty or unused on every level leads to the insert. Otherwise
        // nothing is written, no onSave value is posted, and focus returns to the barcode field;
        // the check has already posted the toast.
        if (isBarcodeUniqueTroughAllLevels(columnValueGenerator, barcodeET)) {
            placeHelper.insertOrUpdatePlace(place, true);
            notifyToastMessage(baseContext.getString(R.string.device_insert_success_toast));
            notifyOnSave(true);
        } else {
            barcodeET.requestFocus();
        }
    }

    /**
     * Checks in every stage table, whether place element with the same barcode exists yet or not.
     * @param columnValueGenerator generator used for the uniqueness checks
     * @param barcodeET barcode input
     * @return boolean true=isUnique, false=isNotUnique
     */
    boolean isBarcodeUniqueTroughAllLevels(UniqueColumnValueGenerator columnValueGenerator, EditText barcodeET) {
        String barcode = barcodeET.getText().toString();
        // An empty barcode skips all queries and counts as unique. The text is not trimmed, so a
        // barcode of spaces is looked up like any other value.
        if (!"".equals(barcode)) {
            // The uppercased barcode is looked up in all seven tables, even after one has already
            // reported a duplicate.
            boolean isUniqueInSto1 = columnValueGenerator.isUnique("BM_STO1", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto2 = columnValueGenerator.isUnique("BM_STO2", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto3 = columnValueGenerator.isUnique("BM_STO3", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto4 = columnValueGenerator.isUnique("BM_STO4", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto5 = columnValueGenerator.isUnique("BM_STO5", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto6 = columnValueGenerator.isUnique("BM_STO6", "ID_BARCODE", barcode.toUpperCase());
            boolean isUniqueInSto7 = columnValueGenerator.isUnique("BM_STO7", "ID_BARCODE", barcode.toUpperCase());

            if (isUniqueInSto1 && isUniqueInSto2
                    && isUniqueInSto3 && isUniqueInSto4 && isUniqueInSto5
                    && isUniqueInSto6 && isUniqueInSto7) {
                return true;
            }
            notifyToastMessage(baseContext.getString(R.string.barcode_not_unique_toast));
            return false;
        }
        return true;
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public MutableLiveData<Boolean> getOnSave() {
        return onSave;
    }

    /**
     * postValue may be called from any thread and delivers on the main thread. If several values
     * are posted before delivery, observers see only the last one.
     */
    public void notifyToastMessage(String message){
        toastMessage.postValue(message);
    }

    public void notifyOnSave(Boolean value){
        onSave.postValue(value);
    }

}
