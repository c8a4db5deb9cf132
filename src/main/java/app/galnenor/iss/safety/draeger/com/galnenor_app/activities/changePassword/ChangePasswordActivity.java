/*
 * Screen for setting a new password, built on a plain Activity that acts as its own lifecycle
 * owner and view-model store so it can host ChangePasswordViewModel and observe its LiveData.
 * onCreate finds the two password fields, builds the view model from the launching intent,
 * subscribes to its error and saved events, and then wires the save button. A click passes both
 * raw field texts to the view model. A validation error comes back as a toast with a failure tone,
 * and a successful save closes the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.changePassword;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogoutEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

public class ChangePasswordActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {

    private ChangePasswordViewModel viewModel;
    private LifecycleRegistry lifecycleRegistry;
    /**
     * The store belongs to this activity object, so a recreated activity gets a fresh view model
     * that reads its intent again.
     */
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private GalnenorApp app;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        app = (GalnenorApp) this.getApplication();
        newPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password_edit);
        // Order matters: the registry must exist before observe calls getLifecycle, the view model
        // needs app, and the observers need the view model.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initSave();
    }

    private void initLifeCycle()
    {
        lifecycleRegistry = new LifecycleRegistry(this);
        // Both states are marked here because LiveData delivers only to observers whose owner is
        // at least STARTED. Without STARTED, the error and saved observers would never fire.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        ViewModelProvider.Factory factory = new ChangePasswordViewModelFactory(app);
        viewModel = new ViewModelProvider(viewModelStore, factory).get(ChangePasswordViewModel.class);
        Intent intent = this.getIntent();
        // The view model keeps the base context only to look up its error message strings.
        viewModel.init(intent, this.getBaseContext());
    }

    private void setupObservers() {
        viewModel.getError().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String error) {
                if(error != null) {
                    displayError(error);
                }
            }
        });

        viewModel.getPasswordSaved().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean passwordSaved) {
                // Boolean.TRUE.equals also handles a null value, which leaves the screen open.
                if(Boolean.TRUE.equals(passwordSaved))
                {
                    ChangePasswordActivity.this.finish();
                }
            }
        });
    }

    private void initSave() {
        Button savePasswordButton = (Button) this.findViewById(R.id.save_password_button);
        savePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                // No checks happen here. The empty, space and mismatch rules all live in
                // trySavePassword.
                viewModel.trySavePassword(newPassword, confirmPassword);
            }
        });
    }

    private void displayError(String message) {
        Toaster.show(this, message);
        Player.play(Tones.FAIL, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow goes through onBackPressed, so it follows the same
        // required-change rule as the back key.
        if(item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A required change cannot be skipped: backing out ends the session through a LogoutEvent
        // and starts LogInActivity instead of returning to the previous screen.
        if(viewModel.isRequired())
        {
            app.processEvent(new LogoutEvent(this));
            startActivity(new Intent(this, LogInActivity.class));
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the hand-driven registry in step with the real lifecycle once the activity is in
        // the foreground.
        lifecycleRegistry.markState(Lifecycle.State.RESUMED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
