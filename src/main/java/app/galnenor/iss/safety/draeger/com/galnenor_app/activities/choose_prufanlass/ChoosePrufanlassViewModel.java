/*
 * Supplies the choose-reason screen with the test reasons the user may pick and resolves a barcode
 * to a reason, both through PrufanlassDefDAO.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_prufanlass;

import android.arch.lifecycle.ViewModel;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.LinkedList;
import java.util.List;

public class ChoosePrufanlassViewModel extends ViewModel {
    private final GalnenorApp app;
    private final PrufanlassDefDAO prufanlassDefDAO;

    public ChoosePrufanlassViewModel(GalnenorApp app) {
        this.app = app;
        prufanlassDefDAO = new PrufanlassDefDAO(app);
    }

    /**
     * Takes the DAO from the caller instead of building one from the app, so a prepared DAO can be
     * substituted.
     */
    public ChoosePrufanlassViewModel(GalnenorApp app, PrufanlassDefDAO dao) {
        this.app = app;
        this.prufanlassDefDAO = dao;
    }

    /**
     * Builds a fresh list on each call. It first adds visible reasons without Flaschenfullung if
     * the user holds TEST on at least one module, then visible reasons with it if the user holds
     * FLASCHENFULLUNG. With both rights the two sets are concatenated in that order; with neither
     * the list is empty.
     */
    public List<PrufanlassDef> getPrufanlasses() {
        List<PrufanlassDef> prufanlasses = new LinkedList<>();

        if (app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.TEST)) {
            prufanlasses.addAll(prufanlassDefDAO.findVisibleWithoutFlaschenFullung());
        }
        if (app.getRightsChecker().hasRightOnAtLeastOneModule(RightsEnums.ModuleRight.FLASCHENFULLUNG)) {
            prufanlasses.addAll(prufanlassDefDAO.findVisibleWithFlaschenFullung());
        }
        return prufanlasses;
    }

    public PrufanlassDef findPrufanlassByBarcode(String barcode) {
        return prufanlassDefDAO.findByBarcode(barcode);
    }
}
