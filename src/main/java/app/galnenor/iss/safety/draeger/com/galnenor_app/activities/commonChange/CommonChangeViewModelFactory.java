/*
 * Supplies a ViewModelProvider with a CommonChangeViewModel built from the app and a PlaceHelper.
 * The helper is either created here from the app or passed in.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.commonChange;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class CommonChangeViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    public CommonChangeViewModelFactory(final GalnenorApp app) {
        this.app = app;
        this.placeHelper = new PlaceHelper(app);
    }

    public CommonChangeViewModelFactory(final GalnenorApp app, final PlaceHelper placeHelper) {
        this.app = app;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom lets through a request for CommonChangeViewModel or one of its
        // supertypes; any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(CommonChangeViewModel.class)) {
            return (T) new CommonChangeViewModel(app, placeHelper);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
