/*
 * Keeps the edit rows of a device screen, copies what they hold into one Device, checks the input
 * and writes it through the DAOs. Rows joined with add() report changes to onRowChanged. A change
 * to a place (Standort) row rebuilds the seven-level place chain below it and decides which place
 * rows are shown. A change to a MAT row (Modul, Art, Typ) reloads the rows below it. save() picks
 * the copy routine by the type of the host activity. update(), insert(), multipleInsert() and
 * commonSave() then check the data and persist it. The edits list, hiddenFieldsMap and device are
 * shared by all these paths.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_change.CommonChangeActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.SystemInfoDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields.AdditionalObjectDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Art;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MAT;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Typ;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalField;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalFieldType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.NumberFormatUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UniqueColumnValueGenerator;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.UpdateSetByParentUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EditsManager implements EditRowObserver {

    /**
     * Rows in the order they were added. canSave walks this order, so the first empty required row
     * in it is the one named in the toast.
     */
    private final List<EditRow> edits = new ArrayList<>();
    /**
     * Hidden additional-field rows keyed by label, each holding the field definition and its last
     * text so the row can be built again. A second entry with the same label replaces the first.
     */
    private final Map<String, EmptyRow> hiddenFieldsMap = new HashMap<>();
    private final GalnenorApp app;

    private final Activity activity;
    private final Device device;

    /**
     * Read once from the system info at construction. Place rows with a level above this value are
     * always hidden by checkPlacesVisibility.
     */
    private final int availablePlaceLevels;

    /**
     * The activity's application must be a GalnenorApp, because the constructor casts it to read
     * the system info.
     */
    public EditsManager(Activity activity, Device device) {
        this.app = ((GalnenorApp) activity.getApplication());
        this.activity = activity;
        this.device = device;

        this.availablePlaceLevels = ((GalnenorApp) activity.getApplication()).getSystemInfo().getPlaceLevels();
    }

    /**
     * Registers this manager as observer before storing the row, so only rows joined through here
     * reach onRowChanged. The same row is returned so a caller can chain on it.
     */
    public EditRow add(EditRow editRow) {
        editRow.addEditRowObserver(this);
        this.edits.add(editRow);
        return editRow;
    }

    /**
     * Keyed by the row's label, which is also the key that showSelectedHiddenEdits looks up.
     */
    public void addHiddenField(EmptyRow emptyRow) {
        this.hiddenFieldsMap.put(emptyRow.getLabel(), emptyRow);
    }

    public List<EditRow> getEdits() {
        return edits;
    }

    /**
     * Joins the labels stored in hiddenFieldsMap with the labels of rows now set to GONE, then
     * sorts them in natural String order.
     */
    public List<String> getHiddenFieldsList() {
        List<String> keys = new ArrayList<>(hiddenFieldsMap.keySet());
        keys.addAll(getHiddenDeviceEdits());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Place rows are left out because checkPlacesVisibility controls their visibility, not the
     * user.
     */
    private List<String> getHiddenDeviceEdits() {
        List<String> list = new LinkedList<>();
        for(EditRow row : edits) {
            if(row.getContent().getVisibility() == View.GONE && !(row instanceof StandortRow)) {
                list.add(row.getLabel());
            }
        }
        return list;
    }


    /**
     * Same filter as getHiddenDeviceEdits, but returns the rows themselves, sorted by label with
     * String.compareTo.
     */
    public List<EditRow> getHiddenDeviceEditRows() {
        List<EditRow> list = new LinkedList<>();
        for(EditRow editRow : edits) {
            if(editRow.getContent().getVisibility() == View.GONE && !(editRow instanceof StandortRow)) {
                list.add(editRow);
            }
        }
        if(!list.isEmpty()){
            list.sort((editRow1, editRow2) -> editRow1.getLabel().compareTo(editRow2.getLabel()));
        }
        return list;
    }

    /**
     * Maps the variable name of each hidden non-place row to false. Rows that share a variable
     * name collapse into one entry.
     */
    public Map<String, Boolean> getHiddenFieldsMap() {
        Map<String, Boolean> fields = new HashMap<>();
        for(EditRow row : edits) {
            if(row.getContent().getVisibility() == View.GONE && !(row instanceof StandortRow)) {
                fields.put(row.getVariableName(), false);
            }
        }
        return fields;
    }

    /**
     * Used when a place arrives by barcode: it fills every level at once from the place and its
     * parent chain. A place with LfdNr 0 leaves all rows as they are. Levels are walked from 7
     * down to 1, and each row is taken at index level-1, so a place row must exist for every level
     * from 1 to 7. Example: a level-3 place clears rows 7 to 4 and marks them dirty, then sets row
     * 3 to the place, row 2 to its parent and row 1 to the grandparent.
     */
    private void arrangeStandortRowsBySelectedPlace(Place place) {
        if (place.getLfdNr() != 0) {
            // Passing true sets doNotLoad on every place row before any row is filled in.
            StandortRow[] standortRows = getStandortRows(true);
            Place actualPlace = place;
            for (int i = 7; i > 0; i--) {
                if (i <= place.getLevel()) {
                    if(actualPlace.getParentPlace() != null) {
                        // Loads the options of this level that share the current place's parent,
                        // so the spinner holds the place being set.
                        standortRows[i-1].getAdapter().loadPlacesByParent(app, actualPlace.getLevel(), actualPlace.getParentPlace().getLfdNr());
                    }
                    standortRows[i-1].setText(actualPlace);
                    actualPlace = actualPlace.getParentPlace();
                } else {
                    standortRows[i-1].clearItems();
                    standortRows[i-1].setDirty(true);
                }
            }
        }
    }

    /*
        Dealt with two types of row changes.
        The first one is Standortrow which handles places.
        The second one is MatRow which handles changes of MAT objcts.
    */
    @Override
    public void onRowChanged(EditRow row, Object changedObject) {
        // Change events from other row types are ignored. A StandortRow must report a Place,
        // because the value is cast here.
        if (row instanceof StandortRow) {
            updateStrandortRow((StandortRow) row, (Place)changedObject);
        } else if (row instanceof MatRow) {
            MatRow matRow = (MatRow) row;
            updateMatRow(matRow, changedObject);
        }
    }

    /**
     * A barcode insertion rebuilds the whole chain. A manual choice stores the place on the device
     * at the row's level, then reloads the options of every deeper place row. Both paths end by
     * working out visibility again.
     */
    private void updateStrandortRow(StandortRow standortRow, Place place) {
        if (standortRow.isPlaceByBarcodeInserted()) {
            arrangeStandortRowsBySelectedPlace(place);
            checkPlacesVisibility();
        } else {
            loadStandortRow(standortRow, place);
            ArrayList<StandortRow> lowerList = getLowerLevelStandordRows(standortRow.getLevel());
            for (StandortRow sr : lowerList) {
                sr.getAdapter().loadPlaces(sr.getLevel());
                // Deeper spinners go back to position 0 only when the changed row is flagged
                // dirty. Otherwise their current selections stay after the reload.
                if (standortRow.isDirty) {
                    sr.getSpinner().setSelection(0);
                }
            }
            checkPlacesVisibility();
        }
    }

    /**
     * changedObject must be a MAT, because it is cast before any subtype check. The subtype
     * decides which device field is set: Modul, Art or Typ.
     */
    private void updateMatRow(MatRow row, Object changedObject) {
        MAT changedMat = (MAT) changedObject;
        if (changedObject instanceof Modul) {
            row.getDevice().setModul((Modul) changedMat);
        } else if (changedObject instanceof Art) {
            row.getDevice().setArt((Art) changedMat);
        } else if(changedObject instanceof Typ){
            row.getDevice().setTyp((Typ) changedMat);
        }
        // Each dependent MAT row reloads its list for its current MAT and resets to position 0. A
        // Modul change affects the Art and Typ rows, an Art change affects only the Typ row, and a
        // Typ change affects no row.
        for (MatRow matRow : getLowerLevelMatRows(changedMat)) {
            matRow.getAdapter().loadMATs(matRow.getMat());
            matRow.getSpinner().setSelection(0);
        }
    }

    /**
     * Levels 1 to 7 go to the matching setPlaceN, and any other level does nothing. The place must
     * be the Place subclass of that level, or the cast throws ClassCastException.
     */
    private void loadStandortRow(StandortRow standortsrow, Place place) {
        switch (standortsrow.getLevel()) {
            case 1:
                standortsrow.getDevice().setPlace1((Place1) place);
                break;
            case 2:
                standortsrow.getDevice().setPlace2((Place2) place);
                break;
            case 3:
                standortsrow.getDevice().setPlace3((Place3) place);
                break;
            case 4:
                standortsrow.getDevice().setPlace4((Place4) place);
                break;
            case 5:
                standortsrow.getDevice().setPlace5((Place5) place);
                break;
            case 6:
                standortsrow.getDevice().setPlace6((Place6) place);
                break;
            case 7:
                standortsrow.getDevice().setPlace7((Place7) place);
        }
    }

    /**
     * Public way in for callers that change place rows outside onRowChanged.
     */
    public void recheckPlacesVisibility(){
        checkPlacesVisibility();
    }

    /**
     * Goes through the rows in level order from 1 to 7. A row is hidden and cleared if its level
     * exceeds availablePlaceLevels or if an earlier visible row was empty. Example: with 5 levels
     * allowed and places chosen at levels 1 and 2, rows 1 to 3 stay visible, with row 3 empty for
     * the next choice, and rows 4 to 7 are hidden.
     */
    private void checkPlacesVisibility() {
        StandortRow[] standortRows = getStandortRows(false);
        boolean hideFirstEmptyOnly = false;
        for (StandortRow standortRow : standortRows) {
            if (hideFirstEmptyOnly || standortRow.getLevel() > availablePlaceLevels) {
                standortRow.getContent().setVisibility(View.GONE);
                standortRow.clearItems();
            } else {
                standortRow.getContent().setVisibility(View.VISIBLE);
                Place place = standortRow.getPlace();
                // Counts a row as empty when it has no place or when the place's Bezeich text is
                // empty.
                if(place == null || place.getBezeich().isEmpty()){
                    hideFirstEmptyOnly = true;
                }
            }
        }
    }

    /**
     * Returns the rows with a level strictly greater than the given one, in the order of edits,
     * not sorted by level.
     */
    private ArrayList<StandortRow> getLowerLevelStandordRows(int level) {
        ArrayList<StandortRow> list = new ArrayList<>();
        for (EditRow row : edits) {
            if (row instanceof StandortRow) {
                StandortRow sr = (StandortRow) row;
                if (sr.getLevel() > level) {
                    list.add(sr);
                }
            }
        }
        return list;
    }

    /**
     * Index level-1 holds the row of that level, so a row's level must lie between 1 and 7. If two
     * rows share a level, the one added later wins. A level with no row stays null.
     */
    private StandortRow[] getStandortRows(boolean doNotLoad){
        StandortRow[] standortRows = new StandortRow[7];
        for(EditRow row : edits) {
            if (row instanceof StandortRow) {
                StandortRow sr = (StandortRow) row;
                if (doNotLoad) {
                    sr.setDoNotLoad(true);
                }
                standortRows[sr.getLevel()-1] = sr;
            }
        }
        return standortRows;
    }

    /**
     * The host must be a CreateDeviceActivity, because its art and type row fields are read to
     * find the dependent rows. Rows are matched with equals against those fields.
     */
    private ArrayList<MatRow> getLowerLevelMatRows(MAT textItem) {
        ArrayList<MatRow> list = new ArrayList<>();
        CreateDeviceActivity createDeviceActivity = (CreateDeviceActivity) activity;
        if (textItem instanceof Modul) {
            for (EditRow row : edits) {
                if (createDeviceActivity.art.equals(row) || createDeviceActivity.type.equals(row)) {
                    list.add((MatRow) row);
                }
            }
        } else if (textItem instanceof Art) {
            for (EditRow row : edits) {
                if (createDeviceActivity.type.equals(row)) {
                    list.add((MatRow) row);
                }
            }
        }
        return list;
    }

    /**
     * @param: none
     * @desc: Method saves data to device obejct.
     * Redirects to save method corresponding to current activity
     */
    public void save(){
        // The activity type decides which fields are copied. Any other activity type copies
        // nothing.
        if(activity instanceof DeviceActivity){
            saveDeviceActivity();
        }else if(activity instanceof CreateDeviceActivity){
            saveCreateDeviceActivity();
        }else if(activity instanceof CommonChangeActivity){
            saveCommonChangeActivity();
        }
    }

    /**
     * Copies the common-change form into the device that commonSave uses as template. A missing
     * status row gives option id 0, and a missing text row gives "". commonSave reads 0 or "" as
     * "leave the selected device's value".
     */
    private void saveCommonChangeActivity() {
        CommonChangeActivity commonChange= (CommonChangeActivity) activity;

        device.setPlace1(commonChange.getStandortsGroupLayout().getPlace1Object());
        device.setPlace2(commonChange.getStandortsGroupLayout().getPlace2Object());
        device.setPlace3(commonChange.getStandortsGroupLayout().getPlace3Object());
        device.setPlace4(commonChange.getStandortsGroupLayout().getPlace4Object());
        device.setPlace5(commonChange.getStandortsGroupLayout().getPlace5Object());
        device.setPlace6(commonChange.getStandortsGroupLayout().getPlace6Object());
        device.setPlace7(commonChange.getStandortsGroupLayout().getPlace7Object());
        // The selected option id is stored as is. commonSave subtracts one before giving it to
        // each selected device.
        device.setAktstand(commonChange.getAktstand()!=null?((NoChangeSpinnerRow)commonChange.getAktstand()).getSelectedOptionId():0);
        device.setFunktion(commonChange.getFunctional()!=null?((NoChangeSpinnerRow)commonChange.getFunctional()).getSelectedOptionId():0);
        device.setBesitzer(getStringValueForCommonChangeSave(commonChange.getOwner()));
        device.setEigentue(getStringValueForCommonChangeSave(commonChange.getAltOwner()));
        device.setHerstell(getStringValueForCommonChangeSave(commonChange.getProducer()));
        device.setHerstelld(getStringValueForCommonChangeSave(commonChange.getProduced()));
        device.setAusgemust(getStringValueForCommonChangeSave(commonChange.getAusgemustertAm()));
        device.setAusgegrund(getStringValueForCommonChangeSave(commonChange.getAusgemusterungsgrund()));
        device.setBesitzerka(getStringValueForCommonChangeSave(commonChange.getBesitzerka()));
        device.setLieferan(getStringValueForCommonChangeSave(commonChange.getLieferan()));
        device.setLieferd(getStringValueForCommonChangeSave(commonChange.getLiferd()));
        saveEditorData();

    }

    /**
     * Returns "" for a row that isn't present, so the template field reads as unchanged in
     * commonSave.
     */
    private String getStringValueForCommonChangeSave(EditRow row){
        return row!=null? row.getText():"";
    }

    /**
     * @param: none
     * @desc: Method saves data to device obejct.
     */
    private void saveCreateDeviceActivity(){
        // Copies the create form into the new device. Geraetenr, barcode and RFID are upper-cased,
        // and RFID is copied only when that row exists. Every other row field of the activity must
        // be non-null here. The modification stamp is written part-way through, before the owner
        // and delivery fields.
        CreateDeviceActivity createDevice = (CreateDeviceActivity) activity;
        device.setGeraetenr(createDevice.geraeteNr.getText().toUpperCase());
        device.setBarcode(createDevice.barcode.getText().toUpperCase());
        if(createDevice.rfid!=null) {
            device.setRFID(createDevice.rfid.getText().toUpperCase());
        }
        device.setSeriennr(createDevice.serienNr.getText());
        device.setInventarnr(createDevice.inventarNr.getText());
        device.setKennzeichen(createDevice.kennzeichen.getText());

        device.setPlace1(createDevice.standortsGroupLayout.getPlace1Object());
        device.setPlace2(createDevice.standortsGroupLayout.getPlace2Object());
        device.setPlace3(createDevice.standortsGroupLayout.getPlace3Object());
        device.setPlace4(createDevice.standortsGroupLayout.getPlace4Object());
        device.setPlace5(createDevice.standortsGroupLayout.getPlace5Object());
        device.setPlace6(createDevice.standortsGroupLayout.getPlace6Object());
        device.setPlace7(createDevice.standortsGroupLayout.getPlace7Object());
        // The status row must be an AktStandRow, and the stored value is that row's getAktstand()
        // result.
        device.setAktstand(((AktStandRow)createDevice.aktstand).getAktstand());

        device.setBesitzer(createDevice.owner.getText());
        device.setEigentue(createDevice.altOwner.getText());
        device.setHerstell(createDevice.producer.getText());
        device.setHerstelld(createDevice.produced.getText());
        saveEditorData();
        device.setBesitzerka(createDevice.besitzerka.getText());
        device.setLieferan(createDevice.lieferan.getText());
        device.setLieferd(createDevice.liferd.getText());
        // Checkbox rows give an int, written straight to the integer fields Wiedervorlage and
        // Funktion.
        device.setWiedervorlage(((CheckboxRow)createDevice.wiedervorlage).getIntValue());
        device.setBemerkung(createDevice.note.getText());
        device.setFunktion(((CheckboxRow)createDevice.functional).getIntValue());
        device.setAbgenommen(createDevice.acceptedOn.getText());
        device.setIndienst(createDevice.inServiceOn.getText());
        device.setGarantie(createDevice.warrantyEndsOn.getText());

    }

    /**
     * Copies the edit form of an existing device. Unlike the create path, it also writes the run
     * date, the operating hours and the km, and it copies Kennzeichen only when that row exists.
     * At the end it calls the activity's update().
     */
    private void saveDeviceActivity(){
        DeviceActivity deviceActivity = (DeviceActivity) activity;

        device.setGeraetenr(deviceActivity.geraeteNr.getText().toUpperCase());
        device.setBarcode(deviceActivity.barcode.getText().toUpperCase());
        if(deviceActivity.rfid!=null) {
            device.setRFID(deviceActivity.rfid.getText().toUpperCase());
        }
        if(deviceActivity.kennzeichen!=null){
            device.setKennzeichen(deviceActivity.kennzeichen.getText());
        }
        device.setSeriennr(deviceActivity.serienNr.getText());
        device.setInventarnr(deviceActivity.inventarNr.getText());
        device.setLauflD(deviceActivity.datum.getText());
        // Runs the operating-hours text through NumberFormatUtil.replaceDelimiterForString before
        // storing it.
        device.setAktBetrH(NumberFormatUtil.replaceDelimiterForString(deviceActivity.aktBetrH.getText()));
        device.setAktKm(deviceActivity.aktBetrKm.getText());
        device.setPlace1(deviceActivity.standortsGroupLayout.getPlace1Object());
        device.setPlace2(deviceActivity.standortsGroupLayout.getPlace2Object());
        device.setPlace3(deviceActivity.standortsGroupLayout.getPlace3Object());
        device.setPlace4(deviceActivity.standortsGroupLayout.getPlace4Object());
        device.setPlace5(deviceActivity.standortsGroupLayout.getPlace5Object());
        device.setPlace6(deviceActivity.standortsGroupLayout.getPlace6Object());
        device.setPlace7(deviceActivity.standortsGroupLayout.getPlace7Object());
        device.setAktstand(((AktStandRow)deviceActivity.aktstand).getAktstand());
        device.setBesitzer(deviceActivity.owner.getText());
        device.setEigentue(deviceActivity.altOwner.getText());
        device.setHerstell(deviceActivity.producer.getText());
        device.setHerstelld(deviceActivity.produced.getText());
        saveEditorData();
        device.setAusgemust(deviceActivity.ausgemustertAm.getText());
        device.setAusgegrund(deviceActivity.ausgemusterungsgrund.getText());
        device.setBesitzerka(deviceActivity.besitzerka.getText());
        device.setLieferan(deviceActivity.lieferan.getText());
        device.setLieferd(deviceActivity.liferd.getText());
        device.setWiedervorlage(((CheckboxRow)deviceActivity.wiedervorlage).getIntValue());
        device.setBemerkung(deviceActivity.note.getText());
        device.setFunktion(((CheckboxRow)deviceActivity.functional).getIntValue());
        device.setAbgenommen(deviceActivity.acceptedOn.getText());
        device.setIndienst(deviceActivity.inServiceOn.getText());
        device.setGarantie(deviceActivity.warrantyEndsOn.getText());

        deviceActivity.update();
    }

    /**
     * Stamps the modification date, the time and the logged-in user name onto the device. Each
     * save path calls it.
     */
    private void saveEditorData(){
        device.setModiD(getDate());
        device.setModiZ(getTime());
        device.setBearbeiter(((GalnenorApp)activity.getApplication()).getSystemInfo().getLoggedUserUsername());
    }

    /**
     * Four-digit year, month and day joined by hyphens. The format object is new on each call and
     * uses the default time zone.
     */
    private String getDate(){
        SimpleDateFormat sdf   = new SimpleDateFormat("yyyy-MM-dd");
        Date            today = new Date();
        return sdf.format(today);
    }

    /**
     * Hours in 24-hour form, minutes and seconds, read from a new Date separate from the one in
     * getDate.
     */
    private String getTime(){
        SimpleDateFormat sdf   = new SimpleDateFormat("HH:mm:ss");
        Date            today = new Date();
        return sdf.format(today);
    }

    /**
     * Fails on the first required row whose text equals "", after showing its label with the
     * empty-field toast. A null text does not count as empty here. Empty non-required rows are
     * hidden only when the check passes.
     */
    public boolean canSave(){
        for (EditRow row : edits) {
            if ((row.isRequired() && "".equals(row.getText()))) {
                Toaster.show(activity, row.getLabel() + " " + activity.getString(R.string.edit_is_empty_toast));
                return false;
            }
        }
        hideEmptyNonRequiredEdits();
        return true;
    }

    /**
     * Checks the upper-cased Geraetenr against column GERAETENR of PR_STAMM. When editing, the
     * check runs only if that row is dirty, so an unchanged number passes. When creating, it
     * always runs. Any other activity type fails.
     */
    private boolean isGereateNrUnique(UniqueColumnValueGenerator columnValueGenerator){
        if(activity instanceof DeviceActivity){
            DeviceActivity deviceActivity = (DeviceActivity) activity;
            if(deviceActivity.geraeteNr.isDirty){
                return columnValueGenerator.isUnique("PR_STAMM","GERAETENR",deviceActivity.geraeteNr.getText().toUpperCase());
            }
            return true;
        }else if(activity instanceof CreateDeviceActivity){
            CreateDeviceActivity createDeviceActivity = (CreateDeviceActivity) activity;
            return columnValueGenerator.isUnique("PR_STAMM","GERAETENR", createDeviceActivity.geraeteNr.getText().toUpperCase());
        }
        return false;
    }

    /**
     * Reads the barcode already copied into the device, so save() must have run before this check
     * to see the current input. An empty barcode passes. When editing, only a dirty barcode row is
     * checked.
     */
    private boolean isBarcodeUnique(UniqueColumnValueGenerator columnValueGenerator){
        if(!"".equals(device.getBarcode())) {
            if (activity instanceof DeviceActivity) {
                DeviceActivity deviceActivity = (DeviceActivity) activity;
                if(deviceActivity.barcode.isDirty){
                    return columnValueGenerator.isUnique("PR_STAMM", "BARCODE",device.getBarcode().toUpperCase());
                }
                return true;
            } else if (activity instanceof CreateDeviceActivity) {
                return columnValueGenerator.isUnique("PR_STAMM", "BARCODE",device.getBarcode().toUpperCase());
            }
        }
        return true;
    }

    /**
     * When editing, the check runs if the Kennzeichen row exists and also passes the device's
     * LfdNr to isUnique. When creating, it runs only if that row is visible. An empty or missing
     * value passes. Unlike the other two checks, a failure shows its own toast here.
     */
    private boolean isKennzeichenUnique(UniqueColumnValueGenerator columnValueGenerator) {
        String kennzeichenText = null;
        boolean ableToInsert = false;
        if (activity instanceof DeviceActivity) {
            DeviceActivity deviceActivity = (DeviceActivity) activity;
            if(deviceActivity.kennzeichen!=null){
                kennzeichenText = deviceActivity.kennzeichen.getText();
                ableToInsert = true;
            }
        } else if (activity instanceof CreateDeviceActivity) {
            CreateDeviceActivity createDeviceActivity = (CreateDeviceActivity)activity;
            kennzeichenText = createDeviceActivity.kennzeichen.getText();
            ableToInsert = createDeviceActivity.kennzeichen.isVisible();
        }
        if(ableToInsert && kennzeichenText != null && !kennzeichenText.isEmpty()){
            boolean isKennzeichenUnique =
                activity instanceof DeviceActivity
                    ? columnValueGenerator.isUnique("PR_STAMM", "KENNZEICHEN", kennzeichenText.toUpperCase(), device.getLfdNr())
                    : columnValueGenerator.isUnique("PR_STAMM", "KENNZEICHEN",kennzeichenText.toUpperCase());
            if(!isKennzeichenUnique){
                Toaster.show(activity, activity.getString(R.string.kennzeichen_not_unique_toast));
            }
            return isKennzeichenUnique;
        }
        return true;
    }

    /**
     * @param: none
     * @desc: Method hide empty non-required edits and stores them so that user can show them later.
     */
    private void hideEmptyNonRequiredEdits(){
        // Runs only for a device reported as loaded. Required and always-shown rows are never
        // hidden here.
        if(device.isLoaded()) {
            for (EditRow row : edits) {
                if (!row.isRequired() && !row.isAlwaysShow()) {
                    this.hideEmptyEdit(row);
                }
            }
        }
    }

    /**
     * @param: none
     * @desc: Method for updating an already existing device record in database.
     */
    public boolean update()
    {
        // Checks run in order: Geraetenr and barcode, then Kennzeichen, then required fields. Only
        // the first group shows the insert-failed toast. The other two show their own toasts from
        // their checks. Returns true only after the DAO update.
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        if (isGereateNrUnique(columnValueGenerator) && isBarcodeUnique(columnValueGenerator)) {
            if (isKennzeichenUnique(columnValueGenerator)) {
                if (canSave()) {
                    DeviceDAO dao = new DeviceDAO((GalnenorApp) this.activity.getApplication());
                    dao.update(device);
                    Toaster.show(activity, this.activity.getString(R.string.device_save_success_toast));
                    return true;
                }
            }
        } else {
            Toaster.show(activity, this.activity.getString(R.string.device_insert_failed_toast));
        }
        return false;
    }

    /**
     * @param: none
     * @desc: Method save new device into database. It also validates if all required edits isn't empty.
     *        Then it checks geraete nr, barcode and kennzeichen for uniqueness. In case all pass then saves into database.
     */
    public void insert(List<PhotoView> photoViewList)
    {
        // Required fields are checked before anything else. The new LfdNr is the largest in
        // PR_STAMM plus one, so a maximum of 41 gives 42. The Modul, Art and Typ ids come from the
        // LfdNr of the selected MAT rows, and they are set before the uniqueness checks. If the
        // device is stored, photos are linked to the new LfdNr and the app opens DeviceActivity
        // with this device.
        if(canSave()){
            final CreateDeviceActivity createDeviceActivity = ((CreateDeviceActivity) activity);
            final DeviceDAO dao = new DeviceDAO(this.app);
            final UniqueColumnValueGenerator columnValueGenerator = this.app.getColumnValueGenerator();

            final int lfdNr = columnValueGenerator.getMaxLfdNr("PR_STAMM");
            device.setLfdNr(lfdNr + 1);
            device.setModulId(((MatRow)createDeviceActivity.modul).getMat().getLfdNr());
            device.setArtId(((MatRow)createDeviceActivity.art).getMat().getLfdNr());
            device.setTypId(((MatRow)createDeviceActivity.type).getMat().getLfdNr());

            if (isGereateNrUnique(columnValueGenerator) && isBarcodeUnique(columnValueGenerator)) {
                if (isKennzeichenUnique(columnValueGenerator)) {
                    dao.insert(device);
                    savePhotos(photoViewList, device.getLfdNr());
                    Toaster.show(activity, activity.getString(R.string.device_insert_success_toast));
                    redirectToDeviceActivity(device);
                }
            } else {
                Toaster.show(activity, activity.getString(R.string.device_insert_failed_toast));
            }
        }

    }

    /**
     * Inserts one Document per photo view for the given device number. An empty list inserts
     * nothing.
     */
    private void savePhotos(List<PhotoView> photoViewList, int lfdNr){
        DocumentDAO documentDAO = new DocumentDAO(app);
        for(PhotoView photoView : photoViewList){
            Document document = createDocument(photoView, lfdNr);
            documentDAO.insert(document);
        }
    }

    /**
     * Compresses the photo to JPEG at quality 50 and links it to PR_STAMM with the given LfdNr.
     * The photo's file name fills both name fields, with the current user and today's date and
     * time from DateUtils.
     */
    public Document createDocument(PhotoView photoView, int lfdNr){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap newBitmap = photoView.getImageToSave();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return new Document("PR_STAMM", lfdNr,
            0, photoView.getFileName(), photoView.getFileName(),
            stream.toByteArray(), app.getSystemInfo().getLoggedUserUsername(), DateUtils.getTodayDateString(), DateUtils.getTodayTimeString());
    }

    /**
     * Geraetenr is made optional, because every copy gets a generated one. The count must parse as
     * an integer or parseInt throws. Each copy comes from cloneDevice and gets the next LfdNr: a
     * maximum of 41 with 3 devices gives 42, 43 and 44. After the loop the last generated
     * Geraetenr goes into the system info, which is saved before returning to the main screen.
     */
    public void multipleInsert(List<PhotoView> photoViewList) {
        CreateDeviceActivity activity = (CreateDeviceActivity) this.activity;
        UniqueColumnValueGenerator columnValueGenerator = app.getColumnValueGenerator();
        activity.geraeteNr.setRequired(false);
        if (canSave()) {
            int numOfDevices = Integer.parseInt(activity.numOfDevices.getText());
            int lfdNr = columnValueGenerator.getMaxLfdNr("PR_STAMM");
            DeviceDAO dao = new DeviceDAO(app);
            for (int i = 0; i < numOfDevices; i++) {
                Device devicetToInsert = device.cloneDevice(device);
                lfdNr = lfdNr + 1;
                devicetToInsert.setLfdNr(lfdNr);
                String uniqGeraeteNr = columnValueGenerator.getUniqueGeraeteNr();
                devicetToInsert.setGeraetenr(uniqGeraeteNr);
                dao.insert(devicetToInsert);
                savePhotos(photoViewList, devicetToInsert.getLfdNr());
            }
            SystemInfoDAO systemInfoDAO = new SystemInfoDAO(app);
            SystemInfo currentSystemInfo = app.getSystemInfo();
            int currentMaxLfdNr = columnValueGenerator.getLastGaraeteNr();
            currentSystemInfo.setLastGeraeteNr(currentMaxLfdNr);
            systemInfoDAO.update(currentSystemInfo);
            Toaster.show(activity, activity.getString(R.string.device_insert_success_toast));
            GalnenorApp.redirectToMainActivity(activity);
        }
    }


    /**
     * save() first fills the template device from the common-change form. Each selected device
     * then takes the template's places, status, Funktion and non-empty texts, plus the template's
     * modification stamp. Its set components are updated and the device is written. Example: a
     * selected option id of 3 stores status 2, while id 0 keeps the device's own status.
     */
    public void commonSave(List<Device> selectedDevices)
    {
        this.save();
        final DeviceDAO dao = new DeviceDAO(app);
        UpdateSetByParentUtil updateSetByParentUtil = new UpdateSetByParentUtil(app, activity);

        for (final Device selectedDevice : selectedDevices) {
            savePlaces(selectedDevice);
            if(device.getAktstand() != 0){
                selectedDevice.setAktstand(device.getAktstand()-1);
            }
            if(device.getFunktion() != 0){
                selectedDevice.setFunktion(device.getFunktion()-1);
            }
            selectedDevice.setAusgemust(getStringValueForSave(device.getAusgemust(), selectedDevice.getAusgemust()));
            selectedDevice.setAusgegrund(getStringValueForSave(device.getAusgegrund(), selectedDevice.getAusgegrund()));
            selectedDevice.setBesitzer(getStringValueForSave(device.getBesitzer(), selectedDevice.getBesitzer()));
            selectedDevice.setBesitzerka(getStringValueForSave(device.getBesitzerka(), selectedDevice.getBesitzerka()));
            selectedDevice.setHerstell(getStringValueForSave(device.getHerstell(), selectedDevice.getHerstell()));
            selectedDevice.setLieferan(getStringValueForSave(device.getLieferan(), selectedDevice.getLieferan()));
            selectedDevice.setEigentue(getStringValueForSave(device.getEigentue(), selectedDevice.getEigentue()));
            selectedDevice.setHerstelld(getStringValueForSave(device.getHerstelld(), selectedDevice.getHerstelld()));
            selectedDevice.setLieferd(getStringValueForSave(device.getLieferd(), selectedDevice.getLieferd()));
            selectedDevice.setModiD(device.getModiD());
            selectedDevice.setModiZ(device.getModiZ());
            selectedDevice.setBearbeiter(device.getBearbeiter());
            updateSetByParentUtil.updateSetComponentsIfPossible(selectedDevice);
            dao.update(selectedDevice);
        }
    }

    /**
     * All seven levels are copied together, nulls at deeper levels included, but only when level 1
     * is set on the template.
     */
    private void savePlaces(Device selectedDevice) {
        if(device.getPlace1() != null){
            selectedDevice.setPlace1(device.getPlace1());
            selectedDevice.setPlace2(device.getPlace2());
            selectedDevice.setPlace3(device.getPlace3());
            selectedDevice.setPlace4(device.getPlace4());
            selectedDevice.setPlace5(device.getPlace5());
            selectedDevice.setPlace6(device.getPlace6());
            selectedDevice.setPlace7(device.getPlace7());
        }
    }

    /**
     * "" keeps the selected device's value. A null value isn't equal to "", so it is returned as
     * is.
     */
    private String getStringValueForSave(String stringValue, String backupValue){
        return "".equals(stringValue)? backupValue : stringValue;
    }

    /**
     * An empty or null text sets the row to GONE. The row stays in edits. For an additional row,
     * its field and text are also stored under its label, so showSelectedHiddenEdits can build the
     * row again.
     */
    public void hideEmptyEdit(EditRow editRow) {
        String editText = editRow.getText();
        if ("".equals(editText) || editRow.getText() == null) {
            editRow.getContent().setVisibility(View.GONE);
            if(editRow instanceof AdditionalRow){
                AdditionalRow additionalRow = (AdditionalRow) editRow;
                this.hiddenFieldsMap.put(editRow.getLabel(), new EmptyRow(additionalRow.getAdditionalField(), additionalRow.getText()));
            }
        }
    }

    /**
     * A key found in hiddenFieldsMap is removed there, and a new AdditionalRow is built from the
     * stored field and value and appended to edits directly, not through add(). Any other key
     * makes every row with that label visible again.
     */
    public void showSelectedHiddenEdits(List<String> selectedEdits, LinearLayout contentLayout, Activity activity) {
        for (String key : selectedEdits) {
            if (this.hiddenFieldsMap.containsKey(key)) {
                EmptyRow emptyEdit = this.hiddenFieldsMap.remove(key);
                AdditionalField additionalField = emptyEdit.getAdditionalField();
                this.edits.add(new AdditionalRow(activity, contentLayout, this, additionalField).add(additionalField.getCaption(), emptyEdit.getRowValue()));
            } else {
                for (EditRow edit : this.edits) {
                    if (edit.getLabel().equals(key)) {
                        edit.getContent().setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Sets the spinner of every place row to position 0.
     */
    public void clearStandortRows() {
        for (EditRow edit : this.edits) {
            if (edit instanceof StandortRow) {
                StandortRow sr = (StandortRow) edit;
                sr.getSpinner().setSelection(0);
            }
        }
    }

    /**
     * True as soon as any row carries its dirty flag.
     */
    public boolean isDirty(){
        for(EditRow row : edits){
            if(row.isDirty) {
                return true;
            }
        }
        return false;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Clears the task stack so the new DeviceActivity becomes its only screen, passes the device
     * under the extra key "Object", and finishes this activity.
     */
    private void redirectToDeviceActivity(Device device) {
        Intent intent = new Intent(activity, DeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Object", device);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Collects field name and trimmed value for every additional row. The table name comes from
     * the last such row. With no additional rows, nothing is written. Whether the device already
     * has an additional record decides between update and insert.
     */
    public void saveAdditionalFields(){
        Map<String, String> additionalTableValues = new HashMap<>();
        String tableName = null;
        for(EditRow row : edits ){
            if(row instanceof AdditionalRow){
                AdditionalRow additionalRow = (AdditionalRow) row;
                tableName = additionalRow.getAdditionalField().getTableName();
                additionalTableValues.put(
                    additionalRow.getAdditionalField().getFieldName(),
                    trimByAdditionalFieldLength(additionalRow)
                );
            }
        }
        if(tableName != null){
            AdditionalObjectDAO additionalObjectDAO = new AdditionalObjectDAO(app);
            if(device.isAdditionalObjectExists()){
                additionalObjectDAO.update(additionalTableValues, tableName, device);
            }else{
                additionalObjectDAO.insert(additionalTableValues, tableName, device);
            }
        }
    }

    /**
     * Date and memo values pass through unchanged, and booleans give the checkbox value. Other
     * types return "" for empty text. The text is cut to the field length, where length 0 means no
     * limit, so a STRING field of length 5 turns "ABCDEFG" into "ABCDE". NUMBER values get their
     * delimiter replaced and go to trimNumber first. Types other than NUMBER and STRING give "".
     */
    private String trimByAdditionalFieldLength(AdditionalRow additionalRow){
        AdditionalFieldType fieldType = additionalRow.getAdditionalField().getType();
        if(isDateOrMemoType(fieldType)){
            return additionalRow.getText();
        }
        else if(AdditionalFieldType.BOOLEAN == fieldType){
            return additionalRow.getCheckboxValue();
        }else{
            String text = additionalRow.getText();
            int textLength = text == null ? 0 : text.length();
            if(textLength == 0){
                return "";
            }
            int additionalFieldMaxLength = additionalRow.getAdditionalField().getLength();
            if(additionalFieldMaxLength != 0){
                textLength = Math.min(additionalFieldMaxLength, textLength);
            }
            if(AdditionalFieldType.NUMBER == fieldType || AdditionalFieldType.STRING == fieldType){
                if(AdditionalFieldType.NUMBER == fieldType){
                    // The length limit computed above still applies to the text after the
                    // delimiter is replaced.
                    text = String.valueOf(NumberFormatUtil.replaceDelimiter(text));
                    String numberValues = trimNumber(additionalRow, text, textLength, additionalFieldMaxLength);
                    if(numberValues != null){
                        return numberValues;
                    }
                }
                return text.substring(0, textLength);
            }else{
                return "";
            }
        }
    }

    private boolean isDateOrMemoType(AdditionalFieldType additionalFieldType){
        return AdditionalFieldType.DATE == additionalFieldType || AdditionalFieldType.MEMO == additionalFieldType;
    }

    /**
     * Returns null when the text has no dot, so the caller cuts the whole text. The fraction is
     * cut to the field precision. It is dropped when the integer part plus the point would already
     * fill the field. Example: "123.4567" with precision 2 and length 8 gives "123.45". "1234.56"
     * with length 5 gives "1234".
     */
    private String trimNumber(AdditionalRow additionalRow, String text, int textLength, int additionalFieldMaxLength){
        int precision = additionalRow.getAdditionalField().getPrecision();
        String[] strings = text.split("\\.");
        if(strings.length > 1){
            if(precision == 0){
                // the integer part is shorter than the whole text, so the cut must not exceed it
                return strings[0].substring(0, Math.min(textLength, strings[0].length()));
            }
            // Caps the precision at the fraction's length so the substring stays in range: "1.5"
            // with precision 3 keeps "5".
            precision = Math.min(precision, strings[1].length());
            String precisionString = strings[1].substring(0, precision);
            String numberValue = strings[0].length()+1 == additionalFieldMaxLength ? strings[0] : strings[0]+"."+precisionString;
            textLength = Math.min(additionalFieldMaxLength, numberValue.length());
            // A field length of 0 means no limit, so the whole value is kept.
            return numberValue.substring(0, additionalFieldMaxLength == 0? numberValue.length() : textLength);
        }
        return null;
    }
}
