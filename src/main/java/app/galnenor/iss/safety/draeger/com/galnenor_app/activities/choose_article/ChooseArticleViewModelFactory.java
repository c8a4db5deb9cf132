/*
 * Supplies ViewModelProvider with a ChooseArticleViewModel built from two DAOs and a PlaceHelper.
 * One constructor creates these from the application, and the other accepts ready-made instances.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class ChooseArticleViewModelFactory implements ViewModelProvider.Factory {

    private final BtLaDAO btLaDAO;
    private final KklagerDAO kklagerDAO;
    private final PlaceHelper placeHelper;

    /**
     * The same three instances are passed to every view model this factory creates.
     */
    public ChooseArticleViewModelFactory(GalnenorApp app) {
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        placeHelper = new PlaceHelper(app);
    }

    public ChooseArticleViewModelFactory(BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PlaceHelper placeHelper) {
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Accepts ChooseArticleViewModel or any of its supertypes, with an unchecked cast; any
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(ChooseArticleViewModel.class)) {
            return (T) new ChooseArticleViewModel(btLaDAO, kklagerDAO, placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
