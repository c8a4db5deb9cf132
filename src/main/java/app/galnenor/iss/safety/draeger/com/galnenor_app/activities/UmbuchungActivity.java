/*
 * Reads a source and a destination Artikel from the launching intent, shows the transfer between
 * their places, and lets the user enter an amount that is capped at the source stock. When the
 * source carries a charge, the destination's charges are searched for the same charge string; if
 * the match has no positive LfdNr, a new charge record is filled in on confirm. Otherwise both
 * stocks are recomputed from the charges that pass the date check. Confirming marks the
 * destination as a transfer, attaches the source and the amount, broadcasts it locally under
 * "umbuchArtikel" and leaves the screen.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.io.Serializable;

/**
 * Activity to manipulate bookings from one Article to another.
 * If the source article has a charge then the destination Article will be searched for the same charge.
 * If the source article has no charge the stock of both articles is summed up from their charges.
 */

public class UmbuchungActivity extends Activity implements Serializable {

    private Artikel sourceArtikel;
    private Artikel destinationArtikel;
    /**
     * Charge of the destination whose charge string equals the source charge; stays a blank
     * Artikel when none matches, and createCharge fills it in when a new charge is needed.
     */
    private Artikel destinationCharge;
    /**
     * Set only in checkIfCharge, when the matched charge has no positive LfdNr; tells the button
     * handler to build and send a new charge.
     */
    private boolean newCharge;
    /**
     * Transient fields are skipped by Java serialization of this Serializable activity; they are
     * rebuilt in onCreate.
     */
    private transient PlaceHelper placeHelper;
    private transient EditText mengeEdit;
    private transient GalnenorApp app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_umbuchung);
        sourceArtikel = (Artikel) getIntent().getSerializableExtra("source");
        destinationArtikel = (Artikel) getIntent().getSerializableExtra("destination");
        app = (GalnenorApp) getApplication();
        placeHelper = new PlaceHelper(app);
        // checkIfCharge must run before initView, because initView shows the destination Bestand
        // and countMenge uses both recomputed stocks.
        checkIfCharge();
        initView();
        initButton();
    }

    /**
     * Looks up the matching charge of the destination article and sums up the valid stock of the charges
     */
    private void checkIfCharge() {
        if (sourceArtikel.getCharge() != null) {
            findViewById(R.id.umbuchung_charge_layout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.umbuchung_charge)).setText(sourceArtikel.getCharge());
            ((TextView) findViewById(R.id.umbuchung_charge_date)).setText(sourceArtikel.getAblaufd());

            int bestand = 0;
            // A fresh Artikel is kept when no charge matches, so the LfdNr check below never runs
            // on null.
            destinationCharge = new Artikel();

            if (!destinationArtikel.getCharges().isEmpty()) {
                for (int i = 0; i < destinationArtikel.getCharges().size(); i++) {
                    // There is no break, so if several destination charges share the source
                    // charge, the last one wins.
                    if (destinationArtikel.getCharges().get(i).getCharge().equals(sourceArtikel.getCharge())) {
                        destinationCharge = destinationArtikel.getCharges().get(i);
                    }
                }
                for (Artikel charge : destinationArtikel.getCharges()) {

                    // Only charges accepted by DateUtils.checkInterval count; for example, charges
                    // of 5 and 3 where only the first passes give a Bestand of 5.
                    if (DateUtils.checkInterval(charge.getAblaufd())) {
                        bestand += charge.getBestand();
                    }
                }

                // Overwrites the destination's stored Bestand with the charge sum; when there are
                // no charges this is skipped and the stored value stays.
                destinationArtikel.setBestand(bestand);
            }

            // A missing match, or a match without a positive LfdNr, means the booking needs a new
            // charge record, which is built on confirm.
            if (destinationCharge.getLfdNr() <= 0) {
                newCharge = true;
            }
        } else {
            // Without a source charge, both stocks are recomputed only when the destination has
            // charges, and the source keeps its stored Bestand unless it has charges of its own.
            if (!destinationArtikel.getCharges().isEmpty()) {
                int bestand = 0;
                for (Artikel charge : destinationArtikel.getCharges()) {
                    if (DateUtils.checkInterval(charge.getAblaufd())) {
                        bestand += charge.getBestand();
                    }
                }
                destinationArtikel.setBestand(bestand);

                int bestand2 = 0;
                for (Artikel charge : sourceArtikel.getCharges()) {
                    if (DateUtils.checkInterval(charge.getAblaufd())) {
                        bestand2 += charge.getBestand();
                    }
                }
                if (!sourceArtikel.getCharges().isEmpty()) {
                    sourceArtikel.setBestand(bestand2);
                }
            }
        }
    }

    /**
     * Fills the new charge {@link Artikel} object with the needed infos for a booking
     */
    private void createCharge() {
        // The new charge takes the next running number after the highest in BT_LA; for example, a
        // maximum of 41 gives 42.
        int maxLfdNr = app.getColumnValueGenerator().getMaxLfdNr("BT_LA");
        destinationCharge.setLfdNr(maxLfdNr + 1);
        destinationCharge.setCharge(sourceArtikel.getCharge());
        destinationCharge.setEtStamm(destinationArtikel.getEtStamm());
        destinationCharge.setMelde(0.0);
        destinationCharge.setMindest(0.0);
        destinationCharge.setSoll(0.0);
        // Relies on onClick having set the destination's DestinationMenge first, so the new charge
        // starts with the booked amount as its stock.
        destinationCharge.setBestand(destinationArtikel.getDestinationMenge());
        destinationCharge.setDestinationMenge(destinationArtikel.getDestinationMenge());

        destinationCharge.setStandortNr(destinationArtikel.getStandortNr());
        destinationCharge.setStandort2(destinationArtikel.getStandort2());
        destinationCharge.setStandort3(destinationArtikel.getStandort3());
        destinationCharge.setStandort4(destinationArtikel.getStandort4());
        destinationCharge.setStandort5(destinationArtikel.getStandort5());
        destinationCharge.setStandort6(destinationArtikel.getStandort6());
        destinationCharge.setStandort7(destinationArtikel.getStandort7());
        // The barcode is the destination barcode, a literal C and the upper-cased charge; for
        // example, 4711 and charge ab1 give 4711CAB1.
        destinationCharge.setBarcode(destinationArtikel.getBarcode() + "C" + destinationCharge.getCharge().toUpperCase());
        destinationCharge.setVerwOrt(0);
        destinationCharge.setAblaufd(sourceArtikel.getAblaufd());
    }

    /**
     * Init the view to visualize the booking from source to article
     */
    private void initView() {

        ((TextView) findViewById(R.id.umbuchung_artikel)).setText(sourceArtikel.getBezeich());

        // Both place texts are built at level 0 from the seven place fields of each article.
        String st = placeHelper.getSubPlacesText(0,
                sourceArtikel.getStandortNr(),
                sourceArtikel.getStandort2(),
                sourceArtikel.getStandort3(),
                sourceArtikel.getStandort4(),
                sourceArtikel.getStandort5(),
                sourceArtikel.getStandort6(),
                sourceArtikel.getStandort7());
        ((TextView) findViewById(R.id.umbuchung_von_lager)).setText(st);

        st = placeHelper.getSubPlacesText(0,
                destinationArtikel.getStandortNr(),
                destinationArtikel.getStandort2(),
                destinationArtikel.getStandort3(),
                destinationArtikel.getStandort4(),
                destinationArtikel.getStandort5(),
                destinationArtikel.getStandort6(),
                destinationArtikel.getStandort7());
        ((TextView) findViewById(R.id.umbuchung_nach_lager)).setText(st);

        // Soll is a boxed value, and a null Soll shows an empty field.
        String destinationSoll = destinationArtikel.getSoll() != null ? NumberFormatUtil.changeDelimiterForTextView(Double.toString(destinationArtikel.getSoll())) : "";
        ((TextView) findViewById(R.id.umbuchung_soll)).setText(destinationSoll);

        String destinationBestand = NumberFormatUtil.changeDelimiterForTextView(Double.toString(destinationArtikel.getBestand()));
        ((TextView) findViewById(R.id.umbuchung_ist)).setText(destinationBestand);

        mengeEdit = (EditText) findViewById(R.id.umbuchung_menge);

        // Only digits and the locale decimal separator can be typed, so negative amounts cannot be
        // entered.
        mengeEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + String.valueOf(NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator())));
        // Set before the watcher is attached, so this initial text does not pass through the
        // watcher.
        mengeEdit.setText(countMenge());
        mengeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An amount above the source stock is replaced by that stock; for example, typing
                // 7 with a source stock of 5 shows 5. The setText re-enters this callback once,
                // finds the value in range and stops. An empty field is reset to 0 in the same
                // way.
                if (!mengeEdit.getText().toString().equals("") && NumberFormatUtil.isNumber(mengeEdit.getText().toString())) {
                    if (NumberFormatUtil.replaceDelimiter(mengeEdit.getText().toString()) > sourceArtikel.getBestand()) {
                        mengeEdit.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(sourceArtikel.getBestand())));
                    }
                } else if (mengeEdit.getText().toString().equals("")) {
                    mengeEdit.setText("0");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Calculates the amount of needed articles to fill up to the Soll of the Article.
     * Prevents a larger number if the articles amount is less than the missing amount
     *
     * @return amount to confirm
     */
    private String countMenge() {
        // The default amount is the gap to Soll, capped by the source stock. For example, Soll 10,
        // Bestand 4 and source 3 give 6, capped to 3. If Bestand exceeds Soll, or there is no
        // Soll, the result is 0.
        double menge = destinationArtikel.getSoll() != null ? destinationArtikel.getSoll() - destinationArtikel.getBestand() : 0;
        if (menge > sourceArtikel.getBestand()) {
            menge = sourceArtikel.getBestand();
        }
        if (menge < 0) {
            menge = 0;
        }
        return NumberFormatUtil.changeDelimiterForTextView(Double.toString(menge));
    }

    /**
     * Register the listener and broadcasts the result for final booking
     */
    private void initButton() {
        ((Button) findViewById(R.id.umbuchung_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag, the parsed amount and the source all travel inside the single artikel
                // extra, so the broadcast receiver gets the whole booking.
                destinationArtikel.setUmbuchung(true);
                destinationArtikel.setDestinationMenge(NumberFormatUtil.replaceDelimiter(mengeEdit.getText().toString()));
                destinationArtikel.setSourceArtikel(sourceArtikel);

                Intent intent = new Intent("umbuchArtikel");
                intent.putExtra("artikel", destinationArtikel);
                intent.putExtra("title", getString(R.string.umbuchung));

                // createCharge runs only here, after the amount is set, and its result is sent as
                // a separate newCharge extra.
                if (newCharge) {
                    createCharge();
                    intent.putExtra("newCharge", destinationCharge);
                }

                LocalBroadcastManager.getInstance(UmbuchungActivity.this).sendBroadcast(intent);
                // The screen closes straight after the broadcast; no result is set for the caller.
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
