/*
 * Supplies ViewModelProvider with CreatePlaceViewModel instances that share this factory's app and
 * PlaceHelper. The one-argument constructor builds a PlaceHelper from the app; the other uses the
 * one it is given.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.create_place;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class CreatePlaceViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    public CreatePlaceViewModelFactory(GalnenorApp app) {
        this.app = app;
        placeHelper = new PlaceHelper(app);
    }

    public CreatePlaceViewModelFactory(GalnenorApp app, PlaceHelper placeHelper) {
        this.app = app;
        this.placeHelper = placeHelper;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom accepts CreatePlaceViewModel or any of its supertypes, such as
        // ViewModel itself; any other class is rejected.
        if (!modelClass.isAssignableFrom(CreatePlaceViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
        return (T) new CreatePlaceViewModel(app, placeHelper);
    }
}
