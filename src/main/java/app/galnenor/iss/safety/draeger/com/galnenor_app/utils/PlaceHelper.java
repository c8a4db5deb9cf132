package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BmStoSollDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.BtLaDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.KklagerDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place1DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place2DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place3DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place4DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place5DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place6DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.Place7DAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PlaceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.UserDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BmStoSoll;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.BtLa;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.GeneralFilter;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Kklager;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.User;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place1;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place2;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place3;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place4;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place5;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place6;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place7;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains methods for managing places.
 *
 */

public class PlaceHelper {
    private static final String LEVEL = "level";

    private DeviceDAO deviceDAO;
    private GalnenorApp app;
    private KklagerDAO kklagerDAO;
    private BtLaDAO btLaDAO;
    private BmStoSollDAO bmStoSollDAO;
    private Map<Integer, PlaceDAO<?>> placeDaos;
    private int availablePlaceLevels;
    private User loggedUser;


    public PlaceHelper() {
    }


    public PlaceHelper(GalnenorApp app) {
        this.app = app;
        // Read once here; later changes in system info take effect only through
        // setAvailablePlaceLevels.
        availablePlaceLevels = app.getSystemInfo().getPlaceLevels();
        deviceDAO = new DeviceDAO(app);
        fillPlaceDaos(app);
        kklagerDAO = new KklagerDAO(app, this);
        btLaDAO = new BtLaDAO(app, this);
        bmStoSollDAO = new BmStoSollDAO(app, this);
        // The logged user is loaded once here and supplies the issue UUID for the filtered
        // lookups.
        loggedUser = new UserDAO(app).find((int)app.getSystemInfo().getLoggedUserId());
    }

    /**
     * The other DAOs are passed in, but the place DAOs are still built from app. They can be
     * replaced through setPlaceDaos.
     */
    public PlaceHelper(GalnenorApp app, DeviceDAO deviceDAO, KklagerDAO kklagerDAO,
                       BtLaDAO btLaDAO, BmStoSollDAO bmStoSollDAO, UserDAO userDAO) {
        this.app = app;
        availablePlaceLevels = app.getSystemInfo().getPlaceLevels();
        this.deviceDAO = deviceDAO;
        fillPlaceDaos(app);
        this.kklagerDAO = kklagerDAO;
        this.btLaDAO = btLaDAO;
        this.bmStoSollDAO = bmStoSollDAO;
        loggedUser = userDAO.find((int)app.getSystemInfo().getLoggedUserId());
    }

    void fillPlaceDaos(GalnenorApp app) {
        // Keys are levels 1 to 7, and a missing key counts as an invalid level. setPlace casts the
        // place loaded from key n to the level-n class, so each key must hold the matching DAO.
        placeDaos = new HashMap<>(7);
        placeDaos.put(1, new Place1DAO(app));
        placeDaos.put(2, new Place2DAO(app));
        placeDaos.put(3, new Place3DAO(app));
        placeDaos.put(4, new Place4DAO(app));
        placeDaos.put(5, new Place5DAO(app));
        placeDaos.put(6, new Place6DAO(app));
        placeDaos.put(7, new Place7DAO(app));
    }

    /**
     * Determines the IDs of places stored in the object tree starting from the specified input
     * place. If the place has sub-levels that have been assigned, the IDs will be stored on those
     * levels.
     * @param place Place from where the IDs will be gathered. This place can have sub-levels.
     * @return An array where the element no. 0 contains ID on the top level, element no. 1 contains
     * ID on level 2 etc. If some level is not assigned to the input place, the element value for
     * this level is 0.
     */
    public int[] getPlaceIds(Place place) {
        // One slot per level, at index level - 1; unassigned levels stay 0. E.g. a level 3 place
        // with ID 12 under ID 5 on level 2 under ID 2 on level 1 gives {2, 5, 12, 0, 0, 0, 0}.
        int[] ids = new int[]{0, 0, 0, 0, 0, 0, 0};
        setPlaceId(ids, place);

        return ids;
    }

    /**
     * Follows the parent chain upward; a null parent ends the walk and leaves the higher slots at
     * 0. Levels must be 1 to 7, otherwise the index is out of range.
     */
    private void setPlaceId(int[] ids, Place place) {
        if (place != null) {
            if (place.getLevel() == 1) {
                ids[0] = place.getLfdNr();
            }
            else {
                ids[place.getLevel() - 1] = place.getLfdNr();
                setPlaceId(ids, place.getParentPlace());
            }
        }
    }

    /**
     * Checks whether a place to a place tree can be added.
     * @param placeTree The place tree to where a place should be added.
     * @param placeToChange The place that should be added to a place tree.
     * @return TRUE - if a place to a place tree can be added. FALSE - otherwise.
     */
    public boolean canChangePlace(Place placeTree, Place placeToChange) {
        if (placeTree == null || placeToChange == null) {
            return false;
        }

        // Calculate level of the place to change.
        int levelToChange = placeToChange.getLevel();
        // A place on the deepest available level, or below it, leaves no room for anything under
        // it.
        if (levelToChange >= availablePlaceLevels) {
            return false;
        }

        // Calculate the level of the target position (if we add placeToChange to placeTree).
        int placeTreeDepth = getPlaceTreeDepth(placeTree, 0);
        // The tree under placeTree, counted from placeTree itself, must fit below levelToChange.
        // E.g. level 2 plus a depth of 3 gives 5, which is allowed when at least 5 levels are
        // available.
        return (levelToChange + placeTreeDepth <= availablePlaceLevels);
    }

