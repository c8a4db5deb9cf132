/*
 * Lets the user move a quantity of one article from a source place to a destination place.
 * onCreate builds a UmbuchungViewModel from the launching intent, shows the charge fields only
 * when the model reports a source charge, fills the labels and prepares the quantity field. While
 * the user types, the quantity is clamped to the source stock, and an emptied field is reset to
 * "0". The button stores the quantity in the destination article and broadcasts it locally under
 * the action "umbuchArtikel", adding a newly built charge when the model asks for one, then leaves
 * the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.umbuchung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.io.Serializable;

/**
 * Both fields are transient, so they are skipped if an instance is ever serialized.
 */
public class UmbuchungActivity extends Activity implements Serializable {

    private transient UmbuchungViewModel viewModel;

    private transient EditText mengeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_umbuchung);
        // The view model must exist before the next two steps, which read it. Its init also
        // recomputes the destination stock from charges, so the stock shown below is the
        // recomputed one.
        initViewModel();
        checkIfCharge();
        initView();
        initButton();
    }

    private void initViewModel() {
        viewModel = new UmbuchungViewModel((GalnenorApp) this.getApplication());
        viewModel.init(this.getIntent());
    }

    private void checkIfCharge(){
        if(viewModel.isShowCharge()){
            findViewById(R.id.umbuchung_charge_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.umbuchung_charge)).setText(viewModel.getSourceArtikel().getCharge());
            ((TextView) findViewById(R.id.umbuchung_charge_date)).setText(viewModel.getSourceArtikel().getAblaufd());
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.umbuchung_artikel)).setText(viewModel.getSourceArtikel().getBezeich());
        ((TextView) findViewById(R.id.umbuchung_von_lager)).setText(viewModel.getSourcePlaceText());
        ((TextView) findViewById(R.id.umbuchung_nach_lager)).setText(viewModel.getDestinationPlaceText());
        ((TextView) findViewById(R.id.umbuchung_soll)).setText(viewModel.getDestinationArtikel().getSoll() != null ? NumberFormatUtil.changeDelimiterForTextView(Double.toString(viewModel.getDestinationArtikel().getSoll())) : "");
        ((TextView) findViewById(R.id.umbuchung_ist)).setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(viewModel.getDestinationArtikel().getBestand())));
        mengeEdit = ((EditText) findViewById(R.id.umbuchung_menge));
        // Only digits and the locale's decimal separator can be typed, so negative values and
        // grouping characters are rejected.
        mengeEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
        // The suggested quantity from countMenge is set before the watcher is attached, so this
        // prefill is not clamped by it.
        mengeEdit.setText(viewModel.countMenge());
        mengeEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with a source Bestand of 5, typing 7 replaces the text with 5.0,
                // written with the display delimiter. That setText runs the watcher again, and the
                // second pass finds the value in range and stops.
                if (!mengeEdit.getText().toString().isEmpty() && NumberFormatUtil.isNumber(mengeEdit.getText().toString()) && (NumberFormatUtil.replaceDelimiter(mengeEdit.getText().toString()) > viewModel.getSourceArtikel().getBestand())) {
                    mengeEdit.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(viewModel.getSourceArtikel().getBestand())));
                } else if (mengeEdit.getText().toString().isEmpty()) {
                    // An empty field becomes "0", and the cursor moves after it so that the next
                    // typed digit follows it.
                    mengeEdit.setText("0");
                    mengeEdit.setSelection(mengeEdit.getText().length());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initButton() {
        findViewById(R.id.umbuchung_button).setOnClickListener(view -> {
            // This must run first: createCharge copies the destination quantity set here into the
            // new charge.
            viewModel.setDestinationArtikelValues(mengeEdit);
            Intent intent = new Intent("umbuchArtikel");
            intent.putExtra("artikel", viewModel.getDestinationArtikel());
            intent.putExtra("title", getString(R.string.umbuchung));
            // The new charge is built only at click time, so its LfdNr and quantity reflect the
            // value entered last.
            if(viewModel.isNewCharge()){
                viewModel.createCharge();
                intent.putExtra("newCharge", viewModel.getDestinationCharge());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // Leaves the screen in the same way as the back key after the broadcast is sent.
            this.onBackPressed();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without broadcasting, so nothing is transferred.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
