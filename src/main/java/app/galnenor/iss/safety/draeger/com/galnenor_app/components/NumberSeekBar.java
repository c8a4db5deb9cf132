/*
 * Drives a SeekBar inside an existing container so that it picks whole numbers from minValue to
 * maxValue in steps of step, and shows the title, the limits and the current value as labels. The
 * bar's progress starts at zero, so minValue is kept as an offset that is added to the progress to
 * get the value and subtracted from the value to get the progress. The bar starts at maxValue.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class NumberSeekBar {

    private LinearLayout seekBarLayout;

    private TextView currentValueTextView;

    private int currentValue;

    private SeekBar seekBar;

    /**
     * Maps between value and progress: progress = value - offset.
     */
    private final int offset;

    private final Activity activity;

    /**
     * layoutId must name a container in the activity that holds seek_bar, current_value,
     * seek_bar_title, min_value and max_value.
     */
    public NumberSeekBar(Activity activity, int layoutId, String title, int minValue, int maxValue, int step) {
        this.activity = activity;
        this.offset = minValue;

        init(layoutId, title, minValue, maxValue, step);
    }

    private void init(int layoutId, String title, int minValue, int maxValue, int step) {
        seekBarLayout =  (LinearLayout) activity.findViewById(layoutId);
        seekBar = (SeekBar) seekBarLayout.findViewById(R.id.seek_bar);

        // For min 5 and max 20 this gives setMax(15), so progress runs from 0 to 15.
        seekBar.setMax(maxValue - minValue);

        // Must be found before setCurrentValue below, which writes into it.
        currentValueTextView = (TextView) seekBarLayout.findViewById(R.id.current_value);
        // Runs before the listener is attached, so this first value is shown as given, without
        // snapping.
        setCurrentValue(maxValue);

        TextView seekBarTitle = (TextView) seekBarLayout.findViewById(R.id.seek_bar_title);
        seekBarTitle.setText(title);

        TextView minValueTextView = (TextView) seekBarLayout.findViewById(R.id.min_value);
        minValueTextView.setText(minValue+"");

        TextView maxValueTextView = (TextView) seekBarLayout.findViewById(R.id.max_value);
        maxValueTextView.setText(maxValue+"");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // snap the progress to the step and shift it by the minimum value
                currentValue = (progress/step) * step + offset;
                // Step is counted from the minimum, not from zero: with min 5, step 4 and progress
                // 7, 7/4 = 1, times 4 is 4, plus 5 gives 9. step must be non-zero, or the division
                // throws.
                currentValueTextView.setText(currentValue+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // called when the user first touches the SeekBar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // called after the user finishes moving the SeekBar
            }
        });
    }

    public int getCurrentValue() {
        return currentValue;
    }

    /**
     * Stores the value without snapping or clamping. The SeekBar clamps the progress to 0..max,
     * and when the progress changes the listener recomputes currentValue from it.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        currentValueTextView.setText(currentValue+"");

        seekBar.setProgress(currentValue - offset);
    }

    public void setVisibility(int visibility) {
        seekBarLayout.setVisibility(visibility);
    }

    public void setEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }
}