    /**
     * Determines whether a device can be added to a place.
     * @param device Device that should be added.
     * @param newPlace Place to where the device should be added.
     * @return TRUE - if the device can be added. FALSE - otherwise.
     */
    public boolean canAddDeviceToPlace(Device device, Place newPlace) {
        // Missing input does not block the move.
        if (device == null || newPlace == null) {
            return true;
        }

        // The place on the device object is used first; the database is searched only when it is
        // unset. A device with no place at all can go anywhere.
        Place devicePlace = device.getRepresentingPlace();
        if (devicePlace == null) {
            devicePlace = searchPlaceByDevice(device.getLfdNr());
        }

        if (devicePlace == null) {
            return true;
        }

        // Forbidden targets are the device's own place and every place below it.
        return !equalsPlaces(newPlace, devicePlace) && !isSubPlace(devicePlace, newPlace);
    }

    /**
     * Checks whether a place lies below another place in the place tree.
     * @param parentPlace The place that should be above.
     * @param childPlace The place that should be below.
     * @return TRUE - if childPlace is below parentPlace or a parent in the chain is missing.
     * FALSE - otherwise.
     */
    public boolean isSubPlace(Place parentPlace, Place childPlace) {
        // This also stops when parentPlace is not on a higher level than childPlace, because it
        // then cannot be above it.
        if (isValidForCheck(parentPlace, childPlace)) {
            return false;
        }

        if (childPlace.getLevel() == 1) {
            return false;
        }

        // Recursion ends on a match or on a missing parent. It also ends, with FALSE, once the
        // chain reaches parentPlace's level without a match.
        Place nextParent = childPlace.getParentPlace();
        if (parentIsNullOrEqualsDestination(parentPlace, nextParent)) {
            return true;
        }

        return isSubPlace(parentPlace, nextParent);
    }

    private boolean parentIsNullOrEqualsDestination(Place destination, Place parent) {
        return parent == null || equalsPlaces(destination, parent);
    }

    /**
     * Returns TRUE if the check cannot be done: a place is missing or parentPlace is not on a
     * higher level than childPlace.
     */
    private boolean isValidForCheck(Place parentPlace, Place childPlace) {
        return parentPlace == null || childPlace == null || parentPlace.getLevel() >= childPlace.getLevel();
    }

    /**
     * Checks whether two specified places are equals.
     * @param p1 First place that should be checked.
     * @param p2 Second place that should be checked.
     * @return TRUE - if both places are set, have the same level and the same ID.
     * FALSE - otherwise.
     */
    public boolean equalsPlaces(Place p1, Place p2) {
        // Each level has its own table and ID sequence, so both level and ID must match. Names and
        // other fields are ignored.
        return (p1 != null && p2 != null && p1.getLevel() == p2.getLevel() &&
                p1.getLfdNr() == p2.getLfdNr());
    }

    /**
     * Calculates the depth of a place tree starting from the specified input place.
     * @param rootPlace The place for which the depth should be calculated.
     * @param currentDepth Depth counted so far; 0 for the starting call.
     * @return Depth of place tree relative to specified input place.
     */
    private int getPlaceTreeDepth(Place rootPlace, int currentDepth) {
        // Depth counts the levels from the starting place down to its deepest descendant, start
        // included. E.g. a place with a child that has a child gives 3.
        ++currentDepth;
        // Level 7 has no child table, so the recursion stops here.
        if (rootPlace.getLevel() == 7) {
            return currentDepth;
        }

        List<Place> subPlaces = ((PlaceDAO)placeDaos.get(rootPlace.getLevel() + 1)).findAll(rootPlace.getLfdNr());
        if (subPlaces == null || subPlaces.isEmpty()) {
            return currentDepth;
        }

        int maxDepth = 0;
        int depth;
        for (Place place : subPlaces) {
            depth = getPlaceTreeDepth(place, currentDepth);
            if (depth > maxDepth) {
                maxDepth = depth;
            }
        }

        return maxDepth;
    }

