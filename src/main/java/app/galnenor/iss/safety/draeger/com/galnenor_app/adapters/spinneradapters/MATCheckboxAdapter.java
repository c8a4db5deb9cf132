/*
 * Backs a spinner that lets the user tick several modules in its dropdown and confirm them with an
 * OK row. loadAllModulesAndAddButton fills the list and then appends a placeholder, and
 * getCustomView draws that last position as the OK button and every other position as a checkbox
 * row. Ticks toggle positions in selectedItems; pressing OK rebuilds selectedModules from them,
 * calls the spinner's item-selected listener and closes the dropdown. The closed spinner's label
 * is built from selectedModules. setSpinner must be called before OK is pressed, since both the
 * listener call and the dismissal use the stored spinner.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.spinneradapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ArtDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModulDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MAT;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MATCheckboxAdapter extends ArrayAdapter<MAT> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MATCheckboxAdapter.class);
    /**
     * Maps position to checked flag; unticked positions are deleted rather than stored as false,
     * so every entry present holds true.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    private final LayoutInflater inflater;
    private final GalnenorApp app;
    /**
     * The confirmed selection, rebuilt from selectedItems when OK is pressed or replaced through
     * setSelectedModules.
     */
    private List<Modul> selectedModules;
    private Spinner spinner;

    public MATCheckboxAdapter(Context context) {
        super(context, R.layout.simple_spinner_item);
        this.selectedModules = new ArrayList<>();
        app = ((GalnenorApp) ((Activity) context).getApplication());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomSelectedView(convertView, parent);
    }


    public View getCustomView(int position, ViewGroup parent) {
        final View result;
        result = inflater.inflate(R.layout.spinner_checkbox_dropdown_item, parent, false);
        TextView itemString = result.findViewById(android.R.id.text1);
        CheckBox selectItem = result.findViewById(R.id.checkbox);
        Button okButton = result.findViewById(R.id.ok_button);

        MAT item = getItem(position);
        if (item != null) {
            itemString.setText(item.getBezeich());
            selectItem.setChecked(selectedItems.get(position, false));
        }
        // Treats the last position as the placeholder from addButton, so that row shows only the
        // OK button and has no tick handler.
        if (position == getCount() - 1) {
            selectItem.setVisibility(View.GONE);
            itemString.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(okButtonListener);
        } else {
            result.setOnClickListener(v -> selectItem(position));

            selectItem.setOnClickListener(v -> selectItem(position));
        }

        return result;
    }

    private void dismissSpinnerDropdown() {
        try {
            // onDetachedFromWindow is not public, so it is reached through reflection; any
            // exception is only logged and the dropdown may stay open.
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);

        } catch (Exception exc) {
            LOGGER.error(exc.getMessage());
        }
    }

    /**
     * Ticking only records the position; unticking also drops any confirmed module with the same
     * LfdNr from selectedModules, so the label changes before OK is pressed.
     */
    private void selectItem(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            Modul deselectedModul = (Modul) getItem(position);
            if (deselectedModul != null) {
                selectedModules.removeIf(selectedModule -> selectedModule.getLfdNr() == deselectedModul.getLfdNr());
            }
        } else {
            selectedItems.put(position, true);
        }
        notifyDataSetChanged();
    }

    public View getCustomSelectedView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.simple_spinner_item, parent, false);
        }
        TextView labelString = convertView.findViewById(android.R.id.text1);
        // With no selection the label text is left unchanged. With one, the label comes from the
        // selected module.
        if (selectedModules.size() > 1) {
            createLabel(labelString);
        } else if (selectedModules.size() == 1) {
            MAT label = selectedModules.get(0);
            if (label != null) {
                labelString.setText(label.getBezeich());
            }
        }
        return convertView;
    }

    private void createLabel(TextView labelString) {
        // Joins each module's toString with ", ", so modules A and B give "A, B".
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < selectedModules.size(); i++) {
            label.append(selectedModules.get(i).toString());
            if (i < selectedModules.size() - 1) {
                label.append(", ");
            }
        }
        labelString.setText(label);
    }

    private void addButton() {
        Modul okButton = new Modul();
        okButton.setText("");
        // Added after the loaded modules so it sits at getCount() - 1, the position drawn as the
        // OK button.
        okButton.setLfdNr(-1000);
        add(okButton);
    }

    public void loadAllModulesAndAddButton() {
        addAll(new ModulDAO(app).findAll());
        addButton();
    }

    public boolean hasArts(Modul modul) {
        // True when ArtDAO finds at least one entry for the module's LfdNr.
        return !new ArtDAO(app).findAll(modul.getLfdNr()).isEmpty();
    }


    private final View.OnClickListener okButtonListener = v -> {
        // Clearing first means modules that are no longer ticked are dropped from the confirmed
        // selection.
        selectedModules.clear();
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            if (selectedItems.valueAt(i)) {
                selectedModules.add((Modul) getItem(key)); // get selected modules
            }
        }
        // selectedItems only holds true entries, so its size is the tick count: with one tick the
        // listener gets that position, otherwise it gets the OK row's position, e.g. ticks at 0
        // and 2 in a five-entry list report position 4.
        if (selectedItems.size() == 1) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, getView(selectedItems.keyAt(0), null, null), selectedItems.keyAt(0), spinner.getSelectedItemId());
        } else {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, getView(getCount() - 1, null, null), getCount() - 1, spinner.getSelectedItemId());
        }
        notifyDataSetChanged();
        dismissSpinnerDropdown();
    };

    public int getIdOf(String modulName) {
        for (int i = 0; i < getCount(); i++) {
            // Matches by toString; when nothing matches, 0 is returned, the same as a match at the
            // first position.
            if (getItem(i).toString().equals(modulName)) {
                return i;
            }
        }
        return 0;
    }

    public void setSpinner(Spinner spinner) {
        this.spinner = spinner;
    }

    public List<Modul> getSelectedModules() {
        return selectedModules;
    }

    public void setSelectedModules(List<Modul> selectedModules) {
        this.selectedModules = selectedModules;
        // Positions are looked up right away, so the items must already be loaded for the ticks to
        // show.
        preSelectItems();
    }

    /**
     * Each module is mapped to its list position by LfdNr; modules not found in the list are
     * skipped.
     */
    private void preSelectItems() {
        selectedItems.clear();
        for (Modul module : selectedModules) {
            int position = findPositionOfModul(module);
            if (position != -1) {
                selectedItems.put(position, true);
            }
        }
        notifyDataSetChanged();
    }

    private int findPositionOfModul(Modul module) {
        for (int i = 0; i < getCount(); i++) {
            Modul item = (Modul) getItem(i);
            if (item != null && item.getLfdNr() == module.getLfdNr()) {
                return i;
            }
        }
        return -1;
    }
}
