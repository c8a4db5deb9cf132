/*
 * Fixed bundle of the inputs for saving a test: the save event, whether to sign, the signature
 * dialog, and the note, date and time fields. Each of the six fields is final and set once in the
 * constructor, so the bundle cannot be re-pointed. The widgets it refers to can still change,
 * though.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_test;

import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.TimePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.SignatureDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.events.SaveTestEvent;

public class CommonTestSaveParams {
    public final SaveTestEvent saveTestEvent;
    public final boolean doSign;
    public final SignatureDialog signatureDialog;
    public final EditText note;
    public final DatePickerEditText date;
    public final TimePickerEditText time;

    /**
     * Stores the arguments in the given order without null checks; doSign is copied as a value,
     * while the widgets stay live references.
     */
    public CommonTestSaveParams(SaveTestEvent saveTestEvent, boolean doSign, SignatureDialog signatureDialog, EditText note, DatePickerEditText date, TimePickerEditText time) {
        this.saveTestEvent = saveTestEvent;
        this.doSign = doSign;
        this.signatureDialog = signatureDialog;
        this.note = note;
        this.date = date;
        this.time = time;
    }
}
