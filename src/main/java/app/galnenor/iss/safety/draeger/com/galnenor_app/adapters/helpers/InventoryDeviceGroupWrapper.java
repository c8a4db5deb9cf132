package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.place.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for one group of devices of an inventory place: all devices of a module/art/type, or
 * the members of one set. It holds the expected (soll), old and new counts of the group.
 */
public class InventoryDeviceGroupWrapper
{
	private final List<Device> devices = new ArrayList<>();
	private int modul;
	private int art;
	private int typ;
	/**
	 * Null when no target amount is known for the group.
	 */
	private Integer soll;
	private int oldCount;
	private int newCount;
	/**
	 * Identifier under which the group is kept, "art#typ" or "<geraetenr>set#<typ>" for sets.
	 */
	private String ident;
	private Place place;
	/**
	 * True for a group put on top of the list because it was not expected on the place.
	 */
	private boolean added;
	private boolean isSet;

	public List<Device> getDevices()
	{
		return devices;
	}

	public void addDevice(Device device)
	{
		devices.add(device);
	}

	public void addDeviceAsFirst(Device device)
	{
		devices.add(0, device);
	}

	/**
	 * An index past the end appends the device.
	 */
	public void addDeviceAtIndex(Device device, int index)
	{
		devices.add(Math.min(index, devices.size()), device);
	}

	public int getModul()
	{
		return modul;
	}

	public void setModul(int modul)
	{
		this.modul = modul;
	}

	public int getArt()
	{
		return art;
	}

	public void setArt(int art)
	{
		this.art = art;
	}

	public int getTyp()
	{
		return typ;
	}

	public void setTyp(int typ)
	{
		this.typ = typ;
	}

	public Integer getSoll()
	{
		return soll;
	}

	public void setSoll(Integer soll)
	{
		this.soll = soll;
	}

	public int getOldCount()
	{
		return oldCount;
	}

	public void setOldCount(int oldCount)
	{
		this.oldCount = oldCount;
	}

	public int getNewCount()
	{
		return newCount;
	}

	public void setNewCount(int newCount)
	{
		this.newCount = newCount;
	}

	public String getIdent()
	{
		return ident;
	}

	public void setIdent(String ident)
	{
		this.ident = ident;
	}

	public Place getPlace()
	{
		return place;
	}

	public void setPlace(Place place)
	{
		this.place = place;
	}

	public boolean isAdded()
	{
		return added;
	}

	public void setAdded(boolean added)
	{
		this.added = added;
	}

	public boolean isSet()
	{
		return isSet;
	}

	public void setIsSet(boolean isSet)
	{
		this.isSet = isSet;
	}
}