    /**
     * Updates the place (and its child places) of the specified input place by the new one.
     * @param oldPlace Old place that should be changed.
     * @param newParent New parent place of oldPlace.
     * @return The new place that was inserted into the database.
     */
    public Place updateDevicePlace (Place oldPlace, Place newParent) {
        if (oldPlace == null) {
            return null;
        }

        Place newPlace = getNewPlace(oldPlace, newParent);
        // getNewPlace returns null when the new parent is on level 7 or its level is below 0.
        // Nothing is then inserted, moved or deleted.
        if (newPlace == null) {
            return newPlace;
        }

        ((PlaceDAO)placeDaos.get(newPlace.getLevel())).insertWithoutLog(newPlace);
        // The copy was inserted just above, so devices and stock records can point to it now. The
        // old place is deleted only after the loop below, because its children are found through
        // the old ID.
        updatePlaceData(oldPlace, newPlace);
        PlaceDAO<Place> subPlaceDAO;
        List<? extends Place> allSubPlaces;
        // Children are recreated depth-first, one level below the new copy, and each child is
        // deleted after its own subtree. Level 7 has no child DAO in the map, hence the guard.
        int subPlaceLevel = oldPlace.getLevel() + 1;
        if (subPlaceLevel <= 7) {
            subPlaceDAO = (PlaceDAO<Place>)placeDaos.get(subPlaceLevel);
            allSubPlaces = subPlaceDAO.findAll(oldPlace.getLfdNr());
            for (Place subPlace : allSubPlaces) {
                updateDevicePlace(subPlace, newPlace);
            }
        }

        ((PlaceDAO)placeDaos.get(oldPlace.getLevel())).delete(oldPlace.getLfdNr());

        return newPlace;
    }

    /**
     * Creates an object of new place with the same properties as the old one (except the id and
     * the parent place).
     */
    Place getNewPlace(Place oldPlace, Place newParent) {
        // The level of the copy follows from newParent, not from oldPlace, so a moved subtree can
        // change levels. Everything except ID and parent is copied.
        UniqueColumnValueGenerator valueGenerator = app.getColumnValueGenerator();
        int parentLevel = (newParent == null) ? 0 : newParent.getLevel();
        int maxId = 0;
        Place newPlace = null;
        if (parentLevel == 0) {
            newPlace = new Place1();
            maxId = valueGenerator.getMaxLfdNr("BM_STO1");
        }
        else if (parentLevel > 0) {
            // The copy goes one level below its new parent, e.g. a parent on level 3 yields a
            // Place4. A parent on level 7 yields null from createPlaceInstance.
            ++parentLevel;
            newPlace = createPlaceInstance(parentLevel);
            if (newPlace != null) {
                newPlace.setParentPlace(newParent);
                maxId = valueGenerator.getMaxLfdNr("BM_STO" + newPlace.getLevel());
            }
        }

        if (newPlace != null) {
            // The new ID is the current maximum of that level's table plus one, e.g. 41 becomes
            // 42. The copy keeps the old UUID, so both rows carry it until the old place is
            // deleted.
            newPlace.setLfdNr(maxId + 1);
            newPlace.setBezeich(oldPlace.getBezeich());
            newPlace.setDeviceId(oldPlace.getDeviceId());
            newPlace.setIdBarcode(oldPlace.getIdBarcode());
            newPlace.setIsA(oldPlace.getIsA());
            newPlace.setSortId(oldPlace.getSortId());
            newPlace.setUUID(oldPlace.getUUID());
        }

        return newPlace;
    }

    /**
     * Updates objects of devices and stock records that are referenced on old place (if it assigned
     * to them).
     * @param oldPlace Old place that is being changed.
     * @param newPlace New place that is being added into the database.
     */
    private void updatePlaceData(Place oldPlace, Place newPlace) {
        // Devices get the new place object itself.
        List<Device> devices = getDevicesForPlace(oldPlace);
        for (Device device : devices) {
            device.setPlace(newPlace);
            deviceDAO.updateWithoutLogging(device);
        }

        // Stock and target records store the place as an ID path, so they receive the new place's
        // IDs for all levels, e.g. {2, 5, 12, 0, 0, 0, 0}.
        int[] newPlaceIds = getPlaceIds(newPlace);
        List<BtLa> btLaList = btLaDAO.findByPlace(oldPlace);
        for (BtLa btLa : btLaList) {
            btLa.setPlace(newPlaceIds);
            btLaDAO.update(btLa);
        }

        List<Kklager> kklager = kklagerDAO.findByPlace(oldPlace);
        for (Kklager k : kklager) {
            k.setPlace(newPlaceIds);
            kklagerDAO.update(k);
        }

        List<BmStoSoll> bmStoSollList = bmStoSollDAO.findByPlace(oldPlace);
        for (BmStoSoll bmStoSoll : bmStoSollList) {
            bmStoSoll.setPlace(newPlaceIds);
            bmStoSollDAO.update(bmStoSoll);
        }
    }

    /**
     * Retrieves devices that are stored on the specified place.
     * @param place Place from which devices should be loaded.
     * @return List of devices that are stored on the specified place.
     */
    public List<Device> getDevicesForPlace(Place place) {
        int placeId = place.getLfdNr();
        return deviceDAO.searchByPlace(placeId, place.getLevel());
    }

    /**
     * Searches a place, where specified device is stored.
     * @param deviceId The searching device.
     * @return Place where the device is stored, or null, if the place could not be found.
     */
    public Place searchPlaceByDevice(Integer deviceId) {
        if (deviceId == null) {
            return null;
        }

        Place place;
        // Capped at 7 because only levels 1 to 7 have a DAO. Levels are searched top-down, and the
        // first hit wins.
        for (int i = 1; i <= Math.min(availablePlaceLevels, 7); ++i) {
            place = placeDaos.get(i).findByDevice(deviceId);
            if (place != null) {
                return place;
            }
        }
        return null;
    }

