/*
 * Yes/no confirmation for discarding changes: it passes the cancel-changes title, no message text
 * and the positive/negative labels to YesNoDialog, which binds the two caller listeners.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class CancelChangesDialog extends YesNoDialog {

    public CancelChangesDialog(Activity activity, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        super(activity, yesListener, noListener, activity.getString(R.string.cancel_changes_title), null, R.string.positive, R.string.negative);
    }
}
