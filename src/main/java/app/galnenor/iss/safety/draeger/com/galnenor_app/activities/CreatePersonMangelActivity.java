/*
 * Records a new Mangel for the device and person received in the intent. It shows the device's
 * open Mangel entries for context and lets the user attach photos from the camera or the gallery.
 * The device's sub-objects are filled in before init, because fillData reads its Modul, Art, Typ
 * and place. Saving, from the menu or by typing the save code into the note, first checks the
 * required fields. It then inserts the Mangel with the next number and one Document row per photo,
 * and closes the screen. Back with unsaved input asks for confirmation first.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoView;
import app.galnenor.iss.safety.draeger.com.galnenor_app.components.PhotoViewManager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DocumentDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.MangelDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Mangel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.MangelStatus;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.dialogs.CancelChangesDialog;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateConverter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IconsUtil;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.IntentCompatEx;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.PlaceHelper;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CreatePersonMangelActivity extends Activity {
	
	public static final int CREATE_PERSON_REQUEST_CODE = 989351085;

	private EditText reportedAtKmEdit;
	private EditText shortTextEdit;
	private EditText noteEdit;
	private GalnenorApp application;
	private Device device;
	private Person person;
	private PhotoViewManager photoViewManager;
	private LayoutInflater layoutInflater;
	private ScrollView scrollView;
	/**
	 * Set when the form is filled; save stores this date and time, not the moment of saving.
	 */
	private Date actualDate;
	/**
	 * Typed into the note, this marker triggers save; e.g. "worn strap.SPEICHERN." leaves "worn
	 * strap" in the note and saves.
	 */
	private static final String SAVE_CODE = ".SPEICHERN.";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_person_mangel);

		layoutInflater = LayoutInflater.from(getBaseContext());
		application = (GalnenorApp)this.getApplication();
		device = IntentCompatEx.getSerializableExtra(getIntent(), "device", Device.class);
		person = IntentCompatEx.getSerializableExtra(getIntent(), "person", Person.class);

		DeviceDAO deviceDAO = new DeviceDAO(application);
		// Must run before init, since the km check and fillData read the device's Modul, Art, Typ
		// and place.
		deviceDAO.addSubObjects(device);

		init();

		shortTextEdit.requestFocus();
		// Scrolls to the top after the delay in scrollToAsync.
		scrollToAsync(0, 0);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void init(){

		scrollView = findViewById(R.id.mangel_scroll_view);
		reportedAtKmEdit = findViewById(R.id.reported_at_km);
		shortTextEdit = findViewById(R.id.short_text);
		noteEdit = findViewById(R.id.note);
		addListenerForNoteEdit();

		// The km field is shown only for Modul IntNr "600". With the constant first, a null IntNr
		// counts as not 600. A hidden field also skips the km check in areMandatoryFieldsFiled.
		if(!"600".equals(device.getModul().getIntNr())) {
			findViewById(R.id.reported_at_km_view).setVisibility(View.GONE);
			reportedAtKmEdit.setVisibility(View.GONE);
		}

		// Created before the camera and gallery buttons, whose listeners call it.
		photoViewManager = new PhotoViewManager(this);
		initCameraButton();
		initGalleryButton();

		fillData();
	}

	private void addListenerForNoteEdit(){

		noteEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// Runs after every edit, so the save code is acted on as soon as it is complete.
				processNote();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}
		});
	}

	// Entering the save code into the note removes it and saves the defect
	private void processNote(){

		String txt = noteEdit.getText().toString();

		if(txt.contains(SAVE_CODE)) {
			// Replacing the text fires afterTextChanged again, but the marker is gone by then, so
			// save is not called twice.
			noteEdit.setText(txt.replace(SAVE_CODE, ""));

			// If required fields are empty, save only shows a toast; the note keeps its text
			// without the marker.
			save();
		}
	}

	private void scrollToAsync(final int x, final int y) {

		final Thread t = new Thread(() -> {
			try {
				// Waits 500 ms off the UI thread. The scroll itself is posted back to the UI
				// thread, since views may only be changed there. If interrupted, it restores the
				// flag and still scrolls.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			runOnUiThread(() -> scrollView.scrollTo(x, y));
		});
		t.start();
	}

	private void initCameraButton(){

		Button cameraButton = findViewById(R.id.camera);
		// This device model gets no camera button; only the gallery remains.
		if(GalnenorApp.isMC33xZebra()) {
			cameraButton.setVisibility(View.GONE);

		} else {
			cameraButton.setOnClickListener((v) -> photoViewManager.openCamera());
		}
	}

	private void initGalleryButton(){

		Button galleryButton = findViewById(R.id.gallery);
		galleryButton.setOnClickListener((v) -> {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The request code is matched in onActivityResult to add the picked image.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 147852380);

		});
	}

	private void fillData(){

		((TextView)findViewById(R.id.device_identification)).setText(device.getGeraetenr());
		String modulArtTyp = device.getModul().getBezeich() + ", " + device.getArt().getBezeich() + ", " + device.getTyp().getBezeich();
		((TextView)findViewById(R.id.modul_art_typ)).setText(modulArtTyp);
		PlaceHelper placeHelper = new PlaceHelper(application);

		// With no place, the place label keeps its layout default.
		if(device.getPlace() != null)
			((TextView)findViewById(R.id.place)).setText(placeHelper.getPlaceTextForDevice(device));

		fillMangels();

		((TextView)findViewById(R.id.reporting_person)).setText(person.getVorname() + " " + person.getNachname());

		// Taken together with the shown date and time strings, and later used by save.
		actualDate = new Date();
		((TextView)findViewById(R.id.reported_on_date)).setText(DateUtils.getTodayDateString());
		((TextView)findViewById(R.id.reported_on_time)).setText(DateUtils.getTodayTimeString());
	}

	private void fillMangels() {

		MangelDAO mangelDAO = new MangelDAO(application);
		// Open entries are looked up by the device's LfdNr; with none, the heading is hidden and
		// nothing is listed.
		List<Mangel> listMangels = mangelDAO.findOpenedByDevice(device.getLfdNr());

		if(!listMangels.isEmpty()) {
			LinearLayout mangelsListLayout = findViewById(R.id.mangels_list_layout);
			for(Mangel m:listMangels){
				displayMangel(m, mangelsListLayout);
			}
		} else {
			findViewById(R.id.open_mangels_textview).setVisibility(View.GONE);
		}
	}

	private void displayMangel(Mangel mangel, LinearLayout mangelsListLayout){

		LinearLayout rowLayout = (LinearLayout)layoutInflater.inflate(R.layout.device_mangel_list_row, null, false);

		// The status icon is chosen from the entry's status.
		int iconId = Mangel.getIconResourceId(mangel.getMangelStatus());
		IconsUtil.setIcon(rowLayout, R.id.mangel_status_icon, iconId);

		((TextView)rowLayout.findViewById(R.id.mangel_nr)).setText(mangel.getMangelNumber());
		((TextView)rowLayout.findViewById(R.id.mangel_text)).setText(mangel.getMangelText());
		((TextView)rowLayout.findViewById(R.id.mangel_note)).setText(mangel.getBemerkung());
		((TextView)rowLayout.findViewById(R.id.mangel_reported_on)).setText(DateConverter.getLocalFormattedDate(mangel.getDatum(), this));
		((TextView)rowLayout.findViewById(R.id.mangel_person)).setText(mangel.getFestgevon());
		((TextView)rowLayout.findViewById(R.id.mangel_processing_status)).setText(mangel.getMangelStatusString(this));

		mangelsListLayout.addView(rowLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.mangel, menu);
		return true;
	}

	private void save(){

		if(areMandatoryFieldsFiled()) {

			// The new number is the table's current maximum plus one, e.g. a maximum of 41 gives
			// 42.
			int lfdNr = application.getColumnValueGenerator().getMaxLfdNr("MANGEL");

			Mangel mangel = new Mangel();
			mangel.setLfdNr(lfdNr + 1);
			mangel.setMangelText(shortTextEdit.getText().toString());
			mangel.setBemerkung(noteEdit.getText().toString());
			mangel.setDeviceId(device.getLfdNr());
			mangel.setMangelNumber(getString(R.string.create_new_place_spinner_item));
			mangel.setFestgevon(person.getVorname() + " " + person.getNachname());
			mangel.setDatum(DateConverter.getDbFormattedDate(new Date()));

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The stored date and time come from actualDate, formatted as "yyyy-MM-dd" and
			// "HH:mm".
			mangel.setDatum(dateFormat.format(actualDate));
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			mangel.setUhrzeit(timeFormat.format(actualDate));

			mangel.setMangelStatus(MangelStatus.NEU_GEMELDET);

			// The km reading is stored only when entered; otherwise it stays unset.
			if (!reportedAtKmEdit.getText().toString().isEmpty())
				mangel.setAktKm(Integer.valueOf(reportedAtKmEdit.getText().toString()));

			MangelDAO mangelDAO = new MangelDAO(application);
			mangelDAO.insert(mangel);

			if(photoViewManager!=null){

				DocumentDAO documentDAO = new DocumentDAO(application);
				// Each photo is stored as a JPEG at quality 50 and linked to the new Mangel
				// through the "MANGEL" table name and its new LfdNr.
				for(PhotoView photoView : photoViewManager.getPhotoViews()) {

					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					photoView.getImageToSave().compress(Bitmap.CompressFormat.JPEG, 50, bytearrayoutputstream);

					Document document = new Document(
							"MANGEL",
							mangel.getLfdNr(), 0,
							photoView.getFileName(),
							photoView.getFileName(),
							bytearrayoutputstream.toByteArray(),
							application.getSystemInfo().getLoggedUserUsername(),
							DateUtils.getTodayDateString(),
							DateUtils.getTodayTimeString());

					documentDAO.insert(document);
				}
			}

			// Closes only after the Mangel and all photos are inserted; failed validation keeps
			// the screen open.
			finish();
		}
	}

	private boolean areMandatoryFieldsFiled(){

		// Checks run in order, km first and then the short text, so only the first missing field
		// is reported.
		if(reportedAtKmEdit.getVisibility() == View.VISIBLE && reportedAtKmEdit.getText().toString().isEmpty()) {
			Toaster.show(this, getEmptyFieldText(R.string.at_km_reading));
			return false;
		}

		if(shortTextEdit.getText().toString().isEmpty()) {
			Toaster.show(this, getEmptyFieldText(R.string.defect_short_text));
			return false;
		}
		return true;
	}

	private String getEmptyFieldText(int id){
		// Builds the toast text as two lines: the general empty-field message, then the addition
		// text followed by the field's name.
		return getString(R.string.field_cannto_be_empty) + "\n" + getString(R.string.addition) + " " + getString(id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {

			// Up closes at once; the unsaved-changes dialog is shown only for Back.
			finish();
			return true;
		}
		if(id == R.id.action_save) {
			save();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	@Deprecated
	public void onBackPressed() {

		// With unsaved input, confirming the dialog runs the default Back behaviour; otherwise
		// Back proceeds directly.
		if(isDirty())
			new CancelChangesDialog(this,
					(dialog,id)-> super.onBackPressed(),
					null).show();
		else
			super.onBackPressed();
	}

	private boolean isDirty(){

		// Any text in the three fields, or photos reported dirty by the manager, counts as unsaved
		// input.
		if(reportedAtKmEdit.getText().toString().isEmpty()
				&& shortTextEdit.getText().toString().isEmpty()
				&& noteEdit.getText().toString().isEmpty()
				&& (photoViewManager==null || !photoViewManager.isDirty())	) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Camera results are added without reading the returned intent. Gallery results need its
		// Uri, so null data is ignored.
		if(requestCode == 147852369 && resultCode == RESULT_OK)
			photoViewManager.addCapturedImage();

		else if(requestCode == 147852380 && resultCode == RESULT_OK && data != null)
			photoViewManager.addGalleryImage(data.getData(), getContentResolver());

	}
}