    /**
     * Retrieves a string representation of the place to a specified device, starting from the
     * specified level.
     * @param device Device of which place is being searched.
     * @param currentPlaceLevel Current place level from which the place should be represented.
     * @return Comma separated names of the device's places from level currentPlaceLevel + 1 on.
     */
    public String getDevicePlaceText(Device device, int currentPlaceLevel) {
        StringBuilder deviceTextBuilder = new StringBuilder();
        if (device != null) {
            // Level 1 is left out: element 0 holds level 2, so index currentPlaceLevel - 1 is
            // level currentPlaceLevel + 1. E.g. 2 starts at level 3, and 7 yields an empty string.
            // currentPlaceLevel must be at least 1, otherwise the index is negative.
            Place[] devicePlaces = new Place[]{
                    device.getPlace2(), device.getPlace3(), device.getPlace4(),
                    device.getPlace5(), device.getPlace6(), device.getPlace7()};

            Place place;
            for (int i = currentPlaceLevel - 1; i < 6; ++i) {
                place = devicePlaces[i];
                if (place != null && place.getBezeich() != null) {
                    if (deviceTextBuilder.length() > 0) {
                        deviceTextBuilder.append(", ");
                    }

                    deviceTextBuilder.append(place.getBezeich());
                }
            }
        }

        return deviceTextBuilder.toString();
    }

    /**
     * Returns DAO object of the place depending on a level.
     * @param placeLevel Level of place for which a DAO object should be returned.
     * @return DAO object of a place depending on a level. If the specified level is invalid, the
     * method will return null.
     */
    public PlaceDAO<Place> getPlaceDAO(int placeLevel) {
        // Returns null for any level without a key, i.e. outside 1 to 7 unless the map was
        // replaced.
        return (PlaceDAO<Place>)placeDaos.get(placeLevel);
    }

    /**
     * Retrieves a string representation of the places below the specified level up to level 7.
     * If some subplace is not assigned, an empty string will be returned for this place.
     * @param parentLevel Level below which the string representation should be built.
     * @param placeIds Identificators of places. Element no. 0 contains the ID on level 1, element
     *                 no. 1 the ID on level 2 etc.
     * @return A string representation of the places below the specified level. If some
     * subplace is not assigned, an empty string will be returned for this place. Every place
     * except the first one is preceded by a comma (separator).
     */
    public String getSubPlacesText(int parentLevel, int... placeIds) {
        StringBuilder placesText = new StringBuilder();
        int initialPlaceLevel = parentLevel + 1;

        // placeIds needs at least seven elements, because every level from parentLevel + 1 through
        // 7 is read. parentLevel 7 gives an empty string.
        for (int i = initialPlaceLevel; i <= 7; ++i) {
            placesText.append(getPlaceText(i, placeIds[i-1], (i != initialPlaceLevel)));
        }

        return placesText.toString();
    }

    /**
     * Gets text represented by the specified place and its ID.
     * @param placeLevel Level of place.
     * @param placeId ID of the place.
     * @param addSeparator Add comma (separator) to the beginning of the string or not.
     * @return Text represented by the specified place and its ID.
     */
    private String getPlaceText(int placeLevel, int placeId, boolean addSeparator) {
        String placeText = "";
        // ID 0 marks an unassigned level and skips the lookup. Unknown IDs and unnamed places
        // yield an empty string, separator included.
        if (placeId != 0) {
            Place currentPlace = placeDaos.get(placeLevel).find(placeId);
            if (currentPlace != null && currentPlace.getBezeich() != null) {
                if (addSeparator) {
                    placeText += ", ";
                }
                placeText += currentPlace.getBezeich();
            }
        }

        return placeText;
    }

    /**
     * Loads the places of all levels by the place IDs of the device and sets them to the device.
     * @param device Device to which the places should be set.
     */
    public void setPlacesToDevice(Device device) {
        if (device == null) {
            return;
        }

        for (int i = 1; i <= 7; ++i) {
            setPlaceToDevice(device, i);
        }
    }

    /**
     * Loads the place of the specified level by the device's place ID and sets it to the device.
     * @param device Device to which the place should be set.
     * @param level Level of the place.
     */
    private void setPlaceToDevice(Device device, int level) {
        int placeId = getPlaceId(device, level);
        // ID 0 leaves the device's existing place object for that level untouched. A non-zero ID
        // whose place is not found sets whatever the lookup returns.
        if (placeId == 0) {
            return;
        }
        setPlace(device, level, placeDaos.get(level).find(placeId));
    }

    /**
     * Receives the place id for a specific Level
     * @param device corresponding Device
     * @param level of the Place
     * @return place ID, or 0 for an unknown level
     */
    private int getPlaceId(Device device, int level) {
        switch (level) {
            case 1:
                return device.getPlace1Id();
            case 2:
                return device.getPlace2Id();
            case 3:
                return device.getPlace3Id();
            case 4:
                return device.getPlace4Id();
            case 5:
                return device.getPlace5Id();
            case 6:
                return device.getPlace6Id();
            case 7:
                return device.getPlace7Id();
            default:
                return 0;
        }
    }

