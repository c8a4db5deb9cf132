/*
 * Date picker dialog that sets localized OK, clear and cancel button labels and routes all three
 * buttons to DatePickerDialog's own click handler, so which buttons report a date depends on that
 * inherited handling.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.DatePickerDialog;
import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class DatePickerClearDialog extends DatePickerDialog {

    public DatePickerClearDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
        setButton(BUTTON_POSITIVE, context.getString(R.string.date_picker_dialog_ok_button), this);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.date_picker_dialog_clear_button), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.date_picker_dialog_cancel_button), this);
    }
}
