/*
 * Collects, as string constants, SQLite table names, column names and a few alias-qualified query
 * expressions, grouped into static nested holder classes by subject. Nothing here runs or holds
 * state. Every member is a public static final String with a literal value, and every class has
 * only a private constructor, so callers read values through class names, as in
 * SQLiteTableFields.SQLTables.TABLE_MANGEL. Top-level constants are shared column names, SQLTables
 * lists table names, and BtLaFields mixes bare and alias-prefixed columns. Several values repeat
 * across classes, and some constant names differ from their values, so the string value, not the
 * constant name, is what other code receives.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

/**
 * This class contains all field definitions used in the database
 * It is divided into embedded classes
 */
public class SQLiteTableFields {

    /**
     * The class holds only static constants and nested holder classes, so there is nothing to
     * construct. A private constructor also stops code outside this top-level class from creating
     * or extending it. Because each constant has a literal initializer, the compiler copies its
     * value into every class that reads it, so an edited value reaches those callers only after
     * they are recompiled too.
     */
    private SQLiteTableFields() {
        // don't allow instantiation
    }

    /**
     * Default fields that exist in most/all tables
     */
    public static final String ID = "_id";
    /**
     * BEZEICHNUNG is a separate string from DeviceFields.BEZEICH and from the KURZBEZEICHNUNG and
     * LEHRGANGSBEZEICHNUNG entries further down. A query must use whichever of these its table
     * actually carries, since SQLite treats them as unrelated columns.
     */
    public static final String BEZEICHNUNG = "BEZEICHNUNG";
    /**
     * Many columns further down end in LFD_NR, for example PV_LFD_NR, PRLFD_NR, PARENTLFD_NR and
     * EA_MANNS_LFD_NR. Each one is its own full literal rather than being built from this
     * constant, so editing LFD_NR changes none of them.
     */
    public static final String LFD_NR = "LFD_NR";
    public static final String KK_STAMM = "KK_STAMM";
    public static final String EA_LFD_NR = "EA_LFD_NR";
    public static final String EA_UAS_LFD_NR = "EA_UAS_LFD_NR";
    /**
     * SystemInfoFields declares its own USERNAME holding the same string. The two are independent
     * constants that only happen to match, so changing this value leaves the nested one as it was.
     */
    public static final String USERNAME = "USERNAME";
    public static final String NAME = "NAME";
    public static final String EINSTELLUNG = "EINSTELLUNG";
    public static final String PRUEFUNG_MUST = "PRUEFUNG_MUST";
    /**
     * This value is spelled PRUFANLASS, while the table name in SQLTables.TABLE_PRUEFANLASS and
     * XmlParserTables.PRUEFANLASS is PRUEFANLASS. The two strings never compare equal, and SQLite
     * sees them as different identifiers.
     */
    public static final String PRUFANLASS = "PRUFANLASS";
    public static final String CAPTION = "CAPTION";

    /**
     * The nested holder classes are static, so their constants are read as
     * SQLiteTableFields.AdditionalFields.NAME with no outer instance. The same access pattern
     * applies to every holder class below.
     */
    public static class AdditionalFields {
        public static final String AKT_LANGE = "AKT_LANGE";
        public static final String ANSAUGHOEHE = "ANSAUGHOEHE";
        public static final String ANTR_MOTOR = "ANTR_MOTOR";
        public static final String ARBEITSTAKTE = "ARBEITSTAKTE";
        public static final String BESTGEG = "BESTGEG";
        public static final String BEWERTUNG = "BEWERTUNG";
        public static final String BRILLENMASKE = "BRILLENMASKE";
        public static final String DYN_PRUEFDRUCK = "DYN_PRUEFDRUCK";
        public static final String ENTLUFTUNG = "ENTLUFTUNG";
        public static final String FOERDERDRUCK = "FOERDERDRUCK";
        public static final String GRUNDLANGE = "GRUNDLANGE";
        public static final String INNENMASKE = "INNENMASKE";
        public static final String KOEPFBANDERUNG = "KOEPFBANDERUNG";
        public static final String KOMM_EINHEIT = "KOMM_EINHEIT";
        public static final String MASKENKOERPER = "MASKENKOERPER";
        public static final String MAX_SCHLIESSDRUCK = "MAX_SCHLIESSDRUCK";
        public static final String MIN_SCHLIESSDRUCK = "MIN_SCHLIESSDRUCK";
        public static final String NENNDREHZAHL = "NENNDREHZAHL";
        public static final String PRUEFDRUCK = "PRUEFDRUCK";
        public static final String PRUEFUNTERDRUCK = "PRUEFUNTERDRUCK";
        public static final String PRUEFZEIT = "PRUEFZEIT";
        public static final String PRUEFZEIT_UNTERDRUCK = "PRUEFZEIT_UNTERDRUCK";
        public static final String QUALITAT = "QUALITAT";
        public static final String SCHEIBE = "SCHEIBE";
        public static final String SCHLAUCHDICKE = "SCHLAUCHDICKE";
        /**
         * In this group numbered columns put the digit straight after the word with no separator,
         * as in UEBERSETZUNG1 and ZUBEHOER3. Here constant names and values agree, unlike some
         * groups further down where the constant adds an underscore before the digit.
         */
        public static final String UEBERSETZUNG1 = "UEBERSETZUNG1";
        public static final String UEBERSETZUNG2 = "UEBERSETZUNG2";
        public static final String VOLUMENSTROM = "VOLUMENSTROM";
        public static final String WICKELART = "WICKELART";
        public static final String ZUBEHOER1 = "ZUBEHOER1";
        public static final String ZUBEHOER2 = "ZUBEHOER2";
        public static final String ZUBEHOER3 = "ZUBEHOER3";

        /**
         * Under Java's access rules a private member of a nested class can still be reached from
         * anywhere inside the SQLiteTableFields body. This guard, like the matching constructors
         * in the other holder classes, only keeps out code beyond the enclosing top-level class.
         */
        private AdditionalFields() {
            // don't allow instantiation
        }
    }

    public static class AddressFields {
        public static final String BS_KEN = "BS_KEN";
        public static final String DRUCKERKEN = "DRUCKERKEN";
        /**
         * The value is spelled IP_ADRESS with a single D, and SystemInfoFields.SERVERADDRES uses a
         * similar spelling. Column names are matched character by character, so code should refer
         * to these constants instead of retyping the words.
         */
        public static final String IP_ADRESS = "IP_ADRESS";
        public static final String MAC_NR = "MAC_NR";

        private AddressFields() {
            // don't allow instantiation
        }
    }