    /**
     * Sets a place from the level
     * @param device corresponding Device
     * @param level of the Place
     * @param place target Place
     */
    private void setPlace(Device device, int level, Place place) {
        switch (level) {
            case 1:
                device.setPlace1((Place1) place);
                break;
            case 2:
                device.setPlace2((Place2) place);
                break;
            case 3:
                device.setPlace3((Place3) place);
                break;
            case 4:
                device.setPlace4((Place4) place);
                break;
            case 5:
                device.setPlace5((Place5) place);
                break;
            case 6:
                device.setPlace6((Place6) place);
                break;
            case 7:
                device.setPlace7((Place7) place);
                break;
            default:
                break;
        }
    }

    /**
     * Checks whether all devices of the list can be added to the selected place. If at least one
     * device cannot be added, a warning listing these devices is shown in a Toast, a fail tone is
     * played and FALSE is returned.
     * @param activity Activity in which the check is run.
     * @param devices List of devices to check.
     * @param selectedPlace Place to which the devices should be added.
     * @return TRUE - if no place is selected, the list is null or all devices can be added.
     * FALSE - otherwise.
     */
    public boolean checkDevicesBySelectedPlace(Activity activity, List<Device> devices, Place selectedPlace) {
        if (selectedPlace == null) {
            return true;
        }

        if (devices == null) {
            return true;
        }

        // Besides returning FALSE, a rejection shows a Toast and plays the fail tone.
        List<String> forbiddenDeviceNumbers = getForbiddenDevicesBySelectedPlace(devices, selectedPlace);
        if (!forbiddenDeviceNumbers.isEmpty()) {
            Toaster.show(activity, getCannotChangeWarning(activity, forbiddenDeviceNumbers));
            Player.play(Tones.FAIL, activity);
            return false;
        }

        return true;
    }

    /**
     * Receives those devices from a list which are not suitable for a specific Place.
     * @param devices current device list
     * @param selectedPlace a place
     * @return list of forbidden devices
     */
    private List<String> getForbiddenDevicesBySelectedPlace(List<Device> devices, Place selectedPlace) {
        List<String> forbiddenDeviceNumbers = new LinkedList<>();
        for (Device device : devices) {
            if (!canAddDeviceToPlace(device, selectedPlace)) {
                forbiddenDeviceNumbers.add(device.getGeraetenr());
            }
        }

        return forbiddenDeviceNumbers;
    }

    /**
     * Generates a warning message for all unsuitable devices.
     * @param activity activity in which the request is executed
     * @param forbiddenDeviceNumbers a list of devices that cannot be placed on a place
     * @return String with the warning text
     */
    private String getCannotChangeWarning(Activity activity, List<String> forbiddenDeviceNumbers) {
        StringBuilder cannotChangedDevicesBuilder = new StringBuilder(activity.getString(R.string.cannot_add_device_to_list));
        // Device numbers are appended only for two or more devices; a single one gets just the
        // base message.
        if (forbiddenDeviceNumbers.size() > 1) {
            cannotChangedDevicesBuilder.append(" ").append(activity.getString(R.string.addition));
            boolean first = true;
            for (String deviceNumber : forbiddenDeviceNumbers) {
                if (first) {
                    cannotChangedDevicesBuilder.append(" ");
                    first = false;
                }
                else {
                    cannotChangedDevicesBuilder.append(", ");
                }

                cannotChangedDevicesBuilder.append(deviceNumber);
            }
        }
        return  cannotChangedDevicesBuilder.toString();
    }

    /**
     * Loads a place from a local file.
     * Loading can take place either from serialization or from the saved id and
     * level of the locally stored file.
     * @param placeKey Key for saving locations in a file.
     * @return Place object read from the local file or null if not available.
     */
    public Place loadPlaceFromLocalFile(String placeKey) {
        SharedPreferences localPreferences = app.getSharedPreferences(
                "local_settings", Context.MODE_PRIVATE);

        // A serialized place takes precedence. Otherwise the preferences hold the ID under
        // placeKey and the level under placeKey + "level", and ID 0 means nothing was stored.
        Object object = FileUtils.loadObjectFromLocalFile(app, placeKey);
        if (object != null) {
            return (Place)object;
        }
        else if (localPreferences.getInt(placeKey, 0) == 0) {
            return null;
        }

        // A stored level without a DAO gives null through getPlaceById.
        return getPlaceById(localPreferences.getInt(placeKey, 0), localPreferences.getInt(
                placeKey + LEVEL, 0));
    }

