package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import java.io.Serializable;

/**
 * Wrapper class for equipment that belongs to a person
 */
public class PersonEquipmentItem
		implements CommonChooseItem, Serializable
{
	/**
	 * ID of the equipment
	 */
	private int id;
	/**
	 * Identification Name of the equipment
	 */
	private String identification;
	/**
	 * Art of the uniform of the equipment
	 */
	private String art;
	/**
	 * Typ of the uniform of the equipment
	 */
	private String typ;
	/**
	 * Size of the uniform of the equipment
	 */
	private String size;
	/**
	 * Expiration date of the uniform of the equipment
	 */
	private String ablaufd;
	/**
	 * Old count of the uniform of the equipment
	 */
	private Double count = 1.;
	/**
	 * Chargen information of the uniform of the equipment
	 */
	private Integer chargen;
	/**
	 * New count of the uniform of the equipment
	 */
	private Double newCount = 1.;

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getIdentification()
	{
		return identification;
	}

	public void setIdentification(String identification)
	{
		this.identification = identification;
	}

	public String getArt()
	{
		return art;
	}

	public void setArt(String art)
	{
		this.art = art;
	}

	public String getTyp()
	{
		return typ;
	}

	public void setTyp(String typ)
	{
		this.typ = typ;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getAblaufd()
	{
		return ablaufd;
	}

	public void setAblaufd(String ablaufd)
	{
		this.ablaufd = ablaufd;
	}

	/**
	 * The count starts at 1 rather than null, so a new item counts as one piece. The setter still
	 * accepts null, so callers cannot rely on a non-null value after a set.
	 */
	public Double getCount()
	{
		return count;
	}

	public void setCount(Double count)
	{
		this.count = count;
	}

	/**
	 * chargen is a nullable Integer; null means no chargen information was given.
	 */
	public Integer getChargen()
	{
		return chargen;
	}

	public void setChargen(Integer chargen)
	{
		this.chargen = chargen;
	}

	/**
	 * The new count also starts at 1 and, like count, can be set to null.
	 */
	public Double getNewCount()
	{
		return newCount;
	}

	public void setNewCount(Double newCount)
	{
		this.newCount = newCount;
	}
}
