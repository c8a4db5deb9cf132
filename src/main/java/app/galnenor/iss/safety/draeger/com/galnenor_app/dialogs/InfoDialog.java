/*
 * Builds, once in the constructor, an AlertDialog with a title, a message and a single neutral
 * button whose label is the string resource id neutralText; pressing that button calls
 * neutralListener, and show displays the prebuilt dialog.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class InfoDialog {

    private final AlertDialog dialog;

    public InfoDialog(Activity activity, DialogInterface.OnClickListener neutralListener, String title, String text, int neutralText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(text)
                .setNeutralButton(neutralText, neutralListener);

        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }
}