    /**
     * Loads a list with places from a local file.
     * Loading can take place either from serialization or from the saved ids and levels of the
     * locally stored file.
     * If the logged user has an issue (Ausgabe) UUID, the places are filtered by it.
     * @param listKey Key for saving locations in a file.
     * @return List of places read from the local file or new empty List if not available.
     */
    public List<Place> loadListPlacesFromLocalFile(String listKey) {
        SharedPreferences localPreferences = app.getSharedPreferences("local_settings", Context.MODE_PRIVATE);
        // When the user has an issue UUID, places are looked up again through it and those not
        // found are dropped. The result can then be shorter than what was stored.
        boolean userHasIssue = loggedUser.getAusgabeUUID() != null && !loggedUser.getAusgabeUUID().isEmpty();

        Object object = FileUtils.loadObjectFromLocalFile(app, listKey);
        if (object != null) {
            List<Place> places = (List<Place>)object;
            return  userHasIssue ? getPlacesByAusgabeUUID(places) : places;
        }
        else if (localPreferences.getInt(listKey + "placesSize", 0) > 0) {
            // Fallback layout: the count is stored under listKey + "placesSize". Entry i has its
            // ID under listKey + i and its level under listKey + i + "level", e.g. "fav2" and
            // "fav2level".
            List<Place> places = new LinkedList<>();
            int placesSize = localPreferences.getInt(listKey + "placesSize", 0);
            Place place;
            for (int i = 0; i < placesSize; ++i) {
                place = (loggedUser.getAusgabeUUID() != null && !loggedUser.getAusgabeUUID().isEmpty()) ?
                        getPlaceByIdAndAusgabeUUID(localPreferences.getInt(listKey + i, 0),
                                localPreferences.getInt(listKey + i + LEVEL, 0)) :
                        getPlaceById(localPreferences.getInt(listKey + i, 0), localPreferences.getInt(
                                (listKey + i + LEVEL), 0));
                // Entries whose place is not found are skipped.
                if (place != null) {
                    places.add(place);
                }
            }
            return places;
        }

        return new LinkedList<>();
    }

    /**
     * Reloads the places restricted to the logged user's issue UUID; places not found are skipped.
     * @param places List of places to filter
     * @return list with filtered places
     */
    private List<Place> getPlacesByAusgabeUUID(List<Place> places) {
        List<Place> resultList = new LinkedList<>();
        Place filteredPlace;

        for (Place place : places) {
            // The given objects only supply ID and level; the returned objects come from the
            // lookup.
            filteredPlace = getPlaceByIdAndAusgabeUUID(place.getLfdNr(), place.getLevel());
            if (filteredPlace != null) {
                resultList.add(filteredPlace);
            }
        }

        return resultList;
    }

    /**
     * Retrieves a representation of a device by its totality of places.
     * @param device The device for which the representation should be built.
     * @return Comma separated concatenation of location names on the different levels
     * of the tree.
     */
    public String getPlaceTextForDevice(Device device) {
        if (device == null) {
            return "";
        }

        StringBuilder placeTextBuilder = new StringBuilder();
        Place[] places = new Place[]{device.getPlace1(), device.getPlace2(),
                device.getPlace3(),device.getPlace4(), device.getPlace5(),
                device.getPlace6(), device.getPlace7()};

        Place place;
        for (int i = 0; i < 7; ++i) {
            place = places[i];
            // Levels without a place or a name are skipped without leaving an empty slot between
            // commas.
            if (place != null && place.getBezeich() != null) {
                if (placeTextBuilder.length() > 0) {
                    placeTextBuilder.append(", ");
                }

                placeTextBuilder.append(place.getBezeich());
            }
        }

        return placeTextBuilder.toString();
    }

    /**
     * Retrieves the full representation of the existing subplaces for the specified place.
     * @param parentPlace Place for which sub-levels should be found.
     * @return Full representation of the existing subplaces for specified place. For example, if
     * specified place has three sub-levels and the first sub-place has two sub-levels, the list
     * will contain all five places on respective levels. If the specified place has no sub-levels,
     * the returned list will be empty. Parent place is not contained in the list.
     */
    public List<Place> getAllSubPlaces(Place parentPlace) {
        // Depth-first, with each child directly followed by its own descendants. Level 7 stops the
        // recursion because there is no DAO for level 8.
        List<Place> subPlaces = new LinkedList<>();
        if (parentPlace != null) {
            PlaceDAO<? extends Place> subPlaceDAO = placeDaos.get(parentPlace.getLevel() + 1);
            if (subPlaceDAO != null) {
                List<? extends Place> directSubPlaces = subPlaceDAO.findAll(parentPlace.getLfdNr());
                for (Place subPlace : directSubPlaces) {
                    subPlaces.add(subPlace);
                    subPlaces.addAll(getAllSubPlaces(subPlace));
                }
            }
        }

        return subPlaces;
    }

    /**
     * Get all subplaces for a specific place
     * @param place the place
     * @return list of the direct subplaces of the input place
     */
    public List<Place> getAllSubPlacesForPlace(Place place) {
        // Only direct children are returned; a place on level 7 gets an empty list. place must not
        // be null.
        PlaceDAO subPlaceDAO = placeDaos.get(place.getLevel() + 1);
        if (subPlaceDAO != null) {
            return subPlaceDAO.findAll(place.getLfdNr());
        }

        return new LinkedList<>();
    }

    /**
     * Builds the comma separated names of the place and its parents below the required level.
     * @param level the required level
     * @param rootPlace the place from where the names should be collected
     * @return The names of the places, or null if the place is missing or on the required level
     */
    public String getSubPlaceName(int level, Place rootPlace) {
        String placeName = null;
        // Collects names from rootPlace up to, but excluding, the given level, joined by a bare
        // comma. E.g. level 1 and a level 4 place C under B under A give "A,B,C".
        if (rootPlace != null && level != rootPlace.getLevel()) {
            placeName = rootPlace.getBezeich();
            if (level + 1 < rootPlace.getLevel()) {
                placeName = getSubPlaceName(level, rootPlace.getParentPlace()) +
                        "," + placeName;
            }
        }

        return placeName;
    }