    /**
     * DevicePartsFields mixes plain column names with two entries whose values are also table
     * names in SQLTables, PRV_TABLE and PR_PGND. Its members therefore cannot all be treated as
     * columns.
     */
    public static class DevicePartsFields {
        public static final String PRUFLFD_NR = "PRUFLFD_NR";
        public static final String POS = "POS";
        public static final String WERT = "WERT";
        public static final String EINHEIT = "EINHEIT";
        /**
         * E_PREIS, EK_PREIS and G_PREIS are three distinct columns. BtLaFields.BT_E_PREIS is the
         * same E_PREIS name prefixed with the bt alias for joined stock queries.
         */
        public static final String E_PREIS = "E_PREIS";
        public static final String SORTID = "SORTID";
        /**
         * BtLaFields.BT_MWST prefixes this same name with bt. The MWST_INKLUSIVE, MWST_KURZEL and
         * MWST_SATZ entries in SystemInfoFields are unrelated strings that only share the start.
         */
        public static final String MWST = "MWST";
        public static final String ABZURECHNEN = "ABZURECHNEN";
        public static final String BM_DIENST = "BM_DIENST";
        public static final String BM_REF = "BM_REF";
        /**
         * The value PRVTEILE equals SQLTables.TABLE_PRVTEILE, so this entry names a table, not a
         * column, even though it sits among column names. The two constants are separate literals,
         * so renaming that table means editing both.
         */
        public static final String PRV_TABLE = "PRVTEILE";
        public static final String EK_PREIS = "EK_PREIS";
        public static final String G_PREIS = "G_PREIS";
        /**
         * PR_PGND here holds the same string as SQLTables.TABLE_PR_PGND. Used as a column name, it
         * matches the table's name by text only, and the two constants change independently.
         */
        public static final String PR_PGND = "PR_PGND";

        private DevicePartsFields() {
            // don't allow instantiation
        }
    }

    public static class ChangeLogFields {
        public static final String UPLOAD_ID = "UPLOAD_ID";
        public static final String LOG_NAME = "LOG_NAME";
        /**
         * DATETIME is not on SQLite's keyword list, so it works as a bare column name. The same
         * word also names SQLite's datetime() function, which is a different thing from this
         * column.
         */
        public static final String DATETIME = "DATETIME";
        public static final String DATATABLE = "DATATABLE";
        public static final String PARENT_ID = "PARENT_ID";
        public static final String CHANGETYPE = "CHANGETYPE";
        /**
         * SQLite's built-in row key can be written as ROWID, _ROWID_ or OID. ROW_ID, with an
         * underscore between the words, is none of these, so it is an ordinary column and does not
         * alias the row key.
         */
        public static final String ROW_ID = "ROW_ID";
        public static final String CHANGEXML = "CHANGEXML";
        public static final String CHANGEJSON = "CHANGEJSON";

        private ChangeLogFields() {
            // don't allow instantiation
        }
    }

    /**
     * ERFASS_D and ERFASS_Z form a D/Z suffix pair. SetFields has INSERT_D/INSERT_Z and
     * DeviceFields has MODI_D/MODI_Z in the same pattern. Each is its own column name; no single
     * constant covers a pair.
     */
    public static class DocumentFields {
        public static final String SUB_LFD_NR = "SUB_LFD_NR";
        public static final String PARENTTABLE = "PARENTTABLE";
        public static final String PARENTLFD_NR = "PARENTLFD_NR";
        public static final String DOKUMENT_ART = "DOKUMENT_ART";
        public static final String KURZBEZEICH = "KURZBEZEICH";
        public static final String DOCUMENT = "DOCUMENT";
        public static final String FILENAME = "FILENAME";
        public static final String ERFASSER = "ERFASSER";
        public static final String ERFASS_D = "ERFASS_D";
        public static final String ERFASS_Z = "ERFASS_Z";

        private DocumentFields() {
            // don't allow instantiation
        }
    }

    public static class EaDbFields {
        /**
         * INT_JAHRNR and INT_EINSATZNR are separate strings from EA_INT_JAHRNR and
         * EA_INT_EINSATZNR in PersonQualificationFields. A lookup using one will not find the
         * other.
         */
        public static final String INT_JAHRNR = "INT_JAHRNR";
        public static final String INT_EINSATZNR = "INT_EINSATZNR";
        public static final String EA_EREIGNIS = "EA_EREIGNIS";
        public static final String EA_V_DAT = "EA_V_DAT";
        public static final String EA_V_ZEIT = "EA_V_ZEIT";
        public static final String EA_B_DAT = "EA_B_DAT";
        public static final String EA_B_ZEIT = "EA_B_ZEIT";
        public static final String DO_SYNC = "DO_SYNC";
        /**
         * The constant names here put an underscore after DB (DB_1_EI_STRASSE), but the values do
         * not (DB1_EI_STRASSE). Code that builds or searches for these columns by text must follow
         * the values.
         */
        public static final String DB_1_EI_STRASSE = "DB1_EI_STRASSE";
        public static final String DB_1_EI_HAUSNR = "DB1_EI_HAUSNR";
        public static final String DB_1_EI_ORT = "DB1_EI_ORT";
        public static final String DB_1_EI_PLZ = "DB1_EI_PLZ";

        private EaDbFields() {
            // don't allow instantiation
        }
    }

    public static class EquipmentDetailsFields {
        /**
         * EA_MANNS_LFD_NR is its own column name and is not built from the top-level EA_LFD_NR or
         * EA_UAS_LFD_NR. Each of the three is a separate literal.
         */
        public static final String EA_MANNS_LFD_NR = "EA_MANNS_LFD_NR";
        public static final String BSH_BEMERKUNG = "BSH_BEMERKUNG";
        public static final String EINS_UA_MIN = "EINS_UA_MIN";
        public static final String EINS_UA_SCHUTZ = "EINS_UA_SCHUTZ";
        public static final String TATIGKEIT = "TATIGKEIT";

        private EquipmentDetailsFields() {
            // don't allow instantiation
        }
    }

    public static class GrammarFields {
        /**
         * KURZBEZEICHNUNG also appears in PersonQualificationFields with the same value. A caller
         * that statically imports both will hit an ambiguity compile error on the simple name and
         * must qualify it with the class name.
         */
        public static final String LEHRGANGSNUMMER = "LEHRGANGSNUMMER";
        public static final String LEHRGANGSBEZEICHNUNG = "LEHRGANGSBEZEICHNUNG";
        public static final String KURZBEZEICHNUNG = "KURZBEZEICHNUNG";
        public static final String VERANSTALTER = "VERANSTALTER";
        public static final String LAND = "LAND";
        public static final String MAXTEILNEHMER = "MAXTEILNEHMER";
        public static final String DAUER = "DAUER";
        public static final String VERFUEGBAR_VON = "VERFUEGBAR_VON";
        public static final String VERFUEGBAR_BIS = "VERFUEGBAR_BIS";
        /**
         * MENULDB and PLAUSIBNEU hold the same strings as SQLTables.TABLE_MENULDB and
         * SQLTables.TABLE_PLAUSIBNEU. Used as column names they share text with those tables, but
         * each constant is a separate literal and changes on its own.
         */
        public static final String MENULDB = "MENULDB";
        public static final String PLAUSIBNEU = "PLAUSIBNEU";

        private GrammarFields() {
            // don't allow instantiation
        }
    }

