/*
 * Creates ChooseAbholerViewModel for ViewModelProvider without arguments; the view model gets its
 * data later through init.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.chooseAbholer;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.NonNull;

public class ChooseAbholerViewModelFactory implements ViewModelProvider.Factory {

    public ChooseAbholerViewModelFactory()
    {

    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Accepts any class that ChooseAbholerViewModel can be assigned to and throws
        // IllegalArgumentException for any other.
        if (modelClass.isAssignableFrom(ChooseAbholerViewModel.class)) {
            return (T) new ChooseAbholerViewModel();
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
