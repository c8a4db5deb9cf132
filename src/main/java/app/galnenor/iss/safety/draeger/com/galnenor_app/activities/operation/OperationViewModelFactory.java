/*
 * Builds OperationViewModel instances for the Android ViewModelProvider. It hands each one the
 * application and the DAOs held here, which are either created from the application or passed in.
 * The same DAO instances are shared by every ViewModel this factory creates.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EaDbDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;

public class OperationViewModelFactory implements ViewModelProvider.Factory {
    private final GalnenorApp app;
    private final EaDbDAO eaDbDAO;
    private final MenuOptionDAO menuOptionDAO;

    public OperationViewModelFactory(GalnenorApp application) {
        this.app = application;
        this.eaDbDAO = new EaDbDAO(application);
        this.menuOptionDAO = new MenuOptionDAO(application);
    }

    /**
     * Konstruktor mit Dependency Injection
     */
    public OperationViewModelFactory(GalnenorApp application, EaDbDAO eaDbDAO, MenuOptionDAO menuOptionDAO) {
        this.app = application;
        this.eaDbDAO = eaDbDAO;
        this.menuOptionDAO = menuOptionDAO;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // Only OperationViewModel or a supertype of it is accepted. The cast is unchecked, and any
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(OperationViewModel.class)) {
            return (T) new OperationViewModel(app, eaDbDAO, menuOptionDAO);
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
