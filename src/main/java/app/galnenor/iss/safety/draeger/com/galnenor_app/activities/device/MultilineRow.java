/*
 * Turns the classic text row into a multi-line field: the parent add builds the row, and the
 * inherited edit view is then set to show 3 to 10 lines and accept multi-line text input.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.text.InputType;
import android.widget.LinearLayout;

public class MultilineRow extends ClassicRow {

    public MultilineRow(Activity activity, LinearLayout group, boolean mandatory, boolean advanced, EditsManager wrapper) {
        super(activity, group, mandatory, advanced, wrapper);
    }

    @Override
    public EditRow add(String label, String value) {
        return add(label, value, null);
    }

    @Override
    public EditRow add(String label, String value, String variableName) {
        // The settings follow the parent add so that they act on the view it has set up.
        EditRow row = super.add(label, value, variableName);

        edit.setMinLines(3);
        edit.setMaxLines(10);
        edit.setFocusableInTouchMode(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        return row;
    }
}
