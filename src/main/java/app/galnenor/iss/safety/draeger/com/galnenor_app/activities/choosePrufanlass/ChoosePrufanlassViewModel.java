/*
 * Supplies the choice screen with the test reasons that the current user's module rights allow,
 * and looks up a single definition by barcode. Both operations read through one PrufanlassDefDAO,
 * which is built from the app or passed in.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choosePrufanlass;

import android.arch.lifecycle.ViewModel;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDefDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;

import java.util.LinkedList;
import java.util.List;

public class ChoosePrufanlassViewModel extends ViewModel {

    private GalnenorApp app;
    private PrufanlassDefDAO prufanlassDefDAO;

    public ChoosePrufanlassViewModel(GalnenorApp app) {
        this.app = app;
        prufanlassDefDAO = new PrufanlassDefDAO(app);
    }

    /**
     * Uses a DAO supplied by the caller instead of building one from the app.
     */
    public ChoosePrufanlassViewModel(GalnenorApp app, PrufanlassDefDAO prufanlassDefDAO) {
        this.app = app;
        this.prufanlassDefDAO = prufanlassDefDAO;
    }

    /**
     * The TEST right adds visible definitions without Flaschenfullung, and FLASCHENFULLUNG adds
     * those with it. With both rights the TEST entries come first, and with neither right the list
     * is empty.
     */
    public List<PrufanlassDef> getPrufanlasses() {

        List<PrufanlassDef> prufanlasses = new LinkedList<>();

        if (app.getModuleRightsController().hasRightAtLeastOnOneModule(ModuleRightEnum.TEST)) {
            prufanlasses.addAll(prufanlassDefDAO.findVisibleWithoutFlaschenFullung());
        }

        if (app.getModuleRightsController().hasRightAtLeastOnOneModule(ModuleRightEnum.FLASCHENFULLUNG)) {
            prufanlasses.addAll(prufanlassDefDAO.findVisibleWithFlaschenFullung());
        }

        return prufanlasses;
    }

    /**
     * The activity treats a null result here as an unknown barcode.
     */
    public PrufanlassDef findPrufanlassByBarcode(String barcode) {
        return prufanlassDefDAO.findByBarcode(barcode);
    }
}
