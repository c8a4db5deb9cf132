/*
 * Validates a new password and stores it for the person passed in the launching intent. The
 * activity must call init before trySavePassword, because saving reads baseContext and person.
 * Failures go out through the error LiveData as localized messages. A successful save
 * bcrypt-hashes the password, writes it to the person record and to the app's system info, then
 * sets passwordSaved to true.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.changePassword;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.content.Intent;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

import at.favre.lib.crypto.bcrypt.BCrypt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordViewModel extends ViewModel {

    private final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordViewModel.class);
    private final MutableLiveData<String> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> passwordSaved = new MutableLiveData<>();
    private final GalnenorApp app;
    private final PersonDAO personDAO;
    private Context baseContext;
    private Person person;
    /**
     * Comes from the "required" extra and is false when that extra is absent. The activity reads
     * it to decide what back does.
     */
    private boolean required;

    public ChangePasswordViewModel(GalnenorApp app, PersonDAO personDAO)
    {
        this.app = app;
        this.personDAO = personDAO;
    }

    public void init(Intent intent, Context baseContext) {
        this.baseContext = baseContext;
        person = (Person) intent.getSerializableExtra("person");
        required = intent.getBooleanExtra("required", false);
    }

    public void trySavePassword(String newPassword, String confirmPassword) {
        // Checks run in this order and only the first failure is reported. For "a b" with
        // confirmation "x", the space message is posted, not the mismatch. Only the space
        // character itself is rejected.
        if(newPassword.isEmpty())
        {
            error.postValue(baseContext.getString(R.string.password_cannot_be_empty));
        }
        else if(newPassword.contains(" "))
        {
            error.postValue(baseContext.getString(R.string.passwords_cannot_have_space));
        }
        else if(!newPassword.equals(confirmPassword))
        {
            error.postValue(baseContext.getString(R.string.passwords_not_match));
        }
        else
        {
            savePassword(newPassword);
        }
    }

    private void savePassword(String newPassword) {
        // Each call hashes with a fresh random salt, so the same password gives a different stored
        // value every time.
        String generatedPwd = hashPassword(newPassword);
        // Without a person, the hash is dropped and neither LiveData changes, so the screen stays
        // open and shows no message.
        if(person != null)
        {
            person.setPassword(generatedPwd);
            person.setEncryption(Person.BCRYPT_ENCRYPTION);
            person.setLastPwChange(DateUtils.getTodayDateString());
            personDAO.update(person);
            // The system info gets the same hex hash as the person record and is persisted right
            // after it.
            app.getSystemInfo().setLoggedUserPassword(person.getPassword());
            app.getSystemInfoDAO().update(app.getSystemInfo());
            // setValue delivers synchronously on the calling thread, unlike the postValue used for
            // errors. The observer then finishes the activity.
            passwordSaved.setValue(true);
        }
    }

    String hashPassword(String password) {
        // bcrypt with cost factor 10, stored hex-encoded as the login reads encryption 3
        String hash = BCrypt.withDefaults().hashToString(10, password.toCharArray());
        // A bcrypt string is 60 characters, so the stored hex text is 120 characters long.
        // getBytes uses the platform default charset.
        return StringConverter.byteArrayToHexString(hash.getBytes());
    }

    public LiveData<String> getError() {
        return error;
    }

    public MutableLiveData<Boolean> getPasswordSaved() {
        return passwordSaved;
    }

    public boolean isRequired() {
        return required;
    }
}
