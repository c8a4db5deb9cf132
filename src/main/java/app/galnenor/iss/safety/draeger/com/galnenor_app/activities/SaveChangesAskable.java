/*
 * Contract for screens that spot unsaved edits and ask through a yes/no dialog before Back or Up
 * discards them.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.content.DialogInterface;

public interface SaveChangesAskable {
    public void onBackButtonPressed();
    public boolean isDirty();
    public boolean onUpButtonPressed();
    public void showDialog(DialogInterface.OnClickListener onYesClickListener, DialogInterface.OnClickListener onNoClickListener);
}