    public static class LaufkarteFields {
        public static final String LAUFKARTE = "LAUFKARTE";
        /**
         * DeviceFields.KENNZEICHEN holds the same value. The two are independent literals, and
         * like any duplicated simple name they cannot both be statically imported and used
         * unqualified.
         */
        public static final String KENNZEICHEN = "KENNZEICHEN";
        public static final String TYP_NAME = "TYP_NAME";
        public static final String IS_WARNING = "IS_WARNING";
        public static final String FINISHED = "FINISHED";
        public static final String UNRESOLVED_MANGELS = "UNRESOLVED_MANGELS";

        private LaufkarteFields() {
            // don't allow instantiation
        }
    }

    public static class MangelFields {
        public static final String ERLEDIGT_AM = "ERLEDIGT_AM";
        public static final String MANGEL_STATUS ="MANGEL_STATUS";
        public static final String ERLEDIGEN_BIS = "ERLEDIGEN_BIS";
        public static final String SCHADENSCODE = "SCHADENSCODE";
        public static final String URSACHENCODE = "URSACHENCODE";
        public static final String FKT_STATUS = "FKT_STATUS";
        public static final String STAMM = "STAMM";
        public static final String PRIO = "PRIO";
        public static final String FESTGEVON = "FESTGEVON";
        public static final String GESPERRT = "GESPERRT";
        public static final String TODO_USER = "TODO_USER";
        public static final String TODO_PKUSER = "TODO_PKUSER";
        public static final String TODO_ORGANISATION = "TODO_ORGANISATION";
        public static final String ERFASS_ORGANISATION = "ERFASS_ORGANISATION";
        public static final String AUFTRAGLFD_NR = "AUFTRAGLFD_NR";
        public static final String UNFALLLFD_NR = "UNFALLLFD_NR";
        public static final String ZUGRIFF = "ZUGRIFF";
        /**
         * MANGEL_NR is a separate column from DeviceFields.MANGEL. The value MANGEL is also the
         * table name in SQLTables.TABLE_MANGEL.
         */
        public static final String MANGEL_NR = "MANGEL_NR";
        /**
         * SystemInfoFields.FWK holds the same value. Static imports of both FWK constants make the
         * simple name ambiguous, so at least one must be written with its class name.
         */
        public static final String FWK = "FWK";
        public static final String DSYNC_STATUS = "DSYNC_STATUS";

        private MangelFields() {
            // don't allow instantiation
        }
    }

    /**
     * MenuOptionFields holds near-duplicate pairs that are distinct strings: MENUPUNKT vs
     * MENUEPUNKT and MENUENAME vs MENUNAME. Choosing the wrong member of a pair gives a column
     * name that SQLite treats as unrelated.
     */
    public static class MenuOptionFields {
        public static final String MENUPUNKT = "MENUPUNKT";
        public static final String INTERVALL = "INTERVALL";
        /**
         * The constant INTERVALL_2 holds INTERVALL2, with no underscore before the digit. It is
         * spelled with a double L, unlike the INTERVAL_ entries in SystemInfoFields.
         */
        public static final String INTERVALL_2 = "INTERVALL2";
        public static final String MENUENAME = "MENUENAME";
        public static final String KUERZEL = "KUERZEL";
        public static final String INTERVALLALTER = "INTERVALLALTER";
        public static final String INTERVALLTYP = "INTERVALLTYP";
        public static final String MENUEPUNKT = "MENUEPUNKT";
        public static final String MENUNAME = "MENUNAME";

        private MenuOptionFields() {
            // don't allow instantiation
        }
    }

    public static class ModuleRightFields {
        public static final String PERM_MODUL = "PERM_MODUL";
        public static final String PERM_AUSMUSTERN = "PERM_AUSMUSTERN";
        public static final String PERM_AUSGABE = "PERM_AUSGABE";
        /**
         * PERM_SAMMEL and PERM_SOTAUSCH keep mixed case in their values (PERM_Sammel,
         * PERM_SOTausch), unlike the upper-case entries around them. SQLite matches column names
         * regardless of ASCII case, but Java string comparisons such as equals do not, so the
         * exact spelling matters wherever these values are compared as plain strings.
         */
        public static final String PERM_SAMMEL = "PERM_Sammel";
        public static final String PERM_SOTAUSCH = "PERM_SOTausch";
        public static final String PERM_SOCHANGE = "PERM_SOCHANGE";
        public static final String PERM_RUCKGABE = "PERM_RUCKGABE";
        public static final String PERM_FLASCHENFULLUNG = "PERM_FLASCHENFULLUNG";
        public static final String PERM_TRAGEZEITEN = "PERM_TRAGEZEITEN";
        public static final String PERM_STOMENU = "PERM_STOMENU";
        public static final String PERM_STO_ANLEGEN = "PERM_STO_ANLEGEN";
        public static final String PERM_ADMIN = "PERM_ADMIN";
        public static final String PERM_TEST = "PERM_TEST";
        public static final String PERM_CREATE = "PERM_CREATE";
        public static final String PERM_READ = "PERM_READ";
        public static final String PERM_CHANGE = "PERM_CHANGE";
        /**
         * MANGEL_CREATE, MANGEL_READ and MANGEL_CHANGE have no PERM_ prefix, while PERM_CREATE,
         * PERM_READ, PERM_CHANGE and the PERM_ET_ trio do. Code that picks rights by prefix would
         * not see these three.
         */
        public static final String MANGEL_CREATE = "MANGEL_CREATE";
        public static final String MANGEL_READ = "MANGEL_READ";
        public static final String MANGEL_CHANGE = "MANGEL_CHANGE";
        public static final String PERM_ET_CREATE = "PERM_ET_CREATE";
        public static final String PERM_ET_READ = "PERM_ET_READ";
        public static final String PERM_ET_CHANGE = "PERM_ET_CHANGE";
        public static final String PERM_INVENTUR = "PERM_INVENTUR";
        public static final String PKUSER = "PKUSER";

        private ModuleRightFields() {
            // don't allow instantiation
        }
    }

    public static class PersonFields {
        public static final String PERS_NR = "PERS_NR";
        public static final String NACHNAME = "NACHNAME";
        public static final String VORNAME = "VORNAME";
        /**
         * AUSGABE_SO_UUID is a separate column from the UUID-named entries in StandortFields and
         * PlaceFields. No constant here links them.
         */
        public static final String AUSGABE_SO_UUID = "AUSGABE_SO_UUID";
        public static final String EMAIL = "EMAIL";
        public static final String AS_UEBERWACH = "AS_UEBERWACH";
        public static final String APP_PASSW = "APP_PASSW";
        public static final String GEBURT = "GEBURT";

        private PersonFields() {
            // don't allow instantiation
        }
    }

