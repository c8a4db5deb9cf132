/*
 * Supplies ChangePasswordViewModel instances to a ViewModelProvider, each sharing the application
 * and the factory's single PersonDAO.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.change_password;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;

public class ChangePasswordViewModelFactory implements ViewModelProvider.Factory {
    private final GalnenorApp app;
    private final PersonDAO personDAO;

    /**
     * Creates a PersonDAO from the application; the two-argument constructor accepts one instead.
     */
    public ChangePasswordViewModelFactory(GalnenorApp app) {
        this.app = app;
        personDAO=new PersonDAO(app);
    }
    public ChangePasswordViewModelFactory(GalnenorApp app, PersonDAO personDAO) {
        this.app = app;
        this.personDAO=personDAO;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Passes for ChangePasswordViewModel or any supertype of it, such as ViewModel.class;
        // every other class gets an IllegalArgumentException.
        if (modelClass.isAssignableFrom(ChangePasswordViewModel.class)) {
            return (T) new ChangePasswordViewModel(app,personDAO);
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
