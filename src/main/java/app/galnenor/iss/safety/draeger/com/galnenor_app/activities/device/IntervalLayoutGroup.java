package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DeviceActivityUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Creates a {@link LinearLayout} containing rows for each interval wart belonging to the
 * current device.
 */
public class IntervalLayoutGroup extends LinearLayout{

    // the device of which the intervals will be displayed
    // attribute can never be null
    private final Device device;

    // the parent layout containing the rows of intervals for device
    // attribute can never be null
    private LinearLayout content;

    // the context from which this is called
    // attribute can never be null
    private final Context context;

    // indicates if the intervals are editable
    private final boolean intervalsEditable;

    // the inflater from the overlying view
    // attribute can never be null
    private final LayoutInflater layoutInflater;

    // the utils class of the activity
    // attribute can never be null
    private final DeviceActivityUtils deviceActivityUtils;

    // the current application
    // attribute can never be null
    private final GalnenorApp app;

    /**
     * Create the parent layout of the intervals of the given device.
     *
     * @param context               the activity from which this is called
     * @param device                the device of which the warts should be displayed
     *                              (can not be null)
     * @param deviceActivityUtils   the utils class of a DeviceActivity (can not be null)
     * @param intervalEditable      indicates if the interval should be viewed as TextViews
     *                              (false) or editable DateTextEdits (true)
     * @param layoutInflater        the inflater from the overlying view (can not be null)
     */
    public IntervalLayoutGroup(Context context, Device device,
                           DeviceActivityUtils deviceActivityUtils, boolean intervalEditable,
                           LayoutInflater layoutInflater) {
        super(context);
        this.device = device;
        this.deviceActivityUtils = deviceActivityUtils;
        this.context = context;
        this.intervalsEditable = intervalEditable;
        this.layoutInflater = layoutInflater;
        this.app = (GalnenorApp) context.getApplicationContext();

        init(context);
    }

    /**
     * Initialize the layout of the intervals.
     *
     * @param context   the activity from which this is called
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this group only for layout params and not attached: nothing here adds
        // content to this view, so callers must place getContent() in their own hierarchy or the
        // rows are never shown.
        content = (LinearLayout) inflater.inflate(R.layout.deviceinfo_group, this, false);
        TextView header = content.findViewById(R.id.deviceInfoSectionHeader);
        header.setText(context.getString(R.string.interval_group));
    }

    /**
     * If the device has no other sections and no warts the layout will not be visible.
     *
     * @param sections  the other sections of the device
     * @param drawLines only if true the layout can be hidden
     */
    public void checkIntervalGroupVisibility(Map<String, Boolean> sections, boolean drawLines) {
        // Hides the group only when all three conditions hold. This method never sets it back to
        // visible, so a later call with different sections cannot show it again.
        if (sections.isEmpty() && drawLines && device.getPrswartList().isEmpty()) {
            content.setVisibility(View.GONE);
        }
    }

    /**
     * Load all poofiintervalls as rows into this group.
     * Prefilled rows will be documented in @Param intervalMap
     *
     * @param intervalMap object for mapping from rows to interval waring ids
     */
    public void loadIntervals(Map<Integer, LinearLayout> intervalMap) {
        // The header row is added only when there is at least one interval. With an empty list,
        // content keeps just its section header.
        if (!device.getPrswartList().isEmpty()) {
            content.addView(getIntervalHeaderRow());
        }
        for (PrsWart interval : device.getPrswartList()) {
            LinearLayout intervalRow = getIntervalRow(interval);
            content.addView(intervalRow);
            // Keyed by getLfdNr(). If two intervals share a number, both rows stay in the layout,
            // but the map keeps only the later row.
            intervalMap.put(interval.getLfdNr(), intervalRow);
        }
        requestLayout();
    }

    /**
     * Create a header row for the intervals.
     *
     * @return the created header row
     */
    private LinearLayout getIntervalHeaderRow() {
        LinearLayout header = (LinearLayout) layoutInflater.inflate(R.layout.interval_header_row, this, false);
        TextView nameView = header.findViewById(R.id.interval_name);
        nameView.setText(context.getString(R.string.device_test_table_name_header));
        TextView lastDateView = header.findViewById(R.id.interval_last_date);
        lastDateView.setText(context.getString(R.string.device_test_table_date_header));
        TextView nextDateView = header.findViewById(R.id.interval_next_date);
        nextDateView.setText(context.getString(R.string.device_test_table_naechste_header));
        return header;
    }

