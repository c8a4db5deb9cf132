/*
 * Lets the user pick a return reason from a list or by barcode, then starts the next screen with
 * that reason plus the place and AusgabeItem it received. Reasons are loaded once in onCreate.
 * With none, the next screen starts at once with a null reason and onResume finishes this one, so
 * the step is skipped. If an AusgabeItem came in, the next screen is article choice; otherwise it
 * is a common chooser told to continue to the device summary. Typed or scanned codes reach one
 * barcode lookup through the Enter key.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.choose_article.ChooseArticleActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.common_choose.CommonChooseActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary.DevicesSummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers.AusgabeItem;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.ReturnReasonsAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ReturnReasonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ReturnReason;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Player;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Tones;

import java.util.List;

public class ChooseReturnReasonActivity extends Activity {

	public static final String SELECTED_RETURN_REASON_INTENT = "selectedReturnReason";

	public static final String AUSGABE_ITEM_INTENT = "ausgabeItem";
	
	/**
	 * Loaded once in onCreate and never reloaded; onResume reads it to decide whether to finish.
	 */
	private List<ReturnReason> returnReasons;
	
	/**
	 * Defaults to true when the extra is absent, and is forwarded only on the path without an
	 * AusgabeItem.
	 */
	private boolean ausgabe;
	
	private Place selectedPlace;
	
	/**
	 * Null unless the caller sent one; its presence alone picks the next screen in nextActivity.
	 */
	private AusgabeItem selectedAusgabeItem;
	
	private ReturnReasonDAO returnReasonDAO;
	
	private EditText barcodeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_return_reason);

		GalnenorApp application = (GalnenorApp) getApplication();
		// Read under the same key that nextActivity forwards it under.
		selectedPlace = IntentCompatEx.getSerializableExtra(getIntent(), "selectedPlace", Place.class);
		ausgabe = getIntent().getBooleanExtra("ausgabe", true);
		selectedAusgabeItem = IntentCompatEx.getSerializableExtra(getIntent(), AUSGABE_ITEM_INTENT, AusgabeItem.class);

		// Must exist before initListReasons, since both loading the list and barcode lookups go
		// through it.
		returnReasonDAO = new ReturnReasonDAO(application);
		
		initListReasons();
		
		initBarcodeEdit();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Boolean.TRUE.equals treats a null setting as false, so the default header and title
		// stay.
		if(Boolean.TRUE.equals(application.getSystemInfo().getRenameRueckgabe())) {
			TextView returnReasonsHeader = findViewById(R.id.return_reason_view);
			returnReasonsHeader.setText(R.string.return_reasons_annahme);
			getActionBar().setTitle(R.string.return_reasons_annahme);
		}
	}

	private void initListReasons() {
		loadReturnReasons();

		ListView listView = findViewById(R.id.return_reasons_list);
		listView.setAdapter(new ReturnReasonsAdapter(this, R.layout.return_reason_row, returnReasons));
		// The click position indexes the same list the adapter was built from, so the chosen
		// reason is forwarded directly.
		listView.setOnItemClickListener((adapterview, view, position, id) -> nextActivity(returnReasons.get(position)));
	}

	private void loadReturnReasons() {
		returnReasons = returnReasonDAO.findAll();
		// No reasons configured: the next screen starts with a null reason, and onResume later
		// finishes this activity.
		if(returnReasons.isEmpty())
			nextActivity(null);
	}

	private void nextActivity(ReturnReason reason) {
		Intent intent;
		if(selectedAusgabeItem != null) {
			intent = new Intent(this, ChooseArticleActivity.class);
		} else {
			intent = new Intent(this, CommonChooseActivity.class);
			intent.putExtra("ausgabe", ausgabe);
			intent.putExtra("nextClass", DevicesSummaryActivity.class);
		}
		// All three extras are always put; the reason and the AusgabeItem may be null.
		intent.putExtra("selectedPlace", selectedPlace);
		intent.putExtra(SELECTED_RETURN_REASON_INTENT, reason);
		intent.putExtra(AUSGABE_ITEM_INTENT, selectedAusgabeItem);
		startActivity(intent);
	}
	
	private void initBarcodeEdit() {
		barcodeEdit = findViewById(R.id.barcode_edit);
		addTextChangeListener(barcodeEdit);
		addOnKeyListener(barcodeEdit);
	}
	
	private void addTextChangeListener(EditText editText){
		editText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable e) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				// A trailing CR LF (e.g. from a scanner) is stripped and treated as an Enter key press
				if(s.length()>=2) {
					// Example: the text "AB12\r\n" is reset to "AB12" and an Enter press is sent.
					// The reset fires this callback again, but the text no longer ends in CR LF,
					// so it does not loop.
					char actual = s.charAt(s.length() - 1);
					char before1 = s.charAt(s.length() - 2);	
		
					if(actual == '\n' && before1 == '\r') {
						
						editText.setText(s.subSequence(0, s.length() - 2));
						// When the barcode field has focus, this Enter reaches its key listener,
						// which resolves the cleaned text.
						dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
					}		
				}
			}
		});
	}
	
	private void addOnKeyListener(EditText editText) {
		
		editText.setOnKeyListener((v,keyCode,event)->{
			
			// Only ACTION_DOWN triggers a lookup, so one press resolves once; every other key
			// event is left unhandled.
			if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				
				// Trimmed and upper-cased before lookup, e.g. " ab12 " is looked up as "AB12".
				String s = editText.getText().toString().trim();
				resolveReturnreasonBarcode(s.toUpperCase());
				return true;
			}			
			return false;
		});	
	}

	@Override
	@Deprecated
	public void onBackPressed() {
		// Same result code as the Up button, so the caller sees both exits the same way.
		setResult(987654785);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			setResult(987654785);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == 278978989 && resultCode == RESULT_OK) {
			// Scanner results go to the lookup as returned, without the trimming and upper-casing
			// that typed input gets.
			resolveReturnreasonBarcode(intent.getStringExtra("SCAN_RESULT"));
		}
	}
	
	private void resolveReturnreasonBarcode(String barcode) {
		
		// Cleared before the lookup, so the field is empty for the next code whether or not this
		// one matches.
		barcodeEdit.setText("");

		ReturnReason reason = returnReasonDAO.findByBarcode(barcode);
		// An unknown barcode keeps the user here with a toast and a fail tone.
		if(reason == null) {
			Toaster.show(this, getString(R.string.device_barcode_not_found_toast));
			Player.play(Tones.FAIL, this);
			return;
		}
		nextActivity(reason);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only true when no reasons exist, after nextActivity has already forwarded with a null
		// reason.
		if(returnReasons.isEmpty())
			finish();
	}
}
