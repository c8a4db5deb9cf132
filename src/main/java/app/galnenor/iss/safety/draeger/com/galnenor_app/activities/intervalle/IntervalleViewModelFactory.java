/*
 * Creates IntervalleViewModel instances for ViewModelProvider, passing it the app, a PrsWartDAO
 * and a PlaceHelper. The one-argument constructor builds both helpers from the app, while the
 * three-argument constructor takes them ready-made.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.intervalle;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class IntervalleViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final PrsWartDAO prsWartDao;
    private final PlaceHelper placeHelper;

    public IntervalleViewModelFactory(final GalnenorApp app){
        this.app = app;
        this.prsWartDao = new PrsWartDAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    public IntervalleViewModelFactory(final GalnenorApp app, final PrsWartDAO prsWartDao, final PlaceHelper placeHelper) {
        this.app = app;
        this.prsWartDao = prsWartDao;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(final Class<T> modelClass) {
        // Any requested class not assignable from IntervalleViewModel is rejected with
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(IntervalleViewModel.class)) {
            //noinspection unchecked
            return (T) new IntervalleViewModel(this.app, this.prsWartDao, this.placeHelper);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