    /**
     * Create a row for the given interval. Loads the interval's data into the created row.
     *
     * @param interval  the interval to create a row for
     * @return the created row
     */
    private LinearLayout getIntervalRow(final PrsWart interval) {
        LinearLayout intervalLayout = (LinearLayout) layoutInflater.inflate(R.layout.interval_row,
                this, false);
        final TextView title = intervalLayout.findViewById(R.id.interval_name);
        title.setText(interval.getBezeich());

        // Returns the date picker when intervalsEditable is true, otherwise the plain TextView.
        // The instanceof checks below therefore attach watchers only in editable mode.
        TextView lastDateView = getDateView(intervalLayout,
                interval.getLetzte(),
                R.id.interval_last_date,
                R.id.interval_last_date_picker);

        if (lastDateView instanceof DatePickerEditText) {
            TextWatcher textWatcher = getLastDateTextWatcher(intervalLayout,
                    interval,
                    (DatePickerEditText) lastDateView);
            lastDateView.addTextChangedListener(textWatcher);
        }

        TextView nextDateView = getDateView(intervalLayout,
                interval.getNaechste(),
                R.id.interval_next_date,
                R.id.interval_next_date_picker);

        if (nextDateView instanceof DatePickerEditText) {
            // Every change of the next date recolors the row, including a change written by the
            // last-date watcher.
            TextWatcher textWatcher = getNextDateTextWatcher(intervalLayout,
                    (DatePickerEditText) nextDateView);
            nextDateView.addTextChangedListener(textWatcher);
        }

        // if next date is a bad interval, the row is shown in red
        if (interval.getNaechste() != null && !interval.getNaechste().isEmpty() &&
                DateUtils.isBadInterval(interval.getNaechste())) {
            IconsUtil.setIcon(intervalLayout, R.id.interval_icon,
                    R.drawable.ico_ena_status_service);
            title.setTextColor(Color.RED);
            lastDateView.setTextColor(Color.RED);
            nextDateView.setTextColor(Color.RED);
        }

        // if next date lies within the time range defined in warning, the interval is shown as a warning
        if (interval.getNaechste() != null && !interval.getNaechste().isEmpty() &&
                DateUtils.isWarning(interval.getNaechste(), app.getSystemInfo().getIntervalWarning()) &&
                !DateUtils.isBadInterval(interval.getNaechste())) {
            IconsUtil.setIcon(intervalLayout, R.id.interval_icon,
                    R.drawable.ico_ena_status_service_warning);

            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // Same color value as the warning branch of setIntervalColor; keep both in step or the
            // initial and edited looks differ.
            title.setTextColor(-19154);

            lastDateView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            lastDateView.setTextColor(-19154);

            nextDateView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            nextDateView.setTextColor(-19154);
        }
        return intervalLayout;
    }

    /**
     * Gets the TextView or the editable date view of a date for an interval and
     * loads the date into it.
     *
     * @param intervalRow   the row to load the datetextview into
     * @param savedDate     the date to show in date edit
     * @param textViewId    the id of date TextView
     * @param dateEditId    the id of date edit text
     * @return the textview, loaded with date information
     */
    private TextView getDateView(LinearLayout intervalRow, String savedDate,
                                 int textViewId, int dateEditId) {
        TextView dateView;

        if (intervalsEditable) {
            dateView = intervalRow.findViewById(dateEditId);
            // When the stored date is empty or cannot be parsed, the field is cleared rather than
            // left with the layout's text.
            Date date = DateConverter.extractDateFromDbDate(savedDate);
            if (date != null)
                ((DatePickerEditText) dateView).setDate(date);
            else
                ((DatePickerEditText) dateView).setText(null);
            // The row layout holds both views. Only the one chosen here is made visible; the other
            // keeps the layout's own visibility.
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView = intervalRow.findViewById(textViewId);
            dateView.setText(DateConverter.getLocalFormattedDate(savedDate, context));
            dateView.setVisibility(View.VISIBLE);
        }
        return dateView;
    }

