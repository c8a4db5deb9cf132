/*
 * Holds the app's settings and the logged-in user's session state in one mutable object, with
 * preference key names kept as constants. Most members are plain accessors. The getters for
 * nullable Boolean fields turn null into false, the discard prefix getter turns null into an empty
 * string, and the interval warning getter turns an empty string into null.
 * copySettingsToPreferences is the one method that moves data out: it replaces the whole contents
 * of the given SharedPreferences with a fixed subset of fields, encrypting the sync key. It then
 * commits and writes a JSON backup of those preferences through FileUtils.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import android.content.SharedPreferences;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.HashUtils;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Plain mutable holder with no constructor logic. Primitive fields start at 0 or false and object
 * fields start at null until a setter or a loader fills them. Nothing here is synchronized, so one
 * instance shared across threads needs outside coordination.
 */
public class SystemInfo {


    /**
     * Key name for a local setting kept next to the server-facing keys below.
     * copySettingsToPreferences never writes it, so its editor.clear() call does not spare it
     * either.
     */
    public static final String LOCAL_SETTING_HIDE_RESOLVED_MANGELS = "hideResolvedMangels";
    public static final String LOCAL_SETTING_LAST_ABHOLER_PLACES = "lastAbholerPlaces";
    /**
     * Name of a separate settings store, distinct from the key names around it; the class itself
     * never opens it.
     */
    public static final String LOCAL_SETTINGS_FILE = "local_settings";

    /**
     * Preference keys read and written by copySettingsToPreferences. Renaming any value changes
     * where a setting is stored, so settings saved under the old key would no longer be found.
     */
    public static final String SERVER_ADDRESS = "ServerAddress";
    public static final String SERVER_PORT = "ServerPort";
    public static final String USE_PETSCAN = "UsePetscan";
    public static final String BLUETOOTH_ADDRESS = "BluetoothAddress";
    public static final String USE_SCANNER = "UseScanner";
    public static final String SYNC_KEY = "SyncKey";
    public static final String ADDITIONAL_DEVICE_FIELDS = "AdditionalDeviceFields";
    public static final String AUTO_SYNC = "AutoSync";
    public static final String RFID_SCANNER = "RFIDScanner";
    public static final String INTERVAL_WARNING = "IntervalWarning";
    public static final String AUFTRAG_STANDORT_UUID = "auftragStandortUUID";
    public static final String PERMA_STAN = "permaStan";
    public static final String PERMA_STAN_UUID = "permaStanUUID";

