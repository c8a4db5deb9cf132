/*
 * Shows a summary of the chosen devices before saving, in one of two modes picked by
 * viewModel.isAusgabe(). onCreate reads the place and person from the launching intent and builds
 * the view model from the same intent. The init methods then show or hide fields: the Abholer
 * text, the person and the signature pad in Ausgabe mode, and the return reason and clickable
 * device rows otherwise. Saving runs through LongProcessingTask, which shows a toast and then goes
 * to the main activity. A tapped device is kept in lastSelectedDevice so that the Mangel returned
 * by DeviceInfoActivity is stored on that device.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_summary;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.SummaryActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device_info.DeviceInfoActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.listviewadapters.CommonChooseSelectedItemAdapter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.SignatureView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.YesNoDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingCommand;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.LongProcessingTask;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

public class DevicesSummaryActivity extends SummaryActivity {

	/**
	 * Passed when DeviceInfoActivity is launched. onActivityResult checks only the result code,
	 * not this value.
	 */
	private static final int REQUEST_CODE = 925845623;

	private DevicesSummaryViewModel viewModel;
	/**
	 * Both signature fields stay null unless initSignature shows the pad, and saveAusgabeAsync
	 * passes them on as they are.
	 */
	private LinearLayout signatureContent;
	private SignatureView signatureView;
	/**
	 * Set by the row click listener and read in onActivityResult. It stays null until a row is
	 * tapped.
	 */
	private Device lastSelectedDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_devices_summary);

		// These fields are inherited from SummaryActivity and must be set before displayPlace and
		// the init calls below use them.
		app = (GalnenorApp) getApplication();
		placeHelper = new PlaceHelper(app);
		columnValueGenerator = app.getColumnValueGenerator();
		btLaDAO = new BtLaDAO(app);
		kklagerDAO = new KklagerDAO(app);

		Intent intent = getIntent();
		selectedPlace = IntentCompatEx.getSerializableExtra(intent, "selectedPlace", Place.class);
		selectedPerson = IntentCompatEx.getSerializableExtra(intent, "selectedPerson", Person.class);

		// Order matters: every init method after initViewModel queries viewModel, and initPerson
		// reads the selectedPerson set above.
		displayPlace();
		initViewModel();
		initAbholerText();
		initReturnReasonText();
		initPerson();
		initSignature();
		initList();

		// Only an explicit Boolean.TRUE swaps the label text. A null or false flag keeps the
		// default label, and equals avoids unboxing a null.
		if (Boolean.TRUE.equals(app.getSystemInfo().getRenameRueckgabe())) {
			((TextView)findViewById(R.id.return_reason_label)).setText(R.string.return_reasons_annahme);
		}
	}

	private void initViewModel() {
		viewModel = new DevicesSummaryViewModel(app);
		// The view model receives the same launching intent, the private "local_settings"
		// preferences and this activity.
		viewModel.init(getIntent(), getSharedPreferences("local_settings", MODE_PRIVATE), this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.devices_summary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_save_summary) {
			viewModel.save();
			return true;
		} else if (id == android.R.id.home) {
			// Up navigation reports result code 222 to the caller before closing.
			setResult(222);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initList() {
		ListView deviceList = (ListView) findViewById(R.id.selectedDevicesList);
		CommonChooseSelectedItemAdapter adapter = new CommonChooseSelectedItemAdapter(this, R.layout.common_choose_device_row, viewModel.getItems(), true,
				!viewModel.isAusgabe());
		deviceList.setAdapter(adapter);

		((TextView) findViewById(R.id.deviceCountValue)).setText(viewModel.getItemsCount() + "");

		//daba fragen, wenn es sich um eine Rückgabe handelt
		if (!viewModel.isAusgabe() && !viewModel.getDevices().isEmpty()) {
			// The row position indexes getDevices() while the adapter shows getItems(), so both
			// lists must keep the same order.
			deviceList.setClickable(true);
			deviceList.setOnItemClickListener((parent, view, position, id) -> {
				lastSelectedDevice = (Device) viewModel.getDevices().get(position);
				Intent deviceInfoActivityIntent = new Intent(DevicesSummaryActivity.this, DeviceInfoActivity.class);
				deviceInfoActivityIntent.putExtra("device", lastSelectedDevice);
				startActivityForResult(deviceInfoActivityIntent, REQUEST_CODE);
			});
		} else {
			deviceList.setClickable(false);
		}
	}

	private void initAbholerText() {
		EditText editText = (EditText) findViewById(R.id.abholer_display_edit_text);
		TextView abholerLabel = (TextView) findViewById(R.id.abholer_label);

		// Both the label and the field are hidden unless in Ausgabe mode with a non-null Abholer.
		if (viewModel.isAusgabe() && viewModel.getAbholer() != null) {
			editText.setText(viewModel.getAbholer());
		} else {
			editText.setVisibility(View.GONE);
			abholerLabel.setVisibility(View.GONE);
		}
	}

	private void initReturnReasonText() {
		// Shown only outside Ausgabe mode when a return reason exists. Otherwise these views keep
		// their layout visibility.
		if (!viewModel.isAusgabe() && viewModel.getReturnReason() != null) {
			findViewById(R.id.return_reason_label).setVisibility(View.VISIBLE);
			EditText editText = (EditText) findViewById(R.id.return_reason_edit_text);
			editText.setVisibility(View.VISIBLE);
			editText.setText(viewModel.getReturnReason().getFullText());
		}
	}

	private void initPerson() {
		if (viewModel.isAusgabe() && selectedPerson != null) {
			findViewById(R.id.person_label).setVisibility(View.VISIBLE);
			EditText editText = (EditText) findViewById(R.id.person_edit_text);
			editText.setVisibility(View.VISIBLE);
			// Gives text such as "full name (persNr)".
			editText.setText(selectedPerson.getFullName() + " (" + selectedPerson.getPersNr() + ")");
		}
	}

	private void initSignature() {
		// This uses the same Abholer check as initAbholerText, so the pad can only appear next to
		// a visible Abholer field.
		if (viewModel.isAusgabe() && viewModel.isNeedSignature() && viewModel.getAbholer() != null) {
			findViewById(R.id.signature_label).setVisibility(View.VISIBLE);
			signatureContent = (LinearLayout) findViewById(R.id.signature_layout);
			signatureContent.setVisibility(View.VISIBLE);
			// The pad is created in code and added to fill signatureContent. The clear button
			// below resets it.
			signatureView = new SignatureView(this, null, signatureContent);
			signatureView.setBackgroundColor(Color.WHITE);
			signatureContent.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

			Button clearButton = (Button) findViewById(R.id.clear_signature_button);
			clearButton.setVisibility(View.VISIBLE);

			clearButton.setOnClickListener(view -> signatureView.clear());
		}
	}

	void confirmSave() {
		// Yes starts saveAusgabeAsync. The No listener has an empty body.
		YesNoDialog dialog = new YesNoDialog(this, (DialogInterface.OnClickListener) (dialog1, which) -> saveAusgabeAsync(),
				(DialogInterface.OnClickListener) (dialog1, which) -> {
				}, getString(R.string.warning_dialog_title), getString(R.string.save_ausgabe_confirm), R.string.positive, R.string.negative);
		dialog.show();
	}

	void saveAusgabeAsync() {
		LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {

			@Override
			public void doInBackgroung() {
				// Runs off the UI thread. Both arguments are null when initSignature did not show
				// the pad.
				viewModel.saveAusgabe(signatureView, signatureContent);
			}

			@Override
			public void onPostExecute() {
				Toaster.show(DevicesSummaryActivity.this, getString(R.string.ausgabe_saved));
				// Runs after the background save, so the toast and redirect follow a finished
				// save.
				GalnenorApp.redirectToMainActivity(DevicesSummaryActivity.this);
			}
		});
	}

	void saveRueckgabeAsync() {
		LongProcessingTask.execute(this, getString(R.string.please_wait), new LongProcessingCommand() {

			@Override
			public void doInBackgroung() {
				viewModel.saveRuckgabe();
			}

			@Override
			public void onPostExecute() {
				// The toast text follows the same rename flag that chose the label in onCreate.
				if (Boolean.TRUE.equals(app.getSystemInfo().getRenameRueckgabe())) {
					Toaster.show(DevicesSummaryActivity.this, getString(R.string.annahme_saved));
				} else {
					Toaster.show(DevicesSummaryActivity.this, getString(R.string.ruckgabe_saved));
				}

				GalnenorApp.redirectToMainActivity(DevicesSummaryActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this result code carries a Mangel. Any other result, cancel included, leaves the
		// device unchanged. lastSelectedDevice is set because the only launch happens from the row
		// click.
		if (resultCode == 564214123) {
			Mangel mangel = IntentCompatEx.getSerializableExtra(data, "returnMangel", Mangel.class);
			lastSelectedDevice.setReturnMangel(mangel);
		}
	}

}
