/*
 * Screen for entering and confirming a new password, which hands both fields to
 * ChangePasswordViewModel and reacts to what the model reports. Being a plain Activity, it keeps
 * its own LifecycleRegistry and ViewModelStore so LiveData observers and the ViewModelProvider can
 * work. onCreate must set up the lifecycle, then the model, then the observers and the save
 * button, in that order. An error string from the model shows a custom toast and plays a fail
 * tone, and a true saved flag closes the screen. When the model says the change is required, going
 * back logs the user out and returns to login.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.change_password;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.arch.lifecycle.ViewModelStoreOwner;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogoutEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

public class ChangePasswordActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner {
    private LifecycleRegistry lifecycleRegistry;
    /**
     * Created with the activity object, so the view model kept in it lives only as long as this
     * instance.
     */
    private final ViewModelStore viewModelStore=new ViewModelStore();

    private ChangePasswordViewModel viewModel;
    private GalnenorApp app;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        app=(GalnenorApp) getApplication();

        newPasswordEdit=findViewById(R.id.new_password_edit);
        confirmPasswordEdit=findViewById(R.id.confirm_password_edit);

        // The lifecycle must exist before setupObservers calls observe with this as owner, and the
        // model must exist before the observers read its LiveData.
        initLifeCycle();
        initViewModel();
        setupObservers();
        initSave();
    }

    private void initLifeCycle() {
        lifecycleRegistry =new LifecycleRegistry(this);
        // Marking STARTED makes observers registered afterwards active, so LiveData values are
        // delivered right away instead of waiting for onResume.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    private void initViewModel() {
        viewModel =new ViewModelProvider(viewModelStore,new ChangePasswordViewModelFactory(app))
                .get(ChangePasswordViewModel.class);
        // The model keeps getBaseContext to look up its error strings.
        viewModel.init(getIntent(),getBaseContext());
    }

    private void setupObservers() {
        viewModel.getError().observe(this,s->{
            if(s!=null){
                displayError(s);
            }
        });
        viewModel.getPasswordSaved().observe(this,isSaved->{
            if(Boolean.TRUE.equals(isSaved)){
                finish();
            }
        });
    }

    private void initSave() {
        Button saveButton=findViewById(R.id.save_password_button);

        // Sends the raw field text; all validation and every error message come from the model.
        saveButton.setOnClickListener(g->{
            String newPass=newPasswordEdit.getText().toString();
            String confirmPass=confirmPasswordEdit.getText().toString();

            viewModel.trySavePassword(newPass,confirmPass);
        });
    }

    private void displayError(String error) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout,null);

        TextView textView=layout.findViewById(R.id.text);
        textView.setText(error);

        Toast toast=new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        // Shown near the top, 14 pixels below the edge, centred horizontally.
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,0,14);
        toast.show();

        Player.play(Tones.FAIL,this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // When the change was demanded by the intent's required flag, leaving by back logs out and
        // opens the login screen instead of returning to the previous one.
        if(viewModel.isRequired()){
            app.processEvent(new LogoutEvent(this));
            startActivity(new Intent(this, LogInActivity.class));
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
