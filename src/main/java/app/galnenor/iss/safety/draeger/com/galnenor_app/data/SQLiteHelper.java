/*
 * Defines the app's SQLite schema as a set of SQLiteTableCreator column lists and manages the
 * database file through Android's SQLiteOpenHelper. On a fresh install, onCreate runs every
 * creation statement in DATABASE_CREATE and then writes the SYSTEM row with _id 0. On an older
 * install, onUpgrade checks the tables named in each version block against their current
 * definitions. It queues CREATE, ALTER, copy, rename and settings-migration statements in one list
 * and runs them together at the end. The public maintenance methods clear, back up, restore and
 * drop the _TEMP copies of the tables in ALL_TABLES and OPERATION_TABLES. backUp must come before
 * restoreFromBackup, and dropBackUpTables must run before the next backUp.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.SQLiteTableCreator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A schema change needs two edits. First, list the creator in DATABASE_CREATE so new installs get
 * it. Second, add a call in a new oldVersion block of onUpgrade and raise DATABASE_VERSION to
 * match, so existing files get it. Because the upgradedTables list lives on the instance, the rule
 * of handling each table once applies per helper object.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Padded with a space on both sides so it can sit between two table names. For example,
     * INSERT_INTO + "BT_LA" + SELECT_FROM + "BT_LA_TEMP" gives "INSERT INTO BT_LA SELECT * FROM
     * BT_LA_TEMP". The leading space it adds in columnExists is harmless to SQLite.
     */
    public final static String SELECT_FROM = " SELECT * FROM ";
    public final static String INSERT_INTO = "INSERT INTO ";
    /**
     * In SQLite, OR IGNORE makes a row that would violate a constraint of the target table be
     * skipped instead of aborting the statement. The settings migration depends on this so that a
     * NAME already stored does not fail the upgrade.
     */
    public final static String INSERT_OR_IGNORE_INTO = "INSERT OR IGNORE INTO ";
    /**
     * Begins with a closing quote. It ends the quoted setting name that the migrate methods open
     * and then starts the cast. For example, "'MWST_SATZ" + CAST + "MWST_SATZ AS TEXT)" yields
     * 'MWST_SATZ', CAST(MWST_SATZ AS TEXT).
     */
    public final static String CAST = "', CAST(";
    /**
     * With IF EXISTS, dropping a table that is not there does nothing instead of raising an error.
     * dropBackUpTables relies on this when no _TEMP copy was made, and changeColumnTypesForTable
     * relies on it for its backup table.
     */
    public final static String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
    /**
     * Ends with the statement's semicolon, so it must be the last fragment appended. The migrate
     * methods use it to skip NULL source values, which means no SETTINGS row is written for a
     * setting that was never set.
     */
    public final static String IS_NOT_NULL = " IS NOT NULL;";
    /**
     * Log prefix shared by deleteTable and deleteAllTables. The "{}{}" pattern puts the table name
     * directly after the trailing space.
     */
    public static final String BACKUP_DELETING_TABLE = "BACKUP - deleting table: ";
    /**
     * Used at debug level for the progress of backup, restore and delete. It also records errors
     * swallowed by columnExists and tableExists.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLiteHelper.class);
    /**
     * File name handed to SQLiteOpenHelper. The helper opens or creates this file in the app's
     * database directory on the first getWritableDatabase call.
     */
    private static final String DATABASE_NAME = "database.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. A lower stored
     * value calls onUpgrade with it as oldVersion; a missing file calls onCreate and stores 112.
     * The last block in onUpgrade tests oldVersion < 112, so any new block needs this raised past
     * its threshold, or existing databases never run it.
     */
    private static final int DATABASE_VERSION = 112;
    /**
     * Tables covered by deleteAllTables, backUp, dropBackUpTables and restoreFromBackup. They are
     * handled in this order, and each name must be a table that exists, because the backup and
     * restore statements select from it directly. Tables created but not listed here or in
     * OPERATION_TABLES keep their rows through these methods. Examples are CHANGELOG, SYSTEM and
     * LOGGED_USER.
     */
    protected static final String[] ALL_TABLES = {
            "FXUSER", "MODUL_RIGHTS", "PR_MODUL", "PR_ART", "PR_TYP", "PR_STAMM", "PRSWART",
            "PR_WART", "MANGEL", "BM_STO1", "BM_STO2", "BM_STO3", "BM_STO4", "BM_STO5", "BM_STO6",
            "BM_STO7", "PR_PRUF", "PR_PGND", "PRVWERTE", "PRVWART", "BM_WERTE", "PR_WERTE",
            "PRPWART", "MENUDB", "BM_ALL", "BM_TEILE", "BM_DIENS", "PRVTEILE", "PRVDIENS", "PR_TEILE", "PR_DIENS", "ZUSATZ_TABLE",
            "ZUSATZ_FIELD", "PRS_MAT", "PRS_PW", "PRS_GGUS", "PRS_ZWS", "PRS_AS_P", "PRS_AS_F",
            "PRS_AS_K", "PRS_AS_T", "PRS_SW", "PRS_FL", "PRS_HY", "PRS_LWS", "PRS_FP", "PRS_FUGE",
            "PRS_FME", "PRS_TELE", "PRS_DRU", "PRS_PC", "PRS_BS", "PRS_EM", "PRS_FGED", "PRS_AS_M", "PRS_AS_FG", "PRS_MT", "PRS_AS_S", "PRS_HS",
            "AUSRUECK", "AUSRUECK_ART", "AUSRUECK_SIGN", "RETURN_REASON", "MAT_SET", "MAT_SET_ERBEN", "PRS_SET", "BT_LA", "KKSTAMM", "KKLAGER", "BM_STO_SOLL",
            "DOKUMENTE", "ABT_RIGHTS", "MENUORT", "MENULDB", "PV_DB", "PV_ABT", "PV_GRUPP", "PV_UNTSU", "PV_AUSB",
            "PRP_SET", "PRUEFANLASS", "BM_ERBEN", "AUFTRAGN", "AUFTRAGN_TEILE", "BELADEL_EINST", "PR_PRUFSIGN", "ADR_STA", "AUFTRAGN_SIGN", "PV_DN_ST", "PV_DN_GR",
            "PV_FSCHE", "PV_ABZNA", "PV_AUSW", "MENUGDB", "PLAUSIBNEU", "PLAUSIB", "BT_BESTELL", "BT_BESTELLPOS", "SETTINGS", "PRS_TS"
    };
    /**
     * Tables whose rows are split by a DO_SYNC column. deleteAllTables and restoreTables act only
     * on DO_SYNC = 1, and deleteAllOperation only on DO_SYNC = 0. Every table added here must
     * therefore have a DO_SYNC column, or those statements fail.
     */
    protected static final String[] OPERATION_TABLES = {"EA_DB", "EA_MANNS", "EA_UAS", "EA_UAS_GER"};
    /**
     * First entry in DATABASE_CREATE. onUpgrade names it in the blocks for oldVersion below 110
     * and below 111. An upgrade from 109 or earlier handles it in the first of these, and the
     * second call returns at once because the table is already in upgradedTables. Not in
     * ALL_TABLES, so only deleteChanges removes its rows.
     */
    private static final SQLiteTableCreator CHANGELOG = new SQLiteTableCreator("CHANGELOG")
            .integerPK("_id")
            .integer("USER")
            .integer("CHANGETYPE")
            .string("DATETIME")
            .text("DATATABLE")
            .integer("LOG_NAME")
            .text("CHANGEXML")
            .integer("PARENT_ID")
            .integer("ROW_ID")
            .text("CHANGEJSON")
            .integer("IS_PERSON")
            .integer("UPLOAD_ID");

    /**
     * Holds the single row with _id 0 written by initializeSystemTable. migrateSystemSettings and
     * migratePasswordRules read that row by _id = 0 when copying into SETTINGS. onUpgrade names it
     * in more blocks than any other table, from below 9 up to below 109. Yet each run checks it
     * only at its first mention, comparing against this full list, so every missing column is
     * added in that one pass. Left out of ALL_TABLES, so resets and backups do not touch it.
     */
    private static final SQLiteTableCreator SYSTEM = new SQLiteTableCreator("SYSTEM")
            .integerPK("_id")
            .integer("LOGGEDUSER")
            .text("SERVERADDRES")
            .integer("SERVERPORT")
            .text("LASTSYNCHRODATE")
            .integer("REMEMBERLOGIN")
            .text("LOGOIMAGE")
            .integer("LICENSE")
            .string("USERNAME")
            .string("PASSWORD")
            .integer("SYNCHRONIZED")
            .integer("LAST_GERAETENR")
            .integer("USE_PETSCAN")
            .string("BT_DEVICE_MAC")
            .integer("USE_SCANNER")
            .integer("DATA_LOADED_FROM_FILE")
            .string("SYNC_KEY")
            .integer("ADDITIONAL_DEVICE_FIELDS")
            .integer("VERSION")
            .integer("AUTO_SYNC_WHEN_DOCKED")
            .integer("STOLEVELS") //how many STO levels are used (2 - 7)
            .string("USE_RFID_EDIT") //Use RFID edit
            .string("RENAME_RUECKGABE") //rename the return button
            .string("AUSMUST_PREFIX") //Prefix that is added in front of every item that is changed while Ausmustern was activated
            .string("AUSMUST_PREFIX_IDENT") //Take ident nr into account
            .string("AUSMUST_PREFIX_BARCODE") //Take barcode into account
            .string("AUSMUST_PREFIX_RFID") //Take rfid into account
            .string("LAST_USED_SYNC_KEY") //synchronization key, with which the last synchronization was performed
            .string("SO_MISSING") //StandOrtFelder ausgeblendet
            .string("ET_NEGATIV_BUCHEN") //Should the counting with ET's allow negative values
            .string("MET_NEGATIV_BUCHEN") //Should Massencounting with ET's allow negative values
            .string("KK_NEGATIV_BUCHEN") //Should the counting with KK's allow negative values
            .string("USE_RFID_SCANNER") // Use integrated scanner for RFID tags
            .string("PV_TAB_AUSBILDUNGEN") //PV Tab Ausbildungen enabled and shown
            .string("PV_QUALI_ANMDAT") //PV Wo soll der Qualifikationsablauf angemerkt werden
            .string("PV_CAN_ADD_MANGEL") //PV Darf der Person ein Mangel zugeordnet werden
            .string("INTERVAL_WARNING") //Soll der Prüfintervall mit Liefer oder Sicherheitsdatum verglichen werden
            .integer("MANDANTS") //Manadantenfähig
            .string("FWK") //FWK Funktion in der Mand-fähigen Version
            .text("LOGO") //MLM Logo that is selected from the drop down menu
            .integer("ET_MARK_CHARGE_ABLAUF") // Markiere ET Chargen, die ablaufen in der ET Liste
            .integer("MET_MARK_CHARGE_ABLAUF") // Markiere ET Chargen, die ablaufen in der MET Liste
            .integer("INTERVAL_PERMA_STAN") // Abstand der Zentral Aktion 1. Stan, 2. Intervall in Tagen
            .text("INTERVAL_PERMA_STAN_UUID") // UUID des Standorts: 1. Intervall, 2. Ratio 1 - t0 : 360; 3. Ratio 2
            .integer("INTERVAL_VORLAUFZEIT") // Vorlaufzeit der Intervall Vorausschau
            .real("MWST_SATZ") // MWST Satz
            .text("MWST_KURZEL") // MwSt Kürzel alá 19% z.B.
            .integer("MWST_INKLUSIVE") // MwSt. Inklusive Festlegung
            .string("MANGEL_KM_MUST") // KM Angabe bei Mangel erzwingen?
            .string("PV_SYNC") // PersonalSynchronisation (nur für Admins update, voll (user + admins), Aus)
            .string("ET_PRUEFUNG_BUCHEN") // Mit Buchungen beim Prüfen
            // Passwort Regeln
            .integer("PWRULES_UPPER_LOWER_CASE") //Upper and lowercase letters
            .integer("PWRULES_NUMBERS") //Numbers
            .integer("PWRULES_SPECIAL_CHARS") //Special chars
            .integer("PWRULES_MIN_LENGTH") //Minimum length
            .integer("PWRULES_BARCODE_LOGIN") //Can a barcode be set
            .integer("PWRULES_VALIDITY") //Validity in days
            .string("AUTOSYNC"); // Automatische Synchronisierung aktiviert oder nicht

    /**
     * Checked by the blocks for oldVersion below 27, 63, 66, 84, 99, 108 and 110. An upgrade from
     * 100 meets it first in the below-108 block and skips the later mention. Listed in ALL_TABLES,
     * so deleteAllTables empties it and restoreFromBackup refills it from FXUSER_TEMP.
     */
    private static final SQLiteTableCreator FXUSER = new SQLiteTableCreator("FXUSER")
            .integerPK("_id")
            .text("KUERZEL")
            .text("NAME")
            .text("SCHNELL")
            .text("PW")
            .integer("ENCRYPTION")
            .string("ORGANISAT") //Organisation der Berechtigung im Mandanten Fall
            .text("AUSGABE_SO_UUID")
            .integer("PV_LFD_NR")
            .text("LASTPWCHANGE") // Letzte Änderung des Passwortes, wenn es zufällig generiert wurde
            .integer("ISA");  // Has Admin role

    /**
     * Checked by the blocks for oldVersion below 15, 18, 26, 33, 34, 49, 59, 64, 70 and 84. For an
     * upgrade from 60, the below-64 block adds any of these PERM_ and MANGEL_ columns still
     * missing, and the below-70 and below-84 calls return early.
     */
    private static final SQLiteTableCreator MODUL_RIGHTS = new SQLiteTableCreator("MODUL_RIGHTS")
            .integerPK("_id")
            .integer("PKUSER")
            .integer("MODUL")
            .integer("PERM_MODUL")
            .integer("PERM_READ")
            .integer("PERM_CREATE")
            .integer("PERM_CHANGE")
            .integer("PERM_Sammel")
            .integer("PERM_SOTausch")
            .integer("PERM_TEST")
            .integer("PERM_SOCHANGE")
            .integer("PERM_STOMENU")
            .integer("MANGEL_READ")
            .integer("MANGEL_CREATE")
            .integer("MANGEL_CHANGE")
            .integer("PERM_AUSGABE")
            .integer("PERM_RUCKGABE")
            .integer("PERM_AUSMUSTERN")
            .integer("PERM_INVENTUR")
            .integer("PERM_FLASCHENFULLUNG")
            .integer("PERM_ADMIN")
            .integer("PERM_STO_ANLEGEN")
            .integer("PERM_ET_READ")
            .integer("PERM_ET_CREATE")
            .integer("PERM_ET_CHANGE")
            .integer("PERM_TRAGEZEITEN");

    /**
     * Only the block for oldVersion below 9 names this table. A column added here therefore
     * reaches a database at version 9 or later only once a newer block calls
     * addColumnsOrCreateTable for it.
     */
    private static final SQLiteTableCreator PR_MODUL = new SQLiteTableCreator("PR_MODUL")
            .integerPK("_id")
            .text("BEZEICH")
            .string("INT_NR")
            .integer("SORTID");


    /**
     * Like PR_MODUL, it is checked only by the block for oldVersion below 9. Listed in ALL_TABLES,
     * so it is part of every backup and restore.
     */
    private static final SQLiteTableCreator PR_ART = new SQLiteTableCreator("PR_ART")
            .integerPK("_id")
            .text("BEZEICH")
            .integer("MODUL")
            .string("INT_NR")
            .integer("SORTID");

    /**
     * Checked only by the block for oldVersion below 9. A new column here needs a new upgrade
     * block to reach installed databases.
     */
    private static final SQLiteTableCreator PR_TYP = new SQLiteTableCreator("PR_TYP")
            .integerPK("_id")
            .text("BEZEICH")
            .integer("ART")
            .string("INT_NR")
            .integer("SORTID");


    /**
     * Checked by the blocks for oldVersion below 12, 23, 29, 51, 71, 76, 83 and 105. From version
     * 80, the below-83 block compares the stored table with this whole list and queues one ALTER
     * TABLE ADD COLUMN per missing name. SQLite appends each such column at the end of the stored
     * table.
     */
    private static final SQLiteTableCreator PR_STAMM = new SQLiteTableCreator("PR_STAMM")
            .integerPK("_id")
            .text("BARCODE")
            .text("RFID")
            .text("GERAETENR")
            .integer("MODUL")
            .integer("ART") //fk
            .integer("TYP") //fk
            .text("BESITZER")
            .text("BESITZERNR")
            .text("KOSTSTELLE")
            .text("BESITZERKA")
            .text("EIGENTUE")
            .text("EIGENTUENR")
            .text("HERSTELL")
            .text("HERSTELLNR")
            .integer("PV_LFD_NR") //N wenn 0
            .text("PV_FWK")
            .text("FABRIMARK")
            .text("AMTPRUEFNR")
            .text("LIEFERAN")
            .text("LIEFERANNR")
            .text("HERSTELLD")
            .text("LIEFERD")
            .integer("ANSCHKOST")
            .integer("LAUFD_KOST")
            .text("ABGENOMMEN")
            .text("INDIENST")
            .text("GARANTIE")
            .text("AUSGEMUST")
            .text("AUSGEGRUND")
            .integer("Q_GER_ID")
            .text("Q_REV_ID")
            .text("Q_GER_TYP")
            .integer("LAST_ABNR")   // Letzte  FK
            .text("LAST_ABD")       // Letzte  Arbeitsdatum
            .integer("FUNKTION")
            .integer("AKTSTAND")
            .integer("STANDORTNR") //fk
            .text("STANDORTB")
            .integer("STANDORT2")
            .text("STANDORT2B")
            .integer("STANDORT3")
            .text("STANDORT3B")
            .integer("STANDORT4")
            .text("STANDORT4B")
            .integer("STANDORT5")
            .text("STANDORT5B")
            .integer("STANDORT6")
            .text("STANDORT6B")
            .integer("STANDORT7")
            .text("STANDORT7B")
            .text("BEMERKUNG")
            .text("SONDEREI")
            .text("KATEINHEIT")
            .integer("AKT_KM")
            .integer("AKT_BETR_H")
            .text("STATISTIK1")
            .text("STATISTIK2")
            .text("SELEKTION1")
            .text("SELEKTION2")
            .text("SELEKTION3")
            .text("SELEKTION4")
            .text("SELEKTION5")
            .text("SELEKTION6")
            .text("ERREICH_B")
            .integer("ERREICH_NR")
            .text("INVENTARNR") // alt INTERNENR
            .integer("ANZAHL")
            .text("SERIENNR")
            .text("CE_NR")
            .text("ZUGRIFF")
            .text("MODI_D")
            .text("MODI_Z")
            .text("BEARBEITER")
            .text("ARCHIV")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("LAUFL_D")
            .text("ANLAGENSTRUKTUR")
            .text("FABRIKNR")
            .integer("VERW_ZMS")
            .integer("WIEDERBESCHAFFUNGSWERT")
            .text("KONTO")
            .text("ABSCHREIBUNGSD")
            .text("TA_ART")
            .text("TA_TYP")
            .integer("PV_FWK_NR")
            .text("GSCHLUSSEL")
            .integer("TA_MODUL")
            .integer("TA_LFD_NR")
            .integer("MATERHSTUFE")
            .text("FKT_STATUS") //only if mandant
            .integer("FK_PR_TYP_EIGENSCH")
            .integer("FK_KKLAGER")
            .integer("WIEDERVORLAGE")
            .text("K_REFERENZ")
            .text("DSYNC_STATUS")    //oldDS
            .text("BILD")
            .text("AUSGABE_AN")
            .text("KENNZEICHEN")
            .integer("MANGEL")
            .text("FABRIKMARK")
            .text("STANDORT_UUID")
            .text("EIGENSCHAFTEN");

    /**
     * Named only by the block for oldVersion below 57. There it is either created in full or given
     * the columns it lacks, such as the USE_CNT pair.
     */
    private static final SQLiteTableCreator PRSWART = new SQLiteTableCreator("PRSWART")
            .integerPK("_id")
            .integer("PR_WART") //NO fk
            .integer("STAMM") //fk
            .text("LETZTE")
            .text("NAECHSTE")
            .integer("LETZTE_KM")
            .integer("LETZTE_H")
            .integer("NAECHST_KM")
            .integer("NAECHST_H")
            .text("FWK")
            .text("DSYNC_STATUS")
            .text("BEZEICH") // zur Abrechnung bei Addon
            .integer("USE_CNT") // aktuelle Benutzungen für dieses Intervall seit letzter UAS
            .integer("USE_CNT_TOTAL"); // Benutzungen seit letzter UAS

    /**
     * Named only by the block for oldVersion below 44. Because the check uses the current list, an
     * upgrade from any older version also receives columns that were declared later, such as
     * AUFRUNDEN.
     */
    private static final SQLiteTableCreator PR_WART = new SQLiteTableCreator("PR_WART")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("MODUL")
            .integer("ART") //fk
            .integer("TYP") //fk
            .text("BEZEICH")
            .text("INTERVALL")
            .integer("KM_INT")
            .integer("BETR_H_INT")
            .text("BEMERKUNG")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .integer("FORTSCHREIBEN")
            .integer("EINHEIT") //fk
            .integer("PRIORITY")
            .text("PRUFANLASS")
            .text("DSYNC_STATUS")
            .integer("AUFRUNDEN"); // Intervall aufrunden bei zukünftigen Intervallen?

    /**
     * Named only by the block for oldVersion below 68. An install older than that gets the table
     * created, or extended, from this definition in that block.
     */
    private static final SQLiteTableCreator MANGEL = new SQLiteTableCreator("MANGEL")
            .integerPK("_id")
            .text("MODI_D")
            .text("ERLEDIGT_AM")
            .text("MANGEL_STATUS")
            .text("BEMERKUNG")
            .text("MANGEL")
            .text("FKT_STATUS")  //Nomangeln sonst notOK
            .text("DATUM")
            .text("ERFASS_ORGANISATION")
            .text("TODO_ORGANISATION")
            .string("TODO_USER")
            .integer("TODO_PKUSER")
            .integer("AKT_BETR_H")
            .integer("AKT_KM")
            .integer("AUFTRAGLFD_NR")
            .integer("UNFALLLFD_NR")
            .text("ZUGRIFF")
            .integer("PRIO")
            .integer("FUNKTION")
            .integer("STAMM")
            .integer("LFD_NR")
            .text("URSACHENCODE")
            .text("SCHADENSCODE")
            .text("MODI_Z")
            .text("DSYNC_STATUS")   //oldDS
            .text("GESPERRT")
            .text("FWK")
            .text("BEARBEITER")
            .text("UHRZEIT")
            .text("FESTGEVON")
            .text("MANGEL_NR")
            .text("ERLEDIGEN_BIS");


    /**
     * Checked by the blocks for oldVersion below 9, 11, 78 and 83. From version 10, the first
     * check happens in the below-11 block. From 8, it happens in the below-9 block, and every
     * later mention in that run is skipped.
     */
    private static final SQLiteTableCreator BM_STO1 = new SQLiteTableCreator("BM_STO1")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("MODUL")
            .integer("ART") //fk
            .integer("TYP") //fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS")
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            ;

    /**
     * Same upgrade entries as BM_STO1 (below 9, 11, 78, 83). It carries PARENT_UUID, which BM_STO1
     * lacks.
     */
    private static final SQLiteTableCreator BM_STO2 = new SQLiteTableCreator("BM_STO2")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO1") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS")
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
            ;

    /**
     * Checked in the same blocks as BM_STO1 and BM_STO2. Each BM_STO table is a separate table, so
     * each needs its own call in any new block.
     */
    private static final SQLiteTableCreator BM_STO3 = new SQLiteTableCreator("BM_STO3")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO2") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS")
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
    ;

    /**
     * First named in the block for oldVersion below 23, and again below 78 and 83. BM_STO5 to
     * BM_STO7 follow the same pattern.
     */
    private static final SQLiteTableCreator BM_STO4 = new SQLiteTableCreator("BM_STO4")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO3") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS")                                                               //only if mandant
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
    ;

    /**
     * Upgrade entries below 23, 78 and 83, the same as BM_STO4.
     */
    private static final SQLiteTableCreator BM_STO5 = new SQLiteTableCreator("BM_STO5")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO4") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS")                                                               //only if mandant
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
    ;

    /**
     * Upgrade entries below 23, 78 and 83. It appears in ALL_TABLES, so it is emptied and restored
     * together with the other BM_STO tables.
     */
    private static final SQLiteTableCreator BM_STO6 = new SQLiteTableCreator("BM_STO6")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO5") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS") //only if mandant
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
    ;

    /**
     * Last of the seven BM_STO tables, checked below 23, 78 and 83.
     */
    private static final SQLiteTableCreator BM_STO7 = new SQLiteTableCreator("BM_STO7")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("STANDO6") // fk
            .text("BEZEICH")
            .integer("SORTID")
            .integer("FWK_LFD_NR")
            .text("FWK")
            .text("ID_BARCODE")
            .text("DSYNC_STATUS") //only if mandant
            .integer("PR_STAMM")
            .integer("IS_A")
            .integer("BILDNR") // Bild Nummer für diese STO: ignored here!
            .text("UUID")
            .text("PARENT_UUID") // ParentUUID
    ;

    /**
     * Checked by the blocks for oldVersion below 14, 15, 23, 66 and 98. From 13, the below-14
     * block adds every missing column, including those declared later, such as STANDORT_NEW_UUID.
     */
    private static final SQLiteTableCreator PR_PRUF = new SQLiteTableCreator("PR_PRUF")
            .integerPK("_id")
            .integer("PRLFD_NR")
            .string("DATUM")
            .string("UHRZEIT")
            .string("PRUEFER")
            .string("PRUFGRUND") //String
            .integer("PRUFGRUND_ID") //FK
            .integer("FUNKTION") //fk
            .integer("SICHTPR")
            .integer("BELASTPR")
            .integer("FUNKTPR")
            .integer("AKT_KM")
            .integer("AKT_BETR_H")
            .text("BEMERKUNG")
            .integer("STANDORTNR")
            .text("STANDORTB")
            .integer("STANDORT2")
            .text("STANDORT2B")
            .integer("STANDORT3")
            .text("STANDORT3B")
            .integer("STANDORT4")
            .text("STANDORT4B")
            .integer("STANDORT5")
            .text("STANDORT5B")
            .integer("STANDORT6")
            .text("STANDORT6B")
            .integer("STANDORT7")
            .text("STANDORT7B")
            .string("PR_ORGANIS")
            .string("LAUFL_D")
            .text("STANDORT_UUID")
            .text("STANDORT_NEW_UUID")
            ;


    /**
     * Checked by the blocks for oldVersion below 65 and 80.
     */
    private static final SQLiteTableCreator PR_PGND = new SQLiteTableCreator("PR_PGND")
            .integerPK("_id")
            .integer("SPRACHID")
            .integer("MODUL")
            .integer("ART")//FK
            .integer("TYP") //FK
            .string("BEZEICH")
            .string("ABLAUF_TEXT")
            .integer("ABLAUF_NUMMER")
            .string("KOSTSTELLE") //RAUS NOCH BEI TESTEN
            .string("PAUSCHAL_BETRAG") //RAUS NOCH BEI TESTEN
            .string("ZUGRIFF")
            .integer("SORTID")
            .integer("FWK_LFD_NR") //RAUS
            .integer("FWK") //RAUS
            .string("DOC_FILE")
            .string("ARBEITSBEREICH") //RAUS
            .string("DSYNC_STATUS")
            .integer("PRUFSIGN") //Is Pruefsign required on Auftraege?
            .text("BEMERKUNG")
            ;

    /**
     * Named only by the block for oldVersion below 50.
     */
    private static final SQLiteTableCreator PRVWERTE = new SQLiteTableCreator("PRVWERTE")
            .integerPK("_id")
            .integer("PR_PGND")                                                       //fk
            .integer("BM_REF")                                                        //fk
            .integer("SORTID")
            .string("WERT")
            .string("URTEIL")
            .string("MINWERT")
            .string("MAXWERT")
            .string("PARAM")
            .string("FWK")
            .integer("GESPERRT")
            .string("DSYNC_STATUS");

    /**
     * Created from DATABASE_CREATE in onCreate. A column added here reaches existing databases
     * only if an upgrade block names this table.
     */
    private static final SQLiteTableCreator PRVWART = new SQLiteTableCreator("PRVWART")
            .integerPK("_id")
            .integer("PR_PGND") //fk
            .integer("WARTUNG") //fk
            .integer("SORTID")
            .integer("INTERVALL")
            .integer("KM_INT")
            .integer("BETR_H_INT")
            .integer("EINHEIT")    //fk
            .string("USE_CNT_RESET");   //resetcnt

    /**
     * The block for oldVersion below 22 first adds missing columns and then rebuilds the table
     * with changeColumnTypesForTable. The rebuild copies rows by position, so it relies on the add
     * step having appended every column first. The table is checked again below 48.
     */
    private static final SQLiteTableCreator BM_WERTE = new SQLiteTableCreator("BM_WERTE")
            .integerPK("_id")
            .integer("MODUL")
            .integer("ART")
            .integer("TYP")
            .text("BEZEICH")
            .text("EINHEIT")
            .text("SCHLUESSEL")
            .integer("SORTID")
            .integer("VERGLEICH")
            .integer("KALKULIERT")
            .integer("BM_WERTE1")                                           //fk
            .integer("WERT1_LP")
            .integer("BM_WERTE2")                                           //fk
            .integer("WERT2_LP")
            .integer("OPERATION")
            //null or 0 = unsigned char
            //1 1 Byte signed  (-127 to 127 or -128 to 128)
            //2 2 Byte signed  (-32768 to 32767 or -32767 to 32768)
            //3 4 Byte signed  (INT)
            //4 8 Byte signed  (LONG)
            .integer("WERT_TYP"); //real == Double

    /**
     * Named only by the block for oldVersion below 13.
     */
    private static final SQLiteTableCreator PR_WERTE = new SQLiteTableCreator("PR_WERTE")
            .integerPK("_id")
            .integer("PRUFLFD_NR")//fk
            .integer("POS") //Soll nicht genutz werden, ist aber Fillerfeld für Basis Modus
            .string("KURZEL")
            .string("WERT")
            .string("URTEIL")
            .string("MINWERT")
            .string("MAXWERT")
            .string("PARAM")
            .string("EINHEIT")
            .string("BEZEICH")
            .integer("BM_WERTE");

    /**
     * Created in onCreate from DATABASE_CREATE. Existing databases receive changes to this list
     * only through an upgrade block that names it.
     */
    private static final SQLiteTableCreator PRPWART = new SQLiteTableCreator("PRPWART")
            .integerPK("_id")
            .integer("PR_PRUF")   //fk
            .integer("PR_WART")   //NO fk
            .string("BEZEICH")    // zusätzlich für eigenes Intervall
            .string("INTERVALL")
            .integer("KM_INT")
            .integer("BETR_H_INT")
            .string("L_SD")
            .string("N_SD")
            .integer("L_KM_SD")
            .integer("L_H_SD")
            .integer("N_KM_SD")
            .integer("N_H_SD")
            .string("LETZTE")
            .string("NAECHSTE")
            .integer("LETZTE_KM")
            .integer("LETZTE_H")
            .integer("NAECHST_KM")
            .integer("NAECHST_H")
            .integer("EINHEIT") //fk
            .integer("PR_STAMM_MASTER")
            .integer("USE_CNT") // aktuelle Benutzungen für dieses Intervall
            .integer("USE_CNT_TOTAL"); // Benutzungen seit letzter UAS

    /**
     * Created in onCreate. Any column change here needs an upgrade block that names it before
     * installed databases see it.
     */
    private static final SQLiteTableCreator BM_ALL = new SQLiteTableCreator("BM_ALL")
            .integerPK("_id")
            .integer("MODUL")
            .integer("ART")
            .integer("TYP")
            .string("MENUENAME")
            .string("MENUEPUNKT")
            .string("KUERZEL")
            .integer("SORTID");

    /**
     * Checked by the blocks for oldVersion below 21, 52 and 84.
     */
    private static final SQLiteTableCreator MENUDB = new SQLiteTableCreator("MENUDB")
            .integerPK("_id")
            .string("MENUNAME")
            .string("MENUPUNKT")
            .string("ZUGRIFF")
            .integer("SORTID")
            .integer("INTERVALL")
            .integer("INTERVALL2")
            .integer("INTERVALLTYP")
            .integer("INTERVALLALTER")
            .integer("TRAGEZEITEN");

    /**
     * Declares _id with integer() rather than integerPK or integerAutoPK. Checked by the blocks
     * for oldVersion below 9 and 93.
     */
    private static final SQLiteTableCreator DOKUMENTE = new SQLiteTableCreator("DOKUMENTE")
            .integer("_id")
            .string("PARENTTABLE")
            .integer("PARENTLFD_NR")
            .integer("SUB_LFD_NR")
            .string("FILENAME")
            .string("KURZBEZEICH")
            .blob("DOCUMENT")
            .string("DOKUMENT_ART")
            .string("ERFASSER")
            .string("ERFASS_D")
            .string("ERFASS_Z")
            .string("MODI_D")
            .string("MODI_Z")
            .string("BEARBEITER");

    /**
     * Checked only in the block for oldVersion below 15. Not in ALL_TABLES, so deleteAllTables and
     * restoreFromBackup leave it as it is.
     */
    private static final SQLiteTableCreator LOGGED_USER = new SQLiteTableCreator("LOGGED_USER")
            .integerPK("_id")
            .string("USERNAME");

    /**
     * Checked by the blocks for oldVersion below 16, 40, 46, 75 and 94. From 41, the below-46
     * block adds all missing columns in one pass, and the calls below 75 and 94 are skipped.
     */
    private static final SQLiteTableCreator BM_TEILE = new SQLiteTableCreator("BM_TEILE")
            .integerPK("_id")
            .integer("MODUL")
            .integer("ART")
            .integer("TYP")
            .text("BEZEICH")
            .text("EINHEIT")
            .real("E_PREIS")
            .real("EK_PREIS")
            .integer("SORTID")
            .text("SCHLUESSEL")
            .integer("CHARGEN") // 1 = ja, 0 = nein (nicht chargenverwaltet)
            .text("BARCODE")
            .text("RFID")
            .real("MWST"); // "MwSt.""

    /**
     * Named only by the block for oldVersion below 16.
     */
    private static final SQLiteTableCreator BM_DIENS = new SQLiteTableCreator("BM_DIENS")
            .integerPK("_id")
            .integer("MODUL")
            .integer("ART")
            .integer("TYP")
            .text("BEZEICH")
            .text("EINHEIT")
            .real("E_PREIS")
            .real("EK_PREIS")
            .integer("SORTID")
            .text("SCHLUESSEL");

    /**
     * Named only by the block for oldVersion below 16, together with PRVDIENS. Both share the same
     * column list.
     */
    private static final SQLiteTableCreator PRVTEILE = new SQLiteTableCreator("PRVTEILE")
            .integerPK("_id")
            .integer("PR_PGND") // Pruefgrund
            .integer("BM_REF") // Stammdaten
            .integer("SORTID")
            .real("WERT")
            .integer("ABZURECHNEN");

    /**
     * Same columns as PRVTEILE; created or extended only in the block for oldVersion below 16.
     */
    private static final SQLiteTableCreator PRVDIENS = new SQLiteTableCreator("PRVDIENS")
            .integerPK("_id")
            .integer("PR_PGND") // Pruefgrund
            .integer("BM_REF") // Stammdaten
            .integer("SORTID")
            .real("WERT")
            .integer("ABZURECHNEN");

    /**
     * Uses integerAutoPK for _id, as does PR_DIENS. Named only by the block for oldVersion below
     * 16.
     */
    private static final SQLiteTableCreator PR_TEILE = new SQLiteTableCreator("PR_TEILE")
            .integerAutoPK("_id")
            .integer("PRUFLFD_NR") //fk
            .integer("POS")
            .real("MENGE")
            .text("BEZEICH")
            .text("EINHEIT")
            .real("E_PREIS")
            .real("EK_PREIS")
            .real("G_PREIS")
            .integer("BM_TEILE")//fk
            .text("SCHLUESSEL");

    /**
     * Column list parallel to PR_TEILE, with BM_DIENST in place of BM_TEILE. Checked only below
     * 16.
     */
    private static final SQLiteTableCreator PR_DIENS = new SQLiteTableCreator("PR_DIENS")
            .integerAutoPK("_id")
            .integer("PRUFLFD_NR") //fk
            .integer("POS")
            .real("MENGE")
            .text("BEZEICH")
            .text("EINHEIT")
            .real("E_PREIS")
            .real("EK_PREIS")
            .real("G_PREIS")
            .integer("BM_DIENST")//fk
            .text("SCHLUESSEL");

    /**
     * Declares no _id column. Named only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator ZUSATZ_TABLE = new SQLiteTableCreator("ZUSATZ_TABLE")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP")
            . string("TABLENAME");

    /**
     * Declares no _id column. Created or extended in the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator ZUSATZ_FIELD = new SQLiteTableCreator("ZUSATZ_FIELD")
            . string("TABLENAME")
            . string("FIELDNAME")
            . string("CAPTION")
            . integer("LENGTH")
            . integer("PRECISION")
            . string("MENUNAME")
            . string("TYPE");

    /**
     * Checked only by the block for oldVersion below 17. This is true of most of the PRS_ tables
     * that follow.
     */
    private static final SQLiteTableCreator PRS_MAT = new SQLiteTableCreator("PRS_MAT")
            .integer("PR_STAMM") //fk
            . string("SCHLUESSEL")
            . real("MAT_MENGE")
            . real("MELD_MENGE")
            . real("MIND_MENGE")
            . string("MASS_EINH")
            . real("VPE_M")
            . string("GROESSE")
            . real("STUCKPREIS")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked by the blocks for oldVersion below 17 and 97. From 20, the below-97 block adds any
     * missing columns, such as NENNDREHZAHL through MAX_SCHLIESSDRUCK.
     */
    private static final SQLiteTableCreator PRS_PW = new SQLiteTableCreator("PRS_PW")
            . integer("PR_STAMM")
            . string("ANTR_MOTOR")
            . string("ENTLUFTUNG")
            . string("FWK")
            . string("DSYNC_STATUS")
            . integer("NENNDREHZAHL")
            . real("UEBERSETZUNG1")
            . real("UEBERSETZUNG2")
            . real("FOERDERDRUCK")
            . real("ANSAUGHOEHE")
            . integer("VOLUMENSTROM")
            . integer("ARBEITSTAKTE")
            . real("DYN_PRUEFDRUCK")
            . real("MIN_SCHLIESSDRUCK")
            . real("MAX_SCHLIESSDRUCK");

    /**
     * Has the same column list as PRS_EM but is a separate table. It is checked only below 17.
     */
    private static final SQLiteTableCreator PRS_GGUS = new SQLiteTableCreator("PRS_GGUS")
            . integer("PR_STAMM")
            . real("LEISTUNG")
            . real("LSTG_OUT")
            . string("LSTG_EINH")
            . real("LAENGE")
            . real("BREITE")
            . real("HOEHE")
            . real("DURCHMESS")
            . real("VOLUMEN")
            . string("GROESSE")
            . real("GEWICHT")
            . string("MATERIAL")
            . string("BESONDER")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_ZWS = new SQLiteTableCreator("PRS_ZWS")
            . integer("PR_STAMM")
            . real("LEISTUNG")
            . real("LAENGE")
            . real("BREITE")
            . real("HOEHE")
            . real("GEWICHT")
            . string("BEREIFUNG")
            . string("MOTORTYP")
            . string("BESONDER1")
            . string("BESONDER2")
            . string("BESONDER3")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_AS_P = new SQLiteTableCreator("PRS_AS_P")
            . integer("PR_STAMM")
            . string("WARNNR")
            . string("D_MINDERER")
            . string("LA")
            . string("D_MESSER")
            . string("FLASCHE1")
            . string("FLASCHE2")
            . string("MASKE")
            . string("HUD")
            . string("TRAGEPL")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_AS_F = new SQLiteTableCreator("PRS_AS_F")
            . integer("PR_STAMM")
            . real("URLEERGEWI")
            . real("INHALT")
            . real("LASTLERGEW")
            . string("LASTL_DAT")
            . real("FUELLDRUCK")
            . string("FUELLGAS")
            . real("PRUEFDRUCK")
            . real("M_FUELLDRUCK")
            . real("FUELLRATE")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_AS_K = new SQLiteTableCreator("PRS_AS_K")
            . integer("PR_STAMM")
            . real("WARNNR")
            . string("D_MINDERER")
            . string("D_MESSER")
            . string("SENSOR")
            . string("ABSORBER")
            . string("FLASCHE1")
            . integer("HERST_GEW")
            . integer("INBETR_GEW")
            . string("MASKE")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_AS_T = new SQLiteTableCreator("PRS_AS_T")
            . integer("PR_STAMM")
            . string("WARNNR")
            . string("D_MINDERER")
            . string("LA")
            . string("D_MESSER")
            . string("FLASCHE1")
            . string("FLASCHE2")
            . string("MASKE")
            . string("TRAGEPL")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked below 17 and 97. Its last six columns repeat the full column list of PRS_WA after
     * PR_STAMM, and both tables are checked in the below-97 block.
     */
    private static final SQLiteTableCreator PRS_SW = new SQLiteTableCreator("PRS_SW")
            . integer("PR_STAMM")
            . real("GRUNDLANGE")
            . string("BESTGEG")
            . string("QUALITAT")
            . real("BEWERTUNG")
            . real("AKT_LANGE")
            . string("FWK")
            . string("DSYNC_STATUS")
            . real("PRUEFDRUCK")
            . integer("PRUEFZEIT")
            . real("SCHLAUCHDICKE")
            . string("WICKELART")
            . real("PRUEFUNTERDRUCK")   // undertest
            . integer("PRUEFZEIT_UNTERDRUCK");   // undertest

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_FL = new SQLiteTableCreator("PRS_FL")
            . integer("PR_STAMM")
            . string("LOESCHMITT")
            . string("BRANDKLAS")
            . string("FROSTBEST")
            . real("GEWLEER")
            . real("GEWVOLL")
            . real("D_PATTARA")
            . real("D_PATNETTO")
            . real("D_PATBUTTO")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Checked by the blocks for oldVersion below 17 and 96. The second check adds late columns
     * such as LATITUDE, LONGITUDE and WASSERQUELLE.
     */
    private static final SQLiteTableCreator PRS_HY = new SQLiteTableCreator("PRS_HY")
            . integer("PR_STAMM")
            . string("DINNR")
            . string("HINWLI")
            . string("HINWSR")
            . string("HINWRE")
            . string("WASSERWERK")
            . string("ZONEBEZIRK")
            . real("NENNWEITE")
            . real("ABGANGA")
            . real("ABGANGB")
            . real("ABGANGC")
            . real("KLAUE")
            . string("SCHLIESSER")
            . real("VERSORGUNG")
            . real("RUHEDR")
            . real("BETRIEBDR")
            . real("WASSERLIEF")
            . real("WASSERMENG")
            . string("ANFAHRT")
            . string("FWK")
            . string("DSYNC_STATUS")
            . real("LATITUDE").real("LONGITUDE")
            . integer("LEITUNGSDURCHM") .string("ORT").string("STRASSE") .string("BESCHREIBUNG")
            .string("WASSERQUELLE")
            .string("POS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_LWS = new SQLiteTableCreator("PRS_LWS")
            . integer("PR_STAMM")
            . string("HINWEIS")
            . string("WASSERWERK")
            . string("ZONEBEZIRK")
            . real("NENNWEITE")
            . real("VERSORGUNG")
            . real("RUHEDR")
            . real("BETRIEBDR")
            . real("WASSERLIEF")
            . real("WASSERMENG")
            . real("WASSERTIEF")
            . real("SAUGHOEHE")
            . string("ANFAHRT")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Widest definition in this class. It is checked below 17 and 60 and rebuilt below 72 by
     * changeColumnTypesForTable, whose INSERT ... SELECT * copies by position. For an upgrade from
     * 60 through 71, no add-column pass precedes the rebuild in that run. The stored table then
     * needs exactly these columns in this order for the copy to line up.
     */
    private static final SQLiteTableCreator PRS_FP = new SQLiteTableCreator("PRS_FP")
            .integer("PR_STAMM")
            .string("FMS_CODE")
            .string("BESATZUNG")
            .string("TAT_BESATZ")
            .string("BESONDHT1")
            .string("BESONDHT2")
            .string("VERL_KLASS")
            .string("TANKKARTE")
            .string("ERS_FMS")
            .string("ERS_TYP")
            .string("ERS_IDENT")
            .real("ERS_LFD_NR")
            .string("ERS_BESITZ")
            .string("BAT1_HERST")
            .string("BAT1_TYP")
            .real("BAT1_DATUM")
            .string("BAT1_ORT")
            .string("BAT1_MASS")
            .string("BAT2_HERST")
            .string("BAT2_TYP")
            .real("BAT2_DATUM")
            .string("BAT2_ORT")
            .string("BAT2_MASS")
            .string("BAT3_HERST")
            .string("BAT3_TYP")
            .real("BAT3_DATUM")
            .string("BAT3_ORT")
            .string("BAT3_MASS")
            .string("BAT4_HERST")
            .string("BAT4_TYP")
            .real("BAT4_DATUM")
            .string("BAT4_ORT")
            .string("BAT4_MASS")
            .string("BAT5_HERST")
            .string("BAT5_TYP")
            .real("BAT5_DATUM")
            .string("BAT5_ORT")
            .string("BAT5_MASS")
            .string("BAT6_HERST")
            .string("BAT6_TYP")
            .real("BAT6_DATUM")
            .string("BAT6_ORT")
            .string("BAT6_MASS")
            .string("TREIBS_ART")
            .real("KS_FV_KS")
            .real("KS_FV_OL")
            .real("V_100_STR")
            .real("V_100_GEL")
            .real("OELV_STR")
            .real("OELV_GEL")
            .real("FB_KF_STR")
            .real("FB_KF_GEL")
            .real("V_PUMP")
            .real("V_PUMPOEL")
            .real("LEERGEW")
            .real("ZUL_GEW")
            .real("TAT_GEW")
            .real("LANGE")
            .real("BREITE")
            .real("HOHE")
            .real("ACHS_V")
            .real("ACHS_M")
            .real("ACHS_H")
            .real("WADTIEFE")
            .real("GESCHWIND")
            .real("DREHL_H")
            .real("DREHL_A")
            .string("AUFB_HERST")
            .string("AUFBAUART")
            .string("AUFBAU_NR")
            .real("AUFB_DAT")
            .real("AUFBAUKOST")
            .real("KRAN")
            .string("KRANTYP")
            .real("WINDE")
            .string("WINDETYP")
            .real("PUMPE")
            .string("PUMPETYP")
            .real("GENERAT")
            .string("GENERATTYP")
            .real("LADE_V")
            .real("LADE_M")
            .real("LADE_L")
            .real("LADE_L_M")
            .real("LADE_B")
            .real("LADE_B_M")
            .real("LADE_H")
            .real("LADE_H_M")
            .real("TRAGEN")
            .real("SITZPLATZ")
            .real("SITZPL_NOT")
            .real("STEHPLATZ")
            .real("LIEGEPLATZ")
            .real("ROLLSTUHL")
            .real("TRAGEST")
            .real("HEBEBUHNE")
            .real("RAMPE")
            .real("WASSERT")
            .string("WASSERTB")
            .real("SCHAUMT")
            .string("SCHAUMTB")
            .real("PULVERT")
            .string("PULVERTB")
            .string("GEST_HERST")
            .string("GEST_TYP")
            .real("GEST_DAT")
            .real("GEST_KOST")
            .real("AUFLIEGEL")
            .string("MOT_HERST")
            .string("MOT_TYP")
            .string("MOT_NR")
            .string("MOT_KUHL")
            .real("MOT_HUBRAU")
            .string("MOT_A_ART")
            .string("MOT_LEIST")
            .string("BRIEF_NR")
            .text("SCHL_NR_2")
            .text("SCHL_NR_3")
            .string("IDEN_NR")
            .string("FS_TYP")
            .string("FS_NR")
            .string("NR_KEY")
            .string("B_BREMSE")
            .real("B_EINL")
            .real("B_ZWILL")
            .string("SONDERSIGN")
            .string("WARNLEUCHT")
            .string("FARBGEB")
            .real("AHK")
            .string("AHK_TYP")
            .string("AHK_ZEICH")
            .real("AHK_GEBR")
            .real("AHK_UNGEBR")
            .string("FAHRWERK")
            .real("ANZ_RADER")
            .real("ZAHL_ACHS")
            .real("ANGTR_ACHS")
            .real("RADSTAND")
            .string("GER_STAND")
            .string("GER_FAHR")
            .string("R_V")
            .string("R_V_TYP")
            .string("R_V_HERST")
            .string("R_V_GROSSE")
            .real("R_DR_V")
            .string("R_V_ZUGEL")
            .real("R_VL_MONT")
            .real("R_VL_KM")
            .real("R_VR_MONT")
            .real("R_VR_KM")
            .string("R_H")
            .string("R_H_TYP")
            .string("R_H_HERST")
            .string("R_H_GROSSE")
            .real("R_DR_H")
            .string("R_H_ZUGEL")
            .real("R_HL_MONT")
            .real("R_HL_KM")
            .real("R_HR_MONT")
            .real("R_HR_KM")
            .real("DESINFIZI")
            .real("DES_DATUM")
            .string("TACHOGR_NR")
            .text("BEMERK")
            .string("FWK")
            .string("GEST_NR")
            .integer("UDS")
            .string("MOTOROEL")
            .string("FUNKNAME")
            .string("R_M")
            .string("R_M_TYP")
            .string("R_M_HERST")
            .string("R_M_GROSSE")
            .real("R_DR_M")
            .string("R_M_ZUGEL")
            .real("R_ML_MONT")
            .integer("R_ML_KM")
            .real("R_MLI_MONT")
            .integer("R_MLI_KM")
            .real("R_MRI_MONT")
            .integer("R_MRI_KM")
            .real("R_MR_MONT")
            .integer("R_MR_KM")
            .real("R_VLI_MONT")
            .integer("R_VLI_KM")
            .real("R_VRI_MONT")
            .integer("R_VRI_KM")
            .real("R_HLI_MONT")
            .integer("R_HLI_KM")
            .real("R_HRI_MONT")
            .integer("R_HRI_KM")
            .string("DSYNC_STATUS")
            .string("R_VL_DOT")
            .string("R_VLI_DOT")
            .string("R_VRI_DOT")
            .string("R_VR_DOT")
            .string("R_ML_DOT")
            .string("R_MLI_DOT")
            .string("R_MRI_DOT")
            .string("R_MR_DOT")
            .string("R_HL_DOT")
            .string("R_HLI_DOT")
            .string("R_HRI_DOT")
            .string("R_HR_DOT")
            .string("R_N")
            .string("R_N_TYP")
            .string("R_N_HERST")
            .string("R_N_GROSSE")
            .real("R_DR_N")
            .string("R_N_ZUGEL")
            .real("R_NL_MONT")
            .integer("R_NL_KM")
            .string("R_NL_DOT")
            .real("R_NLI_MONT")
            .integer("R_NLI_KM")
            .string("R_NLI_DOT")
            .real("R_NRI_MONT")
            .integer("R_NRI_KM")
            .string("R_NRI_DOT")
            .real("R_NR_MONT")
            .integer("R_NR_KM")
            .string("R_NR_DOT")
            .string("R_R")
            .string("R_R_TYP")
            .string("R_R_HERST")
            .string("R_R_GROSSE")
            .real("R_DR_R")
            .string("R_R_ZUGEL")
            .real("R_R_DAT")
            .string("R_R_DOT")
            .string("RW_V")
            .string("RW_V_TYP")
            .string("RW_V_HERST")
            .string("RW_V_GROSSE")
            .real("RW_DR_V")
            .string("RW_V_ZUGEL")
            .real("RW_VL_MONT")
            .integer("RW_VL_KM")
            .string("RW_VL_DOT")
            .real("RW_VLI_MONT")
            .integer("RW_VLI_KM")
            .string("RW_VLI_DOT")
            .real("RW_VRI_MONT")
            .integer("RW_VRI_KM")
            .string("RW_VRI_DOT")
            .real("RW_VR_MONT")
            .integer("RW_VR_KM")
            .string("RW_VR_DOT")
            .string("RW_M")
            .string("RW_M_TYP")
            .string("RW_M_HERST")
            .string("RW_M_GROSSE")
            .real("RW_DR_M")
            .string("RW_M_ZUGEL")
            .real("RW_ML_MONT")
            .integer("RW_ML_KM")
            .string("RW_ML_DOT")
            .real("RW_MLI_MONT")
            .integer("RW_MLI_KM")
            .string("RW_MLI_DOT")
            .real("RW_MRI_MONT")
            .integer("RW_MRI_KM")
            .string("RW_MRI_DOT")
            .real("RW_MR_MONT")
            .integer("RW_MR_KM")
            .string("RW_MR_DOT")
            .string("RW_N")
            .string("RW_N_TYP")
            .string("RW_N_HERST")
            .string("RW_N_GROSSE")
            .real("RW_DR_N")
            .string("RW_N_ZUGEL")
            .real("RW_NL_MONT")
            .integer("RW_NL_KM")
            .string("RW_NL_DOT")
            .real("RW_NLI_MONT")
            .integer("RW_NLI_KM")
            .string("RW_NLI_DOT")
            .real("RW_NRI_MONT")
            .integer("RW_NRI_KM")
            .string("RW_NRI_DOT")
            .real("RW_NR_MONT")
            .integer("RW_NR_KM")
            .string("RW_NR_DOT")
            .string("RW_H")
            .string("RW_H_TYP")
            .string("RW_H_HERST")
            .string("RW_H_GROSSE")
            .real("RW_DR_H")
            .string("RW_H_ZUGEL")
            .real("RW_HL_MONT")
            .integer("RW_HL_KM")
            .string("RW_HL_DOT")
            .real("RW_HLI_MONT")
            .integer("RW_HLI_KM")
            .string("RW_HLI_DOT")
            .real("RW_HRI_MONT")
            .integer("RW_HRI_KM")
            .string("RW_HRI_DOT")
            .real("RW_HR_MONT")
            .integer("RW_HR_KM")
            .string("RW_HR_DOT")
            .string("RW_R")
            .string("RW_R_TYP")
            .string("RW_R_HERST")
            .string("RW_R_GROSSE")
            .real("RW_DR_R")
            .string("RW_R_ZUGEL")
            .real("RW_R_DAT")
            .string("RW_R_DOT")
            .real("EZ")
            .text("SCHL_NR_1")
            .string("ADDBLUE")
            .real("ADDBLUE_MENGE")
            .string("GETROL_SG")
            .real("GETROL_SG_MENGE")
            .string("GETROL_VG")
            .real("GETROL_VG_MENGE")
            .string("GETROL_VA")
            .real("GETROL_VA_MENGE")
            .string("VGWELLE")
            .real("VGWELLE_MENGE")
            .string("GETROL_1HA")
            .real("GETROL_1HA_MENGE")
            .string("GETROL_2HA")
            .real("GETROL_2HA_MENGE")
            .string("KUPLUNGSFS")
            .real("KUPLUNGSFS_MENGE")
            .string("KUEHLM")
            .real("KUEHLM_MENGE")
            .string("SCHEIBENR")
            .real("SCHEIBENR_MENGE")
            .string("BETRIEBW")
            .real("BETRIEBW_MENGE")
            .string("REINIGM")
            .real("REINIGM_MENGE")
            .string("KRAFSF1")
            .real("KRAFSF1_MENGE")
            .string("KRAFSF2")
            .real("KRAFSF2_MENGE")
            .string("KRAFSVF")
            .real("KRAFSVF_MENGE")
            .string("DICHTUNGVF")
            .real("DICHTUNGVF_MENGE")
            .string("MOTOROLF1")
            .real("MOTOROLF1_MENGE")
            .string("MOTOROLF2")
            .real("MOTOROLF2_MENGE")
            .string("DICHTUNGOAS")
            .real("DICHTUNGOAS_MENGE")
            .string("GETRIEBEF")
            .real("GETRIEBEF_MENGE")
            .string("LUFTF")
            .real("LUFTF_MENGE")
            .string("POLLENF")
            .real("POLLENF_MENGE")
            .string("LUFTTR")
            .real("LUFTTR_MENGE")
            .string("LENKUNGSF")
            .real("LENKUNGSF_MENGE")
            .string("KEILR")
            .real("KEILR_MENGE")
            .string("ZAHNRW")
            .real("ZAHNRW_MENGE")
            .string("WISCHERB")
            .real("WISCHERB_MENGE")
            .string("FETTKART")
            .real("FETTKART_MENGE")
            .string("ZUNDK")
            .real("ZUNDK_MENGE")
            .real("FROSTS_TEMP")
            .integer("FG_LFD_NR")
            .string("FG_ART_TXT")
            .string("FG_TYP_TXT")
            .string("FG_GERAETENR")
            .string("BREMSFL")
            .real("BREMSFL_MENGE")
            .integer("LICHTMAST")
            .string("LICHTMASTTYP")
            .string("LICHTMAST_HERST")
            .string("LICHTMAST_NORM")
            .string("LICHTMAST_SN")
            .integer("EINBAUSEILW")
            .string("EINBAUSEILWTYP")
            .string("EINBAUSEILW_HERST")
            .string("EINBAUSEILW_NORM")
            .string("EINBAUSEILW_SN")
            .integer("EINBAUSTRER")
            .string("EINBAUSTRERTYP")
            .string("EINBAUSTRER_HERST")
            .string("EINBAUSTRER_NORM")
            .string("EINBAUSTRER_SN")
            .integer("MANSCHAFTSR")
            .string("MANSCHAFTSRTYP")
            .string("MANSCHAFTSR_HERST")
            .string("MANSCHAFTSR_NORM")
            .string("MANSCHAFTSR_SN")
            .integer("MONITORDACH")
            .string("MONITORDACHTYP")
            .string("MONITORDACH_HERST")
            .string("MONITORDACH_NORM")
            .string("MONITORDACH_SN")
            .integer("MONITORFRONT")
            .string("MONITORFRONTTYP")
            .string("MONITORFRONT_HERST")
            .string("MONITORFRONT_NORM")
            .string("MONITORFRONT_SN")
            .integer("MONITORRETTK")
            .string("MONITORRETTKTYP")
            .string("MONITORRETTK_HERST")
            .string("MONITORRETTK_NORM")
            .string("MONITORRETTK_SN")
            .integer("FZGBLG")
            .string("FZGBLGTYP")
            .string("FZGBLG_HERST")
            .string("FZGBLG_NORM")
            .string("FZGBLG_SN")
            .integer("LADEBORDWAND")
            .string("LADEBORDWANDTYP")
            .string("LADEBORDWAND_HERST")
            .string("LADEBORDWAND_NORM")
            .string("LADEBORDWAND_SN")
            .string("KRAN_HERST")
            .string("KRAN_NORM")
            .string("KRAN_SN")
            .string("WINDE_HERST")
            .string("WINDE_NORM")
            .string("WINDE_SN")
            .string("PUMPE_HERST")
            .string("PUMPE_NORM")
            .string("PUMPE_SN")
            .string("GENERAT_HERST")
            .string("GENERAT_NORM")
            .string("GENERAT_SN")
            .integer("PERSONRETTKORB")
            .real("NUTZLAST")
            .integer("AHK_DRUCKLUFTGEBR")
            .string("AHK_BAUART")
            .real("SCHAUMT2")
            .string("SCHAUMT2B")
            .real("SCHAUMT3")
            .string("SCHAUMT3B")
            ;

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_FUGE = new SQLiteTableCreator("PRS_FUGE")
            .integer("PR_STAMM")
            .string("AMT_PRUF")
            .string("ANT_TYP")
            .string("LADEGTYP")
            .string("SONDERRUF1")
            .string("SONDERRUF2")
            .string("TEILENUM")
            .string("AMT_REGNR")
            .string("BEDIENTTYP")
            .string("FMSKENN")
            .string("FUNKNAME")
            .string("HAFMSHERST")
            .string("HAFMSNR")
            .string("HAFMSTYP")
            .string("HANDAUS")
            .string("KANAL")
            .real("MOBIL")
            .string("SENDE_P")
            .string ("SERIENNUB")
            .string ("SERIENNUS")
            .string ("ZUSATZG_1")
            .string ("ZUSATZG_2")
            .string ("ZUSATZG_3")
            .string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_FME = new SQLiteTableCreator("PRS_FME")
            .integer("PR_STAMM")
            .string("LADEGTYP")
            .string("ZUSATZGERAT1")
            .string("ZUSATZGERAT2")
            .string("ZUSATZGERAT3")
            .string("FREQUENZ")
            .string("BEREICH")
            .string ("AMT_PRUF")
            .string("AMT_REGNR")
            .string("DSYNC_STATUS");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_TELE = new SQLiteTableCreator("PRS_TELE")
            . integer("PR_STAMM")
            . string("RUFNUMMER")
            . string("KARTENNR")
            . string("PINNUMMER")
            . string("PUKNUMMER")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Same column list as PRS_PC and PRS_BS. Each is a separate table with its own upgrade call,
     * all below 17.
     */
    private static final SQLiteTableCreator PRS_DRU = new SQLiteTableCreator("PRS_DRU")
            . integer("PR_STAMM")
            . string("MAC_NR")
            . string("IP_ADRESS")
            . string("DRUCKERKEN")
            . string("BS_KEN")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Same columns as PRS_DRU. Checked only below 17.
     */
    private static final SQLiteTableCreator PRS_PC = new SQLiteTableCreator("PRS_PC")
            . integer("PR_STAMM")
            . string("MAC_NR")
            . string("IP_ADRESS")
            . string("DRUCKERKEN")
            . string("BS_KEN")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Same columns as PRS_DRU and PRS_PC. Checked only below 17.
     */
    private static final SQLiteTableCreator PRS_BS = new SQLiteTableCreator("PRS_BS")
            . integer("PR_STAMM")
            . string("MAC_NR")
            . string("IP_ADRESS")
            . string("DRUCKERKEN")
            . string("BS_KEN")
            . string("FWK")
            . string("DSYNC_STATUS");

    /**
     * Same column list as PRS_GGUS. Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_EM = new SQLiteTableCreator("PRS_EM")
            .integer("PR_STAMM")
            . real("LEISTUNG")
            . real("LSTG_OUT")
            . string("LSTG_EINH")
            . real("LAENGE")
            . real("BREITE")
            . real("HOEHE")
            . real("DURCHMESS")
            . real("VOLUMEN")
            . string("GROESSE")
            . real("GEWICHT")
            . string("MATERIAL")
            . string("BESONDER")
            . string("FWK")
            . string("DSYNC_STATUS");

    // Firmen Name Geräte Daten
    private static final SQLiteTableCreator PRS_FGED = new SQLiteTableCreator("PRS_FGED")
            .integer("PR_STAMM")                    //fk PR_STAMM
            . string("TEI")                            //Tetra ID
            . string("CODEPLUG")                    //Codeplug Versionsnummer
            . string("ICC_ID")                        //ICC
            . string("ISSI")                        //ISSI
            . string("GEBURTS_OPTA")                //Tetra
            . string("ALIAS_OPTA")                    //Tetra Alias
            . string("VERSIONSNUMMER");                //Tetra Versionsnummer



    //Atemschutz Masken Daten
    private static final SQLiteTableCreator PRS_AS_M = new SQLiteTableCreator("PRS_AS_M")
            .integer("PR_STAMM") //fk
            . string("HUD")
            . string("KOEPFBANDERUNG")
            . string("MASKENKOERPER")
            . string("INNENMASKE")
            . string("SCHEIBE")
            . string("KOMM_EINHEIT")
            . string("BRILLENMASKE")
            . string("ZUBEHOER1")
            . string("ZUBEHOER2")
            . string("ZUBEHOER3");

    //Atemschutz Flasche Gesamt Daten
    private static final SQLiteTableCreator PRS_AS_FG = new SQLiteTableCreator("PRS_AS_FG")
            .integer("PR_STAMM") //fk
            . string("MASKE")
            . string("LA")
            . string("D_MINDERER")
            . string ("FLASCHE1")
            . string("HUD")
            . string("TRAGEPL")
            . string("D_MESSER")
            . string("WARNNR");

    /**
     * Checked only by the block for oldVersion below 17.
     */
    private static final SQLiteTableCreator PRS_MT = new SQLiteTableCreator("PRS_MT")
            . integer("PR_STAMM")                    //fk
            .string("CHARGEN_NR")  //BEZEICH
            .string("ABLAUFDATUM")
            .string("GEFEHR_KL");

    /**
     * Checked only by the block for oldVersion below 17. HERST_GEW and INBETR_GEW are declared
     * with real() here and integer() in PRS_AS_K.
     */
    private static final SQLiteTableCreator PRS_AS_S = new SQLiteTableCreator("PRS_AS_S")
            . integer("PR_STAMM")                    //fk
            .real("HERST_GEW")
            .real("INBETR_GEW");

    /**
     * Checked by the blocks for oldVersion below 25, 74 and 83.
     */
    private static final SQLiteTableCreator AUSRUECK = new SQLiteTableCreator("AUSRUECK")
            . integerAutoPK("_id")
            . text("DATUM")
            . text("UHRZEIT")
            . integer("IS_A")  //Is auto generated by the system and should be sent flagged as automatic!
            . text("BEARBEITER")
            . integer("STANDORTNR")    //Is not really used anymore since multistandort was introduced. Remains here for now...
            . integer("STANDORT2")
            . integer("STANDORT3")
            . text("STANDORTB")
            . text("STANDORT2B")
            . text("STANDORT3B")
            . integer("SET_TRENNEN") //Was the set option set?
            . integer("PV_LFD_NR")
            . text("PERSON")
            . text("ABHOLER")   // Abholer bei Ausrückungen als Freitext
            . integer("STANDORT4")
            . text("STANDORT4B")
            . integer("STANDORT5")
            . text("STANDORT5B")
            . integer("STANDORT6")
            . text("STANDORT6B")
            . integer("STANDORT7")
            . text("STANDORT7B")
            . integer("AUFTRAGN") //Reference to table AUFTRAGN if required
            . text("STANDORT_UUID");

    /**
     * Checked by the blocks for oldVersion below 25, 30, 40 and 83. From 26, the first check is
     * below 30, and it already adds columns such as BT_LA, KKLAGER and STANDORT_UUID.
     */
    private static final SQLiteTableCreator AUSRUECK_ART = new SQLiteTableCreator("AUSRUECK_ART")
            . integerAutoPK("_id")
            . integer("PARENTLFD_NR") //AUSRUECK
            . integer("POS")
            . integer("PR_STAMM")
            . integer("PR_STAMM_MASTER")
            . integer("MENGE")
            . integer("PLAUSIB_ERROR") //Should not be undone after the plausib check once. We want to send the correct plausib errors and we do not allow plausib to be ommitted.
            . text("RUECK_GRUND") //Long text: reason for Ausrueckung or not being ready to use
            . text("RUECK_MANGEL") //Short text: why not ready to use
            . integer("FUNKTION") //0 = NOK, 1 = OK, 2 = Inactive, 3 = ET Ausgabe
            . text("MANGEL") //If a Mangel was added
            . text("BEMERKUNG") //     BEMERKUNG for Mangel Eintrag
            . text("GERAETENR") //For Geraetenr option
            . integer("SET_TRENNEN") //Was the set option set?
            . integer("BT_LA") //for ET return: Reference to the BT_LA table element!
            . integer("KKLAGER") //for KK return: Reference to the KKLAGER table element
            . real("MENGE_LAGER") //for KK return
            . text("STANDORT_UUID");

    /**
     * Named only by the block for oldVersion below 25, together with AUSRUECK and AUSRUECK_ART.
     */
    private static final SQLiteTableCreator AUSRUECK_SIGN = new SQLiteTableCreator("AUSRUECK_SIGN")
            . integerAutoPK("_id")
            . integer("PARENTLFD_NR") //AUSRUECK
            . blob("UNTERSCHRIFT");

    /**
     * Checked by the blocks for oldVersion below 28, 30 and 47.
     */
    private static final SQLiteTableCreator RETURN_REASON = new SQLiteTableCreator("RETURN_REASON")
            . integerAutoPK("_id")
            . text("TEXT") //Name
            . text("TEXT2") //Name2 actually the question that should be asked
            . text("IMAGE") //If an icon is selected
            . integer("SET_NOT_FUNCTION") //Should set options not/ok be set?
            . text("MANGEL") //default-text for the Mangel to be created
            . text("BARCODE") //barcode to assign this function
            . integer("SET_TRENNEN") //Was the set option set?
            . integer("SET_AUTO_CONFIRM");  //automatically confirm the Ausrückung?

    /**
     * Checked by the blocks for oldVersion below 35 and 88.
     */
    private static final SQLiteTableCreator MAT_SET = new SQLiteTableCreator("MAT_SET")
            . integerAutoPK("_id")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP")
            . integer("STAMM_MUST")
            . integer("PRUEFUNG_MUST")
            . integer("PRUEFUNG_FOCUS")
            . text("BEZEICHNUNG")
            . integer("DONT_DIVIDE")
            . integer("SORTID")
            . integer("COPY_SO123")
            . integer("COPY_AKTSO")
            . integer("COPY_KOSTENST")
            . integer("COPY_FUNCTION")
            . integer("OHNE_INV");

    /**
     * Named only by the block for oldVersion below 35.
     */
    private static final SQLiteTableCreator MAT_SET_ERBEN = new SQLiteTableCreator("MAT_SET_ERBEN")
            . integerAutoPK("_id")
            . integer("FK_MAT_SET")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP");

    /**
     * Checked by the blocks for oldVersion below 35 and 57.
     */
    private static final SQLiteTableCreator PRS_SET = new SQLiteTableCreator("PRS_SET")
            . integerAutoPK("_id")
            . integer("FK_MAT_SET")                        //fk MAT_SET
            . integer("FK_PR_STAMM_MASTER")        //fk MasterEquipment gerätenr
            . integer("FK_PR_STAMM_CLIENT")                // fk ClientGerätenr
            . text("MODI_D")        //modification date programs
            . text("MODI_Z")
            . text("BEARBEITER")
            . text("INSERT_D")        //modification date programs
            . text("INSERT_Z")
            . text("INSERT_BEARBEITER");

    /**
     * Checked by the blocks for oldVersion below 36, 40, 52, 62 and 83.
     */
    private static final SQLiteTableCreator BT_LA = new SQLiteTableCreator("BT_LA")
            . integerAutoPK("_id")
            . integer("ET_STAMM")
            . real("BESTAND")
            . real("MELDE")
            . real("MINDEST")
            . integer("STANDORTNR")        //fk
            . integer("STANDORT2")
            . integer("STANDORT3")
            . integer("STANDORT4")
            . integer("STANDORT5")
            . integer("STANDORT6")
            . integer("STANDORT7")
            . text("CHARGE")
            . text("ABLAUFD")
            . text("BARCODE")
            . real ("SOLL")
            . integer ("VERW_ORT")          //fk
            . integer ("PV_LFD_NR")         //fk
            . integer ("OHNE_INV")           // 1 = Ohne Inventur (nicht im Bestand mitzählen)
            . text ("STANDORT_UUID");

    /**
     * Named only by the block for oldVersion below 36, so every column in this list is added
     * there. BEMERKUNG is declared with blob().
     */
    private static final SQLiteTableCreator KKSTAMM = new SQLiteTableCreator("KKSTAMM")
            . integerAutoPK("_id")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP")
            . string ("GRUPPE")
            . string ("BEZEICH")
            . string ("BARCODE")
            . string ("SCHLUESSEL")
            . string ("RFID")
            . string ("EINHEIT")
            . real ("EK_PREIS")
            . real ("E_PREIS")
            . real ("MWST")
            . integer ("SORTID")
            . real ("VPE") // 250 Schachtel: bei Lieferungen in Schachteln ist die VPE optional: NULL oder 1 = AUS
            // Wenn eine VPE hier angegeben wird, muss diese Eingabe beim Prüfen immer übernommen werden,
            // für alle Geräte am Lager.
            . real ("LOSGROESSE") //Bei Chargen: Mind. Damit ansonsten überschreiben
            . string("STATISTIK1")
            . string("STATISTIK2")
            . string("HERSTELL")
            . string("HERSTELLNR")
            . string("LIEFERANT")
            . string("LIEFERANTNR")
            . string("FABRIKMARK")
            . string("FABRIKNR")
            . string("KOSTSTELLE")
            . string("AMTPRUEFNR")
            . string("CE_NR")
            . blob ("BEMERKUNG")
            . text ("MODI_D")
            . text ("MODI_Z")
            . text ("BEARBEITER")
            . integer ("TO_STAMM") // Nummer des stammes, in dem die Mengen Teileliste ( -> "TO") automatisch
            // als Abgeschrieben eingebucht werden
            . integer ("TO_GEBRAUCHT")  // Nicht zeigen, bei der Inventurobjektauswahl
            . integer ("PUNKTE_VORGABE") // Punkte für den Eintrag als Vorgabe
            . integer ("ABSCHREIB_MONATE") // Anzahl der Monate für die Abschreibung, bei Wiedervorlage-Automatic
            . integer ("MAX_BESTELL_VORGABE") // Maximale Mengenbestellungsvorgabe
            . string("GROESSENSYSTEM") // Freitext Feld
            ;

    /**
     * Checked by the blocks for oldVersion below 36, 40, 55, 61, 62 and 83. From 56, the below-61
     * block adds everything missing, and the below-62 and below-83 calls are skipped.
     */
    private static final SQLiteTableCreator KKLAGER = new SQLiteTableCreator("KKLAGER")
            . integerAutoPK("_id")
            . integer("KK_STAMM")
            . real("BESTAND")
            . real("MELDE")
            . real("MINDEST")            // Mindestbestand = erforderlicher Mindestbestand (meldebestand -> bestellbestand)
            . real("SORTID") //is not used
            . integer ("ISTGEBRAUCHT")
            . integer("STANDORTNR")
            . integer("STANDORT2")
            . integer("STANDORT3")
            . integer("STANDORT4")
            . integer("STANDORT5")
            . integer("STANDORT6")
            . integer("STANDORT7")
            . text("EIGENSCHAFTEN")
            . integer ("PUNKTE") // Punkte pro Lagereintrag
            . text ("BARCODE")
            . integer ("VERW_ORT")          //fk
            . integer ("PV_LFD_NR") //fk
            . real ("SOLL")
            . integer ("OHNE_INV")           // 1 = Ohne Inventur (nicht im Bestand mitzählen)
            . text ("STANDORT_UUID");

    /**
     * Checked by the blocks for oldVersion below 42 and 62.
     */
    private static final SQLiteTableCreator BM_STO_SOLL = new SQLiteTableCreator("BM_STO_SOLL")
            . integerAutoPK("_id")
            . integer("STANDORTNR")
            . integer("STANDORT2")
            . integer("STANDORT3")
            . integer("STANDORT4")
            . integer("STANDORT5")
            . integer("STANDORT6")
            . integer("STANDORT7")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP")
            . integer("SOLL")
            . integer("OHNE_INV");             // 1 = Ohne Inventur (nicht im Bestand mitzählen)


    /**
     * Declares no _id column. Checked by the blocks for oldVersion below 52 and 53.
     */
    private static final SQLiteTableCreator ABT_RIGHTS = new SQLiteTableCreator("ABT_RIGHTS")
            . string("ABTEILUNG")           //name der abteilung
            . integer("PERM_PERS_READ")         //personen rechte
            . integer("PERM_PERS_CREATE")
            . integer("PERM_PERS_CHANGE")
            . integer("PERM_PERS_DELETE")
            . integer("PERM_ABT_READ")       //abteilung rechte
            . integer("PERM_ABT_CREATE")
            . integer("PERM_ABT_CHANGE")
            . integer("PERM_ABT_DELETE")
            . integer("PERM_AUSB_READ")         //Ausbldungen rechte
            . integer("PERM_AUSB_CREATE")
            . integer("PERM_AUSB_CHANGE")
            . integer("PERM_AUSB_DELETE")
            . integer("PERM_UNTSU_READ")       //untersuchungen rechte
            . integer("PERM_UNTSU_CREATE")
            . integer("PERM_UNTSU_CHANGE")
            . integer("PERM_UNTSU_DELETE")
            . integer("PERM_GRUPP_READ")       //gruppen rechte
            . integer("PERM_GRUPP_CREATE")
            . integer("PERM_GRUPP_CHANGE")
            . integer("PERM_GRUPP_DELETE")
            . integer("PERM_AUSR_READ")   //Ausrücken read permission
            . integer("PERM_AUSR_CHANGE") //Ausrücken change permission
            . integer("PKUSER");              //benutzerkennzeichen

    /**
     * Named only by the block for oldVersion below 52.
     */
    private static final SQLiteTableCreator MENUORT = new SQLiteTableCreator("MENUORT")
            .integerAutoPK("_id")
            .string("PLZ")
            .string("ORT")
            .string("ORTSTEIL");

    /**
     * Named only by the block for oldVersion below 52.
     */
    private static final SQLiteTableCreator MENULDB = new SQLiteTableCreator("MENULDB")
            .integerAutoPK("_id")
            .string("LEHRGANGSNUMMER")
            .string("KURZBEZEICHNUNG")
            .string("TYP")
            .string("DAUER")
            .string("MAXTEILNEHMER")
            .string("BEMERKUNG")
            .string("VERANSTALTER")
            .string("LAND")
            .string("LEHRGANGSBEZEICHNUNG")
            .string("VERFUEGBAR_VON")
            .string("VERFUEGBAR_BIS");

    /**
     * Checked by the blocks for oldVersion below 52, 56, 86 and 108.
     */
    private static final SQLiteTableCreator PV_DB = new SQLiteTableCreator("PV_DB")
            . integerAutoPK("_id")
            . string("VORNAME")
            . string("NACHNAME")
            . text("PERS_NR")
            . string("BARCODE")
            . string("GEBURT")
            // ab hier neu für Admin
            . string("EMAIL")
            . integer ("AS_UEBERWACH") // darf die Person Pflichtträger überwachen 0 - darf nicht, 1 - darf
            . text ("APP_PASSW") // Passwort
            . text("AUSGABE_SO_UUID")
            . integer ("ENCRYPTION")
            . text("LASTPWCHANGE") // Letzte Änderung des Passwortes, wenn es zufällig generiert wurde
    ;

    /**
     * Named only by the block for oldVersion below 52.
     */
    private static final SQLiteTableCreator PV_ABT = new SQLiteTableCreator("PV_ABT")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . string("ABTEILUNG")
            ; //besondere kennung der person

    /**
     * Named only by the block for oldVersion below 52.
     */
    private static final SQLiteTableCreator PV_GRUPP = new SQLiteTableCreator("PV_GRUPP")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . string("GRUPPE")
            ;

    /**
     * Checked by the blocks for oldVersion below 52, 53 and 54.
     */
    private static final SQLiteTableCreator PV_UNTSU = new SQLiteTableCreator("PV_UNTSU")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . string("UNTERSUCH")
            . string("VON")
            . string("BIS")
            . string("ENDE")
            . string("ORT")
            . string("KURZBEZEICHNUNG")
            . string("EW_UNTER1")
            . string("UAS_INFO")
            . string("AUFLAGE") // Freies Textfeld bei Untersuchungen
            . string("ANGEM") // Freies Textfeld bei Untersuchungen
            . integer("ERFOLG") // 0 nicht bestanden, 1 = bestanden. 2 = Unbekannt
            . integer("EA_INT_JAHRNR")
            . integer("EA_INT_EINSATZNR")
            . string("TATIGKEIT") // Ausgewählte Tätigkeit
            . integer("DAUER_MIN") // Ausgewählte Dauer
            . string("FILEDESC") // Dateibezeichnung (aus dem Titel)
            . blob("FILEDATA") // Datei
            . integer("IN_TERMINE") // 0 = nicht zeigen, 1 = zeigen
            . integer("EA_UAS_LFD_NR")
            . integer("LOCAL"); //Should the element be visible in the auswahl? If 0; don't show here (but don't delete elements!)

    /**
     * Checked by the blocks for oldVersion below 52 and 53.
     */
    private static final SQLiteTableCreator PV_AUSB = new SQLiteTableCreator("PV_AUSB")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . string("AUSBILDG")
            . string("VON")
            . string("BIS")
            . string("KURZBEZEICHNUNG")
            . string("LEHRGORT")
            . string("EW_AUSB_1")
            . string("EW_AUSB_2")
            . string("ANGEM")
            . integer("ANM_ANZAHL") // Nur bei Anmerkungen: 0, wenn o.k.; x > 0 für nicht o.k. Wenn das Feld 0 ist, dann keine Wiedervolage für die Anmerkung nötig
            . integer("ERFOLG") // 0 nicht bestanden, 1 = bestanden
            . string("FILEDESC") // Dateibezeichnung (aus dem Titel)
            . blob("FILEDATA"); // Datei

    /**
     * Named only by the block for oldVersion below 57.
     */
    private static final SQLiteTableCreator PRP_SET = new SQLiteTableCreator("PRP_SET")
            . integerAutoPK("_id")
            . integer("FK_PR_PRUF")
            . integer("PR_STAMM_MASTER")
            . integer("PRS_LFD_NR")
            . string("PRUFANLASS")
            . string("BEZEICHNUNG")
            . integer("TYP_OF_SET")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP")
            . text("PRS_GERAETENR")
            . text("PRS_BAROCDE")
            . integer("PRS_AKT_KM")
            . integer("PRS_AKT_BETR_H")
            . integer("STAMM_MUST")
            . integer("PRUEFUNG_MUST")
            . integer("PRUEFUNG_FOCUS")
            . integer("SORTID")
            . text("MODI_D")
            . text("MODI_Z")
            . text("BEARBEITER")
            . text("INSERT_D")
            . text("INSERT_Z")
            . text("INSERT_BEARBEITER");

    /**
     * Checked by the blocks for oldVersion below 58, 59 and 87.
     */
    private static final SQLiteTableCreator PRUEFANLASS = new SQLiteTableCreator("PRUEFANLASS")
            . integerAutoPK("_id")
            . integer("PR_PGND")
            . string("BEZEICH")
            . text("TEXT")
            . text("IMAGE")
            . text("BARCODE")
            . integer("IGNORE_SET")
            . integer("VISIBLE")
            . integer("NUR_MIT_FF")
            . text("AUSMUST_GRUND");

    /**
     * The field name ends in S, but the table it creates is BM_ERBEN, which is the name in
     * ALL_TABLES. The block below 69 checks it. The block below 110 moves an existing BM_ERBENS
     * table to BM_ERBEN, but only when BM_ERBEN is not there yet.
     */
    private static final SQLiteTableCreator BM_ERBENS = new SQLiteTableCreator("BM_ERBEN")
            . integerAutoPK("_id")
            . integer("FK_BM_XX")
            . integer("TABLE_TYP")
            . integer("MODUL")
            . integer("ART")
            . integer("TYP");

    /**
     * Named only by the block for oldVersion below 73.
     */
    private static final SQLiteTableCreator PRS_HS = new SQLiteTableCreator("PRS_HS")
            . integer("PR_STAMM")
            . text("LAENGE")
            . text("DURCHMESS")
            . text("FANGSTOSS")
            . text("UIAA_STUERZE")
            . text("DEHNUNG");

    /**
     * First entry of OPERATION_TABLES, which is why it has a DO_SYNC column. Checked below 85 and
     * 91 and rebuilt below 103 by changeColumnTypesForTable. For an upgrade from below 85, the
     * CREATE queued earlier runs before the rebuild statements, so the rebuild copies an empty
     * table.
     */
    private static final SQLiteTableCreator EA_DB = new SQLiteTableCreator("EA_DB")
            . integerAutoPK("_id")
            . text("EA_EREIGNIS") //Langtext
            . text("EA_V_DAT") // Starttag und Datum des Einsatzes
            . text("EA_V_ZEIT")
            . text("EA_B_DAT")
            . text("EA_B_ZEIT")
            . integer("INT_JAHRNR") // Interne Referenz für Auswahl der Einsätze Teil1
            . text("INT_EINSATZNR") // Interne Referenz für Auswahl der Einsätze Part2 (TextCast)
            . text("DB1_EI_STRASSE")     // S:DB1_EI_STRASSE
            . text("DB1_EI_HAUSNR")     // S:DB1_EI_HAUSNR
            . text("DB1_EI_PLZ")        // S:DB1_EI_PLZ
            . text("DB1_EI_ORT")        // S:DB1_EI_ORT
            . integer ("DO_SYNC"); // wird für Änderungen benutzt 1 = es wurde was exportiert, 0 = nichts exportiert

    //Verknüpfung der beteiligten Mannschaften
    private static final SQLiteTableCreator EA_MANNS = new SQLiteTableCreator("EA_MANNS")
            . integerAutoPK("_id")
            . integer("EA_LFD_NR") // Event Referenz
            . integer("PV_LFD_NR") // Prueferkennzeichen
            . text("NAME") // Name des Beteiligten
            . integer ("DO_SYNC"); // wird für Änderungen benutzt 1 = es wurde was exportiert, 0 = nichts exportiert

    //Einsatz und Anzahl der Leute / Minuten
    private static final SQLiteTableCreator EA_UAS = new SQLiteTableCreator("EA_UAS")
            . integerAutoPK("_id")
            . integer("EA_MANNS_LFD_NR") // Foreign Key zum Einsatz
            . integer("EINS_UA_MIN") // Eingesetzte Anzahl / AtemschutzMinuten
            . text("TATIGKEIT")     // Tätigkeit 1 Rosa
            . text("BSH_BEMERKUNG")
            . integer ("DO_SYNC") // wird für Änderungen benutzt 1 = es wurde was exportiert, 0 = nichts exportiert
            . text("EINS_UA_SCHUTZ"); // Einsatz mit ", orig PSA" z.B.

    //Zuordnung der Geräte
    private static final SQLiteTableCreator EA_UAS_GER = new SQLiteTableCreator("EA_UAS_GER")
            . integerAutoPK("_id")
            . integer("EA_UAS_LFD_NR") // Ressourcen Referenz
            . integer("PR_STAMM")
            . text("GERAETENR") // Geraetenummer
            . integer("PARENT_ID") // Zuordnung Flasche SetTraegergeraet
            . integer ("DO_SYNC"); // wird für Änderungen benutzt 1 = es wurde was exportiert, 0 = nichts exportiert

    /**
     * Named only by the block for oldVersion below 94.
     */
    private static final SQLiteTableCreator ADR_STA = new SQLiteTableCreator("ADR_STA")
            . integerAutoPK("_id")
            . text("KDNUMMER")
            . text("NAME1")
            . text("NAME2")
            . text("NAME3")
            . text("STRASSE")
            . text("HAUSNUMMER")
            . text("PLZ")
            . text("ORT")
            ;

    /**
     * Creates table AUFTRAGN; the field name carries an extra S. The block below 74 checks it. The
     * block below 110 renames an old AUFTRAGNS table to AUFTRAGN when only the old name exists.
     */
    private static final SQLiteTableCreator AUFTRAGNS = new SQLiteTableCreator("AUFTRAGN")
            .integerAutoPK("_id")
            .text("AUFTRAGNR")
            .text("DATUM") // Erstelldatum
            .text("TITEL")
            .text("IHRE_KDNR")
            .text("NAME1")
            .text("NAME2")
            .text("TODO_USER") // Kurzzeichen vom geplanten Bearbeiter
            .text("TODO_ORGANISATION") // Interne Nummer vom geplanten Bearbeiter
            ;

    /**
     * Creates table AUFTRAGN_TEILE. It is checked below 74, and an older AUFTRAGN_TEILES table is
     * renamed to it in the block below 110.
     */
    private static final SQLiteTableCreator AUFTRAGN_TEILES = new SQLiteTableCreator("AUFTRAGN_TEILE")
            .integerAutoPK("_id")
            .integer("AUFTRAGN") // LaufendeNummer des Auftrages
            .integer("BM_TEILE") // LaufendeNummer des Artikels
            .real("SOLL")
            .real("IST");

    /**
     * Named only by the block for oldVersion below 77.
     */
    private static final SQLiteTableCreator BELADEL_EINST = new SQLiteTableCreator("BELADEL_EINST")
            .integerAutoPK("_id")
            .integer("PR_STAMM")
            .integer("BT_LA")
            .integer("KKLAGER")
            .integer("BM_STO_SOLL")
            .integer("OHNE_INV")
            ; // 1 = Ohne Inventur (nicht im Bestand mitzählen)

    /**
     * Named only by the block for oldVersion below 80.
     */
    private static final SQLiteTableCreator PR_PRUFSIGN = new SQLiteTableCreator("PR_PRUFSIGN")
            . integerAutoPK("_id")
            . integer("PARENTLFD_NR") //PR_PRUF
            . blob("BILD")
            . text("MODI_D")
            . text("MODI_Z")
            . text("BEARBEITER");

    /**
     * Named only by the block for oldVersion below 82. Not in ALL_TABLES, so it keeps its rows
     * through deleteAllTables and restoreFromBackup.
     */
    private static final SQLiteTableCreator LAUFKARTE = new SQLiteTableCreator("LAUFKARTE")
            . integerAutoPK("_id")
            . integer("EINSTELLUNG") // Anzahl Fruehere Einstellungen
            . integer("PRUFANLASS") // Name des Prüfanlasses
            ;

    /**
     * Checked only below 82 and, like LAUFKARTE, left out of ALL_TABLES.
     */
    private static final SQLiteTableCreator LAUFKARTE_STAMM = new SQLiteTableCreator("LAUFKARTE_STAMM")
            .integerAutoPK("_id")
            .integer("PR_STAMM") //PR_STAMM
            .integer("LAUFKARTE") //Laufkarte
            .integer("FINISHED") // Boolean: Einstellung als "fertig"-Markiert
            .integer("TYP")
            .integer("STANDORTNR")    //fk STANDORT
            .text("STANDORTB")
            .integer("STANDORT2")    //fk STANDORT2
            .text("STANDORT2B")
            .integer("STANDORT3")    //fk STANDORT3
            .text("STANDORT3B")
            .integer("STANDORT4")
            .text("STANDORT4B")
            .integer("STANDORT5")
            .text("STANDORT5B")
            .integer("STANDORT6")
            .text("STANDORT6B")
            .integer("STANDORT7")
            .text("STANDORT7B")
            .text("AUSGEMUST")
            .integer("WRONG_INTERVAL") // FALSCH_PRUEFINTERVALL Bei Interval Unstimmigkeit andere Farbe
            .integer("IS_WARNING") // Warnung bei anstehender Prüfung
            .integer("FUNKTION") // 0 nicht ok, 1 ok, 2 Inaktiv, 3 ET
            .integer("UNRESOLVED_MANGELS") // Mangel noch nicht erledigt?
            .text("BARCODE")
            .text("GERAETENR")
            .text("KENNZEICHEN")
            .text("RFID")
            .text("TYP_NAME")
            ;

    /**
     * Named only by the block for oldVersion below 94. PARENTLFD_NR is declared with text() here
     * and with integer() in AUSRUECK_SIGN and PR_PRUFSIGN.
     */
    private static final SQLiteTableCreator AUFTRAGN_SIGN = new SQLiteTableCreator("AUFTRAGN_SIGN")
            . integerAutoPK("_id")
            . text("PARENTLFD_NR") //AUFTRAGN
            . blob("BILD")
            . text("BEARBEITER")
            ;

    /**
     * Named only by the block for oldVersion below 99, together with PV_DN_GR, PV_FSCHE, PV_ABZNA
     * and PV_AUSW.
     */
    private static final SQLiteTableCreator PV_DN_ST = new SQLiteTableCreator("PV_DN_ST")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . text("BIS")
            . text("VON")
            . text("DNST_ST")
            ;

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator PV_DN_GR = new SQLiteTableCreator("PV_DN_GR")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . text("BIS")
            . text("VON")
            . text("DNST_GR")
            ;

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator PV_FSCHE = new SQLiteTableCreator("PV_FSCHE")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . text("BIS")
            . text("VON")
            . text("FSCHEIN"); // Fahrerschein Info

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator PV_ABZNA = new SQLiteTableCreator("PV_ABZNA")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . text("AM")
            . text("ABZNACHW");

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator PV_AUSW = new SQLiteTableCreator("PV_AUSW")
            . integerAutoPK("_id")
            . integer("PV_LFD_NR") //fk
            . text("BIS")
            . text("VON")
            . text("BEZEICH");

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator MENUGDB = new SQLiteTableCreator("MENUGDB")
            .integerAutoPK("_id")
            . text("MENUNAME")
            . text("MENUPUNKT_M")
            . text("MENUPUNKT_F")
            . text("MENUPUNKT_J")
            . text("ZUGRIFF") // Checked
            . integer("SORTID"); //fk

    /**
     * Named only by the block for oldVersion below 99.
     */
    private static final SQLiteTableCreator PLAUSIBNEU = new SQLiteTableCreator("PLAUSIBNEU")
            .integerAutoPK("_id")
            . text("IS_A") // System generiert
            . integer("PARENTLFD_NR") //PR_PRUF
            . text("BEZEICHNUNG")
            . text("PLAUSIB")
            . text("HINWEISE")
            ;

    // Einstellungen für die Durchführung der Plausibilitätsprüfung
    private static final SQLiteTableCreator PLAUSIB = new SQLiteTableCreator("PLAUSIB")
            . integerAutoPK("_id")
            . text("OPER_AND")
            . text("OPER_OR")
            . text("FUNC_LEHRGANG")
            . text("FUNC_TAUGLICHKEIT")
            . text("FUNC_FAHRERLAUBNIS")
            . text("FUNC_ABZEICHEN")
            . text("FUNC_AUSWEIS")
            . text("FUNC_DIENSTSTELLUNG")
            . text("FUNC_DIENSTGRAD")
            . text("FUNC_AKTIVEJAHRE")
            . text("FUNC_MINDESTALTER")
            ;

    /**
     * Named only by the block for oldVersion below 101.
     */
    private static final SQLiteTableCreator BT_BESTELL = new SQLiteTableCreator("BT_BESTELL")
            .integerAutoPK("_id")
            .text("STATUS")
            .integer("BESTELLNR")
            .text("BESTELL_D")
            .text("LIEFERANTNAME1")
            ;

    /**
     * Checked by the blocks for oldVersion below 101 and 104.
     */
    private static final SQLiteTableCreator BT_BESTELLPOS = new SQLiteTableCreator("BT_BESTELLPOS")
            .integerAutoPK("_id")
            .real("BEREITS_GEBUCHT") // bereits gebucht, nicht ändern!
            .integer("PARENTLFD_NR")
            .integer("ET_STAMM") // ET
            . text("EIGENSCHAFTEN") // Eigenschaften
            .integer("KK_STAMM") // KK Stamm
            .real("MENGE")
            ;

    /**
     * Named only by the block for oldVersion below 97, and left out of ALL_TABLES, so backup and
     * reset do not cover its rows.
     */
    private static final SQLiteTableCreator PRS_WA = new SQLiteTableCreator("PRS_WA")
            .integer("PR_STAMM")                    //fk PR_STAMM
            . real("PRUEFDRUCK")
            . integer("PRUEFZEIT")
            . real("SCHLAUCHDICKE")
            . string("WICKELART")
            . real("PRUEFUNTERDRUCK")   // undertest
            . integer("PRUEFZEIT_UNTERDRUCK");   // undertest

    /**
     * Target of migratePreviousSettings. Rows hold a NAME and a text VALUE, such as NAME
     * 'MWST_SATZ' or 'PLAUSIBS_OPER_AND'. In the block below 110, its check runs before the
     * migration. Any CREATE it needs is therefore queued ahead of the INSERT statements that fill
     * it.
     */
    private static final SQLiteTableCreator SETTINGS = new SQLiteTableCreator("SETTINGS")
            .integerAutoPK("_id")
            .uniqueString("NAME")
            .string("VALUE")
            ;

    /**
     * Declares no _id column. Named only by the block for oldVersion below 110 and not in
     * ALL_TABLES.
     */
    private static final SQLiteTableCreator FXUSERNM = new SQLiteTableCreator("FXUSERNM")
            .integer("PKUSER")
            .integer("PKGRUPPE");

    /**
     * Named only by the block for oldVersion below 110 and not in ALL_TABLES.
     */
    private static final SQLiteTableCreator FXUSER_R = new SQLiteTableCreator("FXUSER_R")
            .integer("PKUSER")
            .integer("PKRECHTE");

    /**
     * Named only by the block for oldVersion below 110 and not in ALL_TABLES. The columns carry
     * their own comments.
     */
    private static final SQLiteTableCreator FXRECHTE = new SQLiteTableCreator("FXRECHTE")
            .integer("PKRECHTE")
            .string("MODUL") //Application section
            .string("ART") //Master Category
            .string("TYP") //Subcategory
            .string("RECHT"); //Right object that gives the permission

    /**
     * Added by the last block, oldVersion below 112, which is what DATABASE_VERSION 112 is set to
     * reach. Listed in ALL_TABLES.
     */
    private static final SQLiteTableCreator PRS_TS = new SQLiteTableCreator("PRS_TS")
            . integer("PR_STAMM")
            . real("LAENGE")
            . real("BREITE")
            . real("HOEHE")
            . real("DURCHMESS")
            . real("VOLUMEN")
            . string("GROESSE")
            . real("GEWICHT")
            . string("MATERIAL")
            . string("BESONDER");


    /**
     * onCreate runs these creation statements in this order. A table missing from this array is
     * not created on a fresh install, even if an upgrade block names it.
     */
    private static final SQLiteTableCreator[] DATABASE_CREATE = {
            CHANGELOG, SYSTEM, FXUSER, MODUL_RIGHTS, PR_MODUL, PR_ART, PR_TYP, PR_STAMM, PRSWART,
            PR_WART, MANGEL, BM_STO1, BM_STO2, BM_STO3, BM_STO4, BM_STO5, BM_STO6, BM_STO7, PR_PRUF,
            PR_PGND, PRVWERTE, PRVWART, BM_WERTE, PR_WERTE, PRPWART, BM_ALL, MENUDB, DOKUMENTE, LOGGED_USER,
            BM_TEILE, BM_DIENS, PRVTEILE, PRVDIENS, PR_TEILE, PR_DIENS, ZUSATZ_TABLE, ZUSATZ_FIELD, PRS_MAT,
            PRS_PW, PRS_GGUS, PRS_ZWS, PRS_AS_P, PRS_AS_F, PRS_AS_K, PRS_AS_T, PRS_SW, PRS_FL,
            PRS_HY, PRS_LWS, PRS_FP, PRS_FUGE, PRS_FME, PRS_TELE, PRS_DRU, PRS_PC, PRS_BS, PRS_EM,
            PRS_FGED, PRS_AS_M, PRS_AS_FG, PRS_MT, PRS_AS_S, AUSRUECK, AUSRUECK_ART, AUSRUECK_SIGN, RETURN_REASON,
            MAT_SET, MAT_SET_ERBEN, PRS_SET, BT_LA, KKSTAMM, KKLAGER, BM_STO_SOLL,
            ABT_RIGHTS, MENUORT, MENULDB, PV_DB, PV_ABT, PV_GRUPP, PV_UNTSU, PV_AUSB,
            PRP_SET, PRUEFANLASS, BM_ERBENS, PRS_HS, AUFTRAGNS, AUFTRAGN_TEILES, BELADEL_EINST, PR_PRUFSIGN,
            LAUFKARTE, LAUFKARTE_STAMM, EA_DB, EA_MANNS, EA_UAS, EA_UAS_GER, ADR_STA,
            AUFTRAGN_SIGN, PV_DN_ST, PV_DN_GR, PV_FSCHE, PV_ABZNA, PV_AUSW, MENUGDB, PLAUSIBNEU, PLAUSIB, BT_BESTELL, BT_BESTELLPOS,
            PRS_WA, SETTINGS, FXUSERNM, FXUSER_R, FXRECHTE, PRS_TS
    };

    // Names of tables already upgraded, to avoid upgrading several times when executing multiple updates
    private final List<String> upgradedTables = new ArrayList<>();

    /**
     * Passes a null cursor factory, so the default cursors are used. SQLiteOpenHelper opens the
     * file only on the first getWritableDatabase or getReadableDatabase call, and that is when
     * onCreate or onUpgrade runs.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called by SQLiteOpenHelper only when the database file has no version yet. It runs inside
     * the helper's transaction, before 112 is stored as the version. Every table gets its current
     * definition here, so a new install never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each creator is run as a single statement. If one throws, the helper's transaction is
        // rolled back, and the next open tries the whole creation again.
        for (SQLiteTableCreator creator : DATABASE_CREATE) {
            database.execSQL(creator.getSQL());
        }
        // Must come after the loop, because the insert needs the SYSTEM table that the loop
        // created.
        initializeSystemTable(database);
    }

    /**
     * Called with the stored version when it is below 112. The blocks are cumulative: from version
     * 109, the blocks below 110, 111 and 112 all run. Each table is checked against its full
     * current definition, at its first mention only. Every check reads the schema as it stood
     * before this call, because statements are only queued and run together at the end. If one
     * statement throws, the helper's transaction is rolled back and the stored version stays as it
     * was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Statements are collected here instead of executed at once. Queue order is run order, so
        // a CREATE queued earlier is in place before any later statement that uses it.
        List<String> changes = new ArrayList<>();

        // Only for databases older than 9. The tables named here are recorded in upgradedTables,
        // so any later block in the same run that names them again returns at once.
        if (oldVersion < 9) {
            addColumnsOrCreateTable(DOKUMENTE, changes,database);
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(PR_MODUL, changes,database);
            addColumnsOrCreateTable(PR_ART, changes,database);
            addColumnsOrCreateTable(PR_TYP, changes,database);
            addColumnsOrCreateTable(BM_STO1, changes,database);
            addColumnsOrCreateTable(BM_STO2, changes,database);
            addColumnsOrCreateTable(BM_STO3, changes,database);
        }
        // From oldVersion 8, all three were handled by the block above and are skipped here. Only
        // an upgrade from 9 or 10 gets them checked in this block.
        if (oldVersion < 11) {
            addColumnsOrCreateTable(BM_STO1, changes,database);
            addColumnsOrCreateTable(BM_STO2, changes,database);
            addColumnsOrCreateTable(BM_STO3, changes,database);
        }
        if (oldVersion < 12) {
            addColumnsOrCreateTable(PR_STAMM, changes,database);
        }
        if (oldVersion < 13) {
            addColumnsOrCreateTable(PR_WERTE, changes,database);
        }
        if (oldVersion < 14) {
            addColumnsOrCreateTable(PR_PRUF, changes,database);
        }
        if (oldVersion < 15) {
            addColumnsOrCreateTable(LOGGED_USER, changes,database);
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
            addColumnsOrCreateTable(PR_PRUF, changes,database);
        }
        if (oldVersion < 16) {
            addColumnsOrCreateTable(BM_TEILE, changes,database);
            addColumnsOrCreateTable(BM_DIENS, changes,database);
            addColumnsOrCreateTable(PRVTEILE, changes,database);
            addColumnsOrCreateTable(PRVDIENS, changes,database);
            addColumnsOrCreateTable(PR_DIENS, changes,database);
            addColumnsOrCreateTable(PR_TEILE, changes,database);
        }
        if (oldVersion < 17) {
            addColumnsOrCreateTable(ZUSATZ_TABLE, changes,database);
            addColumnsOrCreateTable(ZUSATZ_FIELD, changes,database);
            addColumnsOrCreateTable(PRS_MAT, changes,database);
            addColumnsOrCreateTable(PRS_PW, changes,database);
            addColumnsOrCreateTable(PRS_GGUS, changes,database);
            addColumnsOrCreateTable(PRS_ZWS, changes,database);
            addColumnsOrCreateTable(PRS_AS_P, changes,database);
            addColumnsOrCreateTable(PRS_AS_F, changes,database);
            addColumnsOrCreateTable(PRS_AS_K, changes,database);
            addColumnsOrCreateTable(PRS_AS_T, changes,database);
            addColumnsOrCreateTable(PRS_SW, changes,database);
            addColumnsOrCreateTable(PRS_FL, changes,database);
            addColumnsOrCreateTable(PRS_HY, changes,database);
            addColumnsOrCreateTable(PRS_LWS, changes,database);
            addColumnsOrCreateTable(PRS_FP, changes,database);
            addColumnsOrCreateTable(PRS_FUGE, changes,database);
            addColumnsOrCreateTable(PRS_FME, changes,database);
            addColumnsOrCreateTable(PRS_TELE, changes,database);
            addColumnsOrCreateTable(PRS_DRU, changes,database);
            addColumnsOrCreateTable(PRS_PC, changes,database);
            addColumnsOrCreateTable(PRS_BS, changes,database);
            addColumnsOrCreateTable(PRS_EM, changes,database);
            addColumnsOrCreateTable(PRS_FGED, changes,database);
            addColumnsOrCreateTable(PRS_AS_M, changes,database);
            addColumnsOrCreateTable(PRS_AS_FG, changes,database);
            addColumnsOrCreateTable(PRS_MT, changes,database);
            addColumnsOrCreateTable(PRS_AS_S, changes,database);
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 18) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 21) {
            addColumnsOrCreateTable(MENUDB, changes,database);
        }
        if (oldVersion < 22) {
            addColumnsOrCreateTable(BM_WERTE, changes, database);
            // Queued after the add-column check above. At run time the missing columns are
            // appended first, then the rebuild copies BM_WERTE into a backup, recreates it from
            // this definition, and copies the rows back by position.
            changeColumnTypesForTable(BM_WERTE, changes);
        }
        if (oldVersion < 23) {
            addColumnsOrCreateTable(BM_STO4, changes,database);
            addColumnsOrCreateTable(BM_STO5, changes,database);
            addColumnsOrCreateTable(BM_STO6, changes,database);
            addColumnsOrCreateTable(BM_STO7, changes,database);
            addColumnsOrCreateTable(PR_STAMM, changes,database);
            addColumnsOrCreateTable(PR_PRUF, changes,database);
        }
        if (oldVersion < 24) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 25) {
            addColumnsOrCreateTable(AUSRUECK, changes,database);
            addColumnsOrCreateTable(AUSRUECK_ART, changes,database);
            addColumnsOrCreateTable(AUSRUECK_SIGN, changes,database);
        }
        if (oldVersion < 26) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 27) {
            addColumnsOrCreateTable(FXUSER, changes,database);
        }
        if (oldVersion < 28) {
            addColumnsOrCreateTable(RETURN_REASON, changes,database);
        }
        if (oldVersion < 29) {
            addColumnsOrCreateTable(PR_STAMM, changes,database);
        }
        if (oldVersion < 30) {
            addColumnsOrCreateTable(RETURN_REASON, changes,database);
            addColumnsOrCreateTable(AUSRUECK_ART, changes,database);
        }
        if (oldVersion < 31) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 32) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 33) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 34) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 35) {
            addColumnsOrCreateTable(MAT_SET, changes,database);
            addColumnsOrCreateTable(MAT_SET_ERBEN, changes,database);
            addColumnsOrCreateTable(PRS_SET, changes,database);
        }
        if (oldVersion < 36) {
            addColumnsOrCreateTable(BT_LA, changes,database);
            addColumnsOrCreateTable(KKSTAMM, changes,database);
            addColumnsOrCreateTable(KKLAGER, changes,database);
        }
        if (oldVersion < 38) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 40) {
            addColumnsOrCreateTable(BM_TEILE, changes,database);
            addColumnsOrCreateTable(BT_LA, changes,database);
            addColumnsOrCreateTable(AUSRUECK_ART, changes,database);
            addColumnsOrCreateTable(KKLAGER, changes,database);
        }
        if (oldVersion < 41) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 42) {
            addColumnsOrCreateTable(BM_STO_SOLL, changes,database);
        }
        if (oldVersion < 43) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 44) {
            addColumnsOrCreateTable(PR_WART, changes,database);
        }
        if (oldVersion < 45) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 46) {
            addColumnsOrCreateTable(BM_TEILE, changes,database);
        }
        if (oldVersion < 47) {
            addColumnsOrCreateTable(RETURN_REASON, changes,database);
        }
        if (oldVersion < 48) {
            addColumnsOrCreateTable(BM_WERTE, changes,database);
        }
        if (oldVersion < 49) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 50) {
            addColumnsOrCreateTable(PRVWERTE, changes,database);
        }
        if (oldVersion < 51) {
            addColumnsOrCreateTable(PR_STAMM, changes,database);
        }
        if (oldVersion < 52) {
            addColumnsOrCreateTable(BT_LA, changes,database);
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(MENUDB, changes,database);
            addColumnsOrCreateTable(ABT_RIGHTS, changes,database);
            addColumnsOrCreateTable(MENUORT, changes,database);
            addColumnsOrCreateTable(MENULDB, changes,database);
            addColumnsOrCreateTable(PV_DB, changes,database);
            addColumnsOrCreateTable(PV_ABT, changes,database);
            addColumnsOrCreateTable(PV_GRUPP, changes,database);
            addColumnsOrCreateTable(PV_UNTSU, changes,database);
            addColumnsOrCreateTable(PV_AUSB, changes,database);
        }
        if (oldVersion < 53) {
            addColumnsOrCreateTable(ABT_RIGHTS, changes,database);
            addColumnsOrCreateTable(PV_UNTSU, changes,database);
            addColumnsOrCreateTable(PV_AUSB, changes,database);
        }
        if (oldVersion < 54) {
            addColumnsOrCreateTable(PV_UNTSU, changes,database);
        }
        if (oldVersion < 55) {
            addColumnsOrCreateTable(KKLAGER, changes,database);
        }
        if (oldVersion < 56) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
            addColumnsOrCreateTable(PV_DB, changes,database);
        }
        if (oldVersion < 57) {
            addColumnsOrCreateTable(PRS_SET, changes,database);
            addColumnsOrCreateTable(PRSWART, changes,database);
            addColumnsOrCreateTable(PRP_SET, changes,database);
        }
        if (oldVersion < 58) {
            addColumnsOrCreateTable(PRUEFANLASS, changes,database);
        }
        if (oldVersion < 59) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
            addColumnsOrCreateTable(PRUEFANLASS, changes,database);
        }
        if (oldVersion < 60) {
            addColumnsOrCreateTable(PRS_FP, changes,database);
        }
        if (oldVersion < 61) {
            addColumnsOrCreateTable(KKLAGER, changes,database);
        }
        if (oldVersion < 62) {
            addColumnsOrCreateTable(BM_STO_SOLL, changes,database);
            addColumnsOrCreateTable(BT_LA, changes,database);
            addColumnsOrCreateTable(KKLAGER, changes,database);
        }
        if (oldVersion < 63) {
            addColumnsOrCreateTable(FXUSER, changes,database);
        }
        if (oldVersion < 64) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 65) {
            addColumnsOrCreateTable(PR_PGND, changes,database);
        }
        if (oldVersion < 66) {
            addColumnsOrCreateTable(FXUSER, changes,database);
            addColumnsOrCreateTable(PR_PRUF, changes,database);
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 68) {
            addColumnsOrCreateTable(MANGEL, changes,database);
        }
        if (oldVersion < 69) {
            addColumnsOrCreateTable(BM_ERBENS, changes,database);
        }
        if (oldVersion < 70) {
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 71) {
            addColumnsOrCreateTable(PR_STAMM, changes,database);
        }
        if (oldVersion < 72) {
            // Rebuilds PRS_FP from its current definition without an add-column step in this
            // block. The copy back is positional, so it needs the stored column layout to match.
            changeColumnTypesForTable(PRS_FP, changes);
        }
        if (oldVersion < 73) {
            addColumnsOrCreateTable(PRS_HS, changes,database);
        }
        if (oldVersion < 74) {
            addColumnsOrCreateTable(AUFTRAGNS, changes,database);
            addColumnsOrCreateTable(AUFTRAGN_TEILES, changes,database);
            addColumnsOrCreateTable(AUSRUECK, changes,database);
        }
        if (oldVersion < 75) {
            addColumnsOrCreateTable(BM_TEILE, changes,database);
        }
        if (oldVersion < 76) {
            addColumnsOrCreateTable(PR_STAMM, changes,database);
        }
        if (oldVersion < 77) {
            addColumnsOrCreateTable(BELADEL_EINST, changes,database);
        }
        if (oldVersion < 78) {
            addColumnsOrCreateTable(BM_STO1, changes,database);
            addColumnsOrCreateTable(BM_STO2, changes,database);
            addColumnsOrCreateTable(BM_STO3, changes,database);
            addColumnsOrCreateTable(BM_STO4, changes,database);
            addColumnsOrCreateTable(BM_STO5, changes,database);
            addColumnsOrCreateTable(BM_STO6, changes,database);
            addColumnsOrCreateTable(BM_STO7, changes,database);
        }
        if (oldVersion < 79) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 80) {
            addColumnsOrCreateTable(PR_PGND, changes,database);
            addColumnsOrCreateTable(PR_PRUFSIGN, changes,database);
        }
        if (oldVersion < 81) {
            addColumnsOrCreateTable(SYSTEM, changes,database);
        }
        if (oldVersion < 82) {
            addColumnsOrCreateTable(LAUFKARTE, changes,database);
            addColumnsOrCreateTable(LAUFKARTE_STAMM, changes,database);
        }
        if (oldVersion < 83) {
            addColumnsOrCreateTable(BM_STO1, changes,database);
            addColumnsOrCreateTable(BM_STO2, changes,database);
            addColumnsOrCreateTable(BM_STO3, changes,database);
            addColumnsOrCreateTable(BM_STO4, changes,database);
            addColumnsOrCreateTable(BM_STO5, changes,database);
            addColumnsOrCreateTable(BM_STO6, changes,database);
            addColumnsOrCreateTable(BM_STO7, changes,database);
            addColumnsOrCreateTable(AUSRUECK, changes,database);
            addColumnsOrCreateTable(AUSRUECK_ART, changes,database);
            addColumnsOrCreateTable(PR_STAMM, changes,database);
            addColumnsOrCreateTable(BT_LA, changes, database);
            addColumnsOrCreateTable(KKLAGER, changes, database);
        }
        if (oldVersion < 84) {
            addColumnsOrCreateTable(FXUSER, changes,database);
            addColumnsOrCreateTable(MENUDB, changes,database);
            addColumnsOrCreateTable(MODUL_RIGHTS, changes,database);
        }
        if (oldVersion < 85) {
            addColumnsOrCreateTable(EA_DB, changes,database);
            addColumnsOrCreateTable(EA_MANNS, changes,database);
            addColumnsOrCreateTable(EA_UAS, changes,database);
            addColumnsOrCreateTable(EA_UAS_GER, changes,database);
        }
        if (oldVersion < 86) {
            addColumnsOrCreateTable(PV_DB, changes,database);
        }
        if (oldVersion < 87) {
            addColumnsOrCreateTable(PRUEFANLASS, changes,database);
        }
        if (oldVersion < 88) {
            addColumnsOrCreateTable(MAT_SET, changes,database);
        }
        if (oldVersion < 89) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 90) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 91) {
            addColumnsOrCreateTable(EA_DB, changes, database);
        }
        if (oldVersion < 92) {
            addColumnsOrCreateTable(EA_UAS, changes, database);
        }
        if (oldVersion < 93) {
            addColumnsOrCreateTable(DOKUMENTE, changes, database);
        }
        if (oldVersion < 94) {
            addColumnsOrCreateTable(ADR_STA, changes, database);
            addColumnsOrCreateTable(AUFTRAGN_SIGN, changes, database);
            addColumnsOrCreateTable(BM_TEILE, changes, database);
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 95) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 96) {
            addColumnsOrCreateTable(PRS_HY, changes, database);
        }
        if (oldVersion < 97) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
            addColumnsOrCreateTable(PRS_WA, changes, database);
            addColumnsOrCreateTable(PRS_SW, changes, database);
            addColumnsOrCreateTable(PRS_PW, changes, database);
        }
        if (oldVersion < 98) {
            addColumnsOrCreateTable(PR_PRUF, changes, database);
        }
        if (oldVersion < 99) {
            addColumnsOrCreateTable(PV_DN_ST, changes, database);
            addColumnsOrCreateTable(PV_DN_GR, changes, database);
            addColumnsOrCreateTable(PV_FSCHE, changes, database);
            addColumnsOrCreateTable(PV_ABZNA, changes, database);
            addColumnsOrCreateTable(PV_AUSW, changes, database);
            addColumnsOrCreateTable(MENUGDB, changes, database);
            addColumnsOrCreateTable(PLAUSIBNEU, changes, database);
            addColumnsOrCreateTable(FXUSER, changes, database);
        }
        if (oldVersion < 100) {
            addColumnsOrCreateTable(PLAUSIB, changes, database);
        }
        if (oldVersion < 101) {
            addColumnsOrCreateTable(BT_BESTELL, changes, database);
            addColumnsOrCreateTable(BT_BESTELLPOS, changes, database);
        }
        if (oldVersion < 102) {
            addColumnsOrCreateTable(PRS_AS_M, changes, database);
        }
        if (oldVersion < 103) {
            // Only a rebuild: EA_DB is recreated from its definition, and the rows are copied back
            // by position through EA_DB_types_backup.
            changeColumnTypesForTable(EA_DB, changes);
        }
        if (oldVersion < 104) {
            addColumnsOrCreateTable(BT_BESTELLPOS, changes, database);
        }
        if (oldVersion < 105) {
            addColumnsOrCreateTable(PR_STAMM, changes, database);
        }
        if (oldVersion < 106) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 107) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 108) {
            addColumnsOrCreateTable(PV_DB, changes, database);
            addColumnsOrCreateTable(FXUSER, changes, database);
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        if (oldVersion < 109) {
            addColumnsOrCreateTable(SYSTEM, changes, database);
        }
        // Order matters here. The SETTINGS check is queued before the migration INSERTs that write
        // into it. The migration's columnExists checks see the pre-upgrade SYSTEM and PLAUSIB, so
        // a column that does not exist before this run has nothing to copy.
        if (oldVersion < 110) {
            addColumnsOrCreateTable(SETTINGS, changes, database);
            // Reads SYSTEM and PLAUSIB only to decide which statements to queue. The actual
            // copying happens when the list is run at the end of onUpgrade.
            migratePreviousSettings(changes, database);
            addColumnsOrCreateTable(CHANGELOG, changes, database);
            // Each rename is queued only if the old name exists and the new one does not, judged
            // against the schema before this run.
            renameTable(changes, database, "BM_ERBENS", "BM_ERBEN");
            renameTable(changes, database, "AUFTRAGNS", "AUFTRAGN");
            renameTable(changes, database, "AUFTRAGN_TEILES", "AUFTRAGN_TEILE");
            addColumnsOrCreateTable(FXUSER, changes, database);
            addColumnsOrCreateTable(FXRECHTE, changes, database);
            addColumnsOrCreateTable(FXUSERNM, changes, database);
            addColumnsOrCreateTable(FXUSER_R, changes, database);
        }
        if (oldVersion < 111) {
            // From 109 or earlier, the block above already recorded CHANGELOG, so this call
            // returns without queuing anything. Only an upgrade from exactly 110 is checked here.
            addColumnsOrCreateTable(CHANGELOG, changes, database);
        }
        if (oldVersion < 112) {
            addColumnsOrCreateTable(PRS_TS, changes, database);
        }
        // Runs the whole queue in order, inside the transaction SQLiteOpenHelper opened for
        // onUpgrade. A failing statement throws out of here and undoes the statements already run
        // in this call.
        for (String change : changes) {
            database.execSQL(change);
        }
    }

    /**
     * Queues the copies in three groups: SYSTEM columns under their own names, password rules
     * under PWRULES_ names, and PLAUSIB columns under PLAUSIBS_ names. The prefixes keep the three
     * groups from producing the same NAME.
     */
    private void migratePreviousSettings(List<String> statements, SQLiteDatabase database) {
        migrateSystemSettings(statements, database);
        migratePasswordRules(statements, database);
        migratePlausibSettings(statements, database);
    }

    /**
     * For each listed SYSTEM column present in the stored table, queues one INSERT OR IGNORE that
     * copies the value from the row with _id 0 into SETTINGS as text.
     */
    private void migrateSystemSettings(List<String> statements, SQLiteDatabase database) {
        String[] systemSettings = {
                "USE_RFID_EDIT",
                "RENAME_RUECKGABE",
                "AUSMUST_PREFIX",
                "AUSMUST_PREFIX_IDENT",
                "AUSMUST_PREFIX_BARCODE",
                "AUSMUST_PREFIX_RFID",
                "SO_MISSING",
                "ET_NEGATIV_BUCHEN",
                "MET_NEGATIV_BUCHEN",
                "KK_NEGATIV_BUCHEN",
                "ET_PRUEFUNG_BUCHEN",
                "PV_TAB_AUSBILDUNGEN",
                "PV_QUALI_ANMDAT",
                "PV_SYNC",
                "PV_CAN_ADD_MANGEL",
                "ET_MARK_CHARGE_ABLAUF",
                "MET_MARK_CHARGE_ABLAUF",
                "INTERVAL_VORLAUFZEIT",
                "MWST_SATZ",
                "MWST_KURZEL",
                "MWST_INKLUSIVE",
                "MANGEL_KM_MUST"
        };
        // A column missing from SYSTEM is passed over, so only settings that exist produce a
        // statement.
        for (String setting : systemSettings) {
            // The check matters because an INSERT naming a missing column fails, and that failure
            // would roll back the whole upgrade.
            if (columnExists(database, "SYSTEM", setting)) {
                // For "MWST_SATZ" this builds: INSERT OR IGNORE INTO SETTINGS (NAME, VALUE) SELECT
                // 'MWST_SATZ', CAST(MWST_SATZ AS TEXT) FROM SYSTEM WHERE _id = 0 AND MWST_SATZ IS
                // NOT NULL; A real stored as 19.0 becomes the text of that number.
                statements.add(INSERT_OR_IGNORE_INTO + "SETTINGS (NAME, VALUE) " +
                        "SELECT '" + setting + CAST + setting + " AS TEXT) " +
                        "FROM SYSTEM WHERE _id = 0 AND " + setting + IS_NOT_NULL);
            }
        }
    }

    /**
     * Copies the PWRULES_ columns of the SYSTEM row with _id 0 into SETTINGS. The short names in
     * the array get the PWRULES_ prefix added both as the column and as the NAME.
     */
    private void migratePasswordRules(List<String> statements, SQLiteDatabase database) {
        String[] passwordRules = {
                "UPPER_LOWER_CASE",
                "NUMBERS",
                "SPECIAL_CHARS",
                "MIN_LENGTH",
                "BARCODE_LOGIN",
                "VALIDITY",
        };
        // For "VALIDITY", the statement reads PWRULES_VALIDITY where _id = 0 and it is not NULL.
        // It stores the value as text under NAME 'PWRULES_VALIDITY'.
        for (String rule : passwordRules) {
            if (columnExists(database, "SYSTEM", "PWRULES_" + rule)) {
                // A rule such as "MIN_LENGTH" is read from a SYSTEM column named PWRULES_MIN_LENGTH
                // and stored under NAME 'PWRULES_MIN_LENGTH'. columnExists is asked for the
                // prefixed name, so only a column with exactly that name is copied.
                statements.add(INSERT_OR_IGNORE_INTO + "SETTINGS (NAME, VALUE) " +
                        "SELECT 'PWRULES_" + rule + CAST + "PWRULES_" + rule + " AS TEXT) " +
                        "FROM SYSTEM WHERE _id = 0 AND PWRULES_" + rule + IS_NOT_NULL);
            }
        }
    }

    /**
     * Copies each listed PLAUSIB column into SETTINGS under its name with the PLAUSIBS_ prefix.
     * The source columns keep their plain names.
     */
    private void migratePlausibSettings(List<String> statements, SQLiteDatabase database) {
        String[] plausiSettings = {
                "OPER_AND",
                "OPER_OR",
                "FUNC_LEHRGANG",
                "FUNC_TAUGLICHKEIT",
                "FUNC_FAHRERLAUBNIS",
                "FUNC_ABZEICHEN",
                "FUNC_AUSWEIS",
                "FUNC_DIENSTSTELLUNG",
                "FUNC_DIENSTGRAD",
                "FUNC_AKTIVEJAHRE",
                "FUNC_MINDESTALTER",
        };
        // Unlike the SYSTEM copy, there is no _id filter here, so every PLAUSIB row with a
        // non-null value in the column is selected.
        for (String setting : plausiSettings) {
            // columnExists returns false when PLAUSIB itself is missing from the pre-upgrade
            // schema. In an upgrade from below 100 this is the case, so no statement is queued;
            // the table is only created in this run and has no rows to copy.
            if (columnExists(database, "PLAUSIB", setting)) {
                // For "OPER_AND" this builds: INSERT OR IGNORE INTO SETTINGS (NAME, VALUE) SELECT
                // 'PLAUSIBS_OPER_AND', CAST(OPER_AND AS TEXT) FROM PLAUSIB WHERE OPER_AND IS NOT
                // NULL;
                statements.add(INSERT_OR_IGNORE_INTO + "SETTINGS (NAME, VALUE) " +
                        "SELECT 'PLAUSIBS_" + setting + CAST + setting + " AS TEXT) " +
                        "FROM PLAUSIB WHERE " + setting + IS_NOT_NULL);
            }
        }
    }

    /**
     * Only appends an ALTER TABLE ... RENAME TO statement to the given list. The caller has to run
     * it, which onUpgrade does at the end.
     */
    public void renameTable(List<String> changesList, SQLiteDatabase database, String oldName, String newName) {
        // Returns without queuing when the target name is already taken or the source table is
        // absent. For example, with BM_ERBEN present and BM_ERBENS present too, nothing is
        // renamed.
        if (tableExists(database, newName) || !tableExists(database, oldName)) {
            return;
        }
        changesList.add("ALTER TABLE " + oldName + " RENAME TO " + newName);
    }

    /**
     * Works in two modes. If the table exists, it queues one ALTER TABLE ADD COLUMN for each field
     * name not found in the stored table. If it does not exist, it queues the full creation
     * statement. Either way it records the table in upgradedTables, so a later call in the same
     * upgrade does nothing. Since checks see the pre-upgrade schema, a second pass would queue the
     * same statements again.
     */
    private void addColumnsOrCreateTable(SQLiteTableCreator obj, List<String> changesList, SQLiteDatabase database) {
        if (tableExists(database, obj.getTableName())) {
            // This early return is what keeps repeated mentions of a table across version blocks,
            // such as SYSTEM, from queuing duplicate ADD COLUMN statements.
            if (upgradedTables.contains(obj.getTableName())) {
                return;
            }
            for (String field : obj.getFields()) {
                // Takes the text up to the first space as the column name. A field starting with
                // "GEWICHT" followed by its type is looked up as GEWICHT, and the whole field text
                // goes into the ALTER statement.
                String colName = field.split(" ", 2)[0];
                // The lookup is against the stored table, not the queue. A column already added by
                // a statement queued earlier in this run would not be seen here, which is why the
                // once-per-table list is needed.
                if (!columnExists(database, obj.getTableName(), colName)) {
                    // SQLite appends an added column at the end of the table, so stored column
                    // order can differ from this list's order.
                    changesList.add("ALTER TABLE " + obj.getTableName() + " ADD COLUMN " + field + ";");
                }
            }
            upgradedTables.add(obj.getTableName());
        } else {
            // The creation statement uses the current definition, so a table that is new to this
            // install gets every column at once.
            changesList.add(obj.getSQL());
            upgradedTables.add(obj.getTableName());
        }
    }

    /**
     * Rebuilds a table from its current definition in five queued steps: copy the data to
     * NAME_types_backup, drop the table, create it anew, copy the rows back, and drop the backup.
     * The copy back uses SELECT *, so the backup's columns must match the new definition in number
     * and order.
     */
    private void changeColumnTypesForTable(SQLiteTableCreator obj, List<String> changesList) {
        // CREATE TABLE ... AS SELECT keeps the rows and column names but none of the original
        // constraints. That is enough for a temporary holding copy.
        changesList.add("CREATE TABLE IF NOT EXISTS " + obj.getTableName() + "_types_backup AS " + SELECT_FROM + obj.getTableName() + ";");
        changesList.add(DROP_TABLE_IF_EXISTS + obj.getTableName() + ";");
        changesList.add(obj.getSQL());
        // Rows are matched by position, not by name. Values land in the new columns in the order
        // the backup lists them.
        changesList.add(INSERT_INTO + obj.getTableName() + SELECT_FROM + obj.getTableName() + "_types_backup;");
        changesList.add(DROP_TABLE_IF_EXISTS + obj.getTableName() + "_types_backup;");
        // Recorded so that later addColumnsOrCreateTable calls for this table in the same run do
        // nothing, because the table was just rebuilt from the full definition.
        upgradedTables.add(obj.getTableName());
    }

    /**
     * Answers from the result-set column names of a query that fetches no rows. It returns false
     * both for a missing column and when the query fails, for example because the table does not
     * exist.
     */
    private boolean columnExists(SQLiteDatabase database, String tableName, String colName) {
        Cursor cursor = null;
        try {
            // LIMIT 0 returns no rows but still exposes the table's column names to the cursor.
            cursor = database.rawQuery(SELECT_FROM + tableName + " LIMIT 0", null);
            // Cursor.getColumnIndex gives -1 for a name that is not among the result columns.
            return cursor.getColumnIndex(colName) != -1;
        } catch (Exception e) {
            // The error is only logged at debug level and execution falls through to return false.
            // A caller cannot tell a missing table from a missing column.
            LOGGER.debug("DB_INIT - When checking whether a column exists in the table, an error occurred: {}", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an exception; the normal path returns inside the try.
        return false;
    }

    /**
     * Looks the name up in sqlite_master, binding it as a query argument rather than concatenating
     * it. Any query error is logged and answered with false.
     */
    private boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
            // moveToFirst is true only when the lookup returned a row, that is, when a table with
            // this exact name exists.
            return cursor.moveToFirst();
        } catch (Exception e) {
            LOGGER.debug("DB_INIT - When checking whether a table exists in database, an error occurred: {}", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Writes the SYSTEM row with _id 0, which the settings migration later reads by that id.
     * Columns not given here take their column default.
     */
    public void initializeSystemTable(SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("SERVERADDRES", "");
        // SERVERPORT is stored as NULL rather than as a number.
        values.putNull("SERVERPORT");
        values.put("LOGGEDUSER", 0);
        values.put("REMEMBERLOGIN", 0);
        values.put("LICENSE", 0);
        values.put("LOGOIMAGE", "");
        values.put("USERNAME", "");
        values.put("PASSWORD", "");
        values.put("SYNCHRONIZED", 0);
        values.put("LASTSYNCHRODATE", "");
        values.put("LAST_GERAETENR", 0);
        values.put("USE_PETSCAN", 0);
        // USE_SCANNER starts at 1, while the other flag columns set here start at 0.
        values.put("USE_SCANNER", 1);
        values.put("DATA_LOADED_FROM_FILE", 0);
        values.put("BT_DEVICE_MAC", "");
        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing. The return
        // value is not used here.
        database.insert("SYSTEM", null, values);
    }

    /**
     * Removes every row of one named table while keeping the table. The name is concatenated into
     * SQL unchanged, so it must be an existing table name.
     */
    public void deleteTable(String table) {
        SQLiteDatabase database = getWritableDatabase();
        LOGGER.debug("{}{}", BACKUP_DELETING_TABLE, table);
        // The empty where clause adds no condition, so every row is removed.
        database.delete(table, "",null);
    }

    /**
     * Empties each table in ALL_TABLES. For OPERATION_TABLES, it only removes rows with DO_SYNC =
     * 1. Combined with deleteAllOperation, which removes the DO_SYNC = 0 rows, the operation
     * tables end up empty.
     */
    public void deleteAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        for (String table : ALL_TABLES) {
            LOGGER.debug("{}{}", BACKUP_DELETING_TABLE, table);
            // No filter is given, so all rows go. A listed name with no matching table makes this
            // throw part way through the loop.
            db.delete(table, "", null);
        }
        for (String table : OPERATION_TABLES) {
            LOGGER.debug("{}{}", BACKUP_DELETING_TABLE, table);
            // Rows with DO_SYNC = 0 stay. restoreFromBackup relies on this, putting back only
            // DO_SYNC = 1 rows next to them.
            db.delete(table, "DO_SYNC = 1", null);
        }
    }

    /**
     * Clears all rows of CHANGELOG, the one table here that the other delete methods do not touch.
     */
    public void deleteChanges() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("CHANGELOG", "", null);
    }

    /**
     * Copies every table in ALL_TABLES and OPERATION_TABLES to a table named with the _TEMP
     * suffix. The copies use CREATE TABLE without IF NOT EXISTS, so a leftover copy from an
     * earlier backUp must be removed with dropBackUpTables first, or the statement throws.
     */
    public void backUp() {
        SQLiteDatabase database = getWritableDatabase();
        backUpTables(database, ALL_TABLES);
        backUpTables(database, OPERATION_TABLES);
    }

    /**
     * Each copy is its own statement with no enclosing transaction here. An exception leaves the
     * copies made so far in place.
     */
    private void backUpTables(SQLiteDatabase database, String[] tables) {
        for (String table : tables) {
            String tempTable = getTempTableName(table);
            // backUp and dropBackUpTables pass the handle they opened. A new one is fetched only
            // if a caller passes null.
            if (database == null) {
                database = getWritableDatabase();
            }
            LOGGER.debug("BACKUP - backing up table: {} into: {}", table, tempTable);
            // For BT_LA this runs: CREATE TABLE BT_LA_TEMP AS SELECT * FROM BT_LA. That copies all
            // rows, DO_SYNC = 0 ones included for the operation tables.
            database.execSQL("CREATE TABLE " + tempTable + " AS " + SELECT_FROM + table);
        }
    }

    /**
     * Removes the _TEMP copies of both table lists. This must run before the next backUp, and
     * restoreFromBackup calls it as its last step.
     */
    public void dropBackUpTables() {
        SQLiteDatabase database = getWritableDatabase();
        dropBackUpTables(database, ALL_TABLES);
        dropBackUpTables(database, OPERATION_TABLES);
    }

    private void dropBackUpTables(SQLiteDatabase database, String[] tables) {
        for (String table : tables) {
            String tempTable = getTempTableName(table);
            if (database == null) {
                database = getWritableDatabase();
            }
            LOGGER.debug("BACKUP - dropping backup table: {}", tempTable);
            // DROP TABLE IF EXISTS lets this run even where no copy was made.
            database.execSQL(DROP_TABLE_IF_EXISTS + tempTable);
        }
    }

    /**
     * Order matters. The live tables are emptied first, then the backups are copied in, then the
     * backups are dropped. For an operation table, the result is the live rows with DO_SYNC = 0
     * plus the backed-up rows with DO_SYNC = 1. For example, 3 live unsynced rows and 5 backed-up
     * synced rows give 8 rows. A backUp must have run before this, or the copy reads a missing
     * _TEMP table.
     */
    public void restoreFromBackup() {
        SQLiteDatabase database = getWritableDatabase();
        // getWritableDatabase returns the helper's already open handle, so this works on the same
        // database as the restore steps below.
        deleteAllTables();
        // ALL_TABLES are empty at this point, so every backed-up row is copied back.
        restoreTables(database, ALL_TABLES, false);
        // Only the DO_SYNC = 1 rows are restored, matching the rows deleteAllTables removed from
        // these tables.
        restoreTables(database, OPERATION_TABLES, true);
        // Dropped last, so a failure in the copy steps above leaves the _TEMP tables available.
        dropBackUpTables();
    }

    /**
     * With checkSync true, only backed-up rows with DO_SYNC = 1 are copied back. Otherwise all
     * rows are. Copying uses SELECT *, so each table must still have the column layout it had when
     * backed up.
     */
    private void restoreTables(SQLiteDatabase database, String[] tables, boolean checkSync) {
        for (String table : tables) {
            String tempTable = getTempTableName(table);
            LOGGER.debug("BACKUP - restoring the table: {} from: {}", table, tempTable);
            if (checkSync) {
                // For EA_DB this runs: INSERT INTO EA_DB SELECT * FROM EA_DB_TEMP WHERE DO_SYNC =
                // 1.
                database.execSQL(INSERT_INTO + table + SELECT_FROM + tempTable + " WHERE DO_SYNC = 1");
            } else {
                database.execSQL(INSERT_INTO + table + SELECT_FROM + tempTable);
            }
        }
    }

    /**
     * Removes only the DO_SYNC = 0 rows of the operation tables. This is the counterpart of the
     * DO_SYNC = 1 deletion in deleteAllTables.
     */
    public void deleteAllOperation() {
        SQLiteDatabase db = this.getWritableDatabase();
        for (String table : OPERATION_TABLES) {
            LOGGER.debug("Deleting table: {}", table);
            // Rows with DO_SYNC = 1 are kept. Per the column comments, those rows were exported.
            db.delete(table, "DO_SYNC = 0", null);
        }
    }

    /**
     * Used by backUpTables, dropBackUpTables and restoreTables, so the three agree on the copy's
     * name. For example, "PR_STAMM" gives "PR_STAMM_TEMP" in the same database.
     */
    private String getTempTableName(String table) {
        return table + "_TEMP";
    }
}
