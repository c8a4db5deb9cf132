/*
 * Lets the user pick one menu option for a menu name from a Spinner whose list starts with a blank
 * option. add looks up the views, fills the shared option list from the DAO, preselects the entry
 * matching the given value and records that value as origin. Each selection recomputes isDirty,
 * passes the selected option to notifyChanged and, once setCheckDiscard(true) has been called,
 * asks a CommonChangeActivity host to check for discarding. setText does nothing, so the value
 * changes only through the spinner.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceEditMenuOptionsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;

public class NewMenuRow extends EditRow {
    /**
     * Backing list of the adapter; index 0 holds the blank option, and the DAO results follow it.
     */
    private final ArrayList<MenuOption> menuOptions = new ArrayList<>();
    private String origin;
    /**
     * Off by default, so selections do not trigger the host's discard check until
     * setCheckDiscard(true) is called.
     */
    private boolean checkDiscard;

    private TextView label;
    private Spinner spinner;
    private DeviceEditMenuOptionsAdapter adapter;
    private final MenuName menuName;

    public NewMenuRow(Activity activity, LinearLayout group, boolean mandatory, boolean advanced, EditsManager wrapper, MenuName menuName) {
        super(activity, group, mandatory, advanced, wrapper);
        this.menuName = menuName;
    }

    @Override
    public EditRow add(String label, String value) {
        return add(label, value, null);
    }

    public EditRow add(String label, String value, String variableName) {

        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);

        setVariableName(variableName);

        spinner = content.findViewById(R.id.mat_dropdown);
        // This adapter is replaced inside loadMenuOptions; getIdOf below runs on the replacement,
        // which holds the loaded options.
        adapter = new DeviceEditMenuOptionsAdapter(activity, menuOptions);
        loadMenuOptions();
        int i = adapter.getIdOf(value);

        spinner.setSelection(i);
        // Unlike MenuRow, origin keeps the raw value, which may be null.
        origin = value;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MenuOption selected = (MenuOption) spinner.getItemAtPosition(position);

                // With a null origin and a selection whose text is "", the row stays clean; with
                // origin "X" and the same selection, isDirty becomes true; selecting the entry
                // whose text equals origin clears it.
                if (!selected.toString().equals(origin)) {
                    isDirty = origin != null || !selected.toString().equals("");
                } else {
                    isDirty = false;
                }

                notifyChanged(selected);
                // The host is asked to check for discarding only when enabled through
                // setCheckDiscard.
                if (checkDiscard) checkDiscard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        group.addView(content);

        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    private void loadMenuOptions() {
        GalnenorApp app = (GalnenorApp) activity.getApplication();
        MenuOptionDAO dao = new MenuOptionDAO(app);
        // Add an empty entry first
        menuOptions.add(new MenuOption());
        menuOptions.addAll(dao.findByMenuName(menuName));

        adapter = new DeviceEditMenuOptionsAdapter(activity, menuOptions);
        spinner.setAdapter(adapter);
    }

    private void checkDiscard() {
        // Hosts that are not a CommonChangeActivity are not notified.
        if (activity instanceof CommonChangeActivity) ((CommonChangeActivity) activity).checkDiscard();
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp app = (GalnenorApp) activity.getApplication();

        boolean hasRight = app.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean license = app.haveLicense();

        // Same rule as the other rows: the CHANGE right for the device's module, a license and a
        // mutable row are all needed.
        spinner.setFocusable(hasRight && license && !immutable);
        spinner.setClickable(hasRight && license && !immutable);
        spinner.setEnabled(hasRight && license && !immutable);
    }

    @Override
    public void setText(String text) {
        //do nothing
    }

    @Override
    public String getText() {
        // Returns the text of the selected option, which for the blank first entry is whatever an
        // empty MenuOption prints.
        return spinner.getSelectedItem().toString();
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.new_menu_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // do nothing
    }

    @Override
    public boolean focus() {
        return spinner.requestFocus();
    }

    /**
     * Turns the discard check on or off for later selections.
     */
    public void setCheckDiscard(boolean select) {
        this.checkDiscard = select;
    }
}
