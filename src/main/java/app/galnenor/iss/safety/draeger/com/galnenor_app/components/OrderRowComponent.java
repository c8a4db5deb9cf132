/*
 * Builds and binds one goods-receipt order line as a row view: its key, its name with size, the
 * amount still open, and an editable delivered count that is written back into the OrderRow. Each
 * edit is reported to the registered AdapterChangeListener. If the row already has a selected
 * item, its warehouse place is shown and can be tapped to change it, and batch-tracked items also
 * get charge and expiry date fields. Otherwise a choose button is shown. Both paths open a dialog
 * that lists the view model's available articles. An optional search field in that dialog, fed by
 * keys or by the external scanner, hands its text to the view model.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WarenEingangViewModel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.wareneingang.WareneingangOrderActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.WarehouseChoiceAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.OrderRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ExternalScannerService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.util.List;

public class OrderRowComponent implements ExternalScannerService.ExternalScannerDataHandler{
    /**
     * Given to the dialog's scanner button so that a scan started there can be told apart from
     * other scans.
     */
    public static final int WAREHOUSE_ZXING_SCANNER = 278978990;

    /**
     * Articles shown in the most recent dialog; the search key handler and handleScannerData both
     * match against them. Null until a dialog is opened.
     */
    private List<AusgabeItem> availableItems;

    private final Activity activity;

    private final GalnenorApp application;

    private final OrderRow orderRow;

    private final WarenEingangViewModel viewModel;

    private final Searcher searcher;

    private final LinearLayout layout;

    private Dialog articlesDialog;

    /**
     * Read once at construction from the "wareneingangWarehouse" preference and decides whether
     * the dialog shows its search field.
     */
    private boolean showSearcher;

    /**
     * Must be set through addCountChangeListener before the user edits any field, because the
     * watchers call it without a null check.
     */
    private AdapterChangeListener listener;

    /**
     * Replaced by the dialog's own searcher each time a dialog opens with search enabled.
     */
    private Searcher warehouseSearcher;

    /**
     * Kept so that a rebind can detach the old watcher before it sets the text.
     */
    private TextWatcher countWatcher;

    public OrderRowComponent(LayoutInflater layoutInflater, OrderRow orderRow, WarenEingangViewModel viewModel, Searcher searcher, Activity wareneingang, Searcher warehouseSearcher) {
        this.orderRow = orderRow;
        this.viewModel = viewModel;
        this.searcher = searcher;
        this.activity = wareneingang;
        this.application = (GalnenorApp) wareneingang.getApplication();
        this.warehouseSearcher = warehouseSearcher;
        this.showSearcher = application.getSharedPreferences("local_settings", Activity.MODE_PRIVATE)
                .getBoolean("wareneingangWarehouse", false);

        // Inflated without a parent; the caller attaches it through getLayout.
        this.layout = (LinearLayout) layoutInflater.inflate(R.layout.order_row_item, null, false);

        initView();
    }

    /**
     * Can run again through notifyChanged, and each run resets the texts from the current OrderRow
     * state.
     */
    public void initView() {
        TextView orderText = layout.findViewById(R.id.order_row_ident);
        orderText.setText(orderRow.getSchluessel());

        String order = orderRow.getSize() != null ? orderRow.getBezeich() + "/" + orderRow.getSize() : orderRow.getBezeich();

        TextView bezeichText = layout.findViewById(R.id.order_row_bezeich);
        bezeichText.setText(order);

        TextView orderedText = layout.findViewById(R.id.order_row_ordered);
        // Shows the amount still open, for example 10 ordered with 4 delivered shows 6.
        String orderAmountFormated = NumberFormatUtil.changeDelimiterForTextView(String.valueOf(orderRow.getMenge() - orderRow.getDelivered()));

        orderedText.setText(orderAmountFormated);

        DecimalEditText count = (DecimalEditText) layout.findViewById(R.id.order_row_delivered);
        // Detaching first means the programmatic setText below does not write back into the row or
        // notify the listener, and watchers do not pile up across rebinds.
        if (countWatcher != null) {
            count.removeTextChangedListener(countWatcher);
        }
        count.setTextWithDouble(orderRow.getNewCount());
        countWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                orderRow.setNewCount(count.getValueOfDouble());
                listener.countChanged();
            }
        };
        count.addTextChangedListener(countWatcher);

        // Enter moves focus to the main searcher. Returning false lets the field handle the key as
        // well.
        count.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                searcher.requestFocus();
            }

            return false;
        });

        initSelectedItem(layout);
    }

    private void initSelectedItem(LinearLayout layout) {
        if (orderRow.getSelectedItem() != null) {
            initWarehouseTextView(layout);

            TextView warehouseTextView = (TextView) layout.findViewById(R.id.order_row_warehouse);
            warehouseTextView.setVisibility(View.VISIBLE);

            View chooseLayout = layout.findViewById(R.id.choose_button_layout);
            chooseLayout.setVisibility(View.GONE);

            // The null check comes first because comparing a null boxed value with 1 would throw
            // on unboxing.
            if (orderRow.getSelectedItem().getChargen() != null && orderRow.getSelectedItem().getChargen() == 1) {
                createChargeFields(layout);
            }
        } else {
            initChooseButton(layout);
        }
    }

    private void initWarehouseTextView(LinearLayout layout) {
        TextView warehouseTextView = (TextView) layout.findViewById(R.id.order_row_warehouse);
        warehouseTextView.setText(orderRow.getSelectedItem().getPlaceString());
        // ORing the flag keeps the paint flags that are already set and adds the underline.
        warehouseTextView.setPaintFlags(warehouseTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        warehouseTextView.setOnClickListener(v -> {
            chooseNewWarehouse();
        });
    }

    private void createChargeFields(LinearLayout layout) {
        EditText charge = (EditText) layout.findViewById(R.id.charge_edit_text);

        // Prefills only when the row has no charge yet, so text the user has entered survives a
        // rebind.
        if (orderRow.getNewCharge() == null || orderRow.getNewCharge().isEmpty()) {
            orderRow.setNewCharge(orderRow.getSelectedItem().getCharge());

            charge.setText(orderRow.getSelectedItem().getCharge());
        }

        charge.setVisibility(View.VISIBLE);

        DatePickerEditText date = (DatePickerEditText) layout.findViewById(R.id.date);

        // The row receives the item's raw stored expiry value, which may be null, while the picker
        // shows the converted date.
        if (orderRow.getNewDate() == null || orderRow.getNewDate().isEmpty()) {
            if (orderRow.getSelectedItem().getAblaufDatum() != null) {
                date.setDate(DateConverter.extractDateFromDbDate(orderRow.getSelectedItem().getAblaufDatum()));
            }

            orderRow.setNewDate(orderRow.getSelectedItem().getAblaufDatum());
        }

        date.setVisibility(View.VISIBLE);

        charge.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                orderRow.setNewCharge(s.toString());
                listener.countChanged();
            }
        });

        date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field stores null. Otherwise the picker's date is converted to the
                // database format.
                if (!s.toString().isEmpty()) {
                    orderRow.setNewDate(DateConverter.getDbFormattedDate(date.getDate()));
                } else {
                    orderRow.setNewDate(null);
                }

                listener.countChanged();
            }
        });
    }

    private void initChooseButton(LinearLayout layout) {
        Button button = (Button) layout.findViewById(R.id.choose_button);

        button.setOnClickListener(v -> {
            chooseNewWarehouse();
        });
    }

    /**
     * Fetches the articles again on every open, so the dialog reflects the view model's current
     * state.
     */
    private void chooseNewWarehouse() {
        List<AusgabeItem> articles = viewModel.getAvailableArticles(orderRow);

        showAvailableArticles(articles);
    }

    private void showAvailableArticles(List<AusgabeItem> articles) {
        // Kept in a field so that the search key handler and handleScannerData can use the same
        // list the dialog shows.
        availableItems = articles;

        articlesDialog = new Dialog(activity);
        articlesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        articlesDialog.setContentView(R.layout.choose_charge_layout);

        Button cancelButton = (Button) articlesDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            articlesDialog.cancel();
        });

        WarehouseChoiceAdapter adapter = new WarehouseChoiceAdapter(getLayout().getContext(), R.layout.choose_warehouse_list_item, availableItems, this, true);

        ListView listView = (ListView) articlesDialog.findViewById(R.id.choose_charge_list);
        listView.setAdapter(adapter);

        TextView title = (TextView) articlesDialog.findViewById(R.id.title);
        title.setText(R.string.choose_warehouse);

        if (showSearcher) {
            articlesDialog.findViewById(R.id.warehouse_choice_search).setVisibility(View.VISIBLE);

            // The activity must be a WareneingangOrderActivity whenever search is enabled, or this
            // cast throws ClassCastException.
            warehouseSearcher = (Searcher) articlesDialog.findViewById(R.id.warehouse_choice_searcher);
            ((WareneingangOrderActivity) activity).setWarehouseSearcher(warehouseSearcher);

            initWarehouseSearcher();
        }

        articlesDialog.setCanceledOnTouchOutside(true);
        articlesDialog.setCancelable(true);
        articlesDialog.show();
    }

    private void initWarehouseSearcher() {
        warehouseSearcher.setAdapter(null);

        ScannerButton scannerButton = (ScannerButton) articlesDialog.findViewById(R.id.warehose_choice_scanner);
        scannerButton.setSpecialRequestCode(WAREHOUSE_ZXING_SCANNER);

        warehouseSearcher.setKeyListener((v, keyCode, event) -> {
            // Only key-down events for Enter, Tab or D-pad centre run the search, clear the field
            // and consume the event. Every other key returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_TAB:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        viewModel.handleWarehouseSearchKey(warehouseSearcher, availableItems, articlesDialog, orderRow);
                        warehouseSearcher.setText("");
                        return true;
                    default:
                        break;
                }
            }

            return false;
        });

        // Focusing the field lets keyboard or scanner input go into it at once.
        warehouseSearcher.requestFocus();
    }

    /**
     * Closes the dialog and clears the row's item, charge and date, so the next bind prefills the
     * charge fields from whatever item is then selected. It then passes the chosen item to the
     * view model.
     */
    public void chooseItem(AusgabeItem item) {
        articlesDialog.cancel();

        orderRow.setSelectedItem(null);
        orderRow.setNewCharge(null);
        orderRow.setNewDate(null);

        viewModel.chooseWarehouse(item, true);
    }

    /**
     * Rebinds all texts from the OrderRow and asks the row to redraw.
     */
    public void notifyChanged() {
        initView();

        layout.invalidate();
    }

    public void focusItem() {
        DecimalEditText count = (DecimalEditText) layout.findViewById(R.id.order_row_delivered);
        // Focus plus select-all lets typing replace the current count instead of adding to it.
        count.requestFocus();
        count.selectAll();
    }

    public void addCountChangeListener(AdapterChangeListener counterListener) {
        listener = counterListener;
    }

    public LinearLayout getLayout() {
        return layout;
    }

    @Override
    public void handleScannerData(List<String> scannedData) {
        if (!scannedData.isEmpty()) {
            warehouseSearcher.setText(scannedData.get(0));
            viewModel.handleWarehouseSearchKey(warehouseSearcher, availableItems, articlesDialog, orderRow);
            warehouseSearcher.setText("");
        }
    }
}
