/*
 * Builds the rows of a selection list that mixes devices and consumable items. Each Device gets a
 * device row; any other item is cast to AusgabeItem and gets a row with an editable count. Device
 * rows are indented by set level and get status icons. When a test definition (prufanlassDef) is
 * given, device rows are also checked through the DAOs for test allowance, usage-count limits,
 * overdue intervals and grammar-based requirements, which set the device's allowed flag and add
 * warning rows. Removals, count edits and allowance checks notify the registered
 * AdapterChangeListeners, and their registration order decides which listener is told.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.CommonChooseItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.antlr.GrammarUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.GrammarEvaluationDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrvWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrufanlassDef;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrvWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/*
Adapter for selected items. AusgabeItem rows represent clothes or spare parts, Device rows represent devices,
possibly as parts of a set.
 */
public class CommonChooseSelectedItemAdapter extends ArrayAdapter<CommonChooseItem> {

    /**
     * Left indent per set nesting level, applied to the row's main layout as a margin; for
     * example, a device at level 2 is indented by 80.
     */
    private static final int LEVEL_SET_MARGIN=40;
    private final GalnenorApp app;
    private LayoutInflater layoutInflater;
    /**
     * External device list kept in step with the adapter: removeDevices deletes removed devices
     * from it too, when it is not null.
     */
    private List<Device> devices;
    private PrufanlassDef prufanlassDef;
    private PrufanlassDAO prufanlassDAO;
    private PrvWartDAO prvWartDAO;
    private PrWartDAO prWartDAO;
    /**
     * Order matters here: countChanged notifies only index 0, while count edits go to index 1
     * whenever two or more listeners are registered.
     */
    private List<AdapterChangeListener> listeners=new ArrayList<>();
    /**
     * Hides every remove icon; together with showStandort it also makes the count field read-only
     * in initItemCountEdit.
     */
    private final boolean disableRemoveButton;
    /**
     * Receives focus when Enter, Tab or D-pad center is pressed in a count field; when it is null,
     * addCountConfirmListener adds no key listener.
     */
    private Searcher searcher;

    /*
    Icons in the device row represent:
    - whether the device is not functional or functional with mangels that are not done
    - whether an interval is due or close to due
    - whether the device is already ausgemustert
    If useRuckgabeIcons is set, only the set icon is shown.
     */
    private void setIcons(View rowView,Device dev) {
        // Rows are freshly inflated for each bind, so icons only need to be switched on here;
        // anything not set keeps the visibility from the layout.
        if (!useRuckgabeIcons){
            if (dev.getFunktion()==0) {
                rowView.findViewById(R.id.functional_icon).setVisibility(View.VISIBLE);
            } else if (dev.isDeviceFunctionalWithNonDoneMangels()){
                        rowView.findViewById(R.id.functional_icon).setVisibility(View.GONE);
                        rowView.findViewById(R.id.functional_with_mangels_icon).setVisibility(View.VISIBLE);
            }
            if (dev.showIntervalIcon()){
                IconsUtil.setIcon(rowView, R.id.intervall_icon,R.drawable.ico_ena_status_service);
            } else if (dev.isWarning()){
                IconsUtil.setIcon(rowView, R.id.intervall_icon,R.drawable.ico_ena_status_service_warning);
            }
            Date date = DateConverter.extractDateFromDbDate(dev.getAusgemust());
            // The retired icon needs the flag, a parseable date and a date not later than now; a
            // retirement date in the future shows nothing yet.
            if (dev.isAusgemust()&& date!=null&&date.compareTo(new Date())<=0){
                rowView.findViewById(R.id.ausgemustert_icon).setVisibility(View.VISIBLE);
            }}
        else{
            setIconsForSet(rowView, dev);
        }

    }