    /**
     * Identity of the logged-in user. These are plain copies with no link to each other, so
     * changing the user means setting each field separately.
     */
    private long loggedUserId;
    private String loggedUserUsername;
    private String loggedUserPassword;
    /**
     * Int flags such as this one and usePetscan or useScanner carry no range check here. Any int
     * the caller sets is stored and returned unchanged.
     */
    private int sync;
    private String serverAddress;
    /**
     * Nullable on purpose. A null port makes getSynchronizeURL omit the ":port" part and makes
     * copySettingsToPreferences store 0 instead.
     */
    private Integer serverPort;
    private String lastSynchronization;
    private int haveLiecense;
    private String fwk;
    private String logo;
    private String lastUsedSyncKey;
    /**
     * Stored and returned as given; the class attaches no meaning to particular values.
     */
    private int mandants;
    private int rememberMe;
    //Should PetScan be used?
    private int usePetscan;
    //Is the User Logged In?
    private boolean isPersonLoggedIn;
    //MAC Address of bluetooth device;
    private String bluetoothDeviceMAC;
    //should we use a laser scanner
    private int useScanner;
    //loaded from a backup settings file
    private int dataLoadedFromFile;
    //Syncronization key used for encryption;
    private String syncKey;
    //are additional device fields in use
    private int additionalDeviceFields;
    //version used to handle settings files
    private int version;
    //do we sync automatically if the device has been connected to the charging station
    private int autoSyncWhenDocked;
    //How many levels show places and places descriptions have?
    private int placeLevels;
    //is RFID Scanner activated?
    private Boolean useRFID;
    //is renaming of Rueckgabe allowed?
    private Boolean renameRueckgabe;
    //Prefix of Barcode
    private String discardPrefix;
    //discard the prefix on idents
    private Boolean useDiscardPrefixIdent;
    //discard the prefix on barcodes
    private Boolean useDiscardPrefixBarcode;
    //discard the prefix on RFID tags
    private Boolean useDiscardPrefixRfid;
    //place for missing items
    private String missingPlace;
    /**
     * Nullable flag with no default. Its getter reports false while it is null, so an unset value
     * and an explicit false look the same to callers.
     */
    private Boolean sparePartsNegativeCountAllowed;
    private Boolean medicationsNegativeCountAllowed;
    private Boolean clothesNegativeCountAllowed;
    //is the RFID scanner in use
    private Boolean useRFIDScanner;
    /**
     * Same null-to-false handling as the negative-count flags: each of these three getters returns
     * false until a non-null value is set.
     */
    private Boolean allowedPersonTrainings;
    private Boolean allowedSigningInData;
    private Boolean canAddMangel;
    /**
     * Kept as a string. Its getter treats null and the empty string alike and returns null for
     * both.
     */
    private String intervalWarning;
    /**
     * Text value with plain accessors. It is separate from the int autoSyncWhenDocked, which
     * copySettingsToPreferences stores under AUTO_SYNC.
     */
    private String autoSync;
    /**
     * Lombok generates no getter or setter when a method with that name already exists. The
     * handwritten accessors further down are therefore the ones in effect, and changes belong
     * there, not in these annotations.
     */
    @Setter
    @Getter
    private String plausibAndOperator;
    @Setter
    @Getter
    private String plausibOrOperator;
    @Setter
    @Getter
    private String plausibLehrgang;
    @Setter
    @Getter
    private String plausibTauglichkeit;
    /**
     * What is the Password validity period in days (Optional)
     */
    private int passwordValidity;
    @Setter
    @Getter
    private String plausibFahrerlaubnis;
    @Setter
    @Getter
    private String plausibAbzeichen;
    @Setter
    @Getter
    private String plausibAusweis;
    @Setter
    @Getter
    private String plausibDienstellung;
    @Setter
    @Getter
    private String plausibDienstgrad;
    @Setter
    @Getter
    private String plausibAktivejahre;
    @Setter
    @Getter
    private String plausibMindestalter;
    /**
     * may the login be done with a barcode
     */
    private Boolean passRuleBarcodeLogin;
    /**
     * upper/lower case rule of the password
     */
    private int passRuleUpperLowerCase;
    /**
     * should the password contain numbers
     */
    private int passRuleNumbers;
    /**
     * should the password contain special characters
     */
    private int passRuleSpecialChars;
    /**
     * minimum length of the password
     */
    private int passRuleMinLength;
    //Can we print Pruefung Buchen?
    private Boolean etPruefungBuchen;
    /**
     * Is the sync of the user (person) turned on
     */
    private Boolean isPersonSyncTurnedOn;
    /**
     * Nullable Integer returned as-is, with no default applied, so callers must handle null.
     */
    private Integer loggedUserPvLfdNr;
    /**
     * Is the km value required for a defect
     */
    private Boolean defectKmRequired;
    /**
     * Default Tax
     */
    private double defaultTax;

    /**
     * Short name of the tax
     */
    private String taxShort;
    /**
     * Is tax included
     */
    private boolean taxInlcuded;
    /**
     * Lead time of the validity period (intervals)
     */
    private int intervalVorlauf;
    /**
     * Shall the system start a permanent Stanmanagement user action
     */
    private boolean intervalPermaStan;
    /**
     * Which Standort to use when starting a permanent Stanmanagement action
     */
    private String intervalPermaStanUUID;
    /**
     * What is the spare parts validity period in days (Optional)
     */
    private int sparePartsValidInterval;
    /**
     * What is the medication validity period in days (Optional)
     */
    private int medValidInterval;
    /**
     * Place of the Auftrag, filled with a UUID string
     */
    private String auftragStandortUUID;

