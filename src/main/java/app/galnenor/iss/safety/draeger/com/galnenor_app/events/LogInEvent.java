/*
 * Checks login credentials, either typed into the login screen or remembered from an earlier
 * session. It tries the user table first and, when no user matches, falls back to persons looked
 * up by full name. processEvent reads the form and calls login. login verifies the password
 * against the stored MD5 hex, or BCrypt when the record's encryption is 3, then applies the
 * password-age and composition rules held in SystemInfo. On success it writes the identity into
 * that SystemInfo, persists it, sets the app's logged-in flag and starts the next screen; on
 * failure it usually shows a toast and returns null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonMangelsActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.LoggedUserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.StringConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInEvent extends AbstractEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogInEvent.class);

    /**
     * Set only by the two-argument constructor and false otherwise; when false and remember-me is
     * stored, processEvent ignores the form and logs in with the saved credentials.
     */
    private boolean manualLogin;

    /**
     * Read once at construction; the password rules and remember-me state come from this object,
     * and successful logins write into it before it is saved through the app's SystemInfo DAO.
     */
    private final SystemInfo systemInfo;

    public LogInEvent(Activity activity) {
        super(activity);
        this.systemInfo =
                ((GalnenorApp) activity.getApplication()).getSystemInfo();
    }

    public LogInEvent(Activity activity, boolean manualLogin) {
        this(activity);
        this.manualLogin = manualLogin;
    }

    @Override
    public void processEvent() {
        LogInActivity logInActivity = (LogInActivity) activity;

        String username = logInActivity.getUsernameAutoComplete().getText().toString().trim();
        // The typed text is upper-cased before MD5 hashing, so on the old-style path "abc" and
        // "ABC" give the same hex string; the BCrypt path gets the raw text instead and stays
        // case-sensitive.
        String password = generateMD5Password(logInActivity.getPassword().getText().toString());
        boolean remember = logInActivity.getRemember().isChecked();

        // Remembered login passes the saved password with a null raw password. Verification then
        // compares saved value to stored value, and the composition rules pass because the raw
        // text is null.
        if (systemInfo.getRememberMe() != 0 && !manualLogin) {
            login(systemInfo.getLoggedUserUsername(),
                    systemInfo.getLoggedUserPassword(),
                    null, true, true, false);
        } else {
            // prüfe benutzerdaten
            User user = login(username, password, logInActivity.getPassword().getText().toString(), remember, true, false);
            // Failed logins return null and skip recording the name; only a returned User with a
            // non-null name is saved as the last logged-in name.
            if (user != null && user.getName() != null) {
                // sichere den zuletzt eingeloggten User
                LoggedUserDAO loggedUserDAO = new LoggedUserDAO((GalnenorApp) activity.getApplication());
                loggedUserDAO.insertNonExistingUserName(user.getName());
            }
        }

    }

    /**
     * password is the MD5 hex of the upper-cased input, and passwordRaw is the typed text or null
     * for a remembered login. dontCheckIt skips the password, age and composition checks.
     * showErrors gates only the wrong-password toast; age and rule failures always toast. Returns
     * the matched User, a blank User for a person login, or null.
     */
    public User login(String username, String password, String passwordRaw, boolean rememberMe, boolean showErrors, boolean dontCheckIt) {
        GalnenorApp app = (GalnenorApp) activity.getApplication();

        UserDAO userDAO = new UserDAO(app);
        List<User> userList = userDAO.findAll();

        // Matching is case-insensitive against both name and Kuerzel; when nothing matches, the
        // person table is tried instead.
        User user = findUser(username, userList);
        if (user != null) {
            // benutzername gefunden, prüfe passwort
            if (!dontCheckIt && !verifyPassword(password, passwordRaw, user)) {
                if (showErrors) {
                    showLoginFailed();
                }
                return null;
            }

            // prüfe das alter des passworts
            if (!checkPasswordAge(user.getLastPwChange()) && !dontCheckIt) {
                showPasswordAgeNotValidFailToast();
                return null;
            }

            if(!checkPasswordRequirements(passwordRaw)  && !dontCheckIt) {
                showRequirementsFailToast();
                return null;
            }

            // ok, hinterlege daten
            setUpSystemInfo(user, rememberMe);
            // weiterleitung
            GalnenorApp.redirectToMainActivity(activity);
            // The SystemInfo is already saved by this point, so the redirected screen sees the new
            // login; the in-memory logged-in flag is set last.
            app.recreateMainActivity();
            // setze eingeloggt status
            app.setLoggedIn(true);

            return user;
        } else {
            return tryLoginByPerson(username, password, passwordRaw, rememberMe, showErrors);
        }
    }

    /**
     * Walks the list in order and checks each user's name, then its Kuerzel, before moving on, so
     * the first user matching either wins. A null name or Kuerzel simply fails equalsIgnoreCase.
     */
    private User findUser(String username, List<User> userList) {
        User user = null;
        for (User tmpUser : userList) {
            if (username.equalsIgnoreCase(tmpUser.getName())) {
                user = tmpUser;
                break;
            } else if (username.equalsIgnoreCase(tmpUser.getKuerzel())) {
                user = tmpUser;
                break;
            }
        }
        return user;
    }

    /**
     * Null or empty input passes, which is what lets remembered logins through. Negative settings
     * are clamped to 0, and each character lands in exactly one class, with anything not upper,
     * lower or digit (spaces too) counted as special. Example with min length 8, upper/lower 1,
     * numbers 1, special 0: "Passw0rd" has 1 upper, 6 lower and 1 digit and passes, while
     * "password1" fails for lack of an upper-case letter.
     */
    private boolean checkPasswordRequirements(String passwordRaw) {
        if (passwordRaw == null || passwordRaw.isEmpty()) {
            return true;
        }

        int minLength = Math.max(0, systemInfo.getPassRuleMinLength());
        int upperLower = Math.max(0, systemInfo.getPassRuleUpperLowerCase());
        int numbers = Math.max(0, systemInfo.getPassRuleNumbers());
        int specialChars = Math.max(0, systemInfo.getPassRuleSpecialChars());
        int upper = 0;
        int lower = 0;
        int numberchars = 0;
        int specialchars = 0;

        if(passwordRaw.length() < minLength) {
            return false;
        }

        for(int i = 0; i < passwordRaw.length(); i++) {
            char c = passwordRaw.charAt(i);
            if(Character.isUpperCase(c)) {
                upper++;
            } else if(Character.isLowerCase(c)) {
                lower++;
            } else if(Character.isDigit(c)) {
                numberchars++;
            } else {
                specialchars++;
            }
        }

        // A setting of n requires at least n upper-case and at least n lower-case letters, not n
        // in total.
        if(upperLower > 0) {
            if(upper < upperLower || lower < upperLower) {
                return false;
            }
        }
        if(numberchars < numbers) {
            return false;
        } else if(specialchars < specialChars) {
            return false;
        }

        return true;
    }

    /**
     * Inflates the shared custom toast layout so the message shows long at the top centre, 14 px
     * down; same layout as the password-age toast.
     */
    private void showRequirementsFailToast() {
        String msg = this.activity.getString(R.string.pass_req_fail);
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout,
                null);
        TextView txtView = layout.findViewById(R.id.text);
        txtView.setText(msg);
        Toast toast = new Toast(this.activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 14);
        toast.show();
    }

    /**
     * Uses the old-style comparison of MD5 hex strings when there is no raw text or the record is
     * not marked encryption 3. Otherwise the stored hex is decoded back into the BCrypt string and
     * checked against the raw text.
     */
    private boolean verifyPassword(String password, String passwordRaw, User user) {

        if (passwordRaw == null || user.getEncryption() == null || user.getEncryption() != 3) {
            // check old style
            return password.equals(user.getPassword());
        }

        // hash is stored hex-encoded
        String hash = new String(StringConverter.hexStringToByteArray(user.getPassword()));

        // check new style
        BCrypt.Result result = BCrypt.verifyer().verify(passwordRaw.toCharArray(), hash);
        return result.verified;
    }

    /**
     * Returns an empty string if MD5 is unavailable; the bytes come from the platform default
     * charset.
     */
    private String generateMD5Password(String password) {
        String md5Password = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            byte[] messageDigest = m.digest(password.toUpperCase().getBytes());
            md5Password = StringConverter.byteArrayToHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.debug("bad algorithm - {}", e.getMessage());
        }
        return md5Password;
    }

    /**
     * Looks the person up by full name and accepts any of the three stored formats. On success it
     * migrates old hashes, saves the session and opens the person screen, returning a blank User
     * as the success marker.
     */
    private User tryLoginByPerson(String usernameInput, String passwordInput, String passwordInputRaw, boolean rememberMe, boolean showErrors) {
        PersonDAO personDAO = new PersonDAO((GalnenorApp) activity.getApplication());
        Person person = personDAO.findByFullName(usernameInput);
        String base64PasswordInput = "";

        // On a remembered login there is no raw text, so the Base64 form stays empty and only the
        // MD5 hex or stored-value comparison can match.
        if (passwordInputRaw != null) {
            base64PasswordInput = generateMD5PersonPassword(passwordInputRaw);
        }

        if (personHasName(person)) {

            // Age is computed up front but only acted on after the password matched.
            boolean passwordAge = checkPasswordAge(person.getLastPwChange());

            if (verifyPersonPassword(passwordInput, base64PasswordInput, passwordInputRaw, person)) {

                if (!passwordAge) {
                    showPasswordAgeNotValidFailToast();
                    return null;
                }

                if (!checkPasswordRequirements(passwordInputRaw)) {
                    showRequirementsFailToast();
                    return null;
                }

                // Migrating before loginPerson means setUpSystemInfo saves the new hex-encoded
                // BCrypt string as the remembered password, which is what the record now holds.
                migratePersonToBCrypt(personDAO, person, passwordInputRaw);
                loginPerson(person, rememberMe);
                return new User();
            }

        } else if (personDoesNotHaveName(person)) {
            // A person found without a Vorname gets the sync message instead of the generic login
            // error, whatever showErrors is.
            Toaster.show(activity, activity.getString(R.string.person_synch_off));
            return null;
        }
        // Reached when no person was found or the password did not match.
        if (showErrors) {
            showLoginFailed();
        }
        return null;
    }

    private boolean personHasName(Person person) {
        return person != null && person.getVorname() != null;
    }

    private boolean personDoesNotHaveName(Person person) {
        return person != null && person.getVorname() == null;
    }

    /**
     * Rehashes only when the raw text is present and the record is not yet encryption 3. The
     * BCrypt string is stored hex-encoded, the format verifyPersonPassword decodes.
     */
    private void migratePersonToBCrypt(PersonDAO personDAO, Person person, String passwordRaw) {
        if (passwordRaw == null || passwordRaw.isEmpty()) {
            return;
        } else if (person.getEncryption() != null && person.getEncryption() == 3) {
            return;
        }

        // cost factor 10
        String hash = BCrypt.withDefaults().hashToString(10, passwordRaw.toCharArray());
        // store hash hex-encoded
        byte[] blob = hash.getBytes();

        person.setPassword(StringConverter.byteArrayToHexString(blob));
        person.setEncryption(3);

        personDAO.update(person);
    }

    /**
     * On the old path both the MD5 hex form and the Base64 MD5 form are accepted, so either stored
     * format logs in.
     */
    private boolean verifyPersonPassword(String passwordInput, String base64PasswordInput, String passwordInputRaw, Person person) {
        if (passwordInputRaw == null || person.getEncryption() == null || person.getEncryption() != 3) {
            // check old and middle style
            return passwordInput.equals(person.getPassword()) || base64PasswordInput.equals(person.getPassword());
        }

        // hash is stored hex-encoded
        String hash = new String(StringConverter.hexStringToByteArray(person.getPassword()));

        // check new style
        BCrypt.Result result = BCrypt.verifyer().verify(passwordInputRaw.toCharArray(), hash);
        return result.verified;
    }

    /**
     * Android's Base64.DEFAULT appends a newline, which trim removes so the result can be compared
     * to stored values; returns an empty string if MD5 is unavailable.
     */
    private String generateMD5PersonPassword(String passwordInput) {
        String md5PersonPassword = "";
        try {
            md5PersonPassword =
                    Base64.encodeToString(
                            MessageDigest.getInstance("MD5").digest(
                                    passwordInput.toUpperCase().getBytes()),
                            Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException e) {
            LOGGER.debug("bad algorithm - {}", e.getMessage());
        }
        return md5PersonPassword;
    }

    /**
     * Person logins skip the main activity and open the person screen with the Person passed as an
     * extra.
     */
    private void loginPerson(Person person, boolean rememberMe) {
        GalnenorApp app = (GalnenorApp) activity.getApplication();

        setUpSystemInfo(person, rememberMe);
        app.setLoggedIn(true);

        redirectToPersonMangelsActivity(person);
    }

    /**
     * Unlike the user variant, marks the session as a person login and stores the full name as
     * username, so a remembered login finds no user and falls through to the person lookup.
     */
    private void setUpSystemInfo(Person person, boolean rememberMe) {
        systemInfo.setLoggedUserId(person.getLfdNr());
        systemInfo.setPersonLoggedIn(true);
        systemInfo.setLoggedUserUsername(person.getFullName());
        systemInfo.setLoggedUserPassword(person.getPassword());
        systemInfo.setRememberMe(rememberMe ? 1 : 0);

        GalnenorApp app = (GalnenorApp) activity.getApplication();
        app.getSystemInfoDAO().update(systemInfo);
    }

    private void redirectToPersonMangelsActivity(Person person) {
        Intent i = new Intent(activity, PersonMangelsActivity.class);
        i.putExtra("person", person);
        activity.startActivity(i);
    }

    private void showLoginFailed() {
        Toaster.show(activity, activity.getString(R.string.login_error));
    }

    private void setUpSystemInfo(User user, boolean rememberMe) {
        systemInfo.setLoggedUserId(user.getPkUser());
        systemInfo.setLoggedUserUsername(user.getName());
        // Stores the hash, not the typed text; the remembered-login branch later compares this
        // value with the stored record.
        systemInfo.setLoggedUserPassword(user.getPassword());
        systemInfo.setLoggedUserPvLfdNr(user.getPvLfdNr());
        systemInfo.setRememberMe(rememberMe ? 1 : 0);

        GalnenorApp app = (GalnenorApp) activity.getApplication();
        app.getSystemInfoDAO().update(systemInfo);
    }

    /**
     * PASSWORT GÜLTIGKEIT PRÜFEN START ---------------------------------------------------------------------------------------------------------------------
     **/

    private boolean checkPasswordAge(String lastPwChange) {
        // A missing change date or a validity of zero or fewer days counts as valid. A date that
        // DateUtils cannot handle throws, gets logged and returns false, which blocks the login.
        if (lastPwChange == null || systemInfo.getPasswordValidity() <= 0) {
            // wenn die systemsettings passwordvalidity nicht gesetzt wurde (länge des gültigkeitszeitraum in tagen) oder null
            // -> dann müssen wir die prüfung auf true belassen
            return true;
        }
        try {
            // prüfe anhand des letzten passwortänderungsdatum, ob ein user sein passwort ändern muss oder nicht
            return DateUtils.isDateValid(lastPwChange, systemInfo.getPasswordValidity());
        } catch (Exception e) {
            LOGGER.error(e.toString());
        }
        return false;
    }

    private void showPasswordAgeNotValidFailToast() {
        String msg = this.activity.getString(R.string.pass_validity_fail);
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast_layout,
                null);
        TextView txtView = layout.findViewById(R.id.text);
        txtView.setText(msg);
        Toast toast = new Toast(this.activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 14);
        toast.show();
    }

    /** PASSWORT GÜLTIGKEIT PRÜFEN END   ---------------------------------------------------------------------------------------------------------------------*/

}
