package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

/**
 * Wrapper around an item with a place to describe it
 */
public abstract class ItemWithPlace
{
	/**
	 * Id of the place the item is stored
	 */
	private int placeId;
	/**
	 * Level of the place the item is stored
	 */
	private int placeLevel;
	/**
	 * Storage Location number of the place the item is stored
	 */
	private int standortNr;
	/**
	 * standort2 to standort7 follow standortNr. Like it they are primitive ints, so a value never
	 * set reads as 0 and looks the same as a stored 0.
	 */
	private int standort2;

	private int standort3;

	private int standort4;

	private int standort5;

	private int standort6;

	private int standort7;

	/**
	 * placeId and placeLevel are also primitive and default to 0 when never set.
	 */
	public int getPlaceId()
	{
		return placeId;
	}

	public void setPlaceId(int placeId)
	{
		this.placeId = placeId;
	}

	public int getPlaceLevel()
	{
		return placeLevel;
	}

	public void setPlaceLevel(int placeLevel)
	{
		this.placeLevel = placeLevel;
	}

	public int getStandortNr()
	{
		return standortNr;
	}

	public void setStandortNr(int standortNr)
	{
		this.standortNr = standortNr;
	}

	public int getStandort2()
	{
		return standort2;
	}

	public void setStandort2(int standort2)
	{
		this.standort2 = standort2;
	}

	public int getStandort3()
	{
		return standort3;
	}

	public void setStandort3(int standort3)
	{
		this.standort3 = standort3;
	}

	public int getStandort4()
	{
		return standort4;
	}

	public void setStandort4(int standort4)
	{
		this.standort4 = standort4;
	}

	public int getStandort5()
	{
		return standort5;
	}

	public void setStandort5(int standort5)
	{
		this.standort5 = standort5;
	}

	public int getStandort6()
	{
		return standort6;
	}

	public void setStandort6(int standort6)
	{
		this.standort6 = standort6;
	}

	public int getStandort7()
	{
		return standort7;
	}

	public void setStandort7(int standort7)
	{
		this.standort7 = standort7;
	}
}
