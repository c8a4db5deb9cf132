/*
 * Shows the labels it receives as a multiple-choice list and, on save, returns the checked ones in
 * the order they were received.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

import java.util.ArrayList;

/**
 * Lists the hidden fields of the device screen ("hiddenEditsList") to pick the ones to show again.
 * Saving returns the picked labels as "checkedItems" with RESULT_OK; leaving otherwise returns
 * nothing.
 */
public class DeviceHiddenFieldsActivity extends Activity {

    private ListView hiddenFieldsList;
    private ArrayList<String> hiddenEdits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_hidden_fields);

        // Label i sits at list position i, and the save loop relies on that to map checked
        // positions back to labels.
        hiddenEdits = getIntent().getStringArrayListExtra("hiddenEditsList");
        hiddenFieldsList = findViewById(R.id.hidden_fields_list);
        hiddenFieldsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, hiddenEdits));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.common_change, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            ArrayList<String> checkedItems = new ArrayList<>();
            // The array only holds positions that were touched, and get(i) gives false for any
            // other, so rows never ticked are skipped.
            SparseBooleanArray checked = hiddenFieldsList.getCheckedItemPositions();
            for (int i = 0; i < hiddenEdits.size(); i++) {
                if (checked.get(i)) {
                    checkedItems.add(hiddenEdits.get(i));
                }
            }
            // RESULT_OK is returned even when nothing is checked, in which case the list is empty.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("checkedItems", checkedItems));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
