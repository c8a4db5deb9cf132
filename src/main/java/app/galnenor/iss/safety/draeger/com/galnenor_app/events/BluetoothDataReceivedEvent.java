/*
 * Turns a string received over Bluetooth into navigation by looking it up as a barcode, first
 * among devices and then across seven place tables in a fixed order; the first hit wins. A hit
 * opens the device or place screen with the found object as an extra and plays an accept sound. No
 * hit shows a toast naming the string and plays a decline sound.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.events;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.place.PlaceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.device.DeviceActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.AbstractDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.Toaster;

public class BluetoothDataReceivedEvent extends AbstractEvent {
	/**
	 * The received text, used unchanged as the barcode for every lookup and in the not-found
	 * message.
	 */
	private String data;

	public BluetoothDataReceivedEvent(Activity activity, String data) {
		super(activity);
		this.data = data;
	}

	@Override
	public void processEvent() {
		GalnenorApp application = ((GalnenorApp) activity.getApplication());
		Intent intent = new Intent();

		SearchableObjectInSearcher t = null;
		// Each nested level is tried only when every earlier lookup returned null, so a barcode
		// present in both the device table and Place3 opens the device screen. The if/else pairs
		// only pick the target activity: DeviceActivity for a device, PlaceActivity for any of
		// Place1 to Place7.
		if ((t = tryToFind(new DeviceDAO(application))) == null) {
			if ((t = tryToFind(new Place1DAO(application))) == null) {
				if ((t = tryToFind(new Place2DAO(application))) == null) {
					if ((t = tryToFind(new Place3DAO(application))) == null) {
						if ((t = tryToFind(new Place4DAO(application))) == null) {
							if ((t = tryToFind(new Place5DAO(application))) == null) {
								if ((t = tryToFind(new Place6DAO(application))) == null) {
									if ((t = tryToFind(new Place7DAO(application))) != null) {
										intent.setClass(activity, PlaceActivity.class);
									}
								}
								else {
									intent.setClass(activity, PlaceActivity.class);
								}
							}
							else {
								intent.setClass(activity, PlaceActivity.class);
							}
						}
						else {
							intent.setClass(activity, PlaceActivity.class);
						}
					}
					else {
						intent.setClass(activity, PlaceActivity.class);
					}
				}
				else {
					intent.setClass(activity, PlaceActivity.class);
				}
			}
			else {
				intent.setClass(activity, PlaceActivity.class);
			}
		}
		else {
			intent.setClass(activity, DeviceActivity.class);
		}

		// The extra is set even when t is null, but the intent is started only on a hit.
		intent.putExtra("Object", t);
		if (t != null) {
			activity.startActivity(intent);
			play(true);
		}
		else {
			Toaster.show(activity, activity.getString(R.string.search_data_not_found, data));
			play(false);
		}
	}

	private SearchableObjectInSearcher tryToFind(AbstractDAO dao) {
		SearchableObjectInSearcher t;
		// The cast expects every DAO passed here to return a SearchableObjectInSearcher or null
		// from findByBarcode.
		t = (SearchableObjectInSearcher) dao.findByBarcode(data);
		if (t == null) {
			return null;
		}
		return t;
	}

	private void play(boolean found) {
		// One player is created per call and released in its completion listener, so each scan
		// frees its own player once the sound ends.
		MediaPlayer mediaPlayer = found ? MediaPlayer.create(activity, R.raw.accept) : null;
		if (!found) {
			mediaPlayer = MediaPlayer.create(activity, R.raw.decline);
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
			}
		});
		mediaPlayer.start();
	}
}
