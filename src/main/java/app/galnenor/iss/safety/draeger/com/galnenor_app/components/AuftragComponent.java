/*
 * Builds and manages one order-line row. The row holds a header with the part name, the remaining
 * quantity and a status icon, then one sub-row per matching article location, each with an
 * editable take-out amount. The constructor computes the remaining quantity, and initView inflates
 * the views; it must run before any method that touches the layout. Every edit re-sums all entered
 * amounts, updates the remaining quantity and icon, and collapses or restores sub-rows without an
 * amount. addToCount prefills a sub-row by barcode, and getNewCountFromWarehouse reads back a
 * visible sub-row's amount.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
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
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.AuftragTeile;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class AuftragComponent {

    private GalnenorApp app;

    private final LayoutInflater layoutInflater;

    private final AuftragTeile auftragTeile;

    private final List<Artikel> artikels;

    private LinearLayout layout;

    /**
     * Sub-row views keyed by article barcode; a second article with the same barcode replaces the
     * earlier map entry, while both views stay in the layout.
     */
    private final Map<String, View> warehouseLayouts;

    /**
     * Remaining amount to cover; after each edit it becomes auftragInitialCount minus the sum of
     * all entered amounts.
     */
    private double auftragActualCount;

    /**
     * Remaining amount at construction, the base that every recount subtracts from.
     */
    private final double auftragInitialCount;

    public AuftragComponent(AuftragTeile auftragTeile, LayoutInflater layoutInflater, List<Artikel> artikels) {
        this.warehouseLayouts = new HashMap<>();
        this.layoutInflater = layoutInflater;
        this.auftragTeile = auftragTeile;
        this.artikels = artikels;
        this.auftragActualCount = getAuftragActualCount(auftragTeile);
        this.auftragInitialCount = getAuftragActualCount(auftragTeile);
    }

    /**
     * Remaining is soll minus ist, e.g. soll 10 and ist 4 gives 6; without a soll value, ist
     * itself is returned.
     */
    private double getAuftragActualCount(AuftragTeile auftragTeile) {
        if (auftragTeile.getSoll() != null) {
            return auftragTeile.getSoll() - auftragTeile.getIst();
        }
        return auftragTeile.getIst();
    }

    public void initView(GalnenorApp app, PlaceHelper placesHelper) {
        // Inflated without a parent, so the caller adds getLayout() to its own container.
        layout = (LinearLayout) layoutInflater.inflate(R.layout.auftrag_row, null, false);

        final TextView spareTextView = layout.findViewById(R.id.spare_part_name);
        spareTextView.setText(auftragTeile.getSparePartName());

        final TextView spareCountTextView = layout.findViewById(R.id.spare_part_amount);
        // String.valueOf of a double always carries a fraction, e.g. 6 becomes "6.0", before
        // NumberFormatUtil adapts the delimiter.
        spareCountTextView.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(auftragActualCount)));

        initIcon();

        for (Artikel artikel : artikels) {
            initArticle(app, placesHelper, artikel);
        }
    }

    private void setupWarehouseView(GalnenorApp app, PlaceHelper placesHelper, Artikel artikel, View view) {
        final TextView warehouseNameEditText = view.findViewById(R.id.warehouse_name_text_view);
        final TextView warehouseCountEditText = view.findViewById(R.id.warehouse_count_text_view);
        final String subPlace = placesHelper.getSubPlacesText(0, artikel.getStandortNr(), artikel.getStandort2(), artikel.getStandort3(),
                artikel.getStandort4(), artikel.getStandort5(), artikel.getStandort6(), artikel.getStandort7());
        warehouseNameEditText.setText(subPlace);
        initOnClickForNameTextView(warehouseNameEditText);

        // Only articles with a non-null charge get the expiry date and the warning colors.
        if (artikel.getCharge() != null) {
            setupChargeDetails(app, artikel, view, warehouseNameEditText, warehouseCountEditText);
        }

        warehouseCountEditText.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(artikel.getBestand())));

        initOnTextChangedForEdit(view, artikel);
    }

    private void setupChargeDetails(GalnenorApp app, Artikel artikel, View view, TextView nameTextView, TextView countTextView) {
        final TextView expirationTextView = view.findViewById(R.id.warehouse_date_text_view);
        expirationTextView.setVisibility(View.VISIBLE);
        expirationTextView.setText(DateConverter.getLocalFormattedDate(artikel.getAblaufd(), app));
        final EditText orderArtikel = view.findViewById(R.id.warehouse_add_auftrag_count_edit);

        // Each check runs only when the configured interval for the article's type is positive;
        // other types and a zero interval keep the default colors.
        if (artikel.getType() == ConsumerGoodsType.MEDICATION && app.getSystemInfo().getMedValidInterval() > 0) {
            checkValidation(nameTextView, expirationTextView, countTextView, orderArtikel, app.getSystemInfo().getMedValidInterval(), artikel.getAblaufd());
        } else if (artikel.getType() == ConsumerGoodsType.SPARE_PART && app.getSystemInfo().getSparePartsValidInterval() > 0) {
            checkValidation(nameTextView, expirationTextView, countTextView, orderArtikel, app.getSystemInfo().getSparePartsValidInterval(), artikel.getAblaufd());
        }
    }

    /**
     * Colors all four views red when the expiry date is today or earlier, or with a fixed warning
     * color value when fewer than daysValidityIntervalValue days remain. Example: with interval
     * 30, an expiry 10 days ahead gives 10 < 30 and gets the warning color, while one 40 days
     * ahead keeps its colors.
     */
    private void checkValidation(TextView tvName, TextView tvExpiration, TextView tvCount, EditText etCount, int daysValidityIntervalValue, String expirationDate) {
        LocalDate currentDate = LocalDate.now();
        final DateTime dateTimeExpirationDate = new DateTime(expirationDate);
        if (DateUtils.isDateBeforeOrEqualsToday(expirationDate)) {
            tvName.setTextColor(Color.RED);
            tvExpiration.setTextColor(Color.RED);
            tvCount.setTextColor(Color.RED);
            etCount.setTextColor(Color.RED);
        } else {
            // daysBetween counts whole days from the current time to the expiry, so a partial day
            // is dropped.
            if (Days.daysBetween(currentDate.toDateTimeAtCurrentTime(), dateTimeExpirationDate).getDays() < daysValidityIntervalValue) {
                tvName.setTextColor(-19154);
                tvExpiration.setTextColor(-19154);
                tvCount.setTextColor(-19154);
                etCount.setTextColor(-19154);
            }
        }
    }

    private void initArticle(GalnenorApp app, PlaceHelper placesHelper, Artikel artikel) {
        // Articles with chargen 0 always get a row; others get one only when their charge is not
        // null.
        if (artikel.getChargen() == 0 || artikel.getCharge() != null) {
            View view = View.inflate(layout.getContext(), R.layout.warehouse_row, null);
            setupWarehouseView(app, placesHelper, artikel, view);
            warehouseLayouts.put(artikel.getBarcode(), view);
            layout.addView(view);
        }
    }

    private void initOnClickForNameTextView(final TextView warehouseNameEditText) {
        warehouseNameEditText.setOnClickListener(v -> {
            final Layout layout = warehouseNameEditText.getLayout();
            // The dialog opens only when the last line is ellipsized, i.e. the location text is
            // cut off; clicks on fully shown text do nothing.
            if (layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
                new AlertDialog.Builder(getLayout().getContext())
                        .setTitle(v.getContext().getString(R.string.standort))
                        .setMessage(warehouseNameEditText.getText().toString())
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                        .show();
            }
        });
    }

    /**
     * Collapses every sub-row whose entered amount parses to zero or less; called once the order
     * is covered.
     */
    private void hideAllNonUsedWarehouses() {
        for (Map.Entry<String, View> warehouseView : warehouseLayouts.entrySet()) {
            if (NumberFormatUtil.replaceDelimiter(((TextView) warehouseView.getValue().findViewById(R.id.warehouse_add_auftrag_count_edit)).getText().toString()) <= 0) {
                warehouseView.getValue().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the same zero-or-less sub-rows visible again while an amount is still open.
     */
    private void showAllNonUsedWarehouses() {
        for (Map.Entry<String, View> warehouseView : warehouseLayouts.entrySet()) {
            if (NumberFormatUtil.replaceDelimiter(((TextView) warehouseView.getValue().findViewById(R.id.warehouse_add_auftrag_count_edit)).getText().toString()) <= 0) {
                warehouseView.getValue().setVisibility(View.VISIBLE);
            }
        }
    }

    private void initOnTextChangedForEdit(View view, Artikel artikel) {
        final EditText orderArtikel = (EditText) view.findViewById(R.id.warehouse_add_auftrag_count_edit);
        // Only digits and the locale's decimal separator can be typed, so a minus sign cannot be
        // entered.
        orderArtikel.setKeyListener(DigitsKeyListener.getInstance("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));

        orderArtikel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An entry above the article's stock is replaced by the stock value, which fires
                // this watcher again and recounts on that pass; otherwise the total is recounted
                // directly. Example: stock 5 and an entry of 8 reset the field to the stock.
                if (!s.toString().equals("") && NumberFormatUtil.replaceDelimiter(s.toString()) > artikel.getBestand()) {
                    orderArtikel.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(artikel.getBestand())));
                } else {
                    recountNeededAmount();
                }
                // Text containing ".0" is parsed and rewritten in display form. The watcher is
                // removed meanwhile so its own setText does not re-enter it, and the cursor moves
                // to the end.
                if (s.toString().contains(".0")) {
                    orderArtikel.removeTextChangedListener(this);
                    try {
                        final double stringToDouble = Double.parseDouble(s.toString());
                        orderArtikel.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(stringToDouble)));
                        orderArtikel.setSelection(orderArtikel.length());
                    } catch (NumberFormatException e) {
                        // Text that is not a valid number is left as typed.
                    }
                    orderArtikel.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * Sums every non-empty sub-row, e.g. initial 6 with entries 2 and 3 leaves 1. The int cast
     * treats any remainder strictly between -1 and 1 as covered and then hides the empty rows.
     */
    private void recountNeededAmount() {
        double enteredAmountSum = 0.0;
        for (Map.Entry<String, View> warehouseView : warehouseLayouts.entrySet()) {
            final EditText editText = (EditText) warehouseView.getValue().findViewById(R.id.warehouse_add_auftrag_count_edit);
            if (!editText.getText().toString().equals("")) {
                enteredAmountSum += NumberFormatUtil.replaceDelimiter(editText.getText().toString());
            }
        }
        auftragActualCount = auftragInitialCount - enteredAmountSum;
        if ((int) auftragActualCount == 0) {
            hideAllNonUsedWarehouses();
        } else {
            showAllNonUsedWarehouses();
        }
        initIcon();
    }

    /**
     * Does nothing when nothing remains or the barcode has no sub-row. Otherwise it first writes
     * "0", whose watcher recounts without this row's old amount, then writes the amount from
     * calculateCount.
     */
    public void addToCount(String barcode) {
        final View warehouseView = warehouseLayouts.get(barcode);
        if (auftragActualCount > 0 && warehouseView != null) {
            final EditText orderArtikel = (EditText) warehouseView.findViewById(R.id.warehouse_add_auftrag_count_edit);
            orderArtikel.setText("0");
            for (Artikel artikel : artikels) {
                if (Objects.equals(artikel.getBarcode(), barcode)) {
                    orderArtikel.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(calculateCount(artikel).doubleValue())));
                    return;
                }
            }
        }
    }

    /**
     * Takes the whole stock when it is below the remaining amount or equals it after integer
     * truncation, else the remaining amount. Examples: stock 4 with 6 remaining gives 4; stock 10
     * with 6 remaining gives 6; stock 6.5 with 6 remaining truncates the difference to 0 and gives
     * 6.5.
     */
    private Double calculateCount(Artikel artikel) {
        double newCount;
        if ((artikel.getBestand() - auftragActualCount) < 0) {
            newCount = artikel.getBestand();
        } else {
            final int difference = (int) (artikel.getBestand() - auftragActualCount);
            if (difference == 0) {
                newCount = artikel.getBestand();
            } else {
                newCount = auftragActualCount;
            }
        }
        return newCount;
    }

    /**
     * Returns null for an unknown barcode, a hidden sub-row or an empty field, so collapsed rows
     * never report an amount.
     */
    public Double getNewCountFromWarehouse(String barcode) {
        final View warehouseView = warehouseLayouts.get(barcode);
        Double newCount = null;
        if (warehouseView != null && warehouseView.getVisibility() == View.VISIBLE) {
            final String editCount = ((EditText) warehouseView.findViewById(R.id.warehouse_add_auftrag_count_edit)).getText().toString();
            if (!editCount.isEmpty()) {
                newCount = NumberFormatUtil.replaceDelimiter(editCount);
            }
        }
        return newCount;
    }

    public List<Artikel> getArtikels() {
        return artikels;
    }

    public AuftragTeile getAuftragTeile() {
        return auftragTeile;
    }

    public double getAuftragActualCount() {
        return auftragActualCount;
    }

    public double getAuftragInitialCount() {
        return auftragInitialCount;
    }

    /**
     * Red while more than zero remains, green when the truncated remainder is 0, and blue once the
     * entered total exceeds the need by one or more.
     */
    private void initIcon() {
        final ImageView rightCountIcon = layout.findViewById(R.id.right_count_icon);
        if (auftragActualCount > 0) {
            rightCountIcon.setImageResource(R.drawable.ic_red);
        } else if ((int) auftragActualCount == 0) {
            rightCountIcon.setImageResource(R.drawable.ic_green);
        } else {
            rightCountIcon.setImageResource(R.drawable.ic_blue);
        }
    }

    public LinearLayout getLayout() {
        return layout;
    }
}