    /**
     * Stored as a primitive int although its accessors use Integer. Reading therefore always
     * yields a number, while writing null through the setter fails on unboxing.
     */
    private int lastGeraeteNr;

    /**
     * No handwritten accessors exist for this primitive boolean, so Lombok generates
     * isAusgabeModuleRechte and setAusgabeModuleRechte, following its boolean naming.
     */
    @Getter
    @Setter
    private boolean ausgabeModuleRechte;

    /**
     * Lombok supplies isPvAbtRights and setPvAbtRights; the field starts as false.
     */
    @Getter
    @Setter
    private boolean pvAbtRights;

    /**
     * Lombok supplies isEtRightsProModul and setEtRightsProModul; the field starts as false.
     */
    @Getter
    @Setter
    private boolean etRightsProModul;

    /**
     * Is a user logged in
     *
     * @return boolean
     */
    public boolean isPersonLoggedIn() {
        return isPersonLoggedIn;
    }

    /**
     * Handwritten because the field name already starts with "is".
     */
    public void setPersonLoggedIn(boolean personLoggedIn) {
        isPersonLoggedIn = personLoggedIn;
    }

    public String getPlausibAndOperator() {
        return plausibAndOperator;
    }

    public void setPlausibAndOperator(String plausibAndOperator) {
        this.plausibAndOperator = plausibAndOperator;
    }

    public String getPlausibOrOperator() {
        return plausibOrOperator;
    }

    public void setPlausibOrOperator(String plausibOrOperator) {
        this.plausibOrOperator = plausibOrOperator;
    }

    public String getPlausibLehrgang() {
        return plausibLehrgang;
    }

    public void setPlausibLehrgang(String plausibLehrgang) {
        this.plausibLehrgang = plausibLehrgang;
    }

    public String getPlausibTauglichkeit() {
        return plausibTauglichkeit;
    }

    public void setPlausibTauglichkeit(String plausibTauglichkeit) {
        this.plausibTauglichkeit = plausibTauglichkeit;
    }

    public String getPlausibFahrerlaubnis() {
        return plausibFahrerlaubnis;
    }

    public void setPlausibFahrerlaubnis(String plausibFahrerlaubnis) {
        this.plausibFahrerlaubnis = plausibFahrerlaubnis;
    }

    public String getPlausibAbzeichen() {
        return plausibAbzeichen;
    }

    public void setPlausibAbzeichen(String plausibAbzeichen) {
        this.plausibAbzeichen = plausibAbzeichen;
    }

    public String getPlausibAusweis() {
        return plausibAusweis;
    }

    public void setPlausibAusweis(String plausibAusweis) {
        this.plausibAusweis = plausibAusweis;
    }

    public String getPlausibDienstellung() {
        return plausibDienstellung;
    }

    public void setPlausibDienstellung(String plausibDienstellung) {
        this.plausibDienstellung = plausibDienstellung;
    }

    public String getPlausibDienstgrad() {
        return plausibDienstgrad;
    }

    public void setPlausibDienstgrad(String plausibDienstgrad) {
        this.plausibDienstgrad = plausibDienstgrad;
    }

    public String getPlausibAktivejahre() {
        return plausibAktivejahre;
    }

    public void setPlausibAktivejahre(String plausibAktivejahre) {
        this.plausibAktivejahre = plausibAktivejahre;
    }

    public String getPlausibMindestalter() {
        return plausibMindestalter;
    }

    public void setPlausibMindestalter(String plausibMindestalter) {
        this.plausibMindestalter = plausibMindestalter;
    }

    public String getAutoSync() {
        return autoSync;
    }

    public void setAutoSync(String autoSync) {
        this.autoSync = autoSync;
    }

    public int getPasswordValidity() {
        return passwordValidity;
    }

    public void setPasswordValidity(int passwordValidity) {
        this.passwordValidity = passwordValidity;
    }

