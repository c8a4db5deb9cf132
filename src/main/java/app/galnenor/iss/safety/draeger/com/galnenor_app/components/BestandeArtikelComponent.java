/*
 * Builds one inventory row for an article and keeps it in step with the user's edits. The
 * constructor only stores its inputs; initView must run before getLayout returns anything other
 * than null. initView picks one of two row layouts and fills in the name, location and stock
 * figures. It then either hides the row, lists the article's batches, or swaps the stock text for
 * an editable field. Edit listeners write typed values back into the Artikel objects, rewrite the
 * displayed total and call checkStatus to refresh the status icon or the rebooking quantity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class BestandeArtikelComponent {

    private EditText bestandEditText;
    private final LayoutInflater layoutInflater;
    private LinearLayout layout;
    private final PlaceHelper placeHelper;
    private final boolean showCharges;
    /**
     * Listeners change this object's bestand and newCount in place, so callers that read it back
     * through getArtikel see the edited values.
     */
    private Artikel artikel;
    /**
     * Picks the inflated layout and the checkStatus branch; changing it after initView does not
     * re-inflate the row but does change how later edits refresh the status.
     */
    private boolean isUmbuchung;
    private final GalnenorApp app;


    public BestandeArtikelComponent(Artikel artikel, LayoutInflater layoutInflater, PlaceHelper placeHelper, boolean showCharges, boolean isUmbuchung, GalnenorApp app) {
        this.layoutInflater = layoutInflater;
        this.artikel = artikel;
        this.placeHelper = placeHelper;
        this.showCharges = showCharges;
        this.isUmbuchung = isUmbuchung;
        this.app = app;
    }

    public void initView() {
        // A missing or zero batch count marks the article as not batch-managed.
        boolean noCharge = artikel.getChargen() == null || artikel.getChargen() < 1;
        chooseLayout();
        TextView bezeich = (TextView)
                layout.findViewById(R.id.bestande_bezeich);
        bezeich.setText(artikel.getBezeich() != null ? artikel.getBezeich() : "");
        // The row is hidden when stock is not positive and there are no batches, or when the
        // article is batch-managed but has no batches; for example, bestand 0 with an empty batch
        // list gives GONE.
        if ((!(artikel.getBestand() > 0) && artikel.getCharges().isEmpty()) || (!noCharge
                && artikel.getCharges().isEmpty())) {
            layout.setVisibility(View.GONE);
        } else {
            initNumbers();
            String lagerortText = placeHelper.getSubPlacesText(0, artikel.getStandortNr(), artikel.getStandort2(), artikel.getStandort3(),
                    artikel.getStandort4(), artikel.getStandort5(), artikel.getStandort6(), artikel.getStandort7());
            TextView lagerort = (TextView)
                    layout.findViewById(R.id.bestande_lager);
            lagerort.setText(lagerortText);
            layout.findViewById(R.id.bestande_lager).setVisibility(View.VISIBLE);
            checkStatus(artikel, layout);
            // Batch-managed articles get the batch list; only articles without batches, and only
            // when showCharges is set, get the editable stock field.
            if (!noCharge) {
                initCharges(artikel, layout);
            }
            if (noCharge && showCharges) {
                initEditForBestand(artikel, layout);
            }
        }
    }

    /**
     * Inflates with no parent, so the caller must attach the result returned by getLayout.
     */
    private void chooseLayout() {
        if (isUmbuchung) {
            layout = (LinearLayout)
                    layoutInflater.inflate(R.layout.umbuchung_list_item, null, false);
        } else {
            layout = (LinearLayout)
                    layoutInflater.inflate(R.layout.bestand_list_item, null, false);
        }
    }

    /**
     * Values go through Double.toString and then have their delimiter changed for display; null
     * thresholds show as empty text.
     */
    private void initNumbers() {
        TextView stand = (TextView)
                layout.findViewById(R.id.bestande_bestand);
        TextView mindest = (TextView)
                layout.findViewById(R.id.bestande_mindest);
        TextView melde = (TextView)
                layout.findViewById(R.id.bestande_melde);
        TextView soll = (TextView)
                layout.findViewById(R.id.bestande_soll);
        stand.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(artikel.getBestand())));
        mindest.setText(artikel.getMindest() != null ? NumberFormatUtil.changeDelimiterForTextView(Double.toString(artikel.getMindest())) : "");
        melde.setText(artikel.getMelde() != null ? NumberFormatUtil.changeDelimiterForTextView(Double.toString(artikel.getMelde())) : "");
        soll.setText(artikel.getSoll() != null ? NumberFormatUtil.changeDelimiterForTextView(Double.toString(artikel.getSoll())) : "");
    }

    /**
     * Hides the read-only stock text and shows an edit field in its place, prefilled with the
     * current stock.
     */
    private void initEditForBestand(final Artikel artikel, final View view) {
        bestandEditText = (EditText) view.findViewById(R.id.bestande_bestand_edit);
        bestandEditText.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(artikel.getBestand())));
        // Only digits and the locale decimal separator can be typed, so negative values cannot be
        // entered.
        bestandEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"
                + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
        bestandEditText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.bestande_bestand).setVisibility(View.GONE);
        bestandEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or unparsable input counts as 0, so clearing the field sets the article's
                // stock to 0 before the status is rechecked.
                double value = 0d;
                if (!bestandEditText.getText().toString().equals("")) {
                    try {
                        value = NumberFormatUtil.replaceDelimiter(bestandEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        value = 0d;
                    }
                }
                artikel.setBestand(value);
                checkStatus(artikel, view);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sums the stock of unexpired batches into newCount, building a row for each batch with
     * positive stock when showCharges is set.
     */
    private void initCharges(final Artikel artikel, View view) {
        LinearLayout chargesLayout = (LinearLayout) view
                .findViewById(R.id.charges_layout);
        // Clears earlier batch rows so that calling this again does not duplicate them.
        chargesLayout.removeAllViews();
        double newCount = 0;
        for (Artikel charge : artikel.getCharges()) {
            // Shown batches add their stock only if unexpired, because initChargeView returns 0
            // for expired ones. For example, a valid batch of 3 plus an expired batch of 2 gives
            // 3.
            if (charge.getBestand() > 0 && showCharges) {
                newCount += initChargeView(chargesLayout, charge, view);
            } else if (checkInterval(charge.getAblaufd())) {
                newCount = charge.getBestand() > 0 ? newCount += charge.getBestand() : newCount;
            }
        }
        // The header total and newCount are overwritten only while the article's newCount still
        // equals its bestand; bestand itself is not changed here.
        if (artikel.getNewCount() == artikel.getBestand()) {
            TextView bestand = (TextView) view.findViewById(R.id.bestande_bestand);
            bestand.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(newCount)));
            artikel.setNewCount(newCount);
        }
    }

    /**
     * Adds one batch row and returns the batch's stock if its expiry date is after today,
     * otherwise 0.
     */
    private double initChargeView(LinearLayout chargesLayout, final Artikel charge, final View parent) {
        View chargeView = View.inflate(chargesLayout.getContext(), R.layout.charge_list_item, null);
        String chargeDateTextView = charge.getCharge() + ", "
                + DateConverter.getLocalFormattedDate(charge.getAblaufd(), chargesLayout.getContext());
        TextView chargeDate = (TextView) chargeView.findViewById(R.id.charge_date_charge);
        chargeDate.setText(chargeDateTextView);
        EditText chargeBestandEditText = (EditText) chargeView.findViewById(R.id.charge_bestand);
        chargeBestandEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"
                + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
        // The field is prefilled from the batch's newCount, not its bestand.
        chargeBestandEditText.setText(NumberFormatUtil.changeDelimiterForTextView(
                Double.toString(charge.getNewCount())));
        initEditTextListener(chargeBestandEditText, charge, artikel, parent);
        chargesLayout.addView(chargeView);
        double sum = 0d;
        // Unexpired batches may turn amber when close to expiry, using the medication or
        // spare-part interval from system info, but only if that interval is positive.
        if (checkInterval(charge.getAblaufd())) {
            sum += charge.getBestand();
            if (charge.getType() == ConsumerGoodsType.MEDICATION && app.getSystemInfo().getMedValidInterval() > 0) {
                checkValidation(chargeDate, chargeBestandEditText, app.getSystemInfo().getMedValidInterval(), charge.getAblaufd());
            } else if (charge.getType() == ConsumerGoodsType.SPARE_PART && app.getSystemInfo().getSparePartsValidInterval() > 0) {
                checkValidation(chargeDate, chargeBestandEditText, app.getSystemInfo().getSparePartsValidInterval(), charge.getAblaufd());
            }
        } else {
            ImageView icon = (ImageView) chargeView.findViewById(R.id.charge_date_icon);
            icon.setVisibility(View.VISIBLE);
            chargeDate.setTextColor(Color.RED);
            chargeBestandEditText.setTextColor(Color.RED);
        }
        return sum;
    }

    /**
     * Updates the header total by difference rather than re-summing. beforeTextChanged stores the
     * old batch value, onTextChanged reads the current header total and stores the new batch
     * value, and afterTextChanged applies total minus old plus new.
     */
    private void initEditTextListener(final EditText chargeBestandEditText, final Artikel charge, final Artikel artikel, final View parent) {
        chargeBestandEditText.addTextChangedListener(new TextWatcher() {
            private Double artikelBeforeCount;
            private Double chargeBeforeCount;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                chargeBeforeCount = 0d;
                if (!chargeBestandEditText.getText().toString().equals("")) {
                    try {
                        chargeBeforeCount = NumberFormatUtil.replaceDelimiter(chargeBestandEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        chargeBeforeCount = 0d;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView bestand = (TextView) parent.findViewById(R.id.bestande_bestand);
                // The header total is read before this listener rewrites it, so it still reflects
                // the previous batch value.
                artikelBeforeCount = NumberFormatUtil.replaceDelimiter(bestand.getText().toString());
                double value = 0d;
                if (!chargeBestandEditText.getText().toString().equals("")) {
                    try {
                        value = NumberFormatUtil.replaceDelimiter(chargeBestandEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        value = 0d;
                    }
                }
                charge.setBestand(value);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: a header of 5, an old batch value of 2 and a typed 4 give 5 - 2 + 4 =
                // 7.
                double newCount = (artikelBeforeCount - chargeBeforeCount + charge.getBestand());
                // Edits to expired batches still update the batch's own stock but leave the header
                // total and the article's stock unchanged.
                if (checkInterval(charge.getAblaufd())) {
                    TextView bestand = (TextView) parent.findViewById(R.id.bestande_bestand);
                    bestand.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(newCount)));
                    artikel.setBestand(newCount);
                    checkStatus(artikel, parent);
                }
            }
        });
    }

    /**
     * True only when a date is present and falls strictly after today; a null date counts as
     * expired.
     */
    private boolean checkInterval(String date) {
        if (date != null) {
            return !DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(date));
        } else {
            return false;
        }
    }

    /**
     * Turns the batch date and count amber when fewer than interval whole days remain until
     * endTime.
     */
    private void checkValidation(TextView chargeDate, EditText chargeBestand, int interval, String endTime) {
        LocalDate now = LocalDate.now();
        DateTime dateTime = new DateTime(endTime);
        // Example: with an interval of 30 and expiry 10 days ahead, days is 10, which is below 30,
        // so the row is coloured amber.
        int days = Days.daysBetween(now.toDateTimeAtCurrentTime(), dateTime).getDays();
        if (days < interval) {
            chargeDate.setTextColor(Color.rgb(255, 181, 46));
            chargeBestand.setTextColor(Color.rgb(255, 181, 46));
        }
    }

    /**
     * Returns null until initView has run.
     */
    public LinearLayout getLayout() {
        return layout;
    }

    public Artikel getArtikel() {
        return artikel;
    }

    public void setArtikel(Artikel artikel) {
        this.artikel = artikel;
    }

    public void setUmbuchung(boolean umbuchung) {
        this.isUmbuchung = umbuchung;
    }

    /**
     * In rebooking mode, a rebooked article shows its destination quantity and hides the status
     * icon and its spacer.
     */
    private void checkStatus(Artikel artikel, View artikelView) {
        if ((isUmbuchung && artikel.isUmbuchung())) {
            double newMenge = artikel.getDestinationMenge();
            artikelView.findViewById(R.id.bestande_umbuchung_lief).setVisibility(View.VISIBLE);
            TextView lief = (TextView) artikelView.findViewById(R.id.bestande_umbuchung_lief);
            lief.setText(NumberFormatUtil.changeDelimiterForTextView(Double.toString(newMenge)));
            artikelView.findViewById(R.id.bestande_status_ico).setVisibility(View.GONE);
            artikelView.findViewById(R.id.umbuchung_icon_space).setVisibility(View.GONE);
        } else {
            // The icon is set only when both thresholds exist and at least one of them is nonzero;
            // otherwise it is left as it was.
            if (artikel.getMelde() != null && artikel.getMindest() != null && (artikel.getMelde() != 0 || artikel.getMindest() != 0)) {
                // Example: with mindest 2 and melde 5, stock of 2 gives red, 4 gives yellow and 6
                // gives green.
                if (artikel.getBestand() <= artikel.getMindest()) {
                    IconsUtil.setIcon(artikelView, R.id.bestande_status_ico, R.drawable.ic_red);
                } else if (artikel.getBestand() <= artikel.getMelde()) {
                    IconsUtil.setIcon(artikelView, R.id.bestande_status_ico, R.drawable.ic_yellow);
                } else {
                    IconsUtil.setIcon(artikelView, R.id.bestande_status_ico, R.drawable.ic_green);
                }
            }
        }
    }
}
