/*
 * Time picker in 24-hour mode with localized OK, Clear and Cancel buttons, all handled by the
 * dialog itself until a caller replaces their click listeners after show().
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.TimePickerDialog;
import android.content.Context;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class TimePickerClearDialog extends TimePickerDialog {

        public TimePickerClearDialog(Context context,
                                     OnTimeSetListener listener, int hourOfDay, int minute) {

            // The last argument selects the 24-hour view.
            super(context, listener, hourOfDay, minute, true);

            setButton(BUTTON_POSITIVE,context.getString(R.string.date_picker_dialog_ok_button), this);
            setButton(BUTTON_NEUTRAL, context.getString(R.string.date_picker_dialog_clear_button), this);
            setButton(BUTTON_NEGATIVE, context.getString(R.string.date_picker_dialog_cancel_button), this);

        }



    }
