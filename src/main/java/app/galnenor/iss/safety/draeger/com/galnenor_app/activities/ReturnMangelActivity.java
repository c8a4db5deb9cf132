/*
 * Edits the text and remark of a Mangel received in the "returnMangel" extra and hands the edited
 * object back to the caller. Save copies both fields into the object, creating one when none was
 * passed. It returns the object under the same key with result code RETURN_MANGEL and closes. Back
 * and Up both call isDirty first and open CancelChangesDialog when the fields differ; confirming
 * closes without a result.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import java.util.ArrayList;
import java.util.Arrays;

public class ReturnMangelActivity extends Activity implements SaveChangesAskable {
    public static final String RETURN_MANGEL_INTENT = "returnMangel";
    /**
     * Used as the result code instead of RESULT_OK, so the caller must compare against this value.
     */
    public static final int RETURN_MANGEL = 925614846;

    private EditText textEditText;
    private EditText noteEditText;

    private Mangel returnMangel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_mangel);
        // returnMangel is null when the extra is absent; isDirty and save both handle that case.
        returnMangel = IntentCompatEx.getSerializableExtra(getIntent(), RETURN_MANGEL_INTENT, Mangel.class);
        initMangel();
    }

    private void initMangel() {
        textEditText = findViewById(R.id.textEdit);
        noteEditText = findViewById(R.id.noteEdit);
        if (returnMangel != null) {
            textEditText.setText(returnMangel.getMangelText());
            noteEditText.setText(returnMangel.getBemerkung());
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        onBackButtonPressed();
    }

    @Override
    public void onBackButtonPressed() {
        if (isDirty()) {
            // The yes listener closes without saving; no listener is given for no.
            showDialog((dialog, which) -> ReturnMangelActivity.super.finish(), null);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean isDirty() {
        // Without a passed Mangel the baseline is two empty strings, so any typed text counts as a
        // change.
        String text = "";
        String bemerkung = "";
        if (returnMangel != null) {
            text = returnMangel.getMangelText();
            bemerkung = returnMangel.getBemerkung();
        }

        // Each field is compared with its starting value, and one difference is enough to report
        // unsaved edits.
        for (Boolean changed : new ArrayList<>(Arrays.asList(
                !textEditText.getText().toString().equals(text),
                !noteEditText.getText().toString().equals(bemerkung)
        ))) {
            if (Boolean.TRUE.equals(changed)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onUpButtonPressed() {
        if (isDirty()) {
            showDialog((dialog, which) -> finish(), null);
        } else {
            finish();
        }
        // Returns true in both branches, so Up counts as handled even while the dialog is open.
        return true;
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener onYesClickListener, DialogInterface.OnClickListener onNoClickListener) {
        new CancelChangesDialog(this, onYesClickListener, onNoClickListener).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_ausgabe, menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            return onUpButtonPressed();
        }
        else if (id == R.id.action_save) {
            // Creating the object here means save returns a Mangel even when the screen was opened
            // without one.
            if (returnMangel == null) {
                returnMangel = new Mangel();
            }
            returnMangel.setMangelText(textEditText.getText().toString());
            returnMangel.setBemerkung(noteEditText.getText().toString());
            Intent result = new Intent();
            result.putExtra(RETURN_MANGEL_INTENT, returnMangel);
            setResult(RETURN_MANGEL, result);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
