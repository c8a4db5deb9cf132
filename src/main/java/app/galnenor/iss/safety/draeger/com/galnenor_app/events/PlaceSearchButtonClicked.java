package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;

/**
 * Poloha{@link PlaceActivity}.
 * 
 */
public class PlaceSearchButtonClicked extends AbstractEvent {
	private String barcode;
	private DeviceDAO deviceDAO;

	/**
	 * Konstruktor.
	 * 
	 * @param activity
	 *            {@link Activity}.
	 * @param barcode
	 *            čiarový kód prístroja.
	 */
	public PlaceSearchButtonClicked(Activity activity, String barcode) {
		super(activity);
		this.barcode = barcode;
		// One DAO is created per event and reused in processEvent.
		deviceDAO = new DeviceDAO(((GalnenorApp) activity.getApplication()));
	}

	@Override
	public void processEvent() {
		// The activity must be a PlaceActivity or the casts below fail. When no device has this
		// barcode the result is null, and nothing is added.
		Device device = deviceDAO.findByBarcode(barcode);
		if (device != null) {
			((PlaceActivity) activity).selectedDeviceOnPlaceAdapter.add(device);
		}
		((PlaceActivity) activity).selectedDeviceOnPlaceAdapter.notifyDataSetChanged();
	}
}
