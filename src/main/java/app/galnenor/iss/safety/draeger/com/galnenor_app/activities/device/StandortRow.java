package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SpinnerManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.Collections;
import java.util.List;

/**
 * Edit row with a dropdown of places of one level. It keeps the spinner in step with the device's
 * place and rolls back selections the place helper refuses.
 */
public class StandortRow extends EditRow {

    // label for the component
    protected TextView label;

    // the dropdown list
    protected Spinner spinner;

    // the adapter used for the dropdown list
    protected StandortAdapter adapter;

    // the level of the places
    protected int level;

    // origin entered place
    protected Place origin;
    private SpinnerManager spinnerManager;

    private boolean isPlaceByBarcodeInserted;
    /**
     * Set before the spinner is moved in code. The next changePlace then skips notifyChanged once
     * and clears the flag.
     */
    private boolean doNotLoad;

    /**
     * Last accepted position. A refused selection is rolled back to it, so it is only updated when
     * a change is allowed.
     */
    private int lastSelectedPosition;

    private PlaceHelper placeHelper;

    private AdapterChangeListener listener;

    private List<Place> placesAsDevices;

    /**
     * Set a standord row for an device. Allows set a place dropdown for an specific level of place
     * @param activity Activity which would have this component.
     * @param group linear layout that will have this component. (it will create a new para the same
     *              alignment as the rest of the components and add to the layout received as param
     * @param level level for places to show on list
     * @param isInactive if this is marked as an element that will be always inactive
     * @param threeD info to know if parent layout is in three dimension mode or not
     * @param manager we use this to know when there is a change on this component
             */
    public StandortRow(Activity activity, LinearLayout group, int level, boolean isInactive, boolean threeD, EditsManager manager, SpinnerManager spinnerManager) {
        super(activity, group, isInactive, false, threeD, manager);
        this.level = level;
        this.spinnerManager = spinnerManager;
    }

    /**
     * A single place is wrapped as a one-element list, so the check below works the same for one
     * or many devices.
     */
    public void setComponentsForPlace(PlaceHelper placeHelper, Place placesAsDevice) {
        setComponentsForPlace(placeHelper, Collections.singletonList(placesAsDevice));
    }

    public void setComponentsForPlace(PlaceHelper placeHelper, List<Place> placesAsDevices) {
        this.placeHelper = placeHelper;
        this.placesAsDevices = placesAsDevices;
    }

    /**
     * Set the dropdown info.
     * @param label whatever on the label
     * @param selected pass the place level persist id (usually lfdnr)
     * @param origin the place of the device. (The place that we want to be selected on the spinner)
     * @return this row
     */
    public EditRow add(String label, String selected, Place origin){
        this.origin = origin;
        return add(label, selected);
    }

    /**
     * Fills the label and the place dropdown and adds the row to the group.
     * @param label text of the label
     * @param selected if not empty, the origin place gets selected on the spinner
     * @return this row
     */
    @Override
    public EditRow add(String label, String selected) {
        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);

        this.spinner = content.findViewById(R.id.standord_dropdown);

        adapter = new StandortAdapter(activity,wrapper.getDevice(), this.level);
        spinner.setAdapter(adapter);