    public static class SystemInfoFields {
        public static final String SYNC_KEY = "SYNC_KEY";
        /**
         * Inside SystemInfoFields, the unqualified name USERNAME resolves to this nested constant
         * and hides the top-level one. Both hold the same string, so either spelling gives the
         * same value as long as the two literals stay equal.
         */
        public static final String USERNAME = "USERNAME";
        public static final String PASSWORD = "PASSWORD";
        public static final String SYNCHRONIZED = "SYNCHRONIZED";
        public static final String VERSION = "VERSION";
        public static final String LOGO = "LOGO";
        public static final String MANDANTS = "MANDANTS";
        public static final String AUSMUST_PREFIX = "AUSMUST_PREFIX";
        public static final String AUSMUST_PREFIX_BARCODE = "AUSMUST_PREFIX_BARCODE";
        public static final String AUSMUST_PREFIX_IDENT = "AUSMUST_PREFIX_IDENT";
        public static final String AUSMUST_PREFIX_RFID = "AUSMUST_PREFIX_RFID";
        public static final String SERVERADDRES = "SERVERADDRES";
        public static final String SERVERPORT = "SERVERPORT";
        public static final String LICENSE = "LICENSE";
        public static final String SO_MISSING = "SO_MISSING";
        public static final String LAST_GERAETENR = "LAST_GERAETENR";
        public static final String MET_NEGATIV_BUCHEN = "MET_NEGATIV_BUCHEN";
        public static final String KK_NEGATIV_BUCHEN = "KK_NEGATIV_BUCHEN";
        public static final String ADDITIONAL_DEVICE_FIELDS = "ADDITIONAL_DEVICE_FIELDS";
        public static final String PV_CAN_ADD_MANGEL = "PV_CAN_ADD_MANGEL";
        public static final String BT_DEVICE_MAC = "BT_DEVICE_MAC";
        public static final String AUTO_SYNC_WHEN_DOCKED = "AUTO_SYNC_WHEN_DOCKED";
        public static final String USE_SCANNER = "USE_SCANNER";
        public static final String USE_RFID_SCANNER = "USE_RFID_SCANNER";
        public static final String PV_SYNC = "PV_SYNC";
        public static final String USE_PETSCAN = "USE_PETSCAN";
        public static final String AUTOSYNC = "AUTOSYNC";
        public static final String USE_RFID_EDIT = "USE_RFID_EDIT";
        public static final String RENAME_RUECKGABE = "RENAME_RUECKGABE";
        public static final String LASTSYNCHRODATE = "LASTSYNCHRODATE";
        public static final String REMEMBERLOGIN = "REMEMBERLOGIN";
        public static final String LAST_USED_SYNC_KEY = "LAST_USED_SYNC_KEY";
        public static final String LOGGEDUSER = "LOGGEDUSER";
        /**
         * The nine PLAUSIBS_FUNC_ entries and the two PLAUSIBS_OPER_ entries further down are
         * plain names that share a prefix. Nothing here groups or evaluates them, so a caller that
         * needs the whole set must list each constant.
         */
        public static final String PLAUSIBS_FUNC_DIENSTSTELLUNG = "PLAUSIBS_FUNC_DIENSTSTELLUNG";
        public static final String PLAUSIBS_FUNC_AUSWEIS = "PLAUSIBS_FUNC_AUSWEIS";
        public static final String PLAUSIBS_FUNC_MINDESTALTER = "PLAUSIBS_FUNC_MINDESTALTER";
        public static final String PLAUSIBS_FUNC_DIENSTGRAD = "PLAUSIBS_FUNC_DIENSTGRAD";
        public static final String PLAUSIBS_FUNC_ABZEICHEN = "PLAUSIBS_FUNC_ABZEICHEN";
        public static final String PLAUSIBS_FUNC_AKTIVEJAHRE = "PLAUSIBS_FUNC_AKTIVEJAHRE";
        public static final String PLAUSIBS_FUNC_TAUGLICHKEIT = "PLAUSIBS_FUNC_TAUGLICHKEIT";
        public static final String PLAUSIBS_FUNC_LEHRGANG = "PLAUSIBS_FUNC_LEHRGANG";
        public static final String PLAUSIBS_FUNC_FAHRERLAUBNIS = "PLAUSIBS_FUNC_FAHRERLAUBNIS";
        public static final String PLAUSIBS_OPER_AND = "PLAUSIBS_OPER_AND";
        public static final String PLAUSIBS_OPER_OR = "PLAUSIBS_OPER_OR";
        public static final String MWST_INKLUSIVE = "MWST_INKLUSIVE";
        public static final String MWST_KURZEL = "MWST_KURZEL";
        public static final String MWST_SATZ = "MWST_SATZ";
        public static final String DATA_LOADED_FROM_FILE = "DATA_LOADED_FROM_FILE";
        /**
         * SPECIAL_CHARS, NUMBERS, MIN_LENGTH, UPPER_LOWER_CASE, BARCODE_LOGIN and VALIDITY drop
         * the PWRULES_ prefix that their values carry. For example, SPECIAL_CHARS holds
         * PWRULES_SPECIAL_CHARS, so a text search by value needs the prefixed form.
         */
        public static final String SPECIAL_CHARS = "PWRULES_SPECIAL_CHARS";
        public static final String NUMBERS = "PWRULES_NUMBERS";
        public static final String MIN_LENGTH = "PWRULES_MIN_LENGTH";
        public static final String UPPER_LOWER_CASE = "PWRULES_UPPER_LOWER_CASE";
        public static final String BARCODE_LOGIN = "PWRULES_BARCODE_LOGIN";
        public static final String VALIDITY = "PWRULES_VALIDITY";
        public static final String MANGEL_KM_MUST = "MANGEL_KM_MUST";
        /**
         * MangelFields.FWK holds the same value. The two are independent constants that must be
         * told apart by class name wherever both are in scope.
         */
        public static final String FWK = "FWK";
        public static final String STOLEVELS = "STOLEVELS";
        public static final String PV_QUALI_ANMDAT = "PV_QUALI_ANMDAT";
        public static final String AUSGABE_MODUL_RECHTE = "AUSGABE_MODUL_RECHTE";
        public static final String PV_TAB_AUSBILDUNGEN = "PV_TAB_AUSBILDUNGEN";
        /**
         * The INTERVAL_ entries use a single L, whereas MenuOptionFields uses INTERVALL,
         * INTERVALL2, INTERVALLALTER and INTERVALLTYP with a double L. They never match each
         * other.
         */
        public static final String INTERVAL_WARNING = "INTERVAL_WARNING";
        public static final String INTERVAL_PERMA_STAN = "INTERVAL_PERMA_STAN";
        public static final String INTERVAL_VORLAUFZEIT = "INTERVAL_VORLAUFZEIT";
        public static final String ET_NEGATIV_BUCHEN = "ET_NEGATIV_BUCHEN";
        public static final String ET_PRUEFUNG_BUCHEN = "ET_PRUEFUNG_BUCHEN";
        /**
         * INTERVAL_PERMA_STAN_UUID and INTERVAL_PERMA_STAN are two separate keys. The longer one
         * is a full literal, not the shorter one with a suffix added at run time.
         */
        public static final String INTERVAL_PERMA_STAN_UUID = "INTERVAL_PERMA_STAN_UUID";


        private SystemInfoFields() {
            // don't allow instantiation
        }
    }

