/*
 * Lets the user reorder the main menu buttons by dragging, and saves the order to local
 * preferences. The original list arrives as an intent extra and feeds the adapter. The reordered
 * list comes back through a local broadcast with action "message" and is kept in buttonsOrderList,
 * which stays null until the first broadcast. Dirty state compares that list with the original
 * extra. Saving writes the order as JSON, copies the preferences to a backup file and returns to
 * the main activity.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.EditMenuTouchHelperCallback;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.EditMenuAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MenuButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.FileUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class EditMenuActivity extends Activity implements SaveChangesAskable {

    private RecyclerView recyclerView;
    private GalnenorApp application;
    private ItemTouchHelper itemTouchHelper;

    public static final String MENU_BUTTONS_INTENT = "menuButtons";
    /**
     * Null until the first broadcast arrives; null means no reordering has been reported.
     */
    private List<MenuButton> buttonsOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_menu);
        recyclerView = findViewById(R.id.editMenuRecyclerView);
        application = (GalnenorApp) getApplication();
        init();
        generateItem();
        // Paired with the unregister in onDestroy, so the receiver lives exactly as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("message"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackButtonPressed() {

    }

    @Override
    public boolean onUpButtonPressed(){

        // With unsaved changes, confirming the dialog leaves for the main activity and the press
        // counts as handled. Otherwise false is returned, leaving the Up press unhandled here.
        if(isDirty()) {
            showDialog(
                    (dialog,id)-> GalnenorApp.redirectToMainActivity(this),
                    null
            );
            return true;

        } else
            return false;
    }

    @Override
    public void showDialog(DialogInterface.OnClickListener saveChanges, DialogInterface.OnClickListener apply) {
        new CancelChangesDialog(this, saveChanges, apply).show();
    }

    @Override
    public boolean isDirty(){

        if(buttonsOrderList==null)
            return false;

        // Re-read on each call and compared with List.equals, so the result rests on
        // MenuButton.equals. E.g. the same buttons in the same order are not dirty.
        List<MenuButton> receivedList = IntentCompatEx.getSerializableExtra(getIntent(),
                MENU_BUTTONS_INTENT,
                ArrayList.class);

        return !buttonsOrderList.equals(receivedList);
    }

    private void generateItem() {

        List<MenuButton> receivedList = IntentCompatEx.getSerializableExtra(getIntent(),
                MENU_BUTTONS_INTENT,
                ArrayList.class);

        EditMenuAdapter adapter = new EditMenuAdapter(this, receivedList,
                holder -> itemTouchHelper.startDrag(holder), application);
        recyclerView.setAdapter(adapter);

        EditMenuTouchHelperCallback callback = new EditMenuTouchHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void init() {
        recyclerView.setHasFixedSize(true);
        // A span count of 1 lays the buttons out in a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    // Receives the reordered button list
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each broadcast replaces the whole list under the "list" key.
            buttonsOrderList = IntentCompatEx.getSerializableExtra(intent,
                    "list",
                    ArrayList.class);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {

            return onUpButtonPressed();
        }
        if (id == R.id.action_save) {

            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_main_menu_menu, menu);
        // Shows the Up arrow that onOptionsItemSelected handles as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    private void save(){

        SharedPreferences prefs = getSharedPreferences(
                "local_settings",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Falls back to the original extra when nothing was reordered, so a list is always
        // written.
        editor.putString(MENU_BUTTONS_INTENT,
                new Gson().toJson(buttonsOrderList != null ? buttonsOrderList
                        : IntentCompatEx.getSerializableExtra(getIntent(),
                                MENU_BUTTONS_INTENT,
                                ArrayList.class)));
        // commit writes synchronously, so the backup copy below sees the new value.
        editor.commit();

        // Copies all of these preferences to the settings backup file.
        FileUtils.copySharedPrefsToJson(FileUtils.getSettingsBackupFile(), prefs);

        GalnenorApp.redirectToMainActivity(this);
    }
}