        // Only the non-empty check uses the string. The spinner position itself comes from origin,
        // so origin should be set before calling this.
        if(selected!=null && !"".equals(selected)) {
            spinner.setSelection(adapter.getIdOf(origin));
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // An empty adapter has no item to read, so nothing is notified or checked.
                if(spinner.getCount()==0) {
                    return;
                }

                Place o = (Place) spinner.getItemAtPosition(position);

                if (spinnerManager != null) {
                    spinnerManager.onSpinnerSelectionChanged(position, o);
                }

                //If the place is already in the list of places of the devices, it should not be removed
                if(placesAsDevices != null && !o.getBezeich().isEmpty() &&  !canChangePlace(o)) {
                    Toaster.show(activity, activity.getString(R.string.change_location_not_allowed));
                    Player.play(Tones.FAIL, activity);
                    doNotLoad = true;
                    spinner.setSelection(lastSelectedPosition);
                } else {
                    // Remember this position only once the change is accepted, so a later rollback
                    // lands on a place that was allowed.
                    lastSelectedPosition = position;
                    changePlace(o);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        group.addView(content);

        // Visibility and usability rules need the device data, so they are applied here only if
        // the device is already loaded.
        if(wrapper.getDevice().isLoaded()) {
            setUpVisibility();
            setUpUsability();
        }

        return this;
    }

    /**
     * Allow remove a place if this place do not exist on activity's devices place.
     */
    private boolean canChangePlace(Place place) {

        // With no device places to check, or a place with an empty name, the change is always
        // allowed.
        if (placesAsDevices == null || place.getBezeich().isEmpty()) {
            return true;
        }

        // Every device's current place must allow the change. A single refusal blocks it for all.
        for (Place placesAsDevice : placesAsDevices) {
            if(!placeHelper.canChangePlace(placesAsDevice,place)) return false;
        }

        return true;
    }

    /**
     * If the place has changed set the device as Dirty and notify this change
     * @param o the item to set as new place
     */
    private void changePlace(Place o) {
        // Without origin, only a place with lfdNr above 0 counts as a change. With origin, the row
        // is dirty if lfdNr or level differ. For example, origin lfdNr 5 at level 2 and a
        // selection of lfdNr 5 at level 3 is dirty.
        isDirty = ((origin == null) && (o.getLfdNr()>0))
                || ((origin!=null) && ((origin.getLfdNr()!=o.getLfdNr()) || origin.getLevel()!=o.getLevel()));

        // When doNotLoad is set, the selection came from code, so listeners are not notified. The
        // flag is consumed here.
        if(!doNotLoad) {
            this.isPlaceByBarcodeInserted = false;
            notifyChanged(o);
        }else{
            doNotLoad = false;
        }

        if (listener != null) {
            listener.countChanged();
        }
    }

    /**
     * Get the selected place.
     * @return the place selected on the spinner, or null if there is none.
     */
    public Place getPlace(){
        // Guards against a selected position at or past the adapter's count, for example after
        // clearItems.
        if(spinner.getAdapter()!=null && spinner.getAdapter().getCount()>spinner.getSelectedItemPosition()) {
            return (Place) spinner.getSelectedItem();
        }else{
            return null;
        }
    }

    @Override
    protected void setUpUsability(){
        final GalnenorApp app = (GalnenorApp) activity.getApplication();
        boolean haveDeviceUpdateRight = app.getRightsChecker().hasRight(this.wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.CHANGE);
        boolean isLicensed = app.haveLicense();
        boolean havePlaceUpdateRight = app.getRightsChecker().hasRight(this.wrapper.getDevice().getModulId(), RightsEnums.ModuleRight.PLACE_CHANGE);
        // The spinner can be used only with the change or place-change right, a license, and a row
        // that is not immutable. All three calls use the same condition.
        spinner.setFocusable((haveDeviceUpdateRight||havePlaceUpdateRight) && isLicensed && !immutable);
        spinner.setClickable((haveDeviceUpdateRight||havePlaceUpdateRight) && isLicensed && !immutable);
        spinner.setEnabled((haveDeviceUpdateRight||havePlaceUpdateRight) && isLicensed && !immutable);
    }

    @Override
    public String getText() {
        return spinner.getSelectedItem()!=null?spinner.getSelectedItem().toString():"";
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.standort_row;
    }

    public void setText(Place toSet){
        // Passing false selects the place without the selection animation.
        spinner.setSelection(adapter.getIdOf(toSet),false);
    }

    public int getLevel() {
        return level;
    }

    public StandortAdapter getAdapter() {
        return adapter;
    }

    /**
     * Entry point for places set by barcode. On success it writes the place to the device, marks
     * the row dirty and sets isPlaceByBarcodeInserted. A user selection in the spinner clears that
     * flag again.
     */
    public void setPlace(Place toSet){

        if (canChangePlace(toSet)) {
            wrapper.getDevice().setPlace(toSet);
            isDirty = true;
            isPlaceByBarcodeInserted = true;
            notifyChanged(toSet);
            doNotLoad = false;
        } else {
            Toaster.show(activity, activity.getString(R.string.change_location_not_allowed));
            Player.play(Tones.FAIL, activity);
            // On refusal nothing is written to the device, and the wrapper re-evaluates which
            // place rows are visible.
            wrapper.recheckPlacesVisibility();
        }
    }

    public void clearItems() {
        this.adapter.clear();
    }


    public boolean isPlaceByBarcodeInserted() { return isPlaceByBarcodeInserted; }

    public void setDoNotLoad(boolean doNotLoad) {
        this.doNotLoad = doNotLoad;
    }

    @Override
    public boolean focus() {
        return spinner.requestFocus();
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void clearFocus(){
        spinner.clearFocus();
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        this.listener = listener;
    }
}