    /**
     * Builds the full name of a place from the names of its parents and its own name.
     * @param place the place
     * @return The full name of the selected place
     */
    public String getFullPlaceName(Place place) {
        // Names are joined top-down with ", ", e.g. "A, B, C". A top-level place returns only its
        // own name.
        if (place != null) {
            String placeName = place.getBezeich();
            String parentPlacesName = "";

            Place parentPlace = place.getParentPlace();
            if (parentPlace != null) {
                parentPlacesName = getFullPlaceName(parentPlace) + ", ";
                return parentPlacesName + placeName;
            }

            return parentPlacesName.isEmpty() ? placeName : parentPlacesName;
        }

        return null;
    }

    /**
     * Retrieves a place by its id on corresponding level.
     * @param id ID place to get.
     * @param level Level where the place is placed.
     * @return Found place, or null if the place was not found.
     */
    public Place getPlaceById(int id, int level) {
        return placeDaos.containsKey(level) ? placeDaos.get(level).find(id) : null;
    }

    /**
     * Retrieves an icon object that should be applied to a single place.
     * @param context Context where the icon should be run.
     * @param place Input place to which the icon should be found (bildNr property).
     * @return Icon that should be placed to the input place.
     */
    public Drawable getPlaceIcon(Context context, Place place) {
        TypedArray icons = context.getResources().obtainTypedArray(R.array.ico_locations_array);
        Drawable icon;
        // bildNr is 1-based: bildNr 1 uses element 0 of the icon array. bsto1 is the fallback
        // resource ID.
        if (place != null && place.getBildNr() > 0) {
            icon = context.getDrawable(icons.getResourceId(place.getBildNr() - 1, R.drawable.bsto1));
            icons.recycle();
        }
        else if (place != null && place.getBildNr() <= 0 && place.getIsA() == 5) {
            // Places without an image number use bsto12 when isA is 5, otherwise bsto1.
            icon = context.getDrawable(R.drawable.bsto12);
        }
        else {
            icon = context.getDrawable(R.drawable.bsto1);
        }

        return icon;
    }

    /**
     * Returns the UUID of the lowest assigned place among the given level IDs.
     * @param level1Id top-level ID
     * @param level2Id level 2 ID or 0 if it's not set
     * @param level3Id level 3 ID or 0 if it's not set
     * @param level4Id level 4 ID or 0 if it's not set
     * @param level5Id level 5 ID or 0 if it's not set
     * @param level6Id level 6 ID or 0 if it's not set
     * @param level7Id level 7 ID or 0 if it's not set
     * @return lowest Place corresponding UUID
     */
    public String getLowestPlaceUUID(int level1Id, int level2Id, int level3Id, int level4Id,
                                     int level5Id, int level6Id, int level7Id) {
        Map<Integer, Integer> levels = new HashMap<>();
        levels.put(1, level1Id);
        levels.put(2, level2Id);
        levels.put(3, level3Id);
        levels.put(4, level4Id);
        levels.put(5, level5Id);
        levels.put(6, level6Id);
        levels.put(7, level7Id);

        Place lowestPlace = null;
        int id;
        // Searched from level 7 upward, and an ID whose place is not found falls through to the
        // next higher level. E.g. IDs (3, 8, 0, 0, 0, 0, 0) with no place 8 on level 2 return the
        // UUID of place 3 on level 1.
        for (int i = 7; i >= 1; --i) {
            id = levels.get(i);
            if (id > 0) {
                lowestPlace = placeDaos.get(i).find(id);
                if (lowestPlace != null) {
                    break;
                }
            }
        }

        return (lowestPlace != null) ? lowestPlace.getUUID() : null;
    }

    /**
     * Search a place with the specified UUID
     * @param placeUUID the UUID of the searching place
     * @return place with the specified UUID. If no place is found, null will be returned.
     */
    public Place findPlaceByUUID(String placeUUID) {
        Place place = null;
        // Bounded by availablePlaceLevels, and the null check skips levels without a DAO. The
        // first level with a match wins.
        for (int i = 1; i <= availablePlaceLevels; ++i) {
            PlaceDAO<? extends Place> dao = placeDaos.get(i);
            if (dao != null) {
                place = dao.findByUUID(placeUUID);
                if (place != null) {
                    break;
                }
            }
        }

        return place;
    }

    /**
     * Retrieves a place that is at the same time assigned to the user's issue.
     * @param placeId the ID of the querying place
     * @param level Level of the place.
     * @return the place that is filtered by the user's issue on the respective level, or null
     * if not found.
     */
    public Place getPlaceByIdAndAusgabeUUID(int placeId, int level) {
        // The level must have a DAO, and the logged user must have been loaded.
        return placeDaos.get(level).findByAusgabeUUIDAndId(loggedUser.getAusgabeUUID(), placeId);
    }

