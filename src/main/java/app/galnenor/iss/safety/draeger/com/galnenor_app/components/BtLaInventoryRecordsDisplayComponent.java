/*
 * Builds the rows of an inventory count screen inside a given LinearLayout, one row per
 * InventoryRecordWrapper in list order, and keeps the records and views in step while the user
 * counts. initBtLaRecords sorts records into plain rows, group header rows for charged items that
 * have no charge, and charge sub-rows whose confirmed, unexpired counts roll up into their header;
 * initClothesRecords builds plain integer rows only. Checkbox, text, touch and key listeners write
 * counts and confirmation back into the records, recolour the status icons, move focus to the next
 * charge row or the device search field, and broadcast "inventoryStart". Position lookups assume a
 * row's child index equals its record's list index, and group state lives in two maps keyed by
 * record info text, so a header must come before its charges. tryFindInventoryRecord lets a
 * barcode scan jump to a row and select its count field.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.inventory.InventoryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.InventoryRecordWrapper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class BtLaInventoryRecordsDisplayComponent {
    /**
     * Container the rows are appended to; lookups treat a child's position as the index of its
     * record in records.
     */
    private LinearLayout layout;
    private final Activity activity;
    private List<InventoryRecordWrapper> records;
    /**
     * Group header records keyed by their record info text, filled only by the BtLa path; a later
     * header with the same text replaces an earlier one.
     */
    private final Map<String, InventoryRecordWrapper> groupsMap = new HashMap<>();
    /**
     * Header rows under the same keys, used to refresh the header's read-only count and its icon.
     */
    private final Map<String, LinearLayout> layoutsMap = new HashMap<>();
    /**
     * Copied from the app at init; when false, every count field and checkbox built afterwards is
     * disabled.
     */
    private boolean hasLicense;
    /**
     * Selects the spare-parts expiry warning interval instead of the medical one.
     */
    private boolean isSparePart;
    /**
     * Expiry string of the charge that last restyled a header; one value shared by all groups in a
     * build and reset only when a BtLa build starts.
     */
    private String mostRecentAblaufD;
    private GalnenorApp app;

    /**
     * Set only on charge sub-rows so the focus helpers can tell them from header and plain rows.
     */
    private static final String CHARGE_TAG = "charge";

    public BtLaInventoryRecordsDisplayComponent(Activity activity) {
        this.activity = activity;
        // Starts empty so tryFindInventoryRecord returns false before any init call.
        records = new LinkedList<>();
    }

    /**
     * Rows are appended with addView and existing children are never removed, so a second call
     * adds a second set of rows.
     */
    public void initBtLaRecords(LinearLayout inventoryRecordsLayout,
                                 LayoutInflater layoutInflater,
                                 List<InventoryRecordWrapper> btlaRecords,
                                 boolean isSparePart,
                                 GalnenorApp app) {
        this.layout = inventoryRecordsLayout;
        this.records = btlaRecords;
        this.isSparePart = isSparePart;
        this.app = app;
        hasLicense = app.haveLicense();
        initBtLaInventoryRecords(layoutInflater);
    }

    /**
     * Leaves app and isSparePart unset; the clothes rows do no expiry styling, so neither is read
     * on this path.
     */
    public void initClothesRecords(LinearLayout inventoryRecordsLayout,
                                   LayoutInflater layoutInflater,
                                   List<InventoryRecordWrapper> inventoryRecords,
                                   GalnenorApp app) {
        this.layout = inventoryRecordsLayout;
        this.records = inventoryRecords;
        hasLicense = app.haveLicense();
        initClothesInventoryRecords(layoutInflater);
    }

    private void initClothesInventoryRecords(LayoutInflater layoutInflater) {
        for (InventoryRecordWrapper record : records) {
            LinearLayout recordLayout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_record_list_row, null, false);
            TextView recordInfoTextView = recordLayout.findViewById(R.id.inventory_record_name_text_view);
            recordInfoTextView.setText(record.getRecordInfo());
            setInventoryRecordSollTextView(recordLayout, record.getSoll());
            // false switches the field to integer input, so an expected count of 3.0 shows as "3".
            setInventoryRecordsCount(record, recordLayout, false);
            addClickOnInventoryConfirmedButton(recordLayout, record);
            // The watcher is attached after the initial setText, so filling the field during setup
            // does not fire it or send a broadcast.
            addListenersOnInventoryCountEdit(recordLayout, record);
            setCountIcon(recordLayout, record, true);
            layout.addView(recordLayout);
        }
    }

    private void initBtLaInventoryRecords(LayoutInflater layoutInflater) {
        // Cleared so the first dated charge of this build always restyles its header.
        mostRecentAblaufD = null;
        for (InventoryRecordWrapper record : records) {
            if (!record.isChargen()) {
                showStandartSparePart(record, layoutInflater);
            } else if (!record.hasCharge()) {
                // Header of a charged item: its expected count restarts at 0 and is summed from
                // its charges, e.g. unexpired charges expecting 2 and 3 give 5.
                record.setGroupRecord(true);
                record.setExpectedCount(0D);
                groupsMap.put(record.getRecordInfo(), record);
                showChargeGroupSparePart(record, layoutInflater);
            } else {
                showChargeSparePart(record, layoutInflater);
                // The header is looked up by info text, so a charge listed before its header adds
                // nothing to it.
                updateExpectedCountForGroupRecord(record);
            }
        }
    }

    private void showStandartSparePart(InventoryRecordWrapper record, LayoutInflater layoutInflater) {
        LinearLayout recordLayout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_record_list_row, null, false);
        TextView recordInfoTextView = recordLayout.findViewById(R.id.inventory_record_name_text_view);
        recordInfoTextView.setText(record.getRecordInfo());
        // Expired rows get a red bold name and the visible status icon; otherwise the warning
        // check uses the medical or spare-parts interval and is skipped when that interval is 0 or
        // less.
        if(record.isExpired()){
            ((TextView) recordLayout.findViewById(R.id.inventory_record_name_text_view)).setTextColor(Color.RED);
            ((TextView) recordLayout.findViewById(R.id.inventory_record_name_text_view)).setTypeface(Typeface.DEFAULT_BOLD);
            recordLayout.findViewById(R.id.ico1).setVisibility(View.VISIBLE);
        } else {
            if (!isSparePart && app.getSystemInfo().getMedValidInterval() > 0) {
                checkValidation((TextView) recordLayout.findViewById(R.id.inventory_record_name_text_view),
                        app.getSystemInfo().getMedValidInterval(), record.getAblaufDatum(), recordLayout);
            } else if (isSparePart && app.getSystemInfo().getSparePartsValidInterval() > 0) {
                checkValidation((TextView) recordLayout.findViewById(R.id.inventory_record_name_text_view),
                        app.getSystemInfo().getSparePartsValidInterval(), record.getAblaufDatum(), recordLayout);

            }
        }
        setInventoryRecordSollTextView(recordLayout, record.getSoll());
        // Plain BtLa rows keep decimal input.
        setInventoryRecordsCount(record, recordLayout, true);
        addClickOnInventoryConfirmedButton(recordLayout, record);
        addListenersOnInventoryCountEdit(recordLayout, record);
        setCountIcon(recordLayout, record, true);
        layout.addView(recordLayout);
    }

    private void setInventoryRecordSollTextView(LinearLayout recordLayout, Double soll) {
        if (soll != null) {
            TextView sollText = recordLayout.findViewById(R.id.inventory_record_soll_text_view);
            sollText.setVisibility(View.VISIBLE);
            sollText.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(soll)));
        }
    }

    /**
     * Each row starts with real count equal to expected count, and that value is kept as oldCount
     * for tryFindInventoryRecord to restore.
     */
    private void setInventoryRecordsCount(InventoryRecordWrapper record, LinearLayout recordLayout, boolean isDecimal) {
        record.setRealCount(record.getExpectedCount());
        EditText inventoryCountEditText = recordLayout.findViewById(R.id.inventory_count_edit_text);
        inventoryCountEditText.setEnabled(hasLicense);
        inventoryCountEditText.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(record.getRealCount())));
        // Only digits and the locale's decimal separator can be typed.
        char[] digit = ("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()).toCharArray();
        inventoryCountEditText.setKeyListener(DigitsKeyListener.getInstance(new String(digit)));
        record.setOldCount(record.getRealCount());
        if (!isDecimal) {
            inventoryCountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            inventoryCountEditText.setText(String.valueOf((int) record.getRealCount()));
        }
    }

    private void addClickOnInventoryConfirmedButton(LinearLayout recordLayout, InventoryRecordWrapper record) {
        CheckBox inventoryConfirmedButton = recordLayout.findViewById(R.id.checkbox);
        inventoryConfirmedButton.setEnabled(hasLicense);
        // Flips the stored flag rather than copying isChecked; the listener runs only when the box
        // state changes, so setChecked(true) on a box that is already checked leaves the record as
        // it is.
        inventoryConfirmedButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            record.setConfirmed(!record.isConfirmed());
            updateActivity();
            // The group sum is refreshed before the icon because the header icon reads the
            // header's new real count.
            tryUpdateSparePartsGroup(record);
            updateCountIcon(recordLayout, record);
            if (isChecked) {
                // Only checking moves focus on; unchecking keeps it where it is.
                focusNextChargeFromCheckbox(record);
            }
            // Sent on every toggle through LocalBroadcastManager, so only receivers in this app
            // registered for "inventoryStart" get it.
            Intent intent = new Intent("inventoryStart");
            LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
        });
    }

    private void updateActivity() {
        // Save menu refresh happens only when the host is an InventoryActivity.
        if (activity instanceof InventoryActivity) {
            ((InventoryActivity) activity).setSaveMenuItem();
        }
    }

    /**
     * Only for records with chargen 1 that have a known header: the header's real count is
     * recomputed as a sum and written into the header's read-only text.
     */
    private void tryUpdateSparePartsGroup(InventoryRecordWrapper record) {
        if (record.getChargen() != null && record.getChargen() == 1) {
            InventoryRecordWrapper sparePart = groupsMap.get(record.getRecordInfo());
            if (sparePart != null) {
                sparePart.setRealCount(getSumForChargeRecords(sparePart.getRecordInfo()));
                ((TextView) layoutsMap.get(record.getRecordInfo())
                        .findViewById(R.id.inventory_count_text_view))
                        .setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(sparePart.getRealCount())));
            }
        }
    }

    /**
     * Example for one info text: charges confirmed with 3, unconfirmed with 2, and confirmed but
     * expired with 4 give 3; records with a null or empty charge, such as the header, never count.
     */
    private double getSumForChargeRecords(String recordInfo) {
        double sum = 0;
        for (InventoryRecordWrapper record : records) {
            if (record.getChargen() != null && record.getChargen() == 1 && record.getCharge() != null
                    && !record.getCharge().isEmpty() && record.getRecordInfo().equals(recordInfo) && record.isConfirmed() && !record.isExpired()) {
                sum += record.getRealCount();
            }
        }
        return sum;
    }

    /**
     * A charge edit recolours its group header's icon, which ignores confirmation; any other row
     * recolours its own icon.
     */
    private void updateCountIcon(LinearLayout recordLayout, InventoryRecordWrapper record) {
        if (record.getChargen() != null && record.getChargen() == 1) {
            InventoryRecordWrapper groupRecord = groupsMap.get(record.getRecordInfo());
            if (groupRecord != null) {
                setCountIcon(layoutsMap.get(record.getRecordInfo()), groupRecord, false);
            }
        } else {
            setCountIcon(recordLayout, record, true);
        }
    }

    /**
     * Example with soll 5: real 4 gives red, real 5 gives green if confirmed or a header, real 7
     * gives blue; an unconfirmed plain row is red whatever its count, and a null soll counts as 0.
     * The green case needs exact double equality.
     */
    private void setCountIcon(LinearLayout recordLayout, InventoryRecordWrapper record, boolean isSimpleRecord) {
        ImageView icon = recordLayout.findViewById(R.id.right_count_icon);
        double soll = record.getSoll() == null ? 0 : record.getSoll();
        if (soll > record.getRealCount() || (isSimpleRecord && !record.isConfirmed())) {
            icon.setImageResource(R.drawable.ic_red);
        } else if (soll == record.getRealCount()) {
            icon.setImageResource(R.drawable.ic_green);
        } else {
            icon.setImageResource(R.drawable.ic_blue);
        }
    }

    private void addListenersOnInventoryCountEdit(LinearLayout recordLayout, InventoryRecordWrapper record) {
        EditText countEditText = recordLayout.findViewById(R.id.inventory_count_edit_text);
        char[] digit = ("0123456789" + NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()).toCharArray();
        // Integer rows keep their number input type; all other rows get the digits key listener
        // again.
        if (countEditText.getInputType() != InputType.TYPE_CLASS_NUMBER) {
            countEditText.setKeyListener(DigitsKeyListener.getInstance(new String(digit)));
        }
        addTextChangedListener(countEditText, recordLayout, record);
        // The first touch focuses the field, selects all text and consumes the event, so typing
        // replaces the old count; later touches pass through.
        countEditText.setOnTouchListener((v, event) -> {
            EditText cntEditText = (EditText) v;
            if (!cntEditText.isFocused()) {
                cntEditText.requestFocus();
                cntEditText.selectAll();
                return true;
            }
            return false;
        });

        // Enter, Tab or D-pad center confirms the row by checking its box, then moves focus on.
        countEditText.setOnKeyListener((v1, keycode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keycode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keycode == KeyEvent.KEYCODE_TAB || keycode == KeyEvent.KEYCODE_ENTER)) {
                CheckBox chb = recordLayout.findViewById(R.id.checkbox);
                chb.setChecked(true);
                // A charge row that is not last in the list tries the next charge row; every other
                // row jumps to the device search field.
                if (record.isChargen() && !isLastCharge(record)) {
                    focusNextCharge(record);
                } else {
                    activity.getCurrentFocus().getRootView().findViewById(R.id.deviceSearcher).requestFocus();
                }
                return true;
            }
            return false;
        });
    }

    private void addTextChangedListener(EditText countEditText, LinearLayout recordLayout, InventoryRecordWrapper record) {
        countEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For an empty field the fail tone plays and the text resets to "0", which calls
                // this method again once with "0"; unparsable text is reset the same way.
                if (s.length() != 0) {
                    String counrStr = countEditText.getText().toString();
                    try {
                        record.setRealCount(NumberFormatUtil.replaceDelimiter(counrStr));
                    } catch (NumberFormatException ex) {
                        record.setRealCount(0D);
                        countEditText.setText("0");
                    }
                    // Over six characters only warns; the parsed value is kept.
                    if (s.length() > 6) {
                        Toaster.show(activity, activity.getString(R.string.inventory_amount_error));
                        Player.play(Tones.FAIL, activity);
                    }
                } else {
                    Player.play(Tones.FAIL, activity);
                    record.setRealCount(0D);
                    countEditText.setText("0");
                }
                // The group sum, icon and broadcast follow every edit, including the resets to
                // "0".
                tryUpdateSparePartsGroup(record);
                updateCountIcon(recordLayout, record);
                Intent intent = new Intent("inventoryStart");
                LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * True only for a charged record at the very end of the list; plain records always give false.
     */
    private boolean isLastCharge(InventoryRecordWrapper record) {
        if (record.isChargen()) {
            int index = records.indexOf(record);
            return index + 1 == records.size();
        }
        return false;
    }

    /**
     * Moves to the next row's field only when both the current and the next row carry the charge
     * tag; otherwise it falls back to the device search field if some view has focus.
     */
    private void focusNextCharge(InventoryRecordWrapper record) {
        LinearLayout currentRecord = (LinearLayout) layout.getChildAt(records.indexOf(record));
        LinearLayout nextRecord = (LinearLayout) layout.getChildAt(records.indexOf(record) + 1);
        if (currentRecord != null && Objects.equals(currentRecord.getTag(), CHARGE_TAG) && nextRecord != null && Objects.equals(nextRecord.getTag(), CHARGE_TAG)) {
            nextRecord.findViewById(R.id.inventory_count_edit_text).requestFocus();
        } else if (activity.getCurrentFocus() != null) {
            activity.getCurrentFocus().getRootView().findViewById(R.id.deviceSearcher).requestFocus();
        }
    }

    /**
     * Only the next row's tag is checked, so checking the last charge of a group goes to the
     * device search field, since the row after it is a header, a plain row or absent.
     */
    private void focusNextChargeFromCheckbox(InventoryRecordWrapper record) {
        LinearLayout nextRecord = (LinearLayout) layout.getChildAt(records.indexOf(record) + 1);
        if (nextRecord != null && Objects.equals(nextRecord.getTag(), CHARGE_TAG)) {
            nextRecord.findViewById(R.id.inventory_count_edit_text).requestFocus();
        } else if (activity.getCurrentFocus() != null) {
            activity.getCurrentFocus().getRootView().findViewById(R.id.deviceSearcher).requestFocus();
        }
    }

    /**
     * Header row: bottom padding removed, input field gone, checkbox invisible but still taking
     * its space, and a read-only count starting at "0" that tryUpdateSparePartsGroup fills.
     */
    private void showChargeGroupSparePart(InventoryRecordWrapper record, LayoutInflater layoutInflater) {
        LinearLayout recordLayout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_record_list_row, null, false);
        recordLayout.setPadding(recordLayout.getPaddingLeft(), recordLayout.getPaddingTop(), recordLayout.getPaddingRight(), 0);
        TextView chargeRecordInfoTextView = recordLayout.findViewById(R.id.inventory_record_name_text_view);
        chargeRecordInfoTextView.setText(record.getRecordInfo());
        setInventoryRecordSollTextView(recordLayout, record.getSoll());
        // Coloured before any charge has added to the header's expected count.
        setCountIcon(recordLayout, record, false);
        recordLayout.findViewById(R.id.inventory_count_edit_text).setVisibility(View.GONE);
        recordLayout.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
        TextView inventoryCountTextView = recordLayout.findViewById(R.id.inventory_count_text_view);
        inventoryCountTextView.setVisibility(View.VISIBLE);
        inventoryCountTextView.setText("0");
        layout.addView(recordLayout);
        layoutsMap.put(record.getRecordInfo(), recordLayout);
    }

    private void showChargeSparePart(InventoryRecordWrapper record, LayoutInflater layoutInflater) {
        LinearLayout recordLayout = (LinearLayout) layoutInflater.inflate(R.layout.inventory_sub_record_list_row, null, false);
        setSparePartText(recordLayout, record);
        LinearLayout group = layoutsMap.get(record.getRecordInfo());
        // Only a charge whose date passes isMoreRecent restyles the header, and that date becomes
        // the one the next charge is compared with.
        if (record.getAblaufDatum() != null && isMoreRecent(record.getAblaufDatum())) {
            if (group != null) {
                mostRecentAblaufD = record.getAblaufDatum();
                if(record.isExpired()){
                    ((TextView) group.findViewById(R.id.inventory_record_name_text_view)).setTextColor(Color.RED);
                    ((TextView) group.findViewById(R.id.inventory_record_name_text_view)).setTypeface(Typeface.DEFAULT_BOLD);
                    IconsUtil.setIcon(group, R.id.ico1, R.drawable.ico_ena_status_service);
                } else{
                    if (!isSparePart && app.getSystemInfo().getMedValidInterval() > 0) {
                        checkValidation((TextView) group.findViewById(R.id.inventory_record_name_text_view),
                                app.getSystemInfo().getMedValidInterval(), record.getAblaufDatum(), group);
                    } else if (isSparePart && app.getSystemInfo().getSparePartsValidInterval() > 0) {
                        checkValidation((TextView) group.findViewById(R.id.inventory_record_name_text_view),
                                app.getSystemInfo().getSparePartsValidInterval(), record.getAblaufDatum(), group);
                    }
                }

            }
        }
        setInventoryRecordsCount(record, recordLayout, true);
        addClickOnInventoryConfirmedButton(recordLayout, record);
        addListenersOnInventoryCountEdit(recordLayout, record);

        // Marks the row for focusNextCharge and focusNextChargeFromCheckbox.
        recordLayout.setTag(CHARGE_TAG);
        layout.addView(recordLayout);
    }

    // False only when both dates are past and the stored date is not earlier than the new one.
    private boolean isMoreRecent(String newDate) {
        if (mostRecentAblaufD == null) {
            return true;
        }
        // Both strings go through Joda's DateTime constructor; e.g. a stored date ten days past
        // and a new date twenty days past give false, while a new date five days ahead gives true.
        DateTime existingDate = new DateTime(mostRecentAblaufD);
        DateTime newD = new DateTime(newDate);
        DateTime currentDate = new DateTime();
        return newD.compareTo(currentDate) > 0 || existingDate.compareTo(currentDate) > 0 || existingDate.compareTo(newD) < 0;
    }

    private void setSparePartText(LinearLayout recordLayout, InventoryRecordWrapper record) {
        TextView inventoryRecordNameTextView = recordLayout.findViewById(R.id.inventory_record_name_text_view);
        if(record.isExpired()){
            inventoryRecordNameTextView.setTextColor(Color.RED);
            inventoryRecordNameTextView.setTypeface(inventoryRecordNameTextView.getTypeface(), Typeface.BOLD);
        } else{
            if (record.getAblaufDatum() != null) {
                if (!isSparePart && app.getSystemInfo().getMedValidInterval() > 0) {
                    checkChargeValidation(inventoryRecordNameTextView, app.getSystemInfo().getMedValidInterval(), record.getAblaufDatum());
                } else if (isSparePart && app.getSystemInfo().getSparePartsValidInterval() > 0) {
                    checkChargeValidation(inventoryRecordNameTextView, app.getSystemInfo().getSparePartsValidInterval(), record.getAblaufDatum());
                }
            }
        }

        // The label is the charge text, a comma, then the expiry formatted by DateConverter for
        // the activity.
        inventoryRecordNameTextView.setText(record.getCharge() + ", " + DateConverter.getLocalFormattedDate(record.getAblaufDatum(), activity));
    }

    /**
     * Example with interval 30: expiry 12 whole days ahead gives 12 < 30 and turns the name
     * orange, 45 days leaves it as is; past dates give negative days and also turn orange.
     */
    private void checkChargeValidation(TextView inventoryRecordNameTextView, int validInterval, String dateStr) {
        if (dateStr != null) {
            LocalDate today = LocalDate.now();
            // Today at the current time is the same instant as now, so the difference counts whole
            // 24-hour periods from this moment.
            DateTime todayDateTime = today.toDateTimeAtCurrentTime();
            DateTime expirationDate = new DateTime(dateStr);
            Days days = Days.daysBetween(todayDateTime, expirationDate);
            if (days.getDays() < validInterval) {
                inventoryRecordNameTextView.setTextColor(Color.rgb(255, 181, 46));
            }
        }
    }

    /**
     * Same threshold as checkChargeValidation, but it also bolds the name and sets the warning
     * icon on the given row, which for charges is their header row.
     */
    private void checkValidation(TextView inventoryRecordNameTextView, int validInterval, String dateStr, LinearLayout recordLayout) {
        if (dateStr != null) {
            LocalDate today = LocalDate.now();
            DateTime todayDateTime = today.toDateTimeAtCurrentTime();
            DateTime expirationDate = new DateTime(dateStr);
            Days days = Days.daysBetween(todayDateTime, expirationDate);
            if (days.getDays() < validInterval) {
                inventoryRecordNameTextView.setTextColor(Color.rgb(255, 181, 46));
                inventoryRecordNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
                IconsUtil.setIcon(recordLayout, R.id.ico1, R.drawable.ico_ena_status_service_warning);
            }
        }
    }

    public LinearLayout getLayout() {
        return layout;
    }

    /**
     * Picks the first record in list order whose non-empty barcode or external barcode equals the
     * scan, skipping group headers; with no match it returns false and leaves the views unchanged.
     */
    public boolean tryFindInventoryRecord(String btLaBarcode) {
        for (InventoryRecordWrapper record : records) {
            if ((((record.getBarcode() != null && !record.getBarcode().isEmpty()) && record.getBarcode().equals(btLaBarcode)) ||
                    ((record.getExtBarcode() != null && !record.getExtBarcode().isEmpty()) && record.getExtBarcode().equals(btLaBarcode)))
                    && (!record.isChargen() || record.hasCharge())) {
                findAndSelectInventoryRecordLayout(record);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the record's list index as its child index.
     */
    private void findAndSelectInventoryRecordLayout(InventoryRecordWrapper record) {
        int index = records.indexOf(record);
        View recordLayout = layout.getChildAt(index);
        EditText clothesRecordCountEditText = recordLayout.findViewById(R.id.inventory_count_edit_text);
        if (clothesRecordCountEditText != null) {
            // Writing oldCount back fires the text watcher, so real count, group sum, icon and
            // broadcast all follow.
            clothesRecordCountEditText.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(record.getOldCount())));
            selectEditText(clothesRecordCountEditText);
        } else {
            // Rows without a count field get focus on their name instead.
            recordLayout.findViewById(R.id.inventory_record_name_text_view).requestFocus();
        }
    }

    private void selectEditText(EditText editText) {
        editText.requestFocus();
        // Keeps the keyboard visible and pans the window so the focused field stays in view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Posted to the field's message queue so the keyboard request runs after the focus change.
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Expired charges are left out, so the header expects only what is still valid.
     */
    private void updateExpectedCountForGroupRecord(InventoryRecordWrapper chargeRecord) {
        InventoryRecordWrapper groupRecord = groupsMap.get(chargeRecord.getRecordInfo());
        if (groupRecord != null && !chargeRecord.isExpired()) {
            groupRecord.setExpectedCount(groupRecord.getExpectedCount() + chargeRecord.getExpectedCount());
        }
    }
}
