/*
 * Builds the XML strings the app sends: an upload document carrying every locally logged change,
 * an empty upload shell, and a license request. Both full documents start with the device
 * identification block, which holds the device id, model and Android release. For uploads, each
 * change-log entry whose table is not a subtable becomes one command element. Subtable rows are
 * looked up by parent id in the same change list and nested inside their parent's row, so child
 * entries never appear as commands of their own. Values are concatenated as given, so getChangeXML
 * must already return well-formed markup.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.xml;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ChangeLog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeLogger;

import java.util.ArrayList;
import java.util.List;

public class XmlCreator {

    public static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String TABLE_NAME = "<table name=\"";
    private final GalnenorApp application;

    public XmlCreator(GalnenorApp application) {
        this.application = application;
    }

    public String createExportXML() {
        StringBuilder builder = new StringBuilder();
        builder.append(XML_VERSION);
        builder.append("<xml><upload>");
        appendIdentification(builder);
        // The full change list is loaded once and serves both as the source of top-level commands
        // and as the pool searched for children, so each child lookup is a linear scan of it.
        List<ChangeLog> changes = new ChangeLogDAO(application).findAll();
        for (ChangeLog change : changes) {
            // Subtable entries are skipped here and are only emitted nested under their parent
            // below.
            if (!ChangeLogger.isSubtable(change.getTable())) {
                builder.append("<command id=\"" + change.getId() + "\" name=\"" + change.getChangeType() + "\" date=\"" + change.getDatetime() + "\" user=\"" + change.getUserId() + "\">");
                // The parent row's own fields come first, and the subtable tables follow inside
                // the same row element before it is closed.
                builder.append("<table name=\"" + change.getTable() + "\"><row>" + change.getChangeXML());
                if ("PR_PRUF".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.TEST_SUBTABLES);
                } else if ("PR_STAMM".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.DEVICE_SUBTABLES);
                } else if ("AUSRUECK".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.AUSRUECK_SUBTABLES);
                } else if ("INVENTUR".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.INVENTORY_SUBTABLES);
                } else if ("EA_DB".equals(change.getTable())) {
                    // Operation records nest up to three levels. Only the first operation subtable
                    // is attached directly, and its EA_MANNS and EA_UAS rows pull in their own
                    // children recursively.
                    builder.append(getOperationSubTableXML(change.getId(), changes, ChangeLogger.OPERATION_SUBTABLES.get(0), changes));
                }
                else if ("AUFTRAGN".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.AUFTRAG_SUBTABLES);
                }
                else if ("BT_BESTELL".equals(change.getTable())) {
                    appendAdditionalFields(builder, change, changes, ChangeLogger.WARENEINGANG_SUBTABLES);
                }
                builder.append("</row></table>");
                builder.append("</command>");
            }
        }
        builder.append("</upload>");
        builder.append("</xml>");
        return builder.toString();
    }

    /**
     * Emits one table element per subtable name, in list order, each holding the rows whose parent
     * id equals this change's id. Names without matching rows add nothing.
     */
    private void appendAdditionalFields(StringBuilder builder, ChangeLog change, List<ChangeLog> changes, List<String> subtables) {
        for (int i = 0; i < subtables.size(); i++) {
            builder.append(getSubTableXML(change.getId(), changes, subtables.get(i)));
        }
    }

    public String createEmptyExportXml() {
        return XML_VERSION + "<xml><upload></upload></xml>";
    }

    /**
     * The license request holds the identification plus the configured count of additional device
     * fields, with no upload wrapper.
     */
    public String createLicenseXML() {
        StringBuilder builder = new StringBuilder();
        builder.append(XML_VERSION);
        builder.append("<xml>");
        appendIdentification(builder);
        appendAdditionalDeviceFieldsSetting(builder);
        builder.append("</xml>");
        return builder.toString();
    }

    private void appendIdentification(StringBuilder builder) {
        builder.append("<identification>");
        builder.append(getIdentification());
        builder.append("</identification>");

        builder.append("<model>");
        builder.append(getModel());
        builder.append("</model>");

        builder.append("<android>");
        builder.append(getAndroid());
        builder.append("</android>");

    }

    /**
     * Prefers the telephony device id when READ_PHONE_STATE has been granted. If the permission is
     * missing or the id comes back null, it falls back to the Secure ANDROID_ID.
     */
    private String getIdentification() {
        String imei = null;
        if (ContextCompat.checkSelfPermission(application,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        if (imei == null) {
            imei = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    /**
     * Avoids repeating the maker. With manufacturer "ABC", model "ABC 5" is returned as is, while
     * model "Z5" becomes "ABC Z5". The prefix check is case-sensitive.
     */
    private String getModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private String getAndroid() {
        return Build.VERSION.RELEASE;
    }

    private void appendAdditionalDeviceFieldsSetting(StringBuilder builder) {
        builder.append("<additional_device_fields>");
        builder.append(Integer.toString(application.getSystemInfo().getAdditionalDeviceFields()));
        builder.append("</additional_device_fields>");
    }

    /**
     * Returns an empty string when no rows match, so no empty table element is written.
     */
    private String getSubTableXML(int id, List<ChangeLog> changes, String subtable) {
        List<ChangeLog> result = extractSubTableLogs(id, changes, subtable);
        if (result.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TABLE_NAME + subtable + "\">");
        for (ChangeLog each : result) {
            builder.append("<row>" + each.getChangeXML() + "</row>");
        }
        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Works like getSubTableXML, but after each row's fields it recurses. EA_MANNS rows get their
     * EA_UAS children and EA_UAS rows get their EA_UAS_GER children, each matched by parent id in
     * the full list. The recursive calls pass a list already filtered to that subtable and parent,
     * and the filter in the nested call leaves it unchanged.
     */
    private String getOperationSubTableXML(int id, List<ChangeLog> changes, String subtable, List<ChangeLog> allchanges) {
        List<ChangeLog> result = extractSubTableLogs(id, changes, subtable);
        if (result.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(TABLE_NAME + subtable + "\">");
        for (ChangeLog each : result) {
            builder.append("<row>" + each.getChangeXML());
            if (each.getTable().equals("EA_MANNS")) {
                builder.append(getOperationSubTableXML(each.getId(),extractSubTableLogs(each.getId(),allchanges,"EA_UAS"),"EA_UAS",allchanges));
            }
            else {
                if (each.getTable().equals("EA_UAS")) {
                    builder.append(getOperationSubTableXML(each.getId(), extractSubTableLogs(each.getId(), allchanges, "EA_UAS_GER"), "EA_UAS_GER",allchanges));
                }
            }
            builder.append("</row>");
        }
        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Keeps, in list order, the entries of the given subtable whose parent id equals id. For
     * example, id 7 with "EA_UAS" selects only EA_UAS entries whose parent id is 7.
     */
    private List<ChangeLog> extractSubTableLogs(int id, List<ChangeLog> changes, String subtable) {
        List<ChangeLog> result = new ArrayList<>();
        for (ChangeLog each : changes) {
            if (subtable.equals(each.getTable()) && each.getParentId() == id) {
                result.add(each);
            }
        }
        return result;
    }

}