    /**
     * All three values equal entries in SQLTables: BELADEL_EINST matches TABLE_BELADEL_EINST,
     * RETURN_REASON matches TABLE_RETURN_REASON, and PRUEFANLASS matches TABLE_PRUEFANLASS. They
     * are still separate literals, so renaming one of these tables means editing both classes.
     */
    public static class XmlParserTables {
        public static final String BELADEL_EINST = "BELADEL_EINST";
        public static final String RETURN_REASON = "RETURN_REASON";
        public static final String PRUEFANLASS = "PRUEFANLASS";

        private XmlParserTables() {
            // don't allow instantiation
        }
    }

    /**
     * Each constant in SQLTables is named TABLE_ followed by exactly its value, for example
     * TABLE_PV_DN_GR holds PV_DN_GR. A new table entry that follows the same rule keeps name and
     * value predictable.
     */
    public static class SQLTables {
        public static final String TABLE_ABT_RIGHTS = "ABT_RIGHTS";
        public static final String TABLE_ADR_STA = "ADR_STA";
        public static final String TABLE_AUFTRAGN = "AUFTRAGN";
        public static final String TABLE_AUFTRAGN_TEILE = "AUFTRAGN_TEILE";
        public static final String TABLE_AUSRUECK = "AUSRUECK";
        public static final String TABLE_AUSRUECK_SIGN = "AUSRUECK_SIGN";
        public static final String TABLE_AUSRUECK_ART = "AUSRUECK_ART";
        public static final String TABLE_BELADEL_EINST = "BELADEL_EINST";
        public static final String TABLE_BT_BESTELL = "BT_BESTELL";
        public static final String TABLE_BT_BESTELLPOS = "BT_BESTELLPOS";
        public static final String TABLE_BT_LA = "BT_LA";
        public static final String TABLE_BM_ALL = "BM_ALL";
        public static final String TABLE_BM_DIENS = "BM_DIENS";
        public static final String TABLE_BM_ERBEN = "BM_ERBEN";
        /**
         * The seven BM_STO tables take the digit directly after BM_STO, so joining BM_STO with 4
         * gives the value of TABLE_BM_STO4. TABLE_BM_STO_SOLL below has an underscore and does not
         * belong to that numbered run.
         */
        public static final String TABLE_BM_STO1 = "BM_STO1";
        public static final String TABLE_BM_STO2 = "BM_STO2";
        public static final String TABLE_BM_STO3 = "BM_STO3";
        public static final String TABLE_BM_STO4 = "BM_STO4";
        public static final String TABLE_BM_STO5 = "BM_STO5";
        public static final String TABLE_BM_STO6 = "BM_STO6";
        public static final String TABLE_BM_STO7 = "BM_STO7";
        public static final String TABLE_BM_STO_SOLL = "BM_STO_SOLL";
        public static final String TABLE_BM_TEILE = "BM_TEILE";
        public static final String TABLE_BM_WERTE = "BM_WERTE";
        public static final String TABLE_CHANGELOG = "CHANGELOG";
        public static final String TABLE_DOKUMENTE = "DOKUMENTE";
        public static final String TABLE_EA_MANNS = "EA_MANNS";
        public static final String TABLE_EA_UAS_GER = "EA_UAS_GER";
        public static final String TABLE_EA_DB = "EA_DB";
        public static final String TABLE_EA_UAS = "EA_UAS";
        public static final String TABLE_FXRECHTE = "FXRECHTE";
        public static final String TABLE_KKLAGER = "KKLAGER";
        public static final String TABLE_KKSTAMM = "KKSTAMM";
        public static final String TABLE_LOGGED_USER = "LOGGED_USER";
        public static final String TABLE_MAT_SET = "MAT_SET";
        public static final String TABLE_MAT_SET_ERBEN = "MAT_SET_ERBEN";
        public static final String TABLE_MENUDB = "MENUDB";
        public static final String TABLE_MENUGDB = "MENUGDB";
        public static final String TABLE_MENUORT = "MENUORT";
        public static final String TABLE_MODUL_RIGHTS = "MODUL_RIGHTS";
        public static final String TABLE_PR_DIENS = "PR_DIENS";
        public static final String TABLE_PR_TEILE = "PR_TEILE";
        public static final String TABLE_PR_TYP = "PR_TYP";
        public static final String TABLE_PR_WART = "PR_WART";
        public static final String TABLE_PR_PGND = "PR_PGND";
        public static final String TABLE_PR_MODUL = "PR_MODUL";
        public static final String TABLE_PR_WERTE = "PR_WERTE";
        public static final String TABLE_PRP_SET = "PRP_SET";
        public static final String TABLE_PRPWART = "PRPWART";
        public static final String TABLE_PRS_SET = "PRS_SET";
        public static final String TABLE_PRSWART = "PRSWART";
        public static final String TABLE_PRS_AS_F = "PRS_AS_F";
        public static final String TABLE_PRS_AS_FG = "PRS_AS_FG";
        public static final String TABLE_PRS_AS_K = "PRS_AS_K";
        public static final String TABLE_PRS_AS_M = "PRS_AS_M";
        public static final String TABLE_PRS_AS_P = "PRS_AS_P";
        public static final String TABLE_PRS_AS_S = "PRS_AS_S";
        public static final String TABLE_PRS_AS_T = "PRS_AS_T";
        public static final String TABLE_PRS_WA = "PRS_WA";
        public static final String TABLE_PRS_HS = "PRS_HS";
        public static final String TABLE_PRS_BS = "PRS_BS";
        public static final String TABLE_PRS_FL = "PRS_FL";
        public static final String TABLE_PRS_SW = "PRS_SW";
        public static final String TABLE_PRS_TS = "PRS_TS";
        public static final String TABLE_PRS_MT = "PRS_MT";
        public static final String TABLE_PRS_FME = "PRS_FME";
        public static final String TABLE_PRS_FP = "PRS_FP";
        public static final String TABLE_PRS_TELE = "PRS_TELE";
        public static final String TABLE_PRS_FGED = "PRS_FGED";
        public static final String TABLE_PRS_FUGE = "PRS_FUGE";
        public static final String TABLE_PRS_PW = "PRS_PW";
        public static final String TABLE_PRS_GGUS = "PRS_GGUS";
        public static final String TABLE_PRS_MAT = "PRS_MAT";
        public static final String TABLE_PRS_ZWS = "PRS_ZWS";
        public static final String TABLE_PRS_LWS = "PRS_LWS";
        public static final String TABLE_PRS_DRU = "PRS_DRU";
        public static final String TABLE_PRS_HY = "PRS_HY";
        public static final String TABLE_PRS_EM = "PRS_EM";
        public static final String TABLE_PRS_PC = "PRS_PC";
        public static final String TABLE_PR_ART = "PR_ART";
        public static final String TABLE_PR_STAMM = "PR_STAMM";