    /**
     * Return mode: the set icon shows OK for a selected device and a warning for any device not
     * yet selected.
     */
    private void setIconsForSet(View rowView, Device dev){

        if (dev.isSelected()){
            IconsUtil.setIcon(rowView,R.id.device_set_icon,R.drawable.ico_ena_ok);
        } else {
            IconsUtil.setIcon(rowView,R.id.device_set_icon,R.drawable.ico_ena_warning);
        }
    }

    /**
     * Constructor without devices, searcher and test definition; the standort is always shown.
     * @param context
     * @param textViewResourceId
     * @param settContainer list of objects to put into list
     */
    public CommonChooseSelectedItemAdapter(Context context, int textViewResourceId,
                                           List<CommonChooseItem> settContainer, boolean disableRemoveButton, boolean showSetIcon) {
        super(context, textViewResourceId, settContainer);
        // This constructor leaves layoutInflater, the DAOs, devices, searcher and prufanlassDef
        // null; with prufanlassDef null, getDeviceView never reaches the DAO-based checks that
        // need them.
        app = (GalnenorApp) context.getApplicationContext();
        this.disableRemoveButton = disableRemoveButton;
        this.useRuckgabeIcons=showSetIcon;
        this.showStandort=true;
    }

    /**
     * Both constructors assign these final flags; showStandort is true unless the longer
     * constructor passes false.
     */
    private final boolean useRuckgabeIcons;
    private final boolean showStandort;

    /**
     *
     * @param devices list of the devices including set data
     * @param ruckgabeActivity true to show only the set icons in device rows
     * @param disableRemoveButton if false the remove button stays visible
     * @param showStandort if false the standort is not shown
     */

    public CommonChooseSelectedItemAdapter(Context context, int textViewResourceId, boolean ruckgabeActivity,
                                           List<CommonChooseItem> settContainer,
                                           List<Device> devices, Searcher searcher, PrufanlassDef prufanlassDef,
                                           boolean showStandort,
                                           boolean disableRemoveButton) {
        super(context, textViewResourceId, settContainer);
        this.useRuckgabeIcons =ruckgabeActivity;
        this.devices =devices;
        this.searcher =searcher;
        this.prufanlassDef =prufanlassDef;
        // The application context must be a GalnenorApp, or the cast throws ClassCastException;
        // app supplies system info and the DAO constructors.
        app= (GalnenorApp) context.getApplicationContext();
        layoutInflater = LayoutInflater.from(context);
        // The DAOs are created once per adapter and reused for every device row that is bound.
        prufanlassDAO=new PrufanlassDAO(app);
        prvWartDAO=new PrvWartDAO(app);
        prWartDAO=new PrWartDAO(app);
        this.showStandort=showStandort;
        this.disableRemoveButton=disableRemoveButton;
    }

    /**
     * Refreshes the list first and then reports to the first listener, so that listener sees the
     * adapter's updated contents.
     */
    public void notifyChanged(){
        super.notifyDataSetChanged();
        countChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is built each time; the item's runtime type alone
        // picks the layout.
        CommonChooseItem item = getItem(position);

        if (item instanceof Device)
          return getDeviceView((Device) item, position, parent);
        else
            return getClothesOrSparePartsView(item,parent);
    }

    private View getDeviceView(Device dev, int position, ViewGroup parent) {
        // Steps run in order: indent, icons, texts, test checks, then requirements.
        // checkRequirements can only set allowedForTest to false, so it never overturns a refusal
        // from checkDevicePrufanlasses.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.common_choose_device_row, parent, false);
        setMarginBySetLevel(rowView, dev.getLevelInSet());
        setIcons(rowView, dev);
        if (dev.getTyp() != null)
            ((TextView) rowView.findViewById(R.id.device_type)).setText(dev.getTyp().getBezeich());
        ((TextView) rowView.findViewById(R.id.device_geraetenr)).setText(dev.getGeraetenr());
        ((TextView) rowView.findViewById(R.id.device_standort)).setText(dev.getAllPlaceNames());
        checkDevicePrufanlasses(dev, rowView);
        // requirements are checked only when a test definition is set
        if (prufanlassDef!=null)
            checkRequirements(dev,rowView);
        ImageView removeIcon = (ImageView)rowView.findViewById(R.id.remove_icon);
        // The position is stored in the tag, and the click handler reads it back, so it removes
        // the set that starts at this row.
        removeIcon.setTag(position);
        removeIcon.setOnClickListener(view -> removeDevices((Integer) view.getTag()));
        // Only top-level rows (level 0) keep a remove icon, because removing a top-level device
        // also removes the set members that follow it.
        if (disableRemoveButton|| dev.getLevelInSet()!=0)
            removeIcon.setVisibility(View.GONE);
        return rowView;
    }