    /**
     * If the last interval text field changes and the next interval text field is empty,
     * set the next interval text field to last + interval time
     *
     * @param intervalLayout    the interval row in which the last interval changes
     * @param interval          the interval data object
     * @param lastDate          the date view of the last interval
     * @return the created text watcher
     */
    private TextWatcher getLastDateTextWatcher(final LinearLayout intervalLayout, final PrsWart interval,
                                               final DatePickerEditText lastDate) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {   }

            @Override
            public void afterTextChanged(Editable s) {
                // Looked up from the row on each change instead of being passed in, so only the
                // row is captured.
                DatePickerEditText nextText = intervalLayout.findViewById(R.id.interval_next_date_picker);

                // Fills in the next date only when a last date is present and the next field is
                // still empty. A next date the user already entered is never overwritten.
                if (!Objects.equals(s.toString(), "") &&
                        (nextText.getTextString() == null || nextText.getTextString().isEmpty())) {

                    // Uses the picker's parsed date, not the raw edited text in s.
                    String calculatedDate = deviceActivityUtils.calculateNextDate(lastDate.getDate(), interval);
                    Date nextDate = DateConverter.extractDateFromDbDate(calculatedDate);
                    nextText.setDate(nextDate);
                }
            }
        };
        return textWatcher;
    }

    /**
     * Update the color of a row based on the date of the next interval.
     *
     * @param intervalLayout    the interval row in which the next interval changes
     * @param nextDate          the date view of the next interval
     * @return the created text watcher
     */
    private TextWatcher getNextDateTextWatcher(final LinearLayout intervalLayout,
                                               final DatePickerEditText nextDate) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {    }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {   }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the picker's text rather than the Editable passed in; both refer to the
                // same field.
                String dateString = nextDate.getTextString();
                setIntervalColor(intervalLayout, dateString);
            }
        };
        return textWatcher;
    }

    /**
     * Color a warning row based on a dateString.
     *
     * @param intervalLayout    the row to be colored
     * @param dateString        the date to be measured
     */
    private void setIntervalColor(LinearLayout intervalLayout, String dateString) {
        // Unlike the initial coloring, every branch resets both color and typeface, because the
        // row may already carry the look of an earlier state.
        TextView title = intervalLayout.findViewById(R.id.interval_name);
        DatePickerEditText lastDateTextView = intervalLayout.findViewById(R.id.interval_last_date_picker);
        DatePickerEditText nextDateTextView = intervalLayout.findViewById(R.id.interval_next_date_picker);

        // BadIntervals
        if (DateUtils.isBadInterval(dateString)) {
            IconsUtil.setIcon(intervalLayout, R.id.interval_icon,
                    R.drawable.ico_ena_status_service);

            title.setTextColor(Color.RED);
            lastDateTextView.setTextColor(Color.RED);
            nextDateTextView.setTextColor(Color.RED);

            title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            lastDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            nextDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            //Warnings
        } else if (DateUtils.isWarning(dateString, app.getSystemInfo().getIntervalWarning())) {
            IconsUtil.setIcon(intervalLayout, R.id.interval_icon,
                    R.drawable.ico_ena_status_service_warning);

            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            title.setTextColor(-19154);

            lastDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            lastDateTextView.setTextColor(-19154);

            nextDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            nextDateTextView.setTextColor(-19154);

            // DefaultIntervals
        } else {
            // INVISIBLE keeps the icon's space, so the row's columns do not shift when the status
            // returns to normal.
            intervalLayout.findViewById(R.id.interval_icon).setVisibility(View.INVISIBLE);

            title.setTextColor(Color.BLACK);
            lastDateTextView.setTextColor(Color.BLACK);
            nextDateTextView.setTextColor(Color.BLACK);

            title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            lastDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            nextDateTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    /**
     * The view that holds the header and interval rows; the caller has to attach it.
     */
    public LinearLayout getContent() {
        return content;
    }
}