    /**
     * The declared type is Boolean, yet this never returns null. An unset field reads as false, so
     * unboxing the result in a condition is always allowed.
     */
    public Boolean getPassRuleBarcodeLogin() {
        if (passRuleBarcodeLogin == null) {
            return false;
        }
        return passRuleBarcodeLogin;
    }

    public void setPassRuleBarcodeLogin(Boolean passRuleBarcodeLogin) {
        this.passRuleBarcodeLogin = passRuleBarcodeLogin;
    }

    public int getPassRuleUpperLowerCase() {
        return passRuleUpperLowerCase;
    }

    public void setPassRuleUpperLowerCase(int passRuleUpperLowerCase) {
        this.passRuleUpperLowerCase = passRuleUpperLowerCase;
    }

    public int getPassRuleNumbers() {
        return passRuleNumbers;
    }

    public void setPassRuleNumbers(int passRuleNumbers) {
        this.passRuleNumbers = passRuleNumbers;
    }

    public int getPassRuleSpecialChars() {
        return passRuleSpecialChars;
    }

    public void setPassRuleSpecialChars(int passRuleSpecialChars) {
        this.passRuleSpecialChars = passRuleSpecialChars;
    }

    public int getPassRuleMinLength() {
        return passRuleMinLength;
    }

    public void setPassRuleMinLength(int passRuleMinLength) {
        this.passRuleMinLength = passRuleMinLength;
    }

    public Boolean getEtPruefungBuchen() {
        if (etPruefungBuchen == null) {
            return false;
        }
        return etPruefungBuchen;
    }

    public void setEtPruefungBuchen(Boolean etPruefungBuchen) {
        this.etPruefungBuchen = etPruefungBuchen;
    }

    /**
     * Defaults to false while the field is unset, like the other nullable flags.
     */
    public Boolean getPersonSyncTurnedOn() {
        if (isPersonSyncTurnedOn == null) {
            return false;
        }
        return isPersonSyncTurnedOn;
    }

    public void setPersonSyncTurnedOn(Boolean personSyncTurnedOn) {
        isPersonSyncTurnedOn = personSyncTurnedOn;
    }

    public Integer getLoggedUserPvLfdNr() {
        return loggedUserPvLfdNr;
    }

    public void setLoggedUserPvLfdNr(Integer loggedUserPvLfdNr) {
        this.loggedUserPvLfdNr = loggedUserPvLfdNr;
    }

    /**
     * Uses "is" naming although it returns the Boolean wrapper. The result is false, not null,
     * when nothing was set.
     */
    public Boolean isDefectKmRequired() {
        return defectKmRequired == null ? false : defectKmRequired;
    }

    public void setDefectKmRequired(Boolean defectKmRequired) {
        this.defectKmRequired = defectKmRequired;
    }

    public double getDefaultTax() {
        return defaultTax;
    }

    public void setDefaultTax(double defaultTax) {
        this.defaultTax = defaultTax;
    }

    public String getTaxShort() {
        return taxShort;
    }

    public void setTaxShort(String taxShort) {
        this.taxShort = taxShort;
    }

    public boolean isTaxInlcuded() {
        return taxInlcuded;
    }

    public void setTaxInlcuded(boolean taxInlcuded) {
        this.taxInlcuded = taxInlcuded;
    }

    public int getIntervalVorlauf() {
        return intervalVorlauf;
    }

    public void setIntervalVorlauf(int intervalVorlauf) {
        this.intervalVorlauf = intervalVorlauf;
    }

    public boolean isIntervalPermaStan() {
        return intervalPermaStan;
    }

    public void setIntervalPermaStan(boolean intervalPermaStan) {
        this.intervalPermaStan = intervalPermaStan;
    }

    public String getIntervalPermaStanUUID() {
        return intervalPermaStanUUID;
    }

    public void setIntervalPermaStanUUID(String intervalPermaStanUUID) {
        this.intervalPermaStanUUID = intervalPermaStanUUID;
    }

    public int getSparePartsValidInterval() {
        return sparePartsValidInterval;
    }

    public void setSparePartsValidInterval(int sparePartsValidInterval) {
        this.sparePartsValidInterval = sparePartsValidInterval;
    }

