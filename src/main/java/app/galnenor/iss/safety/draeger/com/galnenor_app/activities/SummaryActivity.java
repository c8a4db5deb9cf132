/*
 * Moves stock of clothes (Kklager rows) and spare parts (BtLa rows) from a source row to the place
 * or person selected on screen, for subclasses to call. Each move takes the amount from the source
 * row, marks a row that ran empty with VerwOrt 99 when the rules allow, and adds the amount to a
 * matching target row or creates one if none exists. New rows get the next LfdNr from the column
 * value generator and the seven location ids of selectedPlace. The DAOs, helper, generator and
 * selections are not assigned in this class, so a subclass must set them before any move runs.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;

import java.util.List;
import java.util.Objects;

/**
 * Abstract base activity that moves stock of clothes and spare parts to the selected place or person.
 */
public abstract class SummaryActivity extends Activity {
    protected KklagerDAO kklagerDAO;
    protected BtLaDAO btLaDAO;
    protected GalnenorApp app;
    protected PlaceHelper placeHelper;
    protected UniqueColumnValueGenerator columnValueGenerator;

    /**
     * Move targets: clothes need selectedPlace, while spare parts can go to a place, a person or
     * both.
     */
    protected Place selectedPlace;
    protected Person selectedPerson;

    /**
     * Shows selectedPlace as a full location string in the place display field of the subclass
     * layout.
     */
    protected void displayPlace() {
        String targetLocation = StringConverter.getFullLocationStringFromPlace(selectedPlace);
        EditText zielortEditText = findViewById(R.id.place_display_edit_text);
        zielortEditText.setText(targetLocation);
    }

    /**
     * Move lot of clothes from one location to the selected one (with the given amount).
     *
     * @param kklagerId the KKLAGER id of the lot
     * @param amount    amount of clothes to move, positive to add; negative to remove of the target location
     */
    public void moveClothes(Integer kklagerId, double amount) {
        // The source row is changed and stored first; the target side follows only when a place is
        // selected, so with no place the amount is just removed.
        Kklager currentKklager = kklagerDAO.find(kklagerId);
        // Example: stock 5 and amount 5 leave 0; a negative amount such as -2 raises the source to
        // 7 and lowers the target.
        currentKklager.setBestand(currentKklager.getBestand() - amount);
        // An empty row is marked 99 only when the DAO allows it for this stock item and row; a row
        // with stock left keeps its value.
        if (kklagerDAO.canUpdateVerwOrt(currentKklager.getKkStamm(), kklagerId) && currentKklager.getBestand() <= 0) {
            currentKklager.setVerwOrt(99);
        }
        kklagerDAO.update(currentKklager);

        if (selectedPlace != null) {
            addClothesCountToTargetPlace(currentKklager, amount);
        }
    }

    private void addClothesCountToTargetPlace(Kklager currentKklager, double amount) {
        // A target row matches on the same stock item, the selected place and the same properties
        // string.
        Kklager targetKklager = kklagerDAO.findByKkstammStandortEigenschaften(
                currentKklager.getKkStamm(), selectedPlace, currentKklager.getEigenschaften());

        if (targetKklager != null) {
            targetKklager.setBestand(targetKklager.getBestand() + amount);
            // A target row marked 99 loses that mark again once stock is added back to it.
            if (targetKklager.getVerwOrt() != null && targetKklager.getVerwOrt() == 99) {
                targetKklager.setVerwOrt(null);
            }
            kklagerDAO.update(targetKklager);
        } else {
            // The new row is inserted with stock 0 and then updated with the amount, so the stored
            // amount comes from the update.
            Kklager ausgabeKklager = createAusgabeKklager(currentKklager.getEigenschaften(), currentKklager.getKkStamm());
            kklagerDAO.insert(ausgabeKklager);
            ausgabeKklager.setBestand(amount);
            kklagerDAO.update(ausgabeKklager);
        }
    }

    private Kklager createAusgabeKklager(String eigenschaften, int kkStamm) {
        // The new LfdNr is the current maximum plus one, e.g. 41 gives 42.
        int lfdNr = columnValueGenerator.getMaxLfdNr("KKLAGER");

        Kklager kklager = new Kklager();

        kklager.setLfdNr(lfdNr + 1);
        kklager.setKkStamm(kkStamm);
        kklager.setBestand(0.0);
        kklager.setEigenschaften(eigenschaften);
        // New target rows start with VerwOrt 1.
        kklager.setVerwOrt(1);

        // The seven ids of the selected place map in order to StandortNr and Standort2 to
        // Standort7.
        int[] locationIDs = placeHelper.getPlaceIds(selectedPlace);
        kklager.setStandortNr(locationIDs[0]);
        kklager.setStandort2(locationIDs[1]);
        kklager.setStandort3(locationIDs[2]);
        kklager.setStandort4(locationIDs[3]);
        kklager.setStandort5(locationIDs[4]);
        kklager.setStandort6(locationIDs[5]);
        kklager.setStandort7(locationIDs[6]);

        return kklager;
    }

