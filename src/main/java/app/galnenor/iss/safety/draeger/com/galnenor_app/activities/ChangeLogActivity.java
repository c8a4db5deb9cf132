/*
 * Lists the locally recorded change-log entries under insert, update and exchange headers, and
 * lets users with the admin right discard pending changes by starting a synchronization. onCreate
 * calls initFilter, initGroups, init and initDiscardChangesButton in that order, because the table
 * filter must be filled and the three hidden group containers created before init sorts rows into
 * them. Each entry's table name becomes a label through getEntityText, and its stored datetime
 * string is reformatted for display. While the screen is resumed, a receiver listens for the
 * synchronize service's broadcasts.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ChangeLogDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ChangeLog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.receivers.SynchronizeServiceReceiver;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ChangeType;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeLogActivity extends Activity {

    /**
     * Group containers stay hidden until their first row is added, so empty groups take no space.
     */
    private LinearLayout insertGroup;
    private LinearLayout updateGroup;
    private LinearLayout exchangeGroup;
    /**
     * Table names whose entries are shown; init skips entries from any other table.
     */
    private final Set<String> filter = new HashSet<String>() {
    };
    private LayoutInflater layoutInflater;
    private GalnenorApp app;
    /**
     * A new receiver is created on every resume and unregistered on the following pause.
     */
    private SynchronizeServiceReceiver synchronizeServiceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_log);

        app = (GalnenorApp) getApplication();
        layoutInflater = LayoutInflater.from(getBaseContext());

        initFilter();
        initGroups();
        init();
        initDiscardChangesButton();
    }

    private void initFilter() {
        filter.add("PR_STAMM");
        filter.add("BM_STO1");
        filter.add("BM_STO2");
        filter.add("BM_STO3");
        filter.add("BM_STO4");
        filter.add("BM_STO5");
        filter.add("BM_STO6");
        filter.add("BM_STO7");
        filter.add("PR_PRUF");
        filter.add("SOEXCHANGE");
        filter.add("MANGEL");
        filter.add("AUSRUECK");
        filter.add("INVENTUR");
    }

    private void init() {
        // Loads every stored change-log entry; filtering by table happens in the loop below.
        ChangeLogDAO changeLogDAO = new ChangeLogDAO((GalnenorApp) getApplication());
        List<ChangeLog> changeLogs = changeLogDAO.findAll();

        // Stored datetimes are parsed with this fixed ISO-like pattern, while the time part is
        // printed again with the fixed HH:mm:ss pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

        // The date part is printed with the device-dependent format from DateUtils, so only the
        // date follows local conventions.
        final DateFormat dateFormat = DateUtils.getDateFormat(this);

        for (ChangeLog changeLog : changeLogs) {
            if (filter.contains(changeLog.getTable())) {
                LinearLayout textViewSet = (LinearLayout) layoutInflater.inflate(R.layout.simple_list_item_2, null, false);

                TextView name = textViewSet.findViewById(R.id.text1);
                name.setText(changeLog.getName());
                TextView table = textViewSet.findViewById(R.id.text2);
                table.setText(getEntityText(changeLog.getTable()));
                // The ParsePosition overload parses from the start of the string and needs no
                // handling of a checked exception.
                Date date = simpleDateFormat.parse(changeLog.getDatetime(), new ParsePosition(0));
                String formattedDate = dateFormat.format(date);
                TextView datetime = textViewSet.findViewById(R.id.date);
                // Date and time are separated by two spaces in the third text line.
                datetime.setText(formattedDate + "  " + simpleTimeFormat.format(date));
                // A row whose change type matches none of the three groups is built but never
                // attached to the screen.
                addToGroupByChangeType(changeLog, textViewSet);
            }
        }
    }

    /**
     * Maps a table name to a display label: all seven BM_STO tables share the place label,
     * AUSRUECK switches its label on a system-info flag, and any unknown table gives an empty
     * string.
     */
    private String getEntityText(String table) {
        if ("PR_STAMM".equals(table)) {
            return getString(R.string.change_log_device);
        } else if (isPlaceTable(table)) {
            return getString(R.string.change_log_place);
        } else if ("PR_PRUF".equals(table)) {
            return getString(R.string.change_log_test);
        } else if ("SOEXCHANGE".equals(table)) {
            return getString(R.string.change_log_exchange);
        } else if ("MANGEL".equals(table)) {
            return getString(R.string.change_log_mangel);
        } else if ("AUSRUECK".equals(table)) {
            // Boolean.TRUE.equals treats a null flag as false, so the plain AUSRUECK label is used
            // unless the flag is set.
            if (Boolean.TRUE.equals(app.getSystemInfo().getRenameRueckgabe()))
                return getString(R.string.change_log_ausrueck_annahme);
            else
                return getString(R.string.change_log_ausrueck);
        } else if ("INVENTUR".equals(table)) {
            return getString(R.string.inventory);
        } else {
            return "";
        }
    }

    private boolean isPlaceTable(String table) {
        return
                "BM_STO1".equals(table)
                        || "BM_STO2".equals(table)
                        || "BM_STO3".equals(table)
                        || "BM_STO4".equals(table)
                        || "BM_STO5".equals(table)
                        || "BM_STO6".equals(table)
                        || "BM_STO7".equals(table);
    }

    /**
     * Compares the entry's change type with the string form of the ChangeType constants;
     * getChangeType must not return null because equals is called on it.
     */
    private void addToGroupByChangeType(ChangeLog changeLog, LinearLayout textViewSet) {
        if (changeLog.getChangeType().equals(ChangeType.INSERT.toString())) {
            visibleGroup(insertGroup);
            insertGroup.addView(textViewSet);
        } else if (changeLog.getChangeType().equals(ChangeType.UPDATE.toString())) {
            visibleGroup(updateGroup);
            updateGroup.addView(textViewSet);
        } else if (changeLog.getChangeType().equals(ChangeType.SOEXCHANGE.toString())) {
            visibleGroup(exchangeGroup);
            exchangeGroup.addView(textViewSet);
        }
    }

    /**
     * Only switches a group from GONE to VISIBLE, so repeated calls for later rows change nothing.
     */
    private void visibleGroup(LinearLayout group) {
        if (group.getVisibility() == View.GONE)
            group.setVisibility(View.VISIBLE);
    }

    private void initGroups() {
        insertGroup = addGroup(getString(R.string.change_log_inserts_group_label));
        updateGroup = addGroup(getString(R.string.change_log_changes_group_label));
        exchangeGroup = addGroup(getString(R.string.change_log_exchanges_group_label));
    }

    /**
     * Each group is appended to change_log_layout, so headers appear in creation order (inserts,
     * changes, exchanges); this needs setContentView to have run first.
     */
    private LinearLayout addGroup(String header) {
        LinearLayout group = (LinearLayout) layoutInflater.inflate(R.layout.deviceinfo_group, null, false);
        TextView headerView = (TextView) group.findViewById(R.id.deviceInfoSectionHeader);
        headerView.setText(header);

        LinearLayout changeLogLayout = (LinearLayout) findViewById(R.id.change_log_layout);
        changeLogLayout.addView(group);
        // Groups start hidden; visibleGroup shows one when addToGroupByChangeType adds its first
        // row.
        group.setVisibility(View.GONE);
        return group;
    }

    private void initDiscardChangesButton() {
        Button discardChangesButton = findViewById(R.id.discardChangesButton);
        // Users without the ADMIN module right never see the button, so only admins can reach the
        // discard dialog.
        boolean isAdmin = app.getRightsChecker().hasRight(RightsEnums.ModuleRight.ADMIN);
        if (!isAdmin) {
            discardChangesButton.setVisibility(View.GONE);
        } else {
            discardChangesButton.setOnClickListener(v -> {
                showConfirmDiscardChangesDialog();
            });
        }
    }

    private void showConfirmDiscardChangesDialog() {
        // Declining closes the dialog with no further action.
        DialogInterface.OnClickListener negativeOnClickListener = (arg0, arg1) -> {
            // do nothing
        };

        DialogInterface.OnClickListener positiveOnClickListener = (arg0, arg1) -> {
            // Confirming resets the app-wide sync type to 0 and then starts the synchronize
            // service with its flag set to true.
            GalnenorApp.setSyncType(0);
            SynchronizeService.startService(ChangeLogActivity.this, true);
        };

        YesNoDialog askForSynchronizeDialog = new YesNoDialog(
                ChangeLogActivity.this,
                positiveOnClickListener,
                negativeOnClickListener,
                getString(R.string.discard_changes_question),
                null,
                R.string.positive,
                R.string.negative);
        askForSynchronizeDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_log, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits broadcast delivery to the time the
        // screen is in the foreground.
        this.registerSynchronizeServiceReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver instance created in the most recent onResume.
        this.unregisterReceiver(this.synchronizeServiceReceiver);
    }

    private void registerSynchronizeServiceReceiver() {
        synchronizeServiceReceiver = new SynchronizeServiceReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens for six SynchronizeService actions: finished, message update, close
        // and show dialog, and start and update of progress.
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_FINISHED");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_MESSAGE");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_CLOSE_DIALOG");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_SHOW_DIALOG");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_START_PROGRESS");
        intentFilter.addAction("app.galnenor.iss.safety.draeger.com.galnenor_app.services.SynchronizeService.ACTION_UPDATE_PROGRESS");

        // register as not exported on Android 13 and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(synchronizeServiceReceiver, intentFilter, 4);
        } else {
            registerReceiver(synchronizeServiceReceiver, intentFilter);
        }
    }
}
