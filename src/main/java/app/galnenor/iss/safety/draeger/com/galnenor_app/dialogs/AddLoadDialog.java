/*
 * Wraps an AlertDialog whose body is an inflated layout holding two custom buttons, shown under
 * the given title and message. The constructor inflates the layout, keeps references to both
 * buttons and builds the dialog once. Callers then attach click handlers through addListeners and
 * may call setButtonsIcons before show, since icons are applied only when the dialog appears.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

public class AddLoadDialog {

    private final AlertDialog dialog;
    private final Button addLoadButton;
    private final Button dontAddLoadButton;

    public AddLoadDialog(Activity activity, String title, String text, boolean renameButtonsForTest) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title)
                .setMessage(text);

        // Inflated with no parent because the builder attaches the view. The two buttons live in
        // this view, not in the dialog's standard button bar, which is never set here.
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_add_load, null);

        builder.setView(v);

        addLoadButton = v.findViewById(R.id.addLoadButton);
        dontAddLoadButton = v.findViewById(R.id.dontAddLoadButton);

        // When the flag is true, the layout's default button labels are replaced by the
        // test-specific strings.
        if (renameButtonsForTest) {
            addLoadButton.setText(activity.getString(R.string.add_load_yes_test));
            dontAddLoadButton.setText(activity.getString(R.string.add_load_no_test));
        }


        dialog = builder.create();
    }

    public void addListeners(View.OnClickListener addLoadListener, View.OnClickListener dontAddLoadListener) {
        addLoadButton.setOnClickListener(addLoadListener);
        dontAddLoadButton.setOnClickListener(dontAddLoadListener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setButtonsIcons(Drawable addLoadIcon, Drawable dontAddLoadIcon) {
        // Registered as an on-show listener, so icons and sizing are applied each time the dialog
        // is shown; calling this while the dialog is already visible has no effect until it is
        // shown again, and it replaces any earlier show listener.
        dialog.setOnShowListener(dialog -> {

            addLoadButton.setCompoundDrawablesWithIntrinsicBounds(addLoadIcon, null, null, null);
            dontAddLoadButton.setCompoundDrawablesWithIntrinsicBounds(dontAddLoadIcon, null, null, null);

            // A minimum height of 200 pixels and up to four text lines let each label wrap beside
            // its left icon.
            addLoadButton.setMinHeight(200);
            addLoadButton.setMaxLines(4);

            dontAddLoadButton.setMinHeight(200);
            dontAddLoadButton.setMaxLines(4);

        });
    }
}