    /**
     * Move spare parts from one location to the selected one (with the given amount).
     *
     * @param btLaId      PK of the spare parts to move from
     * @param amount      amount of spare parts to move, positive to add; negative to remove of the target location
     * @param addToTarget whether the amount is added to the selected place or person
     */
    public void moveSpareParts(Integer btLaId, double amount, boolean addToTarget) {
        BtLa currentBtLa = btLaDAO.find(btLaId);

        // A null or empty charge both count as no charge.
        boolean hasCharge = currentBtLa.getCharge() != null && !Objects.equals(currentBtLa.getCharge(), "");
        currentBtLa.setBestand(currentBtLa.getBestand() - amount);

        // Without a charge, an empty row is marked 99 only when it has no target, minimum or
        // report level. Rows with a charge are handled through the warehouse row that groups them.
        if (!hasCharge && currentBtLa.getBestand() <= 0 && canUpdateEmptyVerwOrt(currentBtLa)) {
            currentBtLa.setVerwOrt(99);
        }
        btLaDAO.update(currentBtLa);

        // This check runs after the update, so the new stock of this charge row is already stored
        // when the warehouse sum is read.
        if (hasCharge && currentBtLa.getBestand() <= 0) {
            updateParentWarehouse(currentBtLa);
        }

        // With addToTarget false the amount is only taken from the source, e.g. for stock that
        // leaves without a target row.
        if ((selectedPlace != null || selectedPerson != null) && addToTarget) {
            addSparePartsCountToTargetPlace(currentBtLa, amount);
        }

    }

    private void updateParentWarehouse(BtLa childBtLa) {
        BtLa warehouseBtLa = btLaDAO.findWarehouseByCharge(childBtLa);

        // Runs only when the charge row has at least one of target, minimum or report level, the
        // reverse of the check used for rows without a charge.
        if (warehouseBtLa != null && !canUpdateEmptyVerwOrt(childBtLa)) {
            List<BtLa> chargeBtLas = btLaDAO.findChargesForWarehouse(warehouseBtLa);
            double chargeSum = 0;
            for (BtLa btLa : chargeBtLas) {
                // Example: charges at 0 and 0 sum to 0 and the warehouse row is marked 99; 0 and 3
                // sum to 3 and it is left as is.
                chargeSum += btLa.getBestand();
            }
            if (chargeSum <= 0) {
                warehouseBtLa.setVerwOrt(99);
                btLaDAO.update(warehouseBtLa);
            }
        }
    }

    /**
     * True only when target, minimum and report level are all null; a row with any of them set is
     * never marked 99 by the no-charge branch.
     */
    boolean canUpdateEmptyVerwOrt(BtLa currentBtLa) {
        return currentBtLa.getSoll() == null
                && currentBtLa.getMindest() == null
                && currentBtLa.getMelde() == null;
    }

    private void addSparePartsCountToTargetPlace(BtLa currentBtLa, double amount) {
        // Matches on stock item, selected place, charge and selected person; either place or
        // person may be null here.
        BtLa targetBtLa = btLaDAO.findByEtstammStandortChargePerson(
                currentBtLa.getEtStamm(),
                selectedPlace,
                currentBtLa.getCharge(),
                selectedPerson);

        if (targetBtLa != null) {
            targetBtLa.setBestand(targetBtLa.getBestand() + amount);
            // A row marked 99 is reactivated once stock arrives again.
            if (targetBtLa.getVerwOrt() != null && targetBtLa.getVerwOrt() == 99) {
                targetBtLa.setVerwOrt(null);
            }
            btLaDAO.update(targetBtLa);
        } else {
            insertAusgabeBtLa(currentBtLa, amount);
        }
    }

    private void insertAusgabeBtLa(BtLa currentBtLa, double amount) {
        // A charged part also needs a warehouse row at the target, with null charge, for the same
        // place and person; it is created with stock 0 if missing. Only a null charge skips this
        // step, so an empty charge also creates it.
        if (currentBtLa.getCharge() != null) {
            BtLa targetWarehouseBtLa = btLaDAO.findByEtstammStandortChargePerson(
                    currentBtLa.getEtStamm(), selectedPlace, null, selectedPerson);
            if (targetWarehouseBtLa == null) {
                targetWarehouseBtLa = createBtLa(null, currentBtLa.getEtStamm(), null);
                btLaDAO.insert(targetWarehouseBtLa);
            }
        }

        // The charge row copies charge and expiry from the source, is inserted with stock 0, then
        // updated with the amount.
        BtLa targetBtLa = createBtLa(currentBtLa.getCharge(), currentBtLa.getEtStamm(), currentBtLa.getAblaufd());
        btLaDAO.insert(targetBtLa);
        targetBtLa.setBestand(amount);
        btLaDAO.update(targetBtLa);
    }

    private BtLa createBtLa(String selectedCharge, int etStamm, String verfall) {
        // Each call reads the maximum again, so the warehouse row and the charge row inserted one
        // after another get consecutive numbers, e.g. 42 and 43.
        int lfdNr = columnValueGenerator.getMaxLfdNr("BT_LA");

        BtLa btLa = new BtLa();

        btLa.setLfdNr(lfdNr + 1);
        btLa.setEtStamm(etStamm);
        btLa.setCharge(selectedCharge);
        btLa.setBestand(0.0);
        btLa.setVerwOrt(1);
        btLa.setAblaufd(verfall);

        int[] locationIDs = placeHelper.getPlaceIds(selectedPlace);
        btLa.setStandortNr(locationIDs[0]);
        btLa.setStandort2(locationIDs[1]);
        btLa.setStandort3(locationIDs[2]);
        btLa.setStandort4(locationIDs[3]);
        btLa.setStandort5(locationIDs[4]);
        btLa.setStandort6(locationIDs[5]);
        btLa.setStandort7(locationIDs[6]);

        // Without a selected person the person id is left unset.
        if (selectedPerson != null) {
            btLa.setPersonId(selectedPerson.getLfdNr());
        }

        return btLa;
    }
}
