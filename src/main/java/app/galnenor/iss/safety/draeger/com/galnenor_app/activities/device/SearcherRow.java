/*
 * Shows a labelled Searcher backed by a PlaceSearchAdapter, together with a scanner button from
 * the same layout. add binds the label, searcher and button and attaches the row to the group; it
 * ignores the value it is given and never sets isDirty. Visibility and usability setup are
 * overridden to do nothing, so rights and license checks never hide or disable this row.
 * setSpecialRequestCode, getSearcher and the text accessors depend on add having run first.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters.PlaceSearchAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.AdapterChangeListener;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.ScannerButton;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.Searcher;

public class SearcherRow extends EditRow {

    private TextView label;
    private Searcher searcher;
    private ScannerButton scannerButton;

    public SearcherRow(Activity activity, LinearLayout group, EditsManager wrapper) {
        super(activity, group, false, false, true, wrapper);
    }

    @Override
    public EditRow add(String label, String value) {

        this.label = content.findViewById(R.id.deviceinfo_label);
        this.label.setText(label);

        searcher = content.findViewById(R.id.deviceSearcher);
        searcher.setAdapter(new PlaceSearchAdapter(activity, R.layout.main_menu_list_row));

        scannerButton = content.findViewById(R.id.scanner);

        group.addView(content);

        return this;
    }

    @Override
    public String getText() {
        return searcher.getText().toString();
    }

    @Override
    public String getLabel() {
        return label.getText().toString();
    }

    @Override
    public void setText(String text) {
        searcher.setText(text);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.searcher_row;
    }

    @Override
    public void addChangeListener(AdapterChangeListener listener) {
        // do nothing
    }

    @Override
    public boolean focus() {
        return searcher.requestFocus();
    }

    public Searcher getSearcher() {
        return searcher;
    }

    /**
     * Passes the request code to the scanner button found in add, so add must run first.
     */
    public void setSpecialRequestCode(int requestCode) {scannerButton.setSpecialRequestCode(requestCode);}

    /**
     * No rights or license check, so the searcher stays usable for every user.
     */
    @Override
    protected void setUpUsability() {
        // do nothing
    }

    @Override
    protected void setUpVisibility() {
        // do nothing
    }
}
