/*
 * Builds one AlertDialog in the constructor from a title, an optional message and two button
 * labels given as string resource ids, binding yesListener to the positive button and noListener
 * to the negative one; the other methods forward to it.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class YesNoDialog {

    private final AlertDialog dialog;

    public YesNoDialog(Activity activity, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener,
                       String title, String text, int positiveText, int negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setPositiveButton(positiveText, yesListener)
                .setMessage(text)
                .setNegativeButton(negativeText, noListener);

        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Despite the parameter name, true lets a touch outside the dialog cancel it.
     */
    public void setCanceledOnTouchOutside(boolean visible) {
        dialog.setCanceledOnTouchOutside(visible);
    }
}
