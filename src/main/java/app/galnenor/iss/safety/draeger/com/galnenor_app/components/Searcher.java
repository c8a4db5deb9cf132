/*
 * An autocomplete search field that resolves typed or scanned codes to places, devices, articles
 * or persons and starts the matching action. Dropdown filtering is debounced through a main-thread
 * Handler, and a chosen suggestion is turned into a MainMenuSearchItemClickedEvent. Enter, Tab or
 * D-pad center runs a full lookup through searchAll, after checking for a logout code and for
 * "##"-separated codes that open OperationActivity. A scanner suffix of "\r\n" is turned into a
 * synthetic Enter. When several devices match, a choice dialog is shown, and the
 * multipleDevicesFound flag stops the key handler from also reporting "not found".
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.LogInActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation.OperationViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.AllSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.SearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.EaDbDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.EaDb;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.LogoutEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.MainMenuSearchItemClickedEvent;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher extends AutoCompleteTextView {

    /**
     * Message id for the debounce Handler, so that a pending filter request can be removed before
     * a newer one is queued.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Pause in milliseconds that typing must reach before dropdown filtering runs.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 500;
    private static final Logger LOGGER = LoggerFactory.getLogger(Searcher.class);

    private SearchAdapter adapter;

    /**
     * The hosting Activity found by unwrapActivity; most methods call getApplication on it, so the
     * view must sit inside an Activity context.
     */
    private Activity context;
    private Dialog deviceChoiceDialog;
    /**
     * Set by searchAll when the device choice dialog is open, read by the key listener to skip the
     * failure toast and tone, then reset after each submission.
     */
    private boolean multipleDevicesFound = false;
    /**
     * While null, checkLogout never matches, so no code triggers a logout.
     */
    private User loggedUser;

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down is handled; the matching key-up falls through and returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_TAB:
                        // The logout check runs first and short-circuits the rest; the "##" check
                        // then either handles the code itself or lets the normal search run.
                        if (!checkLogout(getText().toString().trim()) && notTragezeitenDataMatrix(getText().toString())) {
                            // The input is trimmed and upper-cased for the lookup, while the
                            // failure toast below shows the raw text.
                            SearchableObjectInSearcher type = searchAll(getText().toString().trim().toUpperCase());
                            if (type != null) {
                                new MainMenuSearchItemClickedEvent(context, type).processEvent();
                                Player.play(Tones.OK, context);
                                adapter.setSearching(true);
                            } else if (!multipleDevicesFound) {
                                Toaster.show(context, context.getString(R.string.search_data_not_found, getText().toString()));
                                Player.play(Tones.FAIL, context);
                                adapter.setSearching(false);
                            }
                            // Reset for every submission that reaches the search, so a dialog from
                            // an earlier scan does not hide a later "not found".
                            multipleDevicesFound = false;
                        }
                        // Cleared whether or not the lookup succeeded, and the key is consumed so
                        // Enter or Tab does not move focus.
                        setText("");
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }

        private boolean checkLogout(String barcode) {
            // Because && binds tighter than ||, both alternatives need a logged-in user: the code
            // must equal ".ABMELD." or the user's getSchnell value. Matching is exact and
            // case-sensitive on the trimmed text.
            boolean isLogoutIssued = loggedUser != null && barcode.equals(".ABMELD.") || loggedUser != null && (loggedUser.getSchnell() != null && loggedUser.getSchnell().equals(barcode));

            if (isLogoutIssued) {
                ((GalnenorApp) context.getApplication()).processEvent(new LogoutEvent(context));
                Intent logInIntent = new Intent(context, LogInActivity.class);
                context.startActivity(logInIntent);
                return true;
            } else {
                return false;
            }
        }

        // Returns true when the code should go on to the normal search. By String.split, trailing
        // empty fields are dropped, so "ABC##" gives one element and is searched normally.
        private boolean notTragezeitenDataMatrix(String barcodeData) {
            try {
                // Tragezeiten data matrix codes separate their fields with "##"
                String[] tragezeitenData = barcodeData.replaceAll("[\\n\\r\\t]+", "")
                        .split("##");

                if (tragezeitenData.length == 1) {
                    return true;
                } else {
                    prepareDataForTragezeiten(tragezeitenData);
                    return false;
                }
            } catch (Exception e) {
                LOGGER.error("Tragezeiten format exception", e);
                return true;
            }
        }

        private void prepareDataForTragezeiten(String[] tragezeitenData) {
            GalnenorApp application = (GalnenorApp) context.getApplication();
            // Exactly ten fields are needed and element 0 is never read. For example
            // "A##B##...##J" with ten parts maps B to the event and J to the city, once the date,
            // time, year, number and zip checks pass.
            if (tragezeitenData.length == 10 && isDataInValidFormat(tragezeitenData)) {
                EaDb eaDb = new EaDb();
                eaDb.setEvent(tragezeitenData[1]);
                eaDb.setDate(DateConverter.convertDateStringForTragezeiten(tragezeitenData[2]));
                eaDb.setTime(tragezeitenData[3]);
                // Only reached after isValidYear passes. If that check lets through text that
                // parseInt rejects, the exception goes to the catch in notTragezeitenDataMatrix.
                eaDb.setYear(Integer.parseInt(tragezeitenData[4]));
                eaDb.setNumber(tragezeitenData[5]);
                eaDb.setStreet(tragezeitenData[6]);
                eaDb.setHouseNr(tragezeitenData[7]);
                eaDb.setZipCode(tragezeitenData[8]);
                eaDb.setCity(tragezeitenData[9]);

                // Boolean.TRUE.equals treats a null setting as turned off.
                if (Boolean.TRUE.equals(application.getSystemInfo().getPersonSyncTurnedOn())) {
                    startTragezeitenActivity(eaDb);
                } else {
                    Toaster.show(getContext(), getContext().getString(R.string.person_synch_off));
                }
            } else if (tragezeitenData.length < 10) {
                LOGGER.error("Tragezeiten format exception --- Missing rows");
                Toaster.show(getContext(), getContext().getString(R.string.barcode_wrong_format));
            } else {
                Toaster.show(getContext(), getContext().getString(R.string.barcode_wrong_format));
            }
        }

        private boolean isDataInValidFormat(String[] tragezeitenData) {
            // Both checks run before combining, so every invalid field gets logged, not just the
            // first one.
            boolean areDateStringsValid = areDateStringsValid(tragezeitenData);
            boolean areNumberStringsValid = areNumberStringsValid(tragezeitenData);

            return areDateStringsValid && areNumberStringsValid;
        }

        private void startTragezeitenActivity(EaDb eaDb) {
            GalnenorApp application = (GalnenorApp) getContext().getApplicationContext();
            EaDbDAO eaDbDao = new EaDbDAO(application);

            // Existing EaDb rows mean data is already stored, so the user is asked before it is
            // replaced. With none, the activity starts at once.
            if (!eaDbDao.findAll().isEmpty()) {
                showNewTragezeitenDialog(eaDb);
            } else {
                startTragezeitenAcitivty(eaDb);
            }
        }

        private void showNewTragezeitenDialog(EaDb eaDb) {
            GalnenorApp application = ((GalnenorApp) getContext().getApplicationContext());
            DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> dialog.dismiss();

            DialogInterface.OnClickListener okClickListener = (dialog, which) -> {
                // Confirming deletes every stored operation through the SQLite helper before the
                // new one starts; cancelling leaves the data untouched.
                application.getSqLiteHelper().deleteAllOperation();
                startTragezeitenAcitivty(eaDb);
            };

            YesNoDialog yesNoDialog = new YesNoDialog(context, okClickListener, cancelClickListener, context.getString(R.string.new_tragezeiten_question), null, R.string.positive, R.string.negative);
            yesNoDialog.show();
            // The dialog can be closed only by its buttons, not by touching outside it.
            yesNoDialog.setCanceledOnTouchOutside(false);
        }

        private boolean areDateStringsValid(String[] strings) {
            // Indexes 2 to 4 hold date, time and year. All three are checked first so each failure
            // is logged.
            String date = strings[2];
            String time = strings[3];
            String year = strings[4];

            boolean isDateValid = DateUtils.isValidDate(date);
            boolean isTimeValid = DateUtils.isValidTime(time);
            boolean isYearValid = DateUtils.isValidYear(year);

            if (!isDateValid) {
                LOGGER.error("Tragezeiten format exception --- Date is in invalid format");
            }
            if (!isTimeValid) {
                LOGGER.error("Tragezeiten format exception --- Time is in invalid format");
            }
            if (!isYearValid) {
                LOGGER.error("Tragezeiten format exception --- Year is in invalid format");
            }

            return isDateValid && isTimeValid && isYearValid;
        }

        private boolean areNumberStringsValid(String[] strings) {
            // Only the number at index 5 and the zip code at index 8 must be integers; street,
            // house number and city are not checked.
            String number = strings[5];
            String zipCode = strings[8];

            boolean isNumberValid = NumberFormatUtil.isIntegerValid(number);
            boolean isZipCodeValid = NumberFormatUtil.isIntegerValid(zipCode);

            if (!isNumberValid) {
                LOGGER.error("Tragezeiten format exception --- Einsatznummer is in invalid format");
            }
            if (!isZipCodeValid) {
                LOGGER.error("Tragezeiten format exception --- Postal code is in invalid format");
            }

            return isNumberValid && isZipCodeValid;
        }

        private void startTragezeitenAcitivty(EaDb eaDb) {
            // The view model's static arrays are cleared so the new operation does not inherit
            // entries from an earlier one.
            OperationViewModel.clearStaticArrays();
            Intent intent = new Intent(context, OperationActivity.class);
            intent.putExtra("eaDb", eaDb);
            context.startActivity(intent);
        }
    };

    /**
     * Picking a dropdown row sends the event through the application without a tone, unlike the
     * key path, which processes the event directly and plays OK.
     */
    private final AdapterView.OnItemClickListener searchItemClickListener = (parent, view, position, id) -> {
        SearchableObjectInSearcher type = adapter.getItem(position);

        ((GalnenorApp) context.getApplication()).processEvent(new MainMenuSearchItemClickedEvent(context, type));
        setText("");
    };

    /**
     * Runs on the main looper and calls the superclass filter directly, skipping the debounce
     * override. obtainMessage(what, obj) leaves arg1 at 0, so the key code passed on is 0.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper(), msg -> {
        Searcher.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        return true;
    });

    public Searcher(Context context) {
        super(context);

        // In the layout editor preview no adapter or Activity is set up, since those need the
        // running app.
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    public Searcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initialize(context);
        }
    }

    public void setLoggedUser(User loggedUser) {
        this.loggedUser = loggedUser;
    }

    public Searcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initialize(context);
        }
    }

    private void initialize(Context context) {
        // The adapter is built once per view, before it is registered below.
        adapter = new AllSearchAdapter(context, R.layout.main_menu_list_row);

        // With a threshold of 1, filtering begins after the first character.
        setThreshold(1);

        setAdapter(adapter);
        this.context = unwrapActivity(context);

        setOnItemClickListener(searchItemClickListener);
        setOnKeyListener(keyListener);
    }

    /**
     * Walks the getBaseContext chain until an Activity is found, and returns null if the chain
     * ends without one.
     */
    private Activity unwrapActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Handles scanners that end input with "\r\n". "AB12\r\n" becomes "AB12", then a key-down
        // Enter is sent through the Activity to the focused view, which runs the key listener. The
        // setText call calls this method again, but the new text no longer ends in "\r\n", so it
        // does not repeat.
        if (text.length() >= 2) {
            if (text.charAt(text.length() - 1) == '\n' && text.charAt(text.length() - 2) == '\r') {
                setText(text.subSequence(0, text.length() - 2));
                context.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            }
        }
    }

    /**
     * Overloads TextView.setKeyListener(KeyListener) with a View.OnKeyListener parameter. It
     * replaces the built-in scan handling, so logout, "##" codes and searchAll stop running unless
     * the new listener does them.
     */
    public void setKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
        setOnKeyListener(keyListener);
    }

    // Delays the actual filtering so it only runs once typing pauses
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Each keystroke removes the pending request and queues a new one. Typing "A", "AB", "ABC"
        // within 500 ms filters only "ABC", 500 ms after the last key.
        delayHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        delayHandler.sendMessageDelayed(delayHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), DEFAULT_AUTOCOMPLETE_DELAY);
    }

    /**
     * Lookup order is place, device, article, then person, and the first match wins. Null means
     * either nothing was found or the device choice dialog was opened.
     */
    public SearchableObjectInSearcher searchAll(String barcode) {
        GalnenorApp application = (GalnenorApp) context.getApplication();

        PersonDAO personDao = new PersonDAO(application);
        BtLaDAO btDao = new BtLaDAO(application);

        SearchableObjectInSearcher searchedObject = tryFindPlace(barcode, application);

        if (searchedObject == null) {
            // Searches by inventory number and by serial. More than one hit opens the dialog and
            // returns null, which is told apart from no hit by checking whether the dialog is
            // showing.
            Device device = searchDevice(barcode, true, true);
            if (device != null) {
                return device;
            } else if (deviceChoiceDialog != null && deviceChoiceDialog.isShowing()) {
                multipleDevicesFound = true;
                return null;
            }
        }

        if (searchedObject == null) {
            searchedObject = btDao.findArtikel(barcode);
        }

        if (searchedObject == null) {

            // With department rights enabled, persons are searched only if the user has allowed
            // departments and PERSON_READ, and otherwise stay null. Without those rights, the
            // single-element set "-ALL-" is passed.
            if (application.getSystemInfo().isPvAbtRights()) {
                Set<String> allowedDepartments = application.getRightsChecker().getAllowedDepartments();
                if (!allowedDepartments.isEmpty()) {
                    if (application.getRightsChecker().hasRight(RightsEnums.PersonRight.PERSON_READ)) {
                        searchedObject = personDao.findByBarcodeOrPersonNrWithDepartments(barcode, allowedDepartments);
                    }
                }
            } else {
                searchedObject = personDao.findByBarcodeOrPersonNrWithDepartments(barcode, Collections.singleton("-ALL-"));
            }
        }

        return searchedObject;
    }

    /**
     * Place levels above 7 are capped at 7, so 9 levels search levels 1 to 7. A level count of 0
     * or less searches nothing. Barcodes are tried on every level before names, so a barcode match
     * at level 3 beats a name match at level 1.
     */
    private SearchableObjectInSearcher tryFindPlace(String barcode, GalnenorApp application) {
        int placeLevels = application.getSystemInfo().getPlaceLevels();
        int howManyTimesToLoop;
        if (placeLevels > 7) {
            howManyTimesToLoop = 7;
        } else {
            howManyTimesToLoop = placeLevels;
        }
        SearchableObjectInSearcher searchedObject = null;
        for (int i = 0; i < howManyTimesToLoop; i++) {
            Place place = PlaceHelper.createPlaceDAOInstance(i + 1, application).findByBarcode(barcode);
            if (place != null) {
                searchedObject = place;
                return searchedObject;
            }
        }
        for (int i = 0; i < howManyTimesToLoop; i++) {
            Place place = PlaceHelper.createPlaceDAOInstance(i + 1, application).findByBezeich(barcode);
            if (place != null) {
                searchedObject = place;
                return searchedObject;
            }
        }
        return searchedObject;
    }

    /**
     * Without a callback, a device chosen in the dialog is sent as a
     * MainMenuSearchItemClickedEvent.
     */
    public Device searchDevice(String code, boolean byInvNr, boolean bySerial) {
        return searchDevice(code, byInvNr, bySerial, null);
    }

    public Device searchDevice(String code, boolean byInvNr, boolean bySerial, Searcher.DeviceSelectedCallback callback) {
        GalnenorApp application = (GalnenorApp) context.getApplication();
        DeviceDAO deviceDAO = new DeviceDAO(application);

        final List<Device> devices = deviceDAO.searchByVariableIdentFields(code, byInvNr, bySerial);

        // One match is returned directly. Several open the choice dialog and return null; none
        // also returns null.
        if (devices.size() == 1) {
            return devices.get(0);
        } else if (devices.size() > 1) {
            handleMultipleDevicesFound(devices, callback);
            return null;
        } else {
            return null;
        }
    }

    private void handleMultipleDevicesFound(List<Device> devices, DeviceSelectedCallback callback) {
        // Each call creates a new dialog and stores it in the field, which searchAll and
        // isMultipleDevicesDialogShowing read.
        deviceChoiceDialog = new Dialog(context);
        deviceChoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deviceChoiceDialog.setContentView(R.layout.choose_device_layout);

        Button cancelButton = deviceChoiceDialog.findViewById(R.id.device_cancel_button);
        cancelButton.setOnClickListener(v -> deviceChoiceDialog.cancel());

        DeviceChoiceAdapter adapter = new DeviceChoiceAdapter(context, R.layout.choose_device_list_item, devices);
        ListView listView = deviceChoiceDialog.findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The list position indexes the same devices list the adapter was given, so rows and
            // devices stay aligned.
            Device device = devices.get(position);

            if (callback != null) {
                callback.onDeviceSelected(device);
            } else {
                ((GalnenorApp) context.getApplication()).processEvent(new MainMenuSearchItemClickedEvent(context, device));
            }
            deviceChoiceDialog.dismiss();
        });
        deviceChoiceDialog.setCanceledOnTouchOutside(true);
        // The cancel button, an outside touch and the back key all just close the dialog without
        // choosing a device.
        deviceChoiceDialog.setCancelable(true);
        deviceChoiceDialog.show();
    }

    public Place searchPlace(String code) {
        if (code == null) {
            return null;
        }

        Place place;
        GalnenorApp application = (GalnenorApp) context.getApplication();

        int placeLevels = application.getSystemInfo().getPlaceLevels();
        // Unlike tryFindPlace, this searches every configured level and matches only by barcode. A
        // null code returns null without any lookup.
        for (int i = 0; i < placeLevels; i++) {
            place = PlaceHelper.createPlaceDAOInstance(i + 1, application).findByBarcode(code);
            if (place != null) {
                return place;
            }
        }
        return null;
    }

    public Place searchPlaceByAusgabeUUID(String code, String ausgabeUUID) {
        if (code == null) {
            return null;
        }

        Place place;
        GalnenorApp application = (GalnenorApp) context.getApplication();

        int placeLevels = application.getSystemInfo().getPlaceLevels();
        for (int i = 0; i < placeLevels; i++) {
            // Each level's DAO is asked for the place that matches both the code and the given
            // UUID; the first level with a hit wins.
            place = PlaceHelper.createPlaceDAOInstance(i + 1, application).findByAusgabeUUID(ausgabeUUID, code);
            if (place != null) {
                return place;
            }
        }
        return null;
    }

    public Person searchPerson(String barcodeOrPersonNr) {
        Person person;

        GalnenorApp application = (GalnenorApp) context.getApplication();
        PersonDAO personDao = new PersonDAO(application);

        // The barcode is tried first, then the person number, with no department or rights filter,
        // unlike searchAll.
        person = personDao.findByBarcode(barcodeOrPersonNr);

        if (person == null) {
            person = personDao.findByPersonNr(barcodeOrPersonNr);
        }

        return person;
    }

    public AusgabeItem searchAusgabeItem(String code) {
        AusgabeItem ausgabeItem;
        GalnenorApp application = (GalnenorApp) context.getApplication();
        BtLaDAO btLaDAO = new BtLaDAO(application);

        // Articles are looked up by barcode first, then in the Kklager DAO; null means neither
        // matched.
        ausgabeItem = btLaDAO.findAusgabeItemByBarcode(code);
        if (ausgabeItem == null) {
            KklagerDAO kklagerDao = new KklagerDAO(application);
            ausgabeItem = kklagerDao.getKklagerItemForAusgabe(code);
        }
        return ausgabeItem;
    }

    /**
     * Callers of searchDevice use this to tell "several matches, dialog open" from "no match",
     * since both return null.
     */
    public boolean isMultipleDevicesDialogShowing() {
        return deviceChoiceDialog != null && deviceChoiceDialog.isShowing();
    }

    /**
     * Receives the device picked in the choice dialog, called from the list's click handler just
     * before the dialog closes.
     */
    public interface DeviceSelectedCallback {
        void onDeviceSelected(Device device);
    }
}
