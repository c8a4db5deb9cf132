package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * This is a EditText that will show a DatePickerDialog when clicked that will allow the user to
 * choose a date. A neutral button will exist that will allow the user to clear the date field.
 *
 */
public class DatePickerEditText extends EditText {

    private Context context;
    private final Calendar myCalendar = Calendar.getInstance();
    private final DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month,
                                                                        dayOfMonth) -> {
        // The date is applied only while the picker view is shown; a callback from a picker that
        // is not shown leaves the calendar and the text unchanged.
        if (view.isShown()) {
            myCalendar.set(Calendar.YEAR, year);
            // DatePicker and Calendar both count months from zero, so the value is stored as
            // given.
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateLabel();
        }
    };

    public DatePickerEditText(Context context) {
        super(context);

        // The layout editor preview skips the listeners and stored context, so nothing tries to
        // open a dialog there.
        if (!this.isInEditMode()) {
            initialize(context);
        }
    }

    public DatePickerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!this.isInEditMode()) {
            initialize(context);
        }
    }

    public DatePickerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!this.isInEditMode()) {
            initialize(context);
        }
    }

    /**
     * Set up the focus and click listeners that open the date picker
     *
     * @param context The caller's context
     */
    private void initialize(Context context) {
        this.context = context;

        // The first tap only gives focus and opens the picker through the focus listener; later
        // taps on the focused field go through the click listener, so one tap never opens two
        // dialogs.
        this.setFocusableInTouchMode(true);

        this.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showDatePicker();
            }
        });

        this.setOnClickListener(view -> {
            if (this.isFocused()) {
                showDatePicker();
            }
        });
    }

    /**
     * Updates the EditText box to display the chosen date
     */
    public void updateLabel() {
        this.setText(DateUtils.getDateFormat(context).format(myCalendar.getTime()));
    }

    /**
     * Creates the DatePickerDialog with the clear button
     */
    private void showDatePicker() {
        DatePickerClearDialog dialog = new DatePickerClearDialog(context, dateSetListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        // The buttons are fetched only after show(), once the dialog has created them.
        dialog.show();

        // Clearing empties the text but keeps myCalendar, so getDate still returns the last date
        // and the picker reopens on it.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> {
            this.setText("");
            dialog.cancel();
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.cancel());
    }

    /**
     * Returns the displayed date converted to the database format
     *
     * @return The date as a database formatted String
     */
    public String getTextString() {
        // Throws ClassCastException unless the context passed in is an Activity.
        return DateConverter.getDbFormattedDate(this.getText().toString(), (Activity) this.context);
    }

    /**
     * Return the date object
     *
     * @return The date object
     */
    public Date getDate() {
        return myCalendar.getTime();
    }

    /**
     * Sets the date and updates the displayed label
     *
     * @param date The date to display
     */
    public void setDate(Date date) {
        // A null date throws here.
        myCalendar.setTime(date);
        updateLabel();
    }

}
