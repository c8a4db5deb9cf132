package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerClearDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date row. add() takes a yyyy-MM-dd value and shows it in the device date format; getText()
 * gives yyyy-MM-dd again, or "" when the field is empty. A tap opens a date picker with a clear
 * button.
 */
public class DateRow extends ClassicRow {

    /**
     * Starting date of the picker: the row's date, else today, then the last picked date.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DateRow(Activity activity, LinearLayout group, boolean immutable, boolean required, EditsManager wrapper) {
        super(activity, group, immutable, required, wrapper);
    }

    @Override
    public EditRow add(String label, String value, String variableName) {
        EditRow row = super.add(label, DateConverter.getLocalFormattedDate(value, activity), variableName);
        Date date = DateConverter.extractDateFromDbDate(value);
        if (date != null) {
            calendar.setTime(date);
        }

        // The first tap focuses the field and opens the picker; a tap on the focused field opens
        // it through the click listener.
        edit.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDatePicker();
            }
        });
        edit.setOnClickListener(view -> {
            if (edit.isFocused()) {
                showDatePicker();
            }
        });
        return row;
    }

    @Override
    public String getText() {
        String text = edit.getText().toString();
        return text.isEmpty() ? "" : DateConverter.getDbFormattedDate(text, activity);
    }

    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            // Fires the text watchers, so the row is marked dirty and listeners see the new date.
            edit.setText(DateUtils.getDateFormat(activity).format(calendar.getTime()));
        };
        // The dialog needs the activity; the row's views only have its base context.
        DatePickerClearDialog dialog = new DatePickerClearDialog(activity, dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();

        // The buttons exist only after show(). Clear empties the field, Cancel leaves it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            edit.setText("");
            dialog.cancel();
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.cancel());
    }
}
