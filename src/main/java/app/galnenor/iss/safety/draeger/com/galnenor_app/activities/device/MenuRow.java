/*
 * Shows one labelled text field that offers auto-complete menu options for a given menu name and
 * tracks whether its text differs from the value it was given. add must run first, since every
 * other method uses the label and edit views that add looks up in content. add fills those views,
 * installs a watcher that keeps isDirty current and a focus listener that loads options and opens
 * the dropdown, and then attaches the row to the group. Editing is allowed only when the user has
 * the CHANGE right for the device's module, a license exists and the row is not immutable.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.DeviceEditMenuOptionsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MenuOptionDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuName;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuOption;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;

public class MenuRow extends EditRow {

    /**
     * Value passed to add, with null turned into "", which the text watcher compares against to
     * decide isDirty.
     */
    private String origin;
    private TextView label;
    private AutoCompleteTextView edit;
    /**
     * Set after the first load, so the DAO query and adapter creation happen at most once per row.
     */
    private boolean loaded;
    private final MenuName menuName;

    public MenuRow(Activity activity, LinearLayout group, boolean mandatory, boolean advanced, EditsManager wrapper, MenuName menuName) {
        super(activity, group, mandatory, advanced, wrapper);
        this.menuName = menuName;
    }

    @Override
    public EditRow add(String label, String value) {
        return add(label, value, null);
    }

    public EditRow add(String label, String value, String variableName) {
        // Normalising null to "" keeps origin non-null, so origin.equals in the watcher cannot
        // fail.
        value = value == null ? "" : value;
        origin = value;

        setVariableName(variableName);

        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);

        edit = content.findViewById(R.id.deviceinfo_edittext);

        edit.setText(value);
        edit.setThreshold(0);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing back the original text clears the flag again: with origin "A", typing
                // "AB" and then deleting "B" leaves isDirty false.
                isDirty = !origin.equals(s.toString());
            }
        });

        // Menu options are loaded lazily on first focus
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            // The first focus queries the DAO, installs the adapter and opens the dropdown; later
            // focuses only reopen the dropdown with the options already loaded.
            if (hasFocus && !loaded) {
                loadMenuOptions();
                loaded = true;
                edit.showDropDown();
            } else if (hasFocus) {
                edit.showDropDown();
            }
        });

        group.addView(content);

        // While the device is not loaded, visibility and usability are left as the layout defines
        // them.
        if (wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    private void loadMenuOptions() {
        GalnenorApp app = (GalnenorApp) activity.getApplication();
        MenuOptionDAO dao = new MenuOptionDAO(app);

        // The cast requires findByMenuName to return an ArrayList instance.
        ArrayList<MenuOption> list = (ArrayList<MenuOption>) dao.findByMenuName(menuName);

        DeviceEditMenuOptionsAdapter adapter = new DeviceEditMenuOptionsAdapter(activity, list);
        edit.setAdapter(adapter);
    }

    @Override
    protected void setUpUsability() {
        GalnenorApp app = (GalnenorApp) activity.getApplication();

        boolean hasRight = app.getRightsChecker().hasRight(wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean license = app.haveLicense();

        // All three conditions must hold; for example, a user with the right and a license still
        // gets a disabled field when the row is immutable.
        edit.setFocusable(hasRight && license && !immutable);
        edit.setClickable(hasRight && license && !immutable);
        edit.setEnabled(hasRight && license && !immutable);
    }

    @Override
    public String getText() {
        return edit.getText().toString();
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setText(String text) {
        // Setting the current text again changes nothing. A different text first runs the watcher,
        // and then isDirty is forced to true, so setText(origin) after an edit still leaves the
        // row dirty.
        if (!edit.getText().toString().equals(text)) {
            edit.setText(text);
            isDirty = true;
        }
    }

    @Override
    public boolean focus() {
        return edit.requestFocus();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_row;
    }

    /**
     * The watcher is added next to the internal dirtiness watcher, which stays in place.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        edit.addTextChangedListener(watcher);
    }

    /**
     * Change listeners are dropped; text edits can be observed through addTextChangedListener
     * instead.
     */
    @Override
    public void addChangeListener(AdapterChangeListener listener) {

    }
}
