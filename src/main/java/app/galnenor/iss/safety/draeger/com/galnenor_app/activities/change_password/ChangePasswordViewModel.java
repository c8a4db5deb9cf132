/*
 * Validates a new password against the system password rules and, when it passes, stores a
 * bcrypt-based hash on the person taken from the launching intent. init must run first, since it
 * supplies the context for error strings, the person and the required flag. Failures are reported
 * as localized messages through the error LiveData. Success updates the person and the system info
 * through their DAOs and sets passwordSaved to true.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.change_password;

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
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;

import at.favre.lib.crypto.bcrypt.BCrypt;

public class ChangePasswordViewModel extends ViewModel {
    private final GalnenorApp app;
    private final PersonDAO personDAO;
    private Person person;
    private boolean required;

    private Context baseContext;

    private final MutableLiveData<String> error=new MutableLiveData<>();
    private final MutableLiveData<Boolean> passwordSaved=new MutableLiveData<>();

    public ChangePasswordViewModel(GalnenorApp app, PersonDAO personDAO) {
        this.app=app;
        this.personDAO=personDAO;
    }

    public void init(Intent intent, Context baseContext){
        this.baseContext=baseContext;

        person = IntentCompatEx.getSerializableExtra(intent, "person", Person.class);
        required=intent.getBooleanExtra("required",false);
    }

    /**
     * Checks run in order and stop at the first failure: empty, contains a space, differs from the
     * confirmation, then the configured rules; only a password that clears all four is saved.
     */
    public void trySavePassword(String newPass, String confirmPass) {

        if(newPass.isEmpty()){
            error.postValue(baseContext.getString(R.string.password_cannot_be_empty));
        }
        else if(newPass.contains(" ")){
            error.postValue(baseContext.getString(R.string.passwords_cannot_have_space));
        }
        else if(!newPass.equals(confirmPass)){
            error.postValue(baseContext.getString(R.string.passwords_not_match));
        }
        else{
            if (!checkPasswordRequirements(newPass)) {
                error.postValue(baseContext.getString(R.string.pass_req_fail));
            }
            else {
                savePassword(newPass);
            }
        }
    }

    private boolean checkPasswordRequirements(String password) {
        if (password == null || password.isEmpty()) {
            // Empty input counts as passing here; trySavePassword has already rejected it before
            // this is reached.
            return true;
        }
        // Negative configured values are clamped to 0, which switches that rule off.
        int minLength = Math.max(0,app.getSystemInfo().getPassRuleMinLength());
        int upperLowerCase = Math.max(0,app.getSystemInfo().getPassRuleUpperLowerCase());
        int numbers = Math.max(0,app.getSystemInfo().getPassRuleNumbers());
        int specialChars = Math.max(0,app.getSystemInfo().getPassRuleSpecialChars());

        if (password.length()<minLength){
            return false;
        }

        int foundUpperCase=0;
        int foundLowerCase=0;
        int foundNumber=0;
        int foundSpecialChar=0;

        for(int i=0;i<password.length();i++){
            char nextChar=password.charAt(i);
            // Each character falls into exactly one class; anything not upper case, lower case or
            // a digit, such as punctuation, counts as special.
            if(Character.isUpperCase(nextChar)){
                foundUpperCase++;
            }
            else if(Character.isLowerCase(nextChar)){
                foundLowerCase++;
            }
            else if(Character.isDigit(nextChar)){
                foundNumber++;
            }
            else{
                foundSpecialChar++;
            }
        }

        // The upper/lower rule needs that many of each case. Example with rules 8, 1, 1, 0:
        // "abcdefg1" fails with no upper case, while "Abcdefg1" passes with 1 upper, 6 lower and 1
        // digit.
        return (upperLowerCase<=0 || (foundUpperCase>=upperLowerCase && foundLowerCase>=upperLowerCase)) &&
                (foundNumber>=numbers) &&
                (foundSpecialChar>=specialChars);
    }

    private void savePassword(String password) {
        String hashedPassword=hashPassword(password);
        // With no person from the intent nothing is stored and neither LiveData changes, so the
        // screen stays open with no message.
        if(person!=null){
            person.setPassword(hashedPassword);
            person.setEncryption(3);
            person.setLastPwChange(DateUtils.getTodayDateString());
            personDAO.update(person);
            // Keeps the logged-in user's stored password in step with the new hash, then persists
            // the system info.
            app.getSystemInfo().setLoggedUserPassword(person.getPassword());
            app.getSystemInfoDAO().update(app.getSystemInfo());
            // setValue, unlike postValue, must run on the main thread; this is reached from the
            // save button's click handler.
            passwordSaved.setValue(true);
        }
    }

    private String hashPassword(String password) {
        String hashed = null;
        if(password != null) {
            BCrypt.Hasher hasher = BCrypt.withDefaults();
            // Cost factor 10 means 2^10 bcrypt rounds; the bytes of the resulting bcrypt string
            // then go through byteArrayToHexString, and that result is what gets stored.
            String hashedText = hasher.hashToString(10, password.toCharArray());
            hashed=StringConverter.byteArrayToHexString(hashedText.getBytes());
        }
        return hashed;
    }

    public LiveData<String> getError(){
        return error;
    }
    public MutableLiveData<Boolean> getPasswordSaved(){
        return passwordSaved;
    }
    public boolean isRequired(){
        return required;
    }
}