    public int getMedValidInterval() {
        return medValidInterval;
    }

    public void setMedValidInterval(int medValidInterval) {
        this.medValidInterval = medValidInterval;
    }

    public String getAuftragStandortUUID() {
        return auftragStandortUUID;
    }

    public void setAuftragStandortUUID(String auftragStandortUUID) {
        this.auftragStandortUUID = auftragStandortUUID;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFwk() {
        return fwk;
    }

    public void setFwk(String fwk) {
        this.fwk = fwk;
    }

    public int getMandants() {
        return mandants;
    }

    public void setMandants(int mandants) {
        this.mandants = mandants;
    }

    public String getLoggedUserUsername() {
        return loggedUserUsername;
    }

    public void setLoggedUserUsername(String loggedUserUsername) {
        this.loggedUserUsername = loggedUserUsername;
    }

    public String getLoggedUserPassword() {
        return loggedUserPassword;
    }

    public void setLoggedUserPassword(String loggedUserPassword) {
        this.loggedUserPassword = loggedUserPassword;
    }

    /**
     * Is synchronization turned on?
     *
     * @return int
     */
    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public long getLoggedUserId() {
        return loggedUserId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setLoggedUserId(long loggedUserId) {
        this.loggedUserId = loggedUserId;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getLastSynchronization() {
        return lastSynchronization;
    }

    public void setLastSynchronization(String lastSynchronization) {
        this.lastSynchronization = lastSynchronization;
    }

    public int getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(int rememberMe) {
        this.rememberMe = rememberMe;
    }

    public int getHaveLiecense() {
        return haveLiecense;
    }

    public void setHaveLiecense(int haveLiecense) {
        this.haveLiecense = haveLiecense;
    }

    /**
     * Composes the synchronization URL from the server address and port.
     *
     * @return String
     */
    public String getSynchronizeURL() {
        return serverAddress + ((serverPort != null) ? ":" + serverPort : "");
    }

    public Integer getLastGeraeteNr() {
        return lastGeraeteNr;
    }

    /**
     * Unboxes into the int field, so passing null throws NullPointerException.
     */
    public void setLastGeraeteNr(Integer lastGeraeteNr) {
        this.lastGeraeteNr = lastGeraeteNr;
    }


    /**
     * is PetScan in use?
     *
     * @return int
     */
    public int getUsePetscan() {
        return usePetscan;
    }

    public void setUsePetscan(int usePetscan) {
        this.usePetscan = usePetscan;
    }

    public String getBluetoothDeviceMAC() {
        return bluetoothDeviceMAC;
    }

    public void setBluetoothDeviceMAC(String bluetoothDeviceMAC) {
        this.bluetoothDeviceMAC = bluetoothDeviceMAC;
    }

    public int getUseScanner() {
        return useScanner;
    }

    public void setUseScanner(int useScanner) {
        this.useScanner = useScanner;
    }

    public int getDataLoadedFromFile() {
        return dataLoadedFromFile;
    }

    public void setDataLoadedFromFile(int dataLoadedFromFile) {
        this.dataLoadedFromFile = dataLoadedFromFile;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public int getAdditionalDeviceFields() {
        return additionalDeviceFields;
    }

    public void setAdditionalDeviceFields(int additionalDeviceFields) {
        this.additionalDeviceFields = additionalDeviceFields;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getAutoSyncWhenDocked() {
        return autoSyncWhenDocked;
    }

    public void setAutoSyncWhenDocked(int autoSyncWhenDocked) {
        this.autoSyncWhenDocked = autoSyncWhenDocked;
    }

    public int getPlaceLevels() {
        return placeLevels;
    }

    public void setPlaceLevels(int placeLevels) {
        this.placeLevels = placeLevels;
    }

    public Boolean getUseRFID() {
        if (useRFID == null) {
            return false;
        }
        return useRFID;
    }

    /**
     * Takes a primitive boolean, so after any call the field is non-null. Only an instance that
     * was never set reaches the null branch of the getter.
     */
    public void setUseRFID(boolean useRFID) {
        this.useRFID = useRFID;
    }

    public Boolean getRenameRueckgabe() {
        if (renameRueckgabe == null) {
            return false;
        }
        return renameRueckgabe;
    }

    public void setRenameRueckgabe(Boolean renameRueckgabe) {
        this.renameRueckgabe = renameRueckgabe;
    }

    /**
     * Returns "" instead of null, so callers can apply string operations without a null check.
     */
    public String getDiscardPrefix() {
        if (discardPrefix == null) {
            return "";
        }
        return discardPrefix;
    }

    public void setDiscardPrefix(String discardPrefix) {
        this.discardPrefix = discardPrefix;
    }

    /**
     * Each of the three discard-prefix flags defaults to false independently. Setting the prefix
     * alone switches on none of them.
     */
    public Boolean getUseDiscardPrefixIdent() {
        if (useDiscardPrefixIdent == null) {
            return false;
        }
        return useDiscardPrefixIdent;
    }

    public void setUseDiscardPrefixIdent(Boolean useDiscardPrefixIdent) {
        this.useDiscardPrefixIdent = useDiscardPrefixIdent;
    }

    public Boolean getUseDiscardPrefixBarcode() {
        if (useDiscardPrefixBarcode == null) {
            return false;
        }
        return useDiscardPrefixBarcode;
    }

    public void setUseDiscardPrefixBarcode(Boolean useDiscardPrefixBarcode) {
        this.useDiscardPrefixBarcode = useDiscardPrefixBarcode;
    }

    public Boolean getUseDiscardPrefixRfid() {
        if (useDiscardPrefixRfid == null) {
            return false;
        }
        return useDiscardPrefixRfid;
    }

    public void setUseDiscardPrefixRfid(Boolean useDiscardPrefixRfid) {
        this.useDiscardPrefixRfid = useDiscardPrefixRfid;
    }

    public String getLastUsedSyncKey() {
        return lastUsedSyncKey;
    }

    public void setLastUsedSyncKey(String lastUsedSyncKey) {
        this.lastUsedSyncKey = lastUsedSyncKey;
    }

    public String getMissingPlace() {
        return missingPlace;
    }

    public void setMissingPlace(String missingPlace) {
        this.missingPlace = missingPlace;
    }

    /**
     * Each item category has its own flag, and all three read as false until they are set.
     */
    public Boolean getSparePartsNegativeCountAllowed() {
        if (sparePartsNegativeCountAllowed == null) {
            return false;
        }
        return sparePartsNegativeCountAllowed;
    }

    public void setSparePartsNegativeCountAllowed(Boolean sparePartsNegativeCountAllowed) {
        this.sparePartsNegativeCountAllowed = sparePartsNegativeCountAllowed;
    }

    public Boolean getMedicationsNegativeCountAllowed() {
        if (medicationsNegativeCountAllowed == null) {
            return false;
        }
        return medicationsNegativeCountAllowed;
    }

    public void setMedicationsNegativeCountAllowed(Boolean medicationsNegativeCountAllowed) {
        this.medicationsNegativeCountAllowed = medicationsNegativeCountAllowed;
    }

    public Boolean getClothesNegativeCountAllowed() {
        if (clothesNegativeCountAllowed == null) {
            return false;
        }
        return clothesNegativeCountAllowed;
    }

    public void setClothesNegativeCountAllowed(Boolean clothesNegativeCountAllowed) {
        this.clothesNegativeCountAllowed = clothesNegativeCountAllowed;
    }

    /**
     * This is the flag that copySettingsToPreferences stores under RFID_SCANNER, separate from
     * useRFID above.
     */
    public Boolean getUseRFIDScanner() {
        if (useRFIDScanner == null) {
            return false;
        }
        return useRFIDScanner;
    }

    public void setUseRFIDScanner(Boolean useRFIDScanner) {
        this.useRFIDScanner = useRFIDScanner;
    }

    public Boolean getAllowedPersonTrainings() {
        if (allowedPersonTrainings == null) {
            return false;
        }
        return allowedPersonTrainings;
    }

    public void setAllowedPersonTrainings(Boolean allowedPersonTrainings) {
        this.allowedPersonTrainings = allowedPersonTrainings;
    }

    public Boolean getAllowedSigningInData() {
        if (allowedSigningInData == null) {
            return false;
        }
        return allowedSigningInData;
    }

    public void setAllowedSigningInData(Boolean allowedSigningInData) {
        this.allowedSigningInData = allowedSigningInData;
    }

    public Boolean getCanAddMangel() {
        if (canAddMangel == null) {
            return false;
        }
        return canAddMangel;
    }

    public void setCanAddMangel(Boolean canAddMangel) {
        this.canAddMangel = canAddMangel;
    }

    /**
     * Normalises blank input: null and "" both come back as null, while a value such as "30" is
     * returned unchanged. Because of this, copySettingsToPreferences passes null rather than "" to
     * the editor for an empty warning.
     */
    public String getIntervalWarning() {
        if (intervalWarning == null || Objects.equals(intervalWarning, "")) {
            return null;
        }
        return intervalWarning;
    }

    public void setIntervalWarning(String intervalWarning) {
        this.intervalWarning = intervalWarning;
    }

    /**
     * Copy all the settings set so far to the given preferences and write a JSON backup of them
     *
     * @param prefs preferences to fill
     */
    public void copySettingsToPreferences(SharedPreferences prefs) {
        // Only the fields written below survive in prefs. Everything else, including the other
        // fields of this class, is neither persisted nor backed up by this method.
        SharedPreferences.Editor editor = prefs.edit();

        // Clearing first means any key not rewritten below is removed, even keys written by other
        // code. A key stored earlier in the same file disappears after this call.
        editor.clear();

        editor.putString(SERVER_ADDRESS, getServerAddress());
        // A missing port is stored as 0, so a later reader cannot tell an unset port from an
        // explicit 0.
        editor.putInt(SERVER_PORT, getServerPort() != null ? getServerPort() : 0);
        editor.putInt(USE_PETSCAN, getUsePetscan());
        // The getter already maps null to false, so this unboxing cannot throw.
        editor.putBoolean(RFID_SCANNER, getUseRFIDScanner());
        editor.putInt(USE_SCANNER, getUseScanner());
        // Null and empty keys are both stored as an empty string and are not passed to
        // HashUtils.encrypt. Any other key is stored in the form HashUtils.encrypt returns, so
        // readers of SYNC_KEY must reverse that step and must treat "" as no key.
        String encryptedSyncKey = getSyncKey() == null || getSyncKey().equals("") ? "" : HashUtils.encrypt(getSyncKey());
        editor.putString(SYNC_KEY, encryptedSyncKey);
        editor.putInt(ADDITIONAL_DEVICE_FIELDS, getAdditionalDeviceFields());
        // AUTO_SYNC holds the int autoSyncWhenDocked, not the String autoSync field.
        editor.putInt(AUTO_SYNC, getAutoSyncWhenDocked());
        // getIntervalWarning returns null for an empty warning. In SharedPreferences a null string
        // value removes the key, so after the clear above the key is simply absent.
        editor.putString(INTERVAL_WARNING, getIntervalWarning());
        // This and the following putString calls store null fields as absent keys in the same way.
        editor.putString(BLUETOOTH_ADDRESS, getBluetoothDeviceMAC());

        editor.putString(AUFTRAG_STANDORT_UUID, getAuftragStandortUUID());
        // Stored as a boolean, so PERMA_STAN always gets a value, even when PERMA_STAN_UUID is
        // left out for a null UUID.
        editor.putBoolean(PERMA_STAN, isIntervalPermaStan());
        editor.putString(PERMA_STAN_UUID, getIntervalPermaStanUUID());

        // commit applies the edits synchronously before the backup, so copySharedPrefsToJson sees
        // the new values, not the cleared or old ones. Its boolean result is not checked, and the
        // backup runs even if the disk write failed.
        editor.commit();

        // backup of the settings as a JSON file
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), prefs);
    }
}
