/*
 * Runs one autocomplete search over devices, places and persons and posts the mixed,
 * rights-filtered list to the adapter's handler. search collects devices first, then places level
 * by level, then persons. filterByReadRight then walks that list in order: devices need the module
 * READ right, places and persons are kept, and any other type is dropped. Because devices come
 * before places, a kept place can remove the device recorded as its vehicle, so the place takes
 * that device's slot in the results. An empty query skips all of this and posts an empty list.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.autocompleteadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.person.PersonDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SearchableObjectInSearcher;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.person.Person;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsChecker;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights.RightsEnums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AllSearchAdapter, which searches persons, places and devices. Right restricted.
 */
public class AllSearchAdapter extends SearchAdapter {

	private static final Logger LOGGER = LoggerFactory.getLogger(AllSearchAdapter.class);

	private final GalnenorApp application;

	private final DeviceDAO deviceDAO;

	private final PersonDAO personDAO;

	public AllSearchAdapter(Context context, int resource) {
		super(context, resource);
		searchTask = getNewSearchTask();
		application = ((GalnenorApp) this.context.getApplication());
		deviceDAO = new DeviceDAO(application);
		personDAO = new PersonDAO(application);
	}

	/**
	 * Takes the application and both DAOs from the caller instead of building them from the
	 * context.
	 */
	public AllSearchAdapter(Context context, int resource, GalnenorApp application, DeviceDAO deviceDao, PersonDAO personDAO) {
		super(context, resource);
		this.application = application;
		this.deviceDAO = deviceDao;
		this.personDAO = personDAO;
	}

	@Override
	@SuppressLint("HandlerLeak")
	public SearchTask getNewSearchTask() {
		return new SearchTask() {

			@Override
			protected void doInBackground(String query) {
				List r = new ArrayList<>();
				if (query.isEmpty() == false) {
					List<SearchableObjectInSearcher> result = search(query);
					r = result;
				}
				Message message = handler.obtainMessage(2459, r);
				handler.sendMessage(message);
			}
		};
	}

	private List<SearchableObjectInSearcher> search(final String query) {
		LOGGER.debug("========== search query {}", query);
		List<SearchableObjectInSearcher> result = new ArrayList<SearchableObjectInSearcher>();
		result.addAll(deviceDAO.searchByIdentFields(query));
		// Place hits are added after the device hits. filterByReadRight depends on this order to
		// drop a vehicle device once its place is seen.
		addPlaces(application.getSystemInfo().getPlaceLevels(), result, application, query);
		// With department rights enabled, persons are added only when the user has at least one
		// allowed department and PERSON_READ. With them off, every identifier match is added.
		if (application.getSystemInfo().isPvAbtRights()) {
			Set<String> allowedDepartments = application.getRightsChecker().getAllowedDepartments();
			if (allowedDepartments.isEmpty() == false && application.getRightsChecker().hasRight(RightsEnums.PersonRight.PERSON_READ)) {
				result.addAll(personDAO.searchByIdentFieldsWithDepartments(query, allowedDepartments));
			}
		} else {
			result.addAll(personDAO.searchByIdentFields(query));
		}
		return filterByReadRight(result);
	}

	private void addPlaces(int placeLevels, List<SearchableObjectInSearcher> result, GalnenorApp app, String query) {
		List<PlaceDAO> placeDAOs = Arrays
				.asList(new Place1DAO(app), new Place2DAO(app), new Place3DAO(app), new Place4DAO(app), new Place5DAO(app), new Place6DAO(app), new Place7DAO(app));
		int i = 1;
		// The size cap is checked before each level, so one level can push the list past 50. For
		// example, with 40 device hits and 30 on level 1, the list reaches 70 and level 2 is not
		// searched.
		while (i <= placeLevels && result.size() <= 50) {
			// Level i maps to index i - 1, so Place1DAO serves level 1. All seven DAOs are built
			// on each call, even when fewer levels are searched.
			PlaceDAO placeDAO = placeDAOs.get(i - 1);
			// Place searches get the query in upper case, unlike the device and person searches.
			result.addAll(placeDAO.searchByBarcodeOrBezeich(query.toUpperCase()));
			i++;
		}
	}

	@SuppressWarnings("WeakerAccess")
	List<SearchableObjectInSearcher> filterByReadRight(List<SearchableObjectInSearcher> result) {
		List<SearchableObjectInSearcher> ret = new ArrayList<SearchableObjectInSearcher>();
		RightsChecker checker = application.getRightsChecker();
		// Holds the devices kept so far, so that a later place can find and remove its vehicle.
		Set<Device> filteredDevices = new HashSet<>(result.size());
		for (SearchableObjectInSearcher obj : result) {
			if (obj instanceof Device) {
				filterDevices(obj, checker, ret, filteredDevices);
			} else if (obj instanceof Place) {
				filterPlaces(obj, ret, filteredDevices);
			} else if (obj instanceof Person) {
				// Persons pass without a check here, because any department rule was already
				// applied in search. Objects of any other type are not copied to ret.
				ret.add(obj);
			}
		}
		return ret;
	}

	private void filterPlaces(SearchableObjectInSearcher obj, List<SearchableObjectInSearcher> ret, Set<Device> filteredDevices) {
		Place place = (Place) obj;
		// The place itself is always kept, whatever happens to its vehicle.
		ret.add(obj);
		removeVehicles(ret, filteredDevices, place);
	}

	private void removeVehicles(List<SearchableObjectInSearcher> result, Set<Device> filteredDevices, Place place) {
		// The lookup uses a Device built from the place's device id alone, so it relies on Device
		// equality matching such a stub. A device the user could not read never entered the set,
		// so nothing is removed for it.
		Device vehicle = new Device(place.getDeviceId());
		if (filteredDevices.contains(vehicle)) {
			filteredDevices.remove(vehicle);
			// This removes the first equal element from the result list. A device that came after
			// its place in the input would not be removed.
			result.remove(vehicle);
		}
	}

	private void filterDevices(SearchableObjectInSearcher obj, RightsChecker checker, List<SearchableObjectInSearcher> ret, Set<Device> filteredDevices) {
		Device device = (Device) obj;
		// Only devices whose module grants READ are kept and recorded for the vehicle check.
		if (checker.hasRight(device.getModulId(), RightsEnums.ModuleRight.READ)) {
			ret.add(obj);
			filteredDevices.add(device);
		}
	}

}