        public static final String TABLE_PR_PRUFSIGN = "PR_PRUFSIGN";
        public static final String TABLE_PR_PRUF = "PR_PRUF";
        public static final String TABLE_SETTINGS = "SETTINGS";
        public static final String TABLE_PRVDIENS = "PRVDIENS";
        public static final String TABLE_PRVTEILE = "PRVTEILE";
        public static final String TABLE_PRVWERTE = "PRVWERTE";
        public static final String TABLE_FXUSERNM = "FXUSERNM";
        public static final String TABLE_FXUSER = "FXUSER";
        public static final String TABLE_ZUSATZ_TABLE = "ZUSATZ_TABLE";
        public static final String TABLE_ZUSATZ_FIELD = "ZUSATZ_FIELD";
        public static final String TABLE_MANGEL = "MANGEL";
        public static final String TABLE_PV_GRUPP = "PV_GRUPP";
        public static final String TABLE_PRUEFANLASS = "PRUEFANLASS";
        public static final String TABLE_PLAUSIB = "PLAUSIB";
        public static final String TABLE_PV_DB = "PV_DB";
        public static final String TABLE_PV_FSCHE = "PV_FSCHE";
        public static final String TABLE_PV_AUSW = "PV_AUSW";
        public static final String TABLE_PV_AUSB = "PV_AUSB";
        public static final String TABLE_PV_ABZNA = "PV_ABZNA";
        public static final String TABLE_PV_UNTSU = "PV_UNTSU";
        public static final String TABLE_PV_ABT = "PV_ABT";
        public static final String TABLE_PV_DN_ST = "PV_DN_ST";
        public static final String TABLE_PRVWART = "PRVWART";
        public static final String TABLE_RETURN_REASON = "RETURN_REASON";
        public static final String TABLE_FXUSER_R = "FXUSER_R";
        public static final String TABLE_AUFTRAGN_SIGN = "AUFTRAGN_SIGN";
        public static final String TABLE_MENULDB = "MENULDB";
        public static final String TABLE_PLAUSIBNEU = "PLAUSIBNEU";
        public static final String TABLE_PV_DN_GR = "PV_DN_GR";
        public static final String TABLE_SYSTEM = "SYSTEM";

        private SQLTables() {
            // don't allow instantiation
        }
    }

    public static class PrsGgusFields {
        public static final String MATERIAL = "MATERIAL";
        /**
         * LAENGE is spelled with AE, while AdditionalFields has AKT_LANGE and GRUNDLANGE without
         * the E. These are unrelated column names that SQLite will not match to one another.
         */
        public static final String LAENGE = "LAENGE";
        public static final String GROESSE = "GROESSE";
        public static final String BREITE = "BREITE";
        public static final String HOEHE = "HOEHE";
        public static final String DURCHMESS = "DURCHMESS";
        public static final String VOLUMEN = "VOLUMEN";
        public static final String GEWICHT = "GEWICHT";
        public static final String LEISTUNG = "LEISTUNG";
        public static final String LSTG_EINH = "LSTG_EINH";
        public static final String LSTG_OUT = "LSTG_OUT";
        public static final String BESONDER = "BESONDER";

        private PrsGgusFields() {
            // don't allow instantiation
        }
    }

    public static class SetFields {
        /**
         * PR_STAMM_MASTER, FK_PR_STAMM_MASTER and FK_PR_STAMM_CLIENT are three distinct columns.
         * None equals DeviceFields.PR_STAMM, whose value matches the table name in
         * SQLTables.TABLE_PR_STAMM.
         */
        public static final String PR_STAMM_MASTER = "PR_STAMM_MASTER";
        public static final String FK_PR_STAMM_MASTER = "FK_PR_STAMM_MASTER";
        public static final String FK_PR_STAMM_CLIENT = "FK_PR_STAMM_CLIENT";
        public static final String INSERT_D = "INSERT_D";
        public static final String INSERT_Z = "INSERT_Z";
        public static final String INSERT_BEARBEITER = "INSERT_BEARBEITER";
        public static final String FK_MAT_SET = "FK_MAT_SET";

        private SetFields() {
            // don't allow instantiation
        }
    }

    public static class ReturnReasonFields {
        public static final String SET_AUTO_CONFIRM = "SET_AUTO_CONFIRM";
        public static final String SET_NOT_FUNCTION = "SET_NOT_FUNCTION";
        /**
         * TEXT and TEXT2 are separate columns; the second is a full literal, not derived from the
         * first. TEXT is a SQLite type name but not a reserved keyword, so it serves as a bare
         * column name.
         */
        public static final String TEXT = "TEXT";
        public static final String TEXT2 = "TEXT2";
        public static final String IMAGE = "IMAGE";

        private ReturnReasonFields() {
            // don't allow instantiation
        }
    }

    public static class PrsAsPFields {
        /**
         * FLASCHE1 and FLASCHE2 carry the digit with no separator, in the same pattern as
         * ZUBEHOER1 to ZUBEHOER3 in AdditionalFields.
         */
        public static final String FLASCHE1 = "FLASCHE1";
        public static final String FLASCHE2 = "FLASCHE2";
        public static final String HUD = "HUD";
        public static final String D_MESSER = "D_MESSER";
        public static final String D_MINDERER = "D_MINDERER";
        public static final String TRAGEPL = "TRAGEPL";
        public static final String MASKE = "MASKE";
        public static final String LA = "LA";
        public static final String WARNNR = "WARNNR";

        private PrsAsPFields() {
            // don't allow instantiation
        }
    }

    public static class PruefanlassFields {
        public static final String IGNORE_SET = "IGNORE_SET";
        public static final String VISIBLE = "VISIBLE";
        public static final String NUR_MIT_FF = "NUR_MIT_FF";
        public static final String AUSMUST_GRUND = "AUSMUST_GRUND";

        private PruefanlassFields() {
            // don't allow instantiation
        }
    }

    public static class TestValueFields { // PRUEFWERTE
        /**
         * The value BM_WERTE equals SQLTables.TABLE_BM_WERTE. Used as a column name it shares that
         * text, but the two constants are independent literals.
         */
        public static final String BM_WERTE = "BM_WERTE";
        public static final String URTEIL = "URTEIL";
        public static final String MINWERT = "MINWERT";
        public static final String MAXWERT = "MAXWERT";
        /**
         * KURZEL is a separate column from SystemInfoFields.MWST_KURZEL and
         * MenuOptionFields.KUERZEL. The three spellings differ, so none matches another.
         */
        public static final String KURZEL = "KURZEL";

        private TestValueFields() {
            // don't allow instantiation
        }
    }

    public static class TestFields { //Prüfung
        public static final String PRLFD_NR = "PRLFD_NR";
        public static final String PR_ORGANIS = "PR_ORGANIS";
        public static final String PRUEFER = "PRUEFER";
        public static final String BELASTPR = "BELASTPR";
        public static final String SICHTPR = "SICHTPR";
        public static final String FUNKTPR = "FUNKTPR";
        public static final String PRUFGRUND = "PRUFGRUND";
        /**
         * PRUFGRUND and PRUFGRUND_ID are two separate columns. The second is not produced from the
         * first by appending a suffix at run time.
         */
        public static final String PRUFGRUND_ID = "PRUFGRUND_ID";

