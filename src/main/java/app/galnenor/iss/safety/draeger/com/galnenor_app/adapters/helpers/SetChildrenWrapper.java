/*
 * Holds one device's place in a set: a nullable parent id, a level, a device id and a dontDevide
 * flag that can be set from either a boolean or an Integer.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

/**
 * Wrapper for the children of a set
 */
public class SetChildrenWrapper
{
	private Integer parentIdInSet;
	private int levelInSet;
	private int deviceId;
	private boolean dontDevide;

	public Integer getParentIdInSet()
	{
		return parentIdInSet;
	}

	public void setParentIdInSet(Integer parentIdInSet)
	{
		this.parentIdInSet = parentIdInSet;
	}

	public int getLevelInSet()
	{
		return levelInSet;
	}

	public void setLevelInSet(int levelInSet)
	{
		this.levelInSet = levelInSet;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;
	}

	public boolean isDontDevide()
	{
		return dontDevide;
	}

	public void setDontDevide(boolean dontDecide)
	{
		this.dontDevide = dontDecide;
	}

	/**
	 * Null and 0 give false; any other value gives true, so 2 and -1 both set the flag.
	 */
	public void setDontDevide(Integer dontDevide)
	{
		this.dontDevide = dontDevide != null && dontDevide != 0;
	}
}
