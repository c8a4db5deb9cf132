/*
 * Builds CreatePlaceViewModel instances for the lifecycle ViewModelProvider, giving each one the
 * app, a place helper and seven place data-access objects. One constructor creates all of these
 * from the app, while the other takes them ready-made so a caller can supply its own. The factory
 * keeps these objects, and create passes the same references to every model it builds, so models
 * from one factory share them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.createPlace;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

/**
 * The factory for the ViewModel used to create places.
 */
public class CreatePlaceViewModelFactory implements ViewModelProvider.Factory {

    private final GalnenorApp app;
    private Place1DAO place1DAO;
    private Place2DAO place2DAO;
    private Place3DAO place3DAO;
    private Place4DAO place4DAO;
    private Place5DAO place5DAO;
    private Place6DAO place6DAO;
    private Place7DAO place7DAO;
    private PlaceHelper placeHelper;

    /**
     * The helper and each data-access object are built here from the same app instance.
     */
    public CreatePlaceViewModelFactory(GalnenorApp app)
    {
        this.app = app;
        this.place1DAO = new Place1DAO(app);
        this.place2DAO = new Place2DAO(app);
        this.place3DAO = new Place3DAO(app);
        this.place4DAO = new Place4DAO(app);
        this.place5DAO = new Place5DAO(app);
        this.place6DAO = new Place6DAO(app);
        this.place7DAO = new Place7DAO(app);
        this.placeHelper = new PlaceHelper(app);
    }

    /**
     * Stores the given objects as they are, with no null checks, so a null argument reaches the
     * created model unchanged.
     */
    public CreatePlaceViewModelFactory(GalnenorApp app, PlaceHelper placeHelper, Place1DAO place1DAO,
                                       Place2DAO place2DAO, Place3DAO place3DAO, Place4DAO place4DAO,
                                       Place5DAO place5DAO, Place6DAO place6DAO, Place7DAO place7DAO)
    {
        this.app = app;
        this.placeHelper = placeHelper;
        this.place1DAO = place1DAO;
        this.place2DAO = place2DAO;
        this.place3DAO = place3DAO;
        this.place4DAO = place4DAO;
        this.place5DAO = place5DAO;
        this.place6DAO = place6DAO;
        this.place7DAO = place7DAO;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // This passes when the requested class is CreatePlaceViewModel or one of its supertypes,
        // such as ViewModel itself. A subclass of CreatePlaceViewModel fails the test and reaches
        // the exception below.
        if(modelClass.isAssignableFrom(CreatePlaceViewModel.class))
        {
            // The unchecked cast holds because the test above limits T to CreatePlaceViewModel or
            // a supertype of it.
            return (T) new CreatePlaceViewModel(app, placeHelper, place1DAO, place2DAO, place3DAO, place4DAO, place5DAO, place6DAO, place7DAO);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