        private TestFields() {
            // don't allow instantiation
        }
    }

    public static class IntervalsFields {
        public static final String LETZTE = "LETZTE";
        /**
         * NAECHSTE ends in E, while NAECHST_KM and NAECHST_H do not. The three are independent
         * column names, and a search for one spelling will miss the others.
         */
        public static final String NAECHSTE ="NAECHSTE";
        public static final String LETZTE_KM = "LETZTE_KM";
        public static final String NAECHST_KM = "NAECHST_KM";
        public static final String KM_INT = "KM_INT";
        public static final String LETZTE_H = "LETZTE_H";
        public static final String NAECHST_H = "NAECHST_H";
        public static final String BETR_H_INT = "BETR_H_INT";
        public static final String WARTUNG = "WARTUNG";
        /**
         * PR_WART holds the same string as SQLTables.TABLE_PR_WART. As with other shared values,
         * the column constant and the table constant change independently.
         */
        public static final String PR_WART = "PR_WART";
        /**
         * USE_CNT_TOTAL, USE_CNT and USE_CNT_RESET are three distinct columns sharing the USE_CNT
         * stem. Each is written out in full.
         */
        public static final String USE_CNT_TOTAL = "USE_CNT_TOTAL";
        public static final String FORTSCHREIBEN = "FORTSCHREIBEN";
        public static final String SPRACHID = "SPRACHID";
        public static final String USE_CNT = "USE_CNT";
        public static final String USE_CNT_RESET = "USE_CNT_RESET";

        private IntervalsFields() {
            // don't allow instantiation
        }
    }

    public static class DeviceFields {
        public static final String PERSON = "PERSON";
        public static final String ABHOLER = "ABHOLER";
        /**
         * The values PR_STAMM, AUFTRAGN, BM_TEILE and MANGEL in DeviceFields equal table names in
         * SQLTables (TABLE_PR_STAMM, TABLE_AUFTRAGN, TABLE_BM_TEILE, TABLE_MANGEL). The matching
         * is by text only, and each pair of constants changes independently.
         */
        public static final String PR_STAMM = "PR_STAMM";
        public static final String TYP = "TYP";
        public static final String SET_TRENNEN = "SET_TRENNEN";
        public static final String MODUL = "MODUL";
        public static final String ART = "ART";
        public static final String BARCODE = "BARCODE";
        public static final String RFID = "RFID";
        public static final String INVENTARNR = "INVENTARNR";
        public static final String KOSTSTELLE = "KOSTSTELLE";
        public static final String BEMERKUNG =  "BEMERKUNG";
        public static final String MANGEL = "MANGEL";
        public static final String EIGENSCHAFTEN = "EIGENSCHAFTEN";
        public static final String BEZEICH = "BEZEICH";
        public static final String BEARBEITER = "BEARBEITER";
        public static final String DATUM = "DATUM";
        public static final String UHRZEIT = "UHRZEIT";
        public static final String SERIENNR = "SERIENNR";
        public static final String GERAETENR = "GERAETENR";
        public static final String CE_NR = "CE_NR";
        public static final String HERSTELL = "HERSTELL";
        public static final String HERSTELLD = "HERSTELLD";
        public static final String INDIENST = "INDIENST";
        public static final String LIEFERAN = "LIEFERAN";
        public static final String LIEFERD = "LIEFERD";
        public static final String FUNKTION = "FUNKTION";
        public static final String AUFTRAGN = "AUFTRAGN";
        public static final String GARANTIE = "GARANTIE";
        public static final String AUSGEGRUND = "AUSGEGRUND";
        public static final String AUSGEMUST = "AUSGEMUST";
        public static final String AKT_KM ="AKT_KM";
        public static final String AKT_BETR_H ="AKT_BETR_H";
        public static final String MODI_Z = "MODI_Z";
        public static final String MODI_D = "MODI_D";
        public static final String BM_TEILE = "BM_TEILE";
        public static final String PV_LFD_NR = "PV_LFD_NR";
        public static final String FWK_LFD_NR = "FWK_LFD_NR";
        public static final String AUSGABE_AN = "AUSGABE_AN";
        public static final String MENGE = "MENGE";
        public static final String MENGE_LAGER = "MENGE_LAGER";
        public static final String BESITZER = "BESITZER";
        public static final String BESITZERKA = "BESITZERKA";
        /**
         * LaufkarteFields.KENNZEICHEN holds the same string. Within DeviceFields the unqualified
         * name refers to this one.
         */
        public static final String KENNZEICHEN = "KENNZEICHEN";
        /**
         * BtLaFields.PRM_INT_NR is this same INT_NR name prefixed with the prm alias. It is only
         * meaningful inside a query whose FROM clause defines prm.
         */
        public static final String INT_NR = "INT_NR";
        public static final String LAUFL_D = "LAUFL_D";
        public static final String WRONG_INTERVAL = "WRONG_INTERVAL";
        public static final String EIGENTUE = "EIGENTUE";
        public static final String AKTSTAND = "AKTSTAND";
        public static final String ABGENOMMEN = "ABGENOMMEN";
        public static final String ID_BARCODE = "ID_BARCODE";
        public static final String WIEDERVORLAGE = "WIEDERVORLAGE";

        private DeviceFields() {
            // don't allow instantiation
        }
    }

