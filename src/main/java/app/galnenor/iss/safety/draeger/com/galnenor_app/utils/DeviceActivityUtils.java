/*
 * Moves values between the device screen's widgets and the database. It stores added and removed
 * photos as documents, copies edited interval dates into PrsWart records, saves defects with their
 * photos, and builds rows for configurable additional fields. It also adds or strips a dated
 * discard prefix on identifier fields, finds a device's place from the place tables or the
 * selected place rows, and computes the next interval date from its unit. Settings read through
 * app.getSystemInfo() steer several of these choices. The DAOs are either built from the app or
 * passed into the second constructor, and they are kept for the object's lifetime.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.AdditionalRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EditsManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.EmptyRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.StandortRow;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.DatePickerEditText;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.StandortsGroupLayout;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields.AdditionalFieldDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields.AdditionalObjectDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.additional_device_fields.AdditionalTableDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalField;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalFieldType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields.AdditionalTable;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.PlaceDaoRegistry;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class DeviceActivityUtils {

    /**
     * Supplies the system settings and the logged-in user name used below.
     */
    private final GalnenorApp app;
    private final DocumentDAO documentDAO;
    private final PrsWartDAO prsWartDAO;

    private final AdditionalTableDAO additionalTableDAO;
    private final AdditionalFieldDAO additionalFieldDAO;

    private final AdditionalObjectDAO additionalObjectDAO;
    private final MangelDAO mangelDAO;
    private final PrWartDAO prWartDAO;
    /**
     * Looks up place DAOs by table number, starting at 1.
     */
    private final PlaceDaoRegistry placeDaoRegistry;

    public DeviceActivityUtils(GalnenorApp app) {
        this.app = app;
        this.documentDAO = new DocumentDAO(app);
        this.prsWartDAO = new PrsWartDAO(app);
        this.additionalTableDAO = new AdditionalTableDAO(app);
        this.additionalFieldDAO = new AdditionalFieldDAO(app);
        this.additionalObjectDAO = new AdditionalObjectDAO(app);
        this.mangelDAO = new MangelDAO(app);
        this.prWartDAO = new PrWartDAO(app);
        this.placeDaoRegistry = new PlaceDaoRegistry(app);

    }

    /**
     * Takes ready-made DAOs instead of building them from app. Note that placeDaoRegistry comes
     * before prWartDAO in the parameter list.
     */
    public DeviceActivityUtils(GalnenorApp app, DocumentDAO documentDAO, PrsWartDAO prsWartDAO, AdditionalTableDAO additionalTableDAO, AdditionalFieldDAO additionalFieldDAO, AdditionalObjectDAO additionalObjectDAO, MangelDAO mangelDAO, PlaceDaoRegistry placeDaoRegistry, PrWartDAO prWartDAO) {
        this.app = app;
        this.documentDAO = documentDAO;
        this.prsWartDAO = prsWartDAO;
        this.additionalTableDAO = additionalTableDAO;
        this.additionalFieldDAO = additionalFieldDAO;
        this.additionalObjectDAO = additionalObjectDAO;
        this.mangelDAO = mangelDAO;
        this.placeDaoRegistry = placeDaoRegistry;
        this.prWartDAO = prWartDAO;
    }

    /**
     * Inserts a JPEG document for each photo added on the screen, then deletes each removed photo
     * by device number and file name.
     */
    public void savePhotos(PhotoViewManager photoViewManager, Device device) {
        for (PhotoView photoView : photoViewManager.getAddedPhotos()) {
            documentDAO.insert(createDocument(photoView, device));
        }
        for (PhotoView photoView : photoViewManager.getRemovedPhotos()) {
            documentDAO.delete(device.getLfdNr(), photoView.getFileName());
        }
    }


    /**
     * Compresses the bitmap to JPEG at quality 50 in memory and wraps the bytes in a Document
     * tagged PR_STAMM for this device. The file name fills both name fields, and the logged-in
     * user with today's date and time serves as the creation stamp.
     */
    private Document createDocument(PhotoView photoView, Device device) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, baos);
        return new Document("PR_STAMM", device.getLfdNr(), 0, photoView.getFileName(), photoView.getFileName(), baos.toByteArray(), app.getSystemInfo().getLoggedUserUsername(), DateUtils.getTodayDateString(), DateUtils.getTodayTimeString());
    }


    /**
     * Only PrsWart entries whose pickers differ from the stored values are copied and written. The
     * map must hold a row for every interval of the device, keyed by its lfdNr, or the lookup
     * yields null.
     */
    public void saveIntervals(boolean showIntervals, Map<Integer, LinearLayout> intervalRowsMap, Device device) {
        if (showIntervals) {
            for (PrsWart prsWart : device.getPrswartList()) {
                if (isIntervalDirty(prsWart, intervalRowsMap)) {
                    updateIntervalDates(prsWart, intervalRowsMap);
                    prsWartDAO.update(prsWart);
                }
            }
        }
    }

    /**
     * Runs the same dirty check as saveIntervals without writing anything, and stops at the first
     * changed interval.
     */
    public boolean intervalsAreDirty(boolean showIntervals, Map<Integer, LinearLayout> intervalRowsMap, Device device) {
        if (showIntervals) {
            for (PrsWart prsWart : device.getPrswartList()) {
                if (isIntervalDirty(prsWart, intervalRowsMap)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the last date first and skips the next date if the last date already differs.
     */
    private boolean isIntervalDirty(PrsWart prsWart, Map<Integer, LinearLayout> intervalRowsMap) {
        LinearLayout intervalRow = intervalRowsMap.get(prsWart.getLfdNr());
        if (isIntervalDateDirty(prsWart.getLetzte(), intervalRow.findViewById(R.id.interval_last_date_picker)))
            return true;

        return isIntervalDateDirty(prsWart.getNaechste(), intervalRow.findViewById(R.id.interval_next_date_picker));
    }

    /**
     * An empty picker stores an empty string rather than null; otherwise the picked date is
     * converted with DateConverter.getDbFormattedDate.
     */
    private void updateIntervalDates(PrsWart prsWart, Map<Integer, LinearLayout> intervalRowsMap) {
        LinearLayout intervalRow = intervalRowsMap.get(prsWart.getLfdNr());
        DatePickerEditText lastDatePicker = intervalRow.findViewById(R.id.interval_last_date_picker);

        if (lastDatePicker.getTextString() == null || lastDatePicker.getTextString().isEmpty()) {
            prsWart.setLetzte("");
        } else {
            String newLastDate = DateConverter.getDbFormattedDate(lastDatePicker.getDate());
            prsWart.setLetzte(newLastDate);
        }

        DatePickerEditText nextDatePicker = intervalRow.findViewById(R.id.interval_next_date_picker);
        if (nextDatePicker.getTextString() == null || nextDatePicker.getTextString().isEmpty()) {
            prsWart.setNaechste("");
        } else {
            String newNextDate = DateConverter.getDbFormattedDate(nextDatePicker.getDate());
            prsWart.setNaechste(newNextDate);
        }
    }

    /**
     * Null and empty count as the same blank value on both sides. The date is dirty when exactly
     * one side is blank, or when both are set and the stored string differs from the picked date
     * in database format. Two blank sides, or equal strings, are clean.
     */
    public boolean isIntervalDateDirty(String intervalDate, DatePickerEditText datePicker) {
        if (intervalDate == null || intervalDate.isEmpty()) {
            if (datePicker.getTextString() == null || datePicker.getTextString().isEmpty()) {
                return false;
            } else {
                return true;
            }
        } else {
            if (datePicker.getTextString() == null || datePicker.getTextString().isEmpty()) {
                return true;
            } else {
                String pickedDateDb = DateConverter.getDbFormattedDate(datePicker.getDate());
                if (!intervalDate.equals(pickedDateDb)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false without touching the manager when additional fields are switched off (setting
     * 0) or no table matches the device's module, art and type ids. Otherwise it loads the table's
     * field definitions and this device's stored values, flags on the device whether a stored
     * record exists, and adds one row per field.
     */
    public boolean initAdditionalEdits(EditsManager editsManager, LinearLayout wrapper, DeviceActivity deviceActivity, Device device) {
        if (app.getSystemInfo().getAdditionalDeviceFields() == 0) {
            return false;
        }

        AdditionalTable additionalTableEntry = additionalTableDAO.findByMAT(device.getModulId(), device.getArtId(), device.getTypId());
        if (additionalTableEntry == null) {
            return false;
        }
        List<AdditionalField> additionalFields = additionalFieldDAO.findByTableName(additionalTableEntry.getTableName());
        Map<String, String> vals = additionalObjectDAO.getAdditionalObject(additionalTableEntry.getTableName(), device.getLfdNr());

        if (vals.isEmpty()) {
            device.setAdditionalObjectExists(false);
        } else {
            device.setAdditionalObjectExists(true);
        }

        // Fields whose display text is null or empty, including BOOLEAN fields not set to true or
        // 1, go in as hidden EmptyRows that keep the raw value. The rest become visible rows with
        // their caption.
        for (AdditionalField field : additionalFields) {
            String res = getAddFieldText(field.getType(), vals.get(field.getFieldName()));
            String value = vals.get(field.getFieldName());
            if ("".equals(res) || res == null) {
                editsManager.addHiddenField(new EmptyRow(field, value));

            } else {
                editsManager.add(new AdditionalRow(deviceActivity, wrapper, editsManager, field).add(field.getCaption(), value));
            }

        }

        return true;

    }

    /**
     * For BOOLEAN, only true or 1 yields text; any other value, including false, 0 or null, gives
     * null. Other types pass the value through unchanged.
     */
    String getAddFieldText(AdditionalFieldType type, String value) {
        if (type == AdditionalFieldType.BOOLEAN) {
            if ("true".equals(value) || "1".equals(value)) {
                return value;
            }
            return null;
        }

        return value;
    }

    /**
     * NEW records are inserted and UPDATED ones are updated; other states skip the record write.
     * Attached photos are inserted on every call whatever the state. The state is then reset to
     * UNCHANGED, so a repeated call does not insert or update the record again.
     */
    public void updateMangel(Mangel mangel) {
        if (mangel.getState() == RecordState.NEW) {
            mangelDAO.insert(mangel);
        } else if (mangel.getState() == RecordState.UPDATED) {
            mangelDAO.update(mangel);
        }
        if (mangel.getPhotos() != null && !mangel.getPhotos().isEmpty()) {
            for (Document photo : mangel.getPhotos()) {
                documentDAO.insert(photo);
            }
        }

        mangel.setState(RecordState.UNCHANGED);
    }

    /**
     * Searches place tables 1 to standortTableCount in order and returns the first place that
     * holds the device. The search stops early at the first table number without a DAO, and null
     * means no table held the device.
     */
    public Place getVehiclePlace(Device device, int standortTableCount) {
        for (int i = 1; i <= standortTableCount; i++) {
            PlaceDAO placeDAO = this.placeDaoRegistry.get(i);
            if (placeDAO == null) {
                break;
            }
            Place foundPlace = placeDAO.findVehicle(device.getLfdNr());
            if (foundPlace != null) {
                return foundPlace;
            }
        }
        return null;
    }

    /**
     * Acts only when the device is not yet flagged discarded. It then prefixes each configured,
     * non-empty field and returns true as the new flag. An already discarded device comes back
     * unchanged, so the prefix is not added twice.
     */
    public boolean addDiscardPrefixes(boolean isDiscarded, EditRow identEdit, EditRow barcodeEdit, EditRow rfidEdit, EditRow dateAddedEdit) {
        if (!isDiscarded) {
            addDiscardPrefix(identEdit, app.getSystemInfo().getUseDiscardPrefixIdent(), dateAddedEdit);
            addDiscardPrefix(barcodeEdit, app.getSystemInfo().getUseDiscardPrefixBarcode(), dateAddedEdit);
            addDiscardPrefix(rfidEdit, app.getSystemInfo().getUseDiscardPrefixRfid(), dateAddedEdit);
            isDiscarded = true;
        }
        return isDiscarded;
    }

    /**
     * The prefix comes from DateConverter.decodePrefixDate, given the configured prefix and the
     * date-added text, and is placed in front of the field's text.
     */
    private void addDiscardPrefix(EditRow rowToPrefix, boolean usePrefix, EditRow dateAddedEdit) {
        if (usePrefix && rowToPrefix != null && rowToPrefix.getText() != null && !rowToPrefix.getText().isEmpty()) {
            String intendedString = DateConverter.decodePrefixDate(app.getSystemInfo().getDiscardPrefix(), dateAddedEdit.getText()) + rowToPrefix.getText();
            rowToPrefix.setText(intendedString);
        }
    }

    /**
     * The reverse of addDiscardPrefixes: it strips prefixes only when the device is flagged
     * discarded, and returns false as the new flag.
     */
    public boolean tryRemoveDiscardPrefixes(boolean isDiscarded, EditRow identEdit, EditRow barcodeEdit, EditRow rfidEdit) {
        if (isDiscarded) {
            tryRemoveDiscardPrefix(identEdit, app.getSystemInfo().getUseDiscardPrefixIdent());
            tryRemoveDiscardPrefix(barcodeEdit, app.getSystemInfo().getUseDiscardPrefixBarcode());
            tryRemoveDiscardPrefix(rfidEdit, app.getSystemInfo().getUseDiscardPrefixRfid());
            isDiscarded = false;
        }
        return isDiscarded;
    }

    private void tryRemoveDiscardPrefix(EditRow rowToRemove, boolean usePrefix) {
        if (usePrefix && rowToRemove != null) {
            String usedText = rowToRemove.getText();
            // Example: a configured prefix X${YYYY}- quotes to \QX${YYYY}-\E and becomes
            // \QX\E\d{4}\Q-\E, which matches X, four digits and a dash.
            String discardPrefixToAdd = app.getSystemInfo().getDiscardPrefix();
            // The date placeholders become digit patterns, so a prefix made on any date still
            // matches. The rest of the prefix is matched literally.
            String regex = Pattern.quote(discardPrefixToAdd).replace("${YYYY}", "\\E\\d{4}\\Q").replace("${MM}", "\\E\\d{2}\\Q").replace("${DD}", "\\E\\d{2}\\Q"); // in case the prefix contains literals for date

            // On this literal path, if the text starts with the exact prefix, every occurrence of
            // the prefix in the text is removed, not only the leading one.
            if (usedText.length() > discardPrefixToAdd.length() && Objects.equals(regex, "")) {
                if (usedText.substring(0, discardPrefixToAdd.length()).equals(discardPrefixToAdd)) {
                    String trimmedText = usedText.replace(discardPrefixToAdd, "");
                    rowToRemove.setText(trimmedText);
                }
            } else if (!Objects.equals(regex, "")) { // use regex to remove the prefix
                // Only a match at the start of the text is removed.
                usedText = usedText.replaceFirst("^" + regex, "");
                rowToRemove.setText(usedText);
            }
        }
    }

    /**
     * Walks the seven place rows from the top. It returns null if the first row is empty or
     * lowestPlaceIndex is 0. Otherwise it returns the place of the row just above whichever comes
     * first: the first empty row or the row at lowestPlaceIndex. Example: rows 0 to 4 filled and
     * lowestPlaceIndex 3 gives row 2's place. If all seven rows are filled and no index matched,
     * the device's place7 is returned. The array must hold at least seven rows, and any row that
     * is returned must be a StandortRow.
     */
    public Place getLowestSelectedPlace(StandortsGroupLayout standortsGroupLayout, int lowestPlaceIndex, Device device) {
        EditRow[] places = standortsGroupLayout.getAllPlacesArray();

        for (int i = 0; i <= 6; i++) {
            if (i == 0 && ("".equals(places[i].getText()) || places[i].getText() == null || lowestPlaceIndex == 0)) {
                return null;
            } else if ("".equals(places[i].getText()) || places[i].getText() == null || (lowestPlaceIndex == i)) {
                return ((StandortRow) places[i - 1]).getPlace();
            }
        }
        return device.getPlace7();
    }

    /**
     * True when no place row has text; an empty array also gives true.
     */
    public boolean areStandordtsEmpty(StandortsGroupLayout standortsGroupLayout){
        for (EditRow editRow : standortsGroupLayout.getAllPlacesArray()) {
            if (editRow.getText() != null && !editRow.getText().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Discarded when a discard date is set and falls on or before today; a blank field means not
     * discarded.
     */
    public boolean checkIsDiscarded(EditRow discardDateField) {
        if (discardDateField.getText() != null && !discardDateField.getText().isEmpty()) {
            return DateUtils.isDateBeforeOrEqualsToday(DateConverter.extractDateFromDbDate(discardDateField.getText()));
        }
        return false;
    }

    /**
     * Looks up the interval type; unit 2 or an unknown type gives null. Unit 1 adds the interval
     * as months and unit 0 adds it as days. Any other unit adds nothing, so currentDate itself
     * comes back as yyyy-MM-dd. Example: unit 1 with interval 6 yields the date six months after
     * currentDate.
     */
    public String calculateNextDate(Date currentDate, PrsWart prsWart) {

        PrWart prWartPojo = prWartDAO.find(prsWart.getPrWart());
        if (prWartPojo == null || prWartPojo.getEinheit() == 2) {
            return null;
        }

        int days = 0;
        int months = 0;

        if (prWartPojo.getEinheit() == 1) {
            months = prWartPojo.getInterval();
        } else if (prWartPojo.getEinheit() == 0) {
            days = prWartPojo.getInterval();
        }

        return DateUtils.increaseDate(currentDate, days, months, 0);
    }

}
