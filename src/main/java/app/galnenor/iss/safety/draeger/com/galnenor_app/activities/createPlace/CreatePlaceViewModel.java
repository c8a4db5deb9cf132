/*
 * Checks and stores a newly entered place at one of seven levels, reporting results through two
 * LiveData streams. init must set a context before saving, since the toast texts are read from it.
 * save checks that the name is unique, assigns a fresh UUID and, below level 1, the parent's UUID,
 * then calls insertPlace. insertPlace checks the barcode against all seven place tables before
 * writing through the DAO for the place's level. Success posts a toast text and onSave; a
 * duplicate barcode posts a toast and moves focus back to the barcode field.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.createPlace;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.UUID;

public class CreatePlaceViewModel extends ViewModel {
    /**
     * Set with postValue, so observers get it on the main thread, and of several quick posts only
     * the last may arrive.
     */
    private final MutableLiveData<String> toastMessage = new MutableLiveData<>();
    private final MutableLiveData<Boolean> onSave = new MutableLiveData<>();
    private Context baseContext;
    private GalnenorApp app;
    private PlaceHelper placeHelper;
    private Place1DAO place1DAO;
    private Place2DAO place2DAO;
    private Place3DAO place3DAO;
    private Place4DAO place4DAO;
    private Place5DAO place5DAO;
    private Place6DAO place6DAO;
    private Place7DAO place7DAO;

    public CreatePlaceViewModel(GalnenorApp app, PlaceHelper placeHelper, Place1DAO place1dao, Place2DAO place2dao, Place3DAO place3dao, Place4DAO place4dao, Place5DAO place5dao, Place6DAO place6dao, Place7DAO place7DAO) {
        this.app = app;
        this.placeHelper = placeHelper;
        place1DAO = place1dao;
        place2DAO = place2dao;
        place3DAO = place3dao;
        place4DAO = place4dao;
        place5DAO = place5dao;
        place6DAO = place6dao;
        this.place7DAO = place7DAO;
    }

    public void init(Context baseContext) {
        this.baseContext = baseContext;
    }

    /**
     * Level 1 names are checked in the BEZEICH column of BM_STO1. For a level n above 1 the check
     * uses table BM_STOn with STANDO(n-1) and the parent's lfdNr as text; for example, a level 3
     * place is checked in BM_STO3 with STANDO2 and its parent's lfdNr.
     */
    boolean checkPlaceUniqueness(Place newPlace) {
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        int level = newPlace.getLevel();
        if (level == 1) {
            return columnValueGenerator.isUnique("BM_STO1", "BEZEICH", newPlace.getBezeich());
        } else {
            String tableName = "BM_STO" + level;
            String masterTableName = "STANDO" + (level - 1);
            Place parentPlace = placeHelper.getParentPlace(newPlace);
            int parentPlaceLfdNr = parentPlace.getLfdNr();
            return columnValueGenerator.isUnique(tableName, "BEZEICH", masterTableName, newPlace.getBezeich(), parentPlaceLfdNr + "");
        }
    }

    /**
     * The UUID is a random UUID with the hyphens removed and upper-cased, giving 32 characters.
     * The method returns true once the name check passes, whether or not insertPlace accepts the
     * barcode; onSave reports the actual insert.
     */
    boolean save(Place newPlace, EditText barcode) {
        if (checkPlaceUniqueness(newPlace)) {
            newPlace.setUUID(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            if (newPlace.getLevel() > 1) {
                Place parentPlace = placeHelper.getParentPlace(newPlace);
                newPlace.setParentUUID(parentPlace.getUUID());
            }
            insertPlace(barcode, newPlace);
            return true;
        }
        return false;
    }

    void insertPlace(EditText barcode, Place place) {
        if (isBarcodeUniqueTroughAllLevels(app.getColumnValueGenerator(), barcode)) {
            // Each case casts the place to its level's class, so a level 4 place must be a Place4.
            switch (place.getLevel()) {
                case 1:
                    place1DAO.insert((Place1) place);
                    break;
                case 2:
                    place2DAO.insert((Place2) place);
                    break;
                case 3:
                    place3DAO.insert((Place3) place);
                    break;
                case 4:
                    place4DAO.insert((Place4) place);
                    break;
                case 5:
                    place5DAO.insert((Place5) place);
                    break;
                case 6:
                    place6DAO.insert((Place6) place);
                    break;
                case 7:
                    place7DAO.insert((Place7) place);
                    break;
            }
            notifyToastMessage(baseContext.getString(R.string.device_insert_success_toast));
            notifyOnSave(true);
        } else
            barcode.requestFocus();
    }

    /**
     * An empty barcode counts as unique. Otherwise the upper-cased input is looked up in
     * ID_BARCODE of every level's table, so a barcode used at any level blocks it; all seven
     * lookups run even after one fails.
     */
    boolean isBarcodeUniqueTroughAllLevels(UniqueColumnValueGenerator columnValueGenerator, EditText barcode) {
        String barcodeInput = barcode.getText().toString();

        boolean isUnique = true;
        if (!"".equals(barcodeInput)) {
            boolean isUniqueSto1 = columnValueGenerator.isUnique("BM_STO1", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto2 = columnValueGenerator.isUnique("BM_STO2", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto3 = columnValueGenerator.isUnique("BM_STO3", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto4 = columnValueGenerator.isUnique("BM_STO4", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto5 = columnValueGenerator.isUnique("BM_STO5", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto6 = columnValueGenerator.isUnique("BM_STO6", "ID_BARCODE", barcodeInput.toUpperCase());
            boolean isUniqueSto7 = columnValueGenerator.isUnique("BM_STO7", "ID_BARCODE", barcodeInput.toUpperCase());

            isUnique = isUniqueSto1 && isUniqueSto2 && isUniqueSto3 && isUniqueSto4 && isUniqueSto5 && isUniqueSto6 && isUniqueSto7;
        }

        if (!isUnique) {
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

    public void notifyToastMessage(String message) {
        toastMessage.postValue(message);
    }

    /**
     * Observers react to the post itself; the save path always passes true.
     */
    public void notifyOnSave(Boolean fakeValue) {
        onSave.postValue(fakeValue);
    }

}