    /**
     * Column names, partly prefixed with their query aliases, used for stock queries
     */
    public static class BtLaFields {
        /**
         * ABLAUFD, BESTAND and the other bare names here pair with bl- or bt-prefixed forms of the
         * same column. The prefixed forms only parse inside a query whose FROM clause defines the
         * alias bl, bt or prm. A bare name becomes ambiguous there only if more than one joined
         * table carries it.
         */
        public static final String ABLAUFD = "ABLAUFD";
        public static final String BESTAND = "BESTAND";
        public static final String BL_ABLAUFD = "bl.ABLAUFD";
        public static final String BL_BARCODE = "bl.BARCODE";
        public static final String BL_BESTAND = "bl.BESTAND";
        public static final String BL_CHARGE = "bl.CHARGE";
        public static final String BL_ET_STAMM = "bl.ET_STAMM";
        /**
         * Qualifies the same _id value held by the top-level ID with the bl alias. This keeps the
         * column unambiguous when joined tables share that name.
         */
        public static final String BL_ID = "bl._id";
        public static final String BL_MELDE = "bl.MELDE";
        public static final String BL_MINDEST = "bl.MINDEST";
        public static final String BL_SOLL = "bl.SOLL";
        public static final String BL_STANDORTNR = "bl.STANDORTNR";
        /**
         * BL_STANDORT_2 to BL_STANDORT_7 hold bl.STANDORT2 to bl.STANDORT7, the StandortFields
         * level columns with the alias added and no underscore before the digit. Level one is
         * BL_STANDORTNR.
         */
        public static final String BL_STANDORT_2 = "bl.STANDORT2";
        public static final String BL_STANDORT_3 = "bl.STANDORT3";
        public static final String BL_STANDORT_4 = "bl.STANDORT4";
        public static final String BL_STANDORT_5 = "bl.STANDORT5";
        public static final String BL_STANDORT_6 = "bl.STANDORT6";
        public static final String BL_STANDORT_7 = "bl.STANDORT7";
        public static final String BL_VERW_ORT = "bl.VERW_ORT";
        /**
         * Unlike the other entries, this is a whole result-column expression with an AS clause. In
         * a SELECT list it yields a column named ARTIKEL_BARCODE, so results must be read under
         * that name. The string does not parse as a plain column in a WHERE clause or an insert.
         */
        public static final String BT_BARCODE_AS_ARTIKEL_BARCODE = "bt.BARCODE as ARTIKEL_BARCODE";
        public static final String BT_BEZEICH = "bt.BEZEICH";
        public static final String BT_CHARGEN = "bt.CHARGEN";
        public static final String BT_EINHEIT = "bt.EINHEIT";
        public static final String BT_E_PREIS = "bt.E_PREIS";
        public static final String BT_MODUL = "bt.MODUL";
        public static final String BT_MWST = "bt.MWST";
        public static final String BT_RFID = "bt.RFID";
        public static final String BT_SCHLUESSEL = "bt.SCHLUESSEL";
        public static final String CHARGE = "CHARGE";
        public static final String CHARGEN = "CHARGEN";
        public static final String ET_STAMM = "ET_STAMM";
        public static final String MELDE = "MELDE";
        public static final String MINDEST = "MINDEST";
        public static final String OHNE_INV = "OHNE_INV";
        public static final String PRM_INT_NR = "prm.INT_NR";
        public static final String SCHLUESSEL = "SCHLUESSEL";
        public static final String SOLL = "SOLL";
        /**
         * StandortFields.STANDORT_UUID holds the same string. A caller that statically imports
         * both must qualify the simple name.
         */
        public static final String STANDORT_UUID = "STANDORT_UUID";
        public static final String VERW_ORT = "VERW_ORT";

        private BtLaFields() {
            // don't allow instantiation
        }
    }

    /**
     * Level columns follow a number pattern in their values. Level n, for n from 2 to 7, is
     * STANDORT followed by n, and its partner adds a trailing B, so level 3 gives STANDORT3 and
     * STANDORT3B. The first level is STANDORTNR with STANDORTB, not STANDORT1. Constant names
     * insert an underscore before the digit, so names built from a number must follow the values.
     */
    public static class StandortFields {
        public static final String PARENT_UUID = "PARENT_UUID";
        public static final String STANDORTB = "STANDORTB";
        public static final String STANDORTNR = "STANDORTNR";
        public static final String STANDORT_2 = "STANDORT2";
        public static final String STANDORT_2_B = "STANDORT2B";
        public static final String STANDORT_3 = "STANDORT3";
        public static final String STANDORT_3_B = "STANDORT3B";
        public static final String STANDORT_4 = "STANDORT4";
        public static final String STANDORT_4_B = "STANDORT4B";
        public static final String STANDORT_5 = "STANDORT5";
        public static final String STANDORT_5_B = "STANDORT5B";
        public static final String STANDORT_6 = "STANDORT6";
        public static final String STANDORT_6_B = "STANDORT6B";
        public static final String STANDORT_7 = "STANDORT7";
        public static final String STANDORT_7_B = "STANDORT7B";
        public static final String STANDORT_UUID = "STANDORT_UUID";

        private StandortFields() {
            // don't allow instantiation
        }
    }

    public static class PersonQualificationFields {
        public static final String ANGEM = "ANGEM";
        public static final String AUFLAGE = "AUFLAGE";
        public static final String BIS = "BIS";
        public static final String DAUER_MIN = "DAUER_MIN";
        public static final String EA_INT_EINSATZNR = "EA_INT_EINSATZNR";
        public static final String EA_INT_JAHRNR = "EA_INT_JAHRNR";
        public static final String ENDE = "ENDE";
        public static final String ERFOLG = "ERFOLG";
        /**
         * The constant EW_UNTER_1 holds EW_UNTER1 without the last underscore.
         * PersonTrainingFields.EW_AUSB_1 keeps it in its value (EW_AUSB_1), so the two groups do
         * not follow one pattern.
         */
        public static final String EW_UNTER_1 = "EW_UNTER1";
        public static final String FILEDATA = "FILEDATA";
        public static final String FILEDESC = "FILEDESC";
        public static final String IN_TERMINE = "IN_TERMINE";
        /**
         * GrammarFields.KURZBEZEICHNUNG holds the same value, so the simple name needs its class
         * wherever both are in scope.
         */
        public static final String KURZBEZEICHNUNG = "KURZBEZEICHNUNG";
        public static final String LOCAL = "LOCAL";
        public static final String ORT = "ORT";
        public static final String UAS_INFO = "UAS_INFO";
        public static final String UNTERSUCH = "UNTERSUCH";
        public static final String VON = "VON";

        private PersonQualificationFields() {
            // don't allow instantiation
        }
    }

    public static class PersonTrainingFields {
        public static final String ANM_ANZAHL = "ANM_ANZAHL";
        public static final String AUSBILDG = "AUSBILDG";
        /**
         * EW_AUSB_1 and EW_AUSB_2 keep the underscore before the digit in their values. This
         * differs from EW_UNTER1 in PersonQualificationFields.
         */
        public static final String EW_AUSB_1 = "EW_AUSB_1";
        public static final String EW_AUSB_2 = "EW_AUSB_2";
        public static final String LEHRGORT = "LEHRGORT";

        private PersonTrainingFields() {
            // don't allow instantiation
        }
    }

    /**
     * STANDO_1 to STANDO_6 cover six numbered columns, one fewer than the seven levels in
     * StandortFields and BtLaFields. Their values drop the underscore, so STANDO_4 holds STANDO4.
     */
    public static class PlaceFields {
        public static final String BILDNR = "BILDNR";
        public static final String IS_A = "IS_A";
        public static final String STANDO_1 = "STANDO1";
        public static final String STANDO_2 = "STANDO2";
        public static final String STANDO_3 = "STANDO3";
        public static final String STANDO_4 = "STANDO4";
        public static final String STANDO_5 = "STANDO5";
        public static final String STANDO_6 = "STANDO6";
        public static final String UUID = "UUID";

        private PlaceFields() {
            // don't allow instantiation
        }
    }

    public static class UserFields {
        public static final String ENCRYPTION = "ENCRYPTION";
        public static final String LASTPWCHANGE = "LASTPWCHANGE";
        public static final String ORGANISAT = "ORGANISAT";
        /**
         * PW, ENCRYPTION and LASTPWCHANGE are plain column names. Nothing in this class reads,
         * writes or transforms the values stored under them.
         */
        public static final String PW = "PW";
        public static final String SCHNELL = "SCHNELL";

        private UserFields() {
            // don't allow instantiation
        }
    }
}
