/*
 * Gives a ViewModelProvider a new ChooseAbholerViewModel, which takes no constructor arguments;
 * the model is configured later through init.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_abholer;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

public class ChooseAbholerViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Also accepts supertypes such as ViewModel.class; any other class throws
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(ChooseAbholerViewModel.class)) {
            return (T) new ChooseAbholerViewModel();
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