    private void setMarginBySetLevel(View rowView, int levelSet) {
        LinearLayout mainly=rowView.findViewById(R.id.main_layout);
        ViewGroup.LayoutParams layoutParams = mainly.getLayoutParams();
        // The indent is applied only when the parent layout's params support margins; level 0
        // resets the left margin to 0.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
          ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = LEVEL_SET_MARGIN * levelSet;

        }
    }

    /*
    The item at position is the first part of a set; it is removed together with the following devices
    that have level !=0 (parts of the same set).
     */
    private void removeDevices(Integer position) {
        // Example: rows A(level 0), B(1), C(1), D(0) with position 0 remove A, B and C, and the
        // scan stops at D. Non-device rows in between are skipped without ending the scan. Devices
        // are collected before removal because each remove shifts the positions that follow.
        List<Device> devs = new LinkedList<>();
        devs.add((Device)getItem(position));
        for (int id=position+1;id<getCount();id++){
            if (!(getItem(id) instanceof Device))
                continue;
            Device item = (Device) getItem(id);
            if (item!=null&&item.getLevelInSet()==0)
                break;
            if (item!=null)
            devs.add(item);
        }
        // Each device is removed from the adapter and from the external list, and listeners are
        // notified once at the end.
        for (Device dd:devs) {
            remove(dd);
            if (devices!=null)
            devices.remove(dd);
        }
        notifyChanged();
    }

    /**
     * Configure row for clothes or spare parts.
     * @param item
     * @param parent
     * @return
     */
    private View getClothesOrSparePartsView(CommonChooseItem item, ViewGroup parent) {
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.common_choose_item_row,
                parent, false);
        // Any item that is not a Device must be an AusgabeItem; any other type makes this cast
        // throw ClassCastException.
        AusgabeItem aItem =( AusgabeItem)item;
        ((TextView)rowView.findViewById(R.id.item_bezeich)).setText(aItem.getBezeich());
        ((TextView)rowView.findViewById(R.id.item_schluessel)).setText(aItem.getSchluessel());
        ((TextView)rowView.findViewById(R.id.item_standort)).setText(aItem.getPlaceString());
        if (!showStandort){
            rowView.findViewById(R.id.item_standort).setVisibility(View.GONE);

        }
        // Fills the charge, properties and expiry fields before the count check, which may recolor
        // them and call setAditionalFields again.
        setAditionalFields(rowView,aItem);
        initItemCountEdit(rowView,aItem);
        if (aItem.isWrongStandort())
            rowView.findViewById(R.id.item_wrong_standort).setVisibility(View.VISIBLE);
        if (aItem.isNotEnough())
            rowView.findViewById(R.id.item_not_enough).setVisibility(View.VISIBLE);
        ImageView removeIcon= rowView.findViewById(R.id.remove_icon);
        if (disableRemoveButton)
            removeIcon.setVisibility(View.GONE);
        else
            removeIcon.setOnClickListener(view -> {
                remove(item);
                notifyChanged();
            });

        return rowView;
    }

    private void initItemCountEdit(View rowView, final AusgabeItem item) {
        EditText countEdit= rowView.findViewById(R.id.counter_edit_text);
        // The count accepts only digits and the locale's decimal separator, so a minus sign or a
        // grouping separator cannot be typed.
        countEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"+NumberFormatUtil.decimalFormatSymbol.getDecimalSeparator()));
        // The count is shown with the locale delimiter and then parsed back to a double, so the
        // initial stock check uses the same value the user sees.
        countEdit.setText(NumberFormatUtil.changeDelimiterForTextView(String.valueOf(item.getCount())));
        checkIfCountValid(NumberFormatUtil.replaceDelimiter(countEdit.getText().toString()), item,
                rowView, countEdit);
        // The field is read-only only when both flags are true; otherwise it gets the change,
        // touch and confirm listeners.
        if (disableRemoveButton&& showStandort)
            countEdit.setFocusable(false);
        else {
            initChangeListener(countEdit, item, rowView);
            addCountConfirmListener(countEdit);
        }
    }

    private void initChangeListener(EditText countEdit, AusgabeItem item, View rowView) {
        countEdit .addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String numb=editable.toString();
                try{
                    // On every edit the text is parsed, the row is recolored against stock and the
                    // item's count is updated before listeners are told.
                    double count = NumberFormatUtil.replaceDelimiter(numb);
                    checkIfCountValid(count, item, rowView, countEdit);
                    item.setCount(count);
                    // With zero or one listener, countChanged runs; with two or more, only the
                    // second listener hears about count edits.
                    if (listeners.size() <= 1) {
                        countChanged();
                    } else
                        listeners.get(1).countChanged();
                } catch(NumberFormatException ex){
                    // Text that does not parse resets the count to 0; setText re-enters this
                    // watcher with the new text.
                    item.setCount(0);
                    countEdit.setText("0");
                }
            }
        });
        countEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText ed = (EditText)view;
                // The first tap focuses the field and selects all of it, so typing replaces the
                // old count; the tap is consumed, and later taps pass through to normal editing.
                if (!ed.isFocused()){
                    ed.requestFocus();
                    ed.selectAll();
                    return true;
                }
                return false;
            }
        });
    }

    private void checkIfCountValid(double count, AusgabeItem item, View rowView, EditText countEdit) {
        // Example: with stock 5, a count of 6 turns the row red, while a count of 5 turns it
        // black. When showStandort is false, colors are left unchanged.
        if (count> item.getBestand()&& showStandort)
            setAusgabeItemRowColor(rowView, Color.RED,countEdit);
        else {
            if (showStandort) {
                setAusgabeItemRowColor(rowView, Color.BLACK, countEdit);
                // Runs after the reset to black so that an expiry warning color from
                // checkValidation is applied again and not lost.
                setAditionalFields(rowView, item);
            }
        }
    }

    /**
     * Despite the parameter name, any color can be passed in; it is applied to all five texts and
     * to the count field.
     */
    private void setAusgabeItemRowColor(View rowView, int red, EditText countEdit) {
        ((TextView)rowView.findViewById(R.id.item_bezeich)).setTextColor(red);
        ((TextView)rowView.findViewById(R.id.item_schluessel)).setTextColor(red);
        ((TextView)rowView.findViewById(R.id.item_standort)).setTextColor(red);
        ((TextView)rowView.findViewById(R.id.item_add_data_1)).setTextColor(red);
        ((TextView)rowView.findViewById(R.id.item_add_data_2)).setTextColor(red);
        countEdit.setTextColor(red);
    }

    /*
        Enter/specific keys on the keyboard in the count field return the cursor to the search field
         */
    private void addCountConfirmListener(EditText countEdit) {
        if (searcher!=null) {
            countEdit.setOnKeyListener((v, keyCode, event) -> {
                    // Only key-down is handled, and returning true consumes the key so that Enter
                    // does not reach the edit text.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            ((keyCode == KeyEvent.KEYCODE_ENTER) ||
                                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                                    (keyCode == KeyEvent.KEYCODE_TAB))) {
                        searcher.requestFocus();
                        return true;
                    }
                return false;
            });
        }
    }

    private void setAditionalFields(View v, AusgabeItem item) {
        TextView addData1 = v.findViewById(R.id.item_add_data_1);
        TextView addData2 = v.findViewById(R.id.item_add_data_2);
        // Clothes show their properties in the first field; all other types show the charge there
        // and the expiry date in the second.
        if (item.getType()==ConsumerGoodsType.CLOTHES){
            if (item.getEigenSchaften()!=null){
                addData1.setVisibility(View.VISIBLE);
                addData1.setText(item.getEigenSchaften());
            }
        } else{
            if (item.getCharge()!=null){
                addData1.setVisibility(View.VISIBLE);
                addData1.setText(item.getCharge());
            }
            // The separator and the expiry-warning check need both a charge and an expiry date.
            // The check applies only to medication or spare parts whose system interval is
            // positive.
            if (item.getCharge()!=null&&item.getAblaufDatum()!=null){
                v.findViewById(R.id.item_add_data_splitter).setVisibility(View.VISIBLE);
                if (item.getType()==ConsumerGoodsType.MEDICATION &&app.getSystemInfo().getMedValidInterval()>0) {
                    EditText countEdit = v.findViewById(R.id.counter_edit_text);
                    checkValidation(addData1, addData2, countEdit, app.getSystemInfo().getMedValidInterval(), item.getAblaufDatum());
                }
                else if (item.getType()==ConsumerGoodsType.SPARE_PART &&app.getSystemInfo().getSparePartsValidInterval()>0) {
                    EditText countEdit= v.findViewById(R.id.counter_edit_text);
                    checkValidation(addData1, addData2, countEdit, app.getSystemInfo().getSparePartsValidInterval(), item.getAblaufDatum());
                }
            }
            // Runs for every non-clothes item, so the expiry date is shown even when there is no
            // charge.
            setDateField(v, item, addData2);
        }
    }

    /**
     * Shows the expiry date and the interval icon if the date is today or earlier
     * @param v
     * @param item
     * @param addData2
     */
    private void setDateField(View v, AusgabeItem item, TextView addData2) {
        if (item.getAblaufDatum()!=null){
            addData2.setVisibility(View.VISIBLE);
            addData2.setText(DateConverter.getLocalFormattedDate(item.getAblaufDatum(), getContext()));
            checkInterval(v,item.getAblaufDatum());
        }
    }

    private void checkInterval(View v,String date) {
        String dateWithoutTime=date;
        Date datum = DateConverter.extractDateFromDbDate(dateWithoutTime);
        // Uses the same intervall_icon as device rows, set when the expiry date is today or
        // earlier.
        if (DateUtils.isDateBeforeOrEqualsToday(datum))
            IconsUtil.setIcon(v,R.id.intervall_icon,R.drawable.ico_ena_status_service);
    }


    /**
     * If the expiry date is fewer than interval days away, the texts are colored as a warning
     * @param addData1
     * @param addData2
     * @param device
     */
    private void checkValidation( TextView addData1, TextView addData2, EditText device, int interval,
                                 String date) {
        int diffDays;
        LocalDate now = LocalDate.now();
        org.joda.time.DateTime dd = new DateTime(date);
        // Counts whole days from the current moment to the parsed date. Since the time of day is
        // kept, an expiry at midnight tomorrow counts as 0 days, and past dates come out negative.
        diffDays = Days.daysBetween(now.toDateTimeAtCurrentTime(),dd).getDays();
        // Example: with an interval of 30 and expiry 10 days ahead, 10 < 30 gives the warning
        // color; an already past date gives it too.
        if (diffDays < interval){
            addData1.setTextColor(0xFFFFB52E);
            addData2.setTextColor(0xFFFFB52E);
            device.setTextColor(0xFFFFB52E);
        }

    }
    /**
     * Registration order decides the role: the first listener gets countChanged, and the second,
     * if any, receives count edits.
     */
    public void addCountChangeListener(AdapterChangeListener listener){
        listeners.add(listener);
    }

    /**
     * Does nothing when no listener is registered.
     */
    public void countChanged(){
        if (!listeners.isEmpty())
            listeners.get(0).countChanged();
    }

    /**
     * Checks whether the device is allowed for the selected test and marks usage count and bad interval warnings.
     * @param dev
     * @param rowView
     */
    private void checkDevicePrufanlasses(Device dev, View rowView) {
        // A device is allowed only if a Prufanlass with the definition's name exists for its
        // module, art and typ, and it passes the bottle-fill rule. A refused device's row is shown
        // in red.
        if (prufanlassDef!=null) {
            Prufanlass devicePrufanlass = getDevicePrufanlass(dev);
            boolean b = isDeviceAllowedByPrufanlass(dev, devicePrufanlass);
            dev.setAllowedForTest(b);
            if (!b) {
                setRowToRed(rowView);
            }
            // The set is shared across rows, so it is cleared before each device; the usage check
            // then fills it, and the bad-interval check reads it.
            badIntervals.clear();
            checkIntervalCounts(dev, rowView);
            checkBadIntervals(dev, rowView);
            // Listeners are told after every device check, because setAllowedForTest may have
            // changed the count of allowed devices.
            countChanged();
        }
    }

    /**
     * lfdNr values of PrsWart entries already warned about by the usage-count check, so that
     * checkBadIntervals does not report them again.
     */
    private final Set<Integer> badIntervals =new HashSet<>();


    private void checkRequirements(Device dev, View rowView){
        Prufanlass prufanlass = getDevicePrufanlass(dev);
        if (prufanlass!=null) {
            GrammarEvaluationDAO grammarEvaluationDAO=new GrammarEvaluationDAO(app);
            // Without a plausibility expression for this Prufanlass there is nothing to check, and
            // the device keeps its current allowance.
            String plausib = grammarEvaluationDAO.checkPlausib("PRU", String.valueOf(prufanlass.getLfdNr()));
            if (plausib==null)
                return;
            // A missing logged user, or a user without the can-add-mangel right, blocks the device
            // before any grammar evaluation.
            if (app.getSystemInfo().getLoggedUserPvLfdNr()==null|| !Boolean.TRUE.equals(app.getSystemInfo().getCanAddMangel())){
                rowView.findViewById(R.id.device_unfulfilled_requirements).setVisibility(View.VISIBLE);
               ((TextView)rowView.findViewById(R.id.device_unfulfilled_requirements)).setText(getContext().getString(R.string.person_not_found));
               dev.setAllowedForTest(false);
               countChanged();
                return;
            }
            GrammarUtil grammarUtil = new GrammarUtil(plausib, app.getSystemInfo().getLoggedUserPvLfdNr(),app);
            // The expression must be parsed and walked, in that order, before notMetRequirements
            // gives a result for the logged user.
            grammarUtil.initLexerAndParser();
            grammarUtil.walkTree();
            if (grammarUtil.notMetRequirements()){
                rowView.findViewById(R.id.device_unfulfilled_requirements).setVisibility(View.VISIBLE);
               ((TextView)rowView.findViewById(R.id.device_unfulfilled_requirements)).setText(getContext().getString(R.string.requirements_not_met));
               dev.setAllowedForTest(false);
               countChanged();

            }
        }

    }

    private Prufanlass getDevicePrufanlass(Device dev) {
        Prufanlass devicePrufanlass=null;
        // Returns the first Prufanlass for the device's module, art and typ whose bezeich equals
        // the definition's text, or null when none matches.
        List<Prufanlass> prufanlasses = prufanlassDAO.findByMAT(
                dev.getModulId(),
                dev.getArtId(),
                dev.getTypId());
        for (Prufanlass prufanlass :prufanlasses){
            if (prufanlass.getBezeich().equals(prufanlassDef.getText())){
                devicePrufanlass = prufanlass;
                break;
            }
        }
        return devicePrufanlass;
    }

    private void setRowToRed(View rowView) {
        ((TextView)rowView.findViewById(R.id.device_geraetenr)).setTextColor(Color.RED);
        ((TextView)rowView.findViewById(R.id.device_type)).setTextColor(Color.RED);
        ((TextView)rowView.findViewById(R.id.device_standort)).setTextColor(Color.RED);
    }

    private boolean isDeviceAllowedByPrufanlass(Device dev, Prufanlass devicePrufanlass) {
        boolean b=true;
        // A device without a matching Prufanlass is never allowed.
        if (devicePrufanlass!=null) {
            b = isDeviceAllowedForFlaschenFullung(dev);
        } else{
            b=false;
        }
        return b;
    }

    private boolean isDeviceAllowedForFlaschenFullung(Device dev) {
        boolean b;
        // When the definition is not nurMitFf, every device passes. Otherwise the device needs
        // getFunktion() of 1, an empty or null ausgemust value and no wrong interval.
        b= !prufanlassDef.isNurMitFf()||((dev.getFunktion()==1&&
                (dev.getAusgemust()==null||dev.getAusgemust().isEmpty())) && //device functional and not ausgemustert
                !dev.isHasWrongInterval());
        return b;
    }

    private void checkIntervalCounts(Device dev, View rowView) {
       Prufanlass prufanlass= prufanlassDAO.findByBezeichAndMAT(
                prufanlassDef.getText(),
                dev.getModulId(),
                dev.getArtId(),
                dev.getTypId(), false);
        if (prufanlass!=null) {
            PrvWart prvWart= prvWartDAO.findByPrPgnd(prufanlass.getLfdNr());
            // The usage-count check runs only for a PrvWart with Einheit 2 whose use-count reset
            // is null, empty or "0".
            if(prvWart!=null&& prvWart.getEinheit()==2){
                if (prvWart.getUseCntReset()==null||prvWart.getUseCntReset().isEmpty()||
                        prvWart.getUseCntReset().equals("0"))
                checkIntervalCounts(dev.getPrswartList(), prvWart.getInterval(), rowView);
            }
        }

    }

    private void checkIntervalCounts(List<PrsWart> prswartList, int intervallUsageCount, View rowView) {
        PrWart pr;
        int count;
        LinearLayout warningLayout= rowView.findViewById(R.id.interval_count_warning_layout);
        for (PrsWart prs: prswartList){
            pr = prWartDAO.find(prs.getPrWart());
            // A null use count is treated as 0.
            count=prs.getUseCnt()==null?0:prs.getUseCnt();
            if (pr.getEinheit()==2){
                // Warns when the next use reaches the limit. Example: with an interval of 10,
                // useCnt 9 gives 10 >= 10 and a warning, while useCnt 8 gives 9 and none.
                if (count+1>=intervallUsageCount) {
                    // Each entry over its limit adds its own warning row and is recorded in
                    // badIntervals.
                    warningLayout.addView(getWarningRow(pr, count));
                    setRowToRed(rowView);
                    badIntervals.add(prs.getLfdNr());
                }

            }

        }
    }

    private LinearLayout getWarningRow(PrWart pr, int count) {
        // Inflated without a parent and added to the row's warning layout by the caller; the
        // message gets the name, the Prufanlass, the used count and the limit.
        LinearLayout warning = (LinearLayout) layoutInflater.inflate(R.layout.warning_row, null,
                false);
        TextView warningText = warning.findViewById(R.id.warning_text);
        warningText.setTextColor(Color.RED);
        warningText.setText(app.getString(R.string.number_of_applications_at_the_interval_was_reached,
                pr.getBezeich(),pr.getPrufanlass(),count, pr.getInterval()));
        return warning;
    }


    /**
     * If the device has a wrong interval, adds a warning row for the most relevant bad interval
     * that is not already reported by the usage count check.
     *
     * @param dev       device
     * @param itemsView row view to fill
     */
    private void checkBadIntervals(Device dev, View itemsView) {
        PrsWart bubu = null;
        // Only devices flagged with a wrong interval get a row, and at most one row is added.
        if (!dev.isHasWrongInterval())
            return;
        LinearLayout warningLayout = (LinearLayout) itemsView.findViewById(R.id.interval_count_warning_layout);
        bubu = findMostRecentInterval(dev);
        if (bubu!=null)
            warningLayout.addView(getBadIntervalRow(bubu,itemsView));
    }

    private PrsWart findMostRecentInterval(Device dev) {
        PrsWart bubu;
        bubu=null;
        for (PrsWart prs:dev.getPrswartList()){
            // Among the entries whose next date is bad and which are not already warned about, the
            // earliest next date wins, and ties go to the larger number in the name.
            if (DateUtils.isBadInterval(prs.getNaechste()) && !badIntervals.contains(prs.getLfdNr())) {
                if (isBetterBadIntervalCandidate(prs, bubu))
                    bubu = prs;
            }
        }
        return bubu;
    }

    private boolean isBetterBadIntervalCandidate(PrsWart prs, PrsWart first) {
        // no candidate yet
        if (first==null)
            return true;
        // compared date is not after the current candidate's date
        if (DateUtils.isDateAfterOrEquals(first.getNaechste(), prs.getNaechste())){
            // dates equal
            if (DateUtils.isDateEqual(first.getNaechste(),prs.getNaechste()))
                // the bigger interval wins
                return (isIntervalBigger(prs, first));
            // dates not equal, the older one wins
            else return true;
        }
        // compared date is newer, keep the current candidate
        return false;

    }

    private boolean isIntervalBigger(PrsWart compared, PrsWart withWhat) {
        String comparedName = compared.getBezeich();
        String withName = withWhat.getBezeich();
        // Compares the first number in each name, for example "1/2 ..." gives 0.5 and "2 ..."
        // gives 2; a name without a number counts as 0.
        double comparedDbl=extractFirstNumber(comparedName);
        double withWhatInt=extractFirstNumber(withName);
        return comparedDbl>withWhatInt;
    }

    private double extractFirstNumber(String input) {
        // Pattern for whole numbers and fractions
        Pattern pattern = Pattern.compile("\\d+(?:/\\d+)?");
        Matcher matcher = pattern.matcher(input);

        if (matcher.find()) {
            String numberStr = matcher.group(); // Get the first found number
            if (numberStr.contains("/")) {
                // Separate fraction into numerator and denominator
                String[] parts = numberStr.split("/");
                // The numerator is cast to double before dividing, so "1/4" gives 0.25 and not 0;
                // a zero denominator gives Infinity.
                return (double) Integer.parseInt(parts[0]) / Integer.parseInt(parts[1]);
            } else {
                // Parse as whole number
                return Double.parseDouble(numberStr);
            }
        }
        // If no numbers were found, return 0
        return 0;
    }

    private LinearLayout getBadIntervalRow(PrsWart bubu,View itemsView) {
        LinearLayout warning = (LinearLayout) layoutInflater.inflate(R.layout.warning_row, null,
                false);
        TextView warningText = warning.findViewById(R.id.warning_text);
        // The warning is red only if the device number is already red, meaning an allowance or
        // usage check marked the row.
        if ( ((TextView) itemsView.findViewById(R.id.device_geraetenr)).getTextColors().getDefaultColor() == Color.RED )
            warningText.setTextColor(Color.RED);
        // With a null next date the warning row is still added, but with no text.
        if (bubu.getNaechste()!=null)
        warningText.setText(DateConverter.getLocalFormattedDate(bubu.getNaechste(),getContext())+", "+bubu.getBezeich());
        return warning;
    }

}