    /**
     * Retrieves a place with the lowest assignment to the node in the tree.
     * Here is an example: if the level 2 element is the lowest one assigned in the entry array,
     * then the second level place should be returned.
     * @param placeIds Array of place ids to the tree. Each place should contain its ID on its level
     *                 in the array (for example, the level 2 place id should be found in the
     *                 element no. 1 of the array).
     * @return the lowest assignment node of the entry array.
     */
    public Place getLowestPlace(int... placeIds) {
        // The first non-zero ID from the end decides. If that place is not found, null is returned
        // without trying higher levels. Index i is level i + 1, so at most seven elements are
        // allowed.
        for (int i = placeIds.length - 1; i >= 0; --i) {
            if (placeIds[i] > 0) {
                return placeDaos.get(i + 1).find(placeIds[i]);
            }
        }

        return null;
    }


    public void setPlaceDaos(Map<Integer, PlaceDAO<?>> daos) {
        this.placeDaos = daos;
    }

    public void setAvailablePlaceLevels(int levels) {
        this.availablePlaceLevels = levels;
    }

    /**
     * Adds a place to filter.
     * @param filter Filter to which the place should be added.
     * @param place Place that should be added to the filter.
     */
    public void addPlaceToFilter(GeneralFilter filter, Place place) {
        // Sets this level and then each parent up to level 1. place must not be null, and every
        // place above level 1 needs its parent set, because the recursion calls getLevel on it.
        // Levels outside 1 to 7 are ignored.
        switch (place.getLevel()) {
            case 1:
                filter.setPlace1((Place1)place);
                break;
            case 2:
                filter.setPlace2((Place2)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
            case 3:
                filter.setPlace3((Place3)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
            case 4:
                filter.setPlace4((Place4)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
            case 5:
                filter.setPlace5((Place5)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
            case 6:
                filter.setPlace6((Place6)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
            case 7:
                filter.setPlace7((Place7)place);
                addPlaceToFilter(filter, place.getParentPlace());
                break;
        }
    }

    /**
     * Inserts or updates a new place in the storage.
     * @param place Place to be inserted or updated.
     * @param insertPlace This value determines, whether the place should be added as a new place
     *                    (TRUE) or existing place should be updated (FALSE).
     */
    public void insertOrUpdatePlace(Place place, boolean insertPlace) {
        if (place != null) {
            // The level must be 1 to 7, otherwise there is no DAO to use.
            PlaceDAO dao = placeDaos.get(place.getLevel());
            if (insertPlace) {
                dao.insert(place);
            }
            else {
                dao.update(place);
            }
        }
    }

    /**
     * Retrieves a place that is assigned on the specified level, stored in the input filter.
     */
    public Place getPlaceFromFilter(GeneralFilter filter, int placeLevel) {
        Place place = null;
        // Levels outside 1 to 7 return null.
        switch (placeLevel) {
            case 1:
                place = filter.getPlace1();
                break;
            case 2:
                place = filter.getPlace2();
                break;
            case 3:
                place = filter.getPlace3();
                break;
            case 4:
                place = filter.getPlace4();
                break;
            case 5:
                place = filter.getPlace5();
                break;
            case 6:
                place = filter.getPlace6();
                break;
            case 7:
                place = filter.getPlace7();
                break;
        }

        return place;
    }

    /**
     * Creates a place of a corresponding level.
     * @param placeLevel Level of the new object.
     * @return New place or NULL if the level can't be found.
     */
    public static Place createPlaceInstance(int placeLevel) {
        switch (placeLevel) {
            case 1:
                return new Place1();
            case 2:
                return new Place2();
            case 3:
                return new Place3();
            case 4:
                return new Place4();
            case 5:
                return new Place5();
            case 6:
                return new Place6();
            case 7:
                return new Place7();
        }

        // An unknown level gives null here, while createPlaceDAOInstance throws.
        return null;
    }

    /**
     * Creates DAO of a place of a corresponding level.
     * @param placeLevel Level of the place that accesses the object.
     * @param context Context of the application.
     * @return New DAO object of the corresponding place.
     */
    public static <T extends Place> PlaceDAO<T> createPlaceDAOInstance(int placeLevel, GalnenorApp context) {
        switch (placeLevel) {
            case 1:
                // The cast goes through the raw type because a concrete level DAO cannot be cast
                // to PlaceDAO<T> directly. The caller must choose T to match the level.
                return (PlaceDAO<T>)(PlaceDAO)new Place1DAO(context);
            case 2:
                return (PlaceDAO<T>)(PlaceDAO)new Place2DAO(context);
            case 3:
                return (PlaceDAO<T>)(PlaceDAO)new Place3DAO(context);
            case 4:
                return (PlaceDAO<T>)(PlaceDAO)new Place4DAO(context);
            case 5:
                return (PlaceDAO<T>)(PlaceDAO)new Place5DAO(context);
            case 6:
                return (PlaceDAO<T>)(PlaceDAO)new Place6DAO(context);
            case 7:
                return (PlaceDAO<T>)(PlaceDAO)new Place7DAO(context);
            default:
                break;
        }

        throw new IllegalArgumentException("Invalid level: " + placeLevel);
    }
}
