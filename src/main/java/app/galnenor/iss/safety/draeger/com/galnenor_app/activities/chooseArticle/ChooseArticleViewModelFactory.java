/*
 * Supplies ChooseArticleViewModel with its three data helpers, built from the application object
 * or passed in, so that ViewModelProvider can create it despite its constructor arguments.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseArticle;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class ChooseArticleViewModelFactory implements ViewModelProvider.Factory {
    private final PlaceHelper placeHelper;
    private final KklagerDAO kklagerDAO;
    private final BtLaDAO btLaDAO;

    public ChooseArticleViewModelFactory(GalnenorApp app) {
        btLaDAO = new BtLaDAO(app);
        kklagerDAO = new KklagerDAO(app);
        placeHelper = new PlaceHelper(app);
    }

    /**
     * Lets callers supply their own helpers instead of building them from the app.
     */
    public ChooseArticleViewModelFactory(BtLaDAO btLaDAO, KklagerDAO kklagerDAO, PlaceHelper placeHelper) {
        this.btLaDAO = btLaDAO;
        this.kklagerDAO = kklagerDAO;
        this.placeHelper = placeHelper;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom accepts ChooseArticleViewModel or any of its supertypes, and every
        // other class is rejected. The cast to T is unchecked.
        if (modelClass.isAssignableFrom(ChooseArticleViewModel.class)) {
            return (T) new ChooseArticleViewModel(btLaDAO,kklagerDAO,placeHelper);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
