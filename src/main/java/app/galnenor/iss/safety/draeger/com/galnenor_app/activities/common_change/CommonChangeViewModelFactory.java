/*
 * Creates CommonChangeViewModel instances for ViewModelProvider and supplies the application and a
 * PlaceHelper, which is either built from the application or passed in.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

public class CommonChangeViewModelFactory implements ViewModelProvider.Factory {
    private final GalnenorApp app;
    private final PlaceHelper placeHelper;

    public CommonChangeViewModelFactory(GalnenorApp application) {
        app = application;
        // Every view model this factory creates shares this one PlaceHelper.
        placeHelper = new PlaceHelper(application);
    }

    public CommonChangeViewModelFactory(GalnenorApp application, PlaceHelper ph) {
        app = application;
        placeHelper = ph;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts a superclass such as ViewModel itself; any other class is
        // rejected with an exception.
        if (modelClass.isAssignableFrom(CommonChangeViewModel.class)) {
            return (T) new CommonChangeViewModel(app, placeHelper);
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
