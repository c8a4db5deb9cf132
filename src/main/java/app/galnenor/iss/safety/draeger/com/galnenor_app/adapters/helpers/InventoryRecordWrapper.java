package app.galnenor.iss.safety.draeger.com.galnenor_app.adapters.helpers;

import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.DateUtils;

import java.io.Serializable;

/**
 * Wrapper around an inventory record
 */
public class InventoryRecordWrapper
		extends ItemWithPlace
		implements Serializable
{
	/**
	 * Id of the inventory record
	 */
	private Integer recordId;
	/**
	 * General Information of the inventory record
	 */
	private String recordInfo;
	/**
	 * Old count value of the inventory record
	 */
	private double oldCount;
	/**
	 * Expected count value of the inventory record
	 */
	private double expectedCount;
	/**
	 * Real count value of the inventory record
	 */
	private double realCount;
	/**
	 * Info flag if the real count was confirmed by the user
	 */
	private boolean confirmed;

	/**
	 * Barcode of the inventory record
	 */
	private String barcode;

	/**
	 * Soll value of the inventory record
	 */
	private Double soll;

	/**
	 * Chargen flag of the inventory record
	 */
	private Integer chargen;

	/**
	 * Charge value of the inventory record
	 */
	private String charge;

	/**
	 * External barcode of the inventory record
	 */
	private String extBarcode;

	/**
	 * VerwOrt value of the inventory record
	 */
	private Integer verwOrt;

	/**
	 * AblaufDatum value of the inventory record
	 */
	private String ablaufDatum;

	/**
	 * Flag if this record is a group record
	 */
	private boolean groupRecord;

	/**
	 * oldCount is a primitive double, so a record whose old count was never set reads as 0.0
	 * rather than null.
	 */
	public double getOldCount()
	{
		return this.oldCount;
	}

	public void setOldCount(double oldCount)
	{
		this.oldCount = oldCount;
	}

	public Integer getRecordId()
	{
		return recordId;
	}

	public void setRecordId(Integer recordId)
	{
		this.recordId = recordId;
	}

	public String getRecordInfo()
	{
		return recordInfo;
	}

	public void setRecordInfo(String recordInfo)
	{
		this.recordInfo = recordInfo;
	}

	public double getExpectedCount()
	{
		return expectedCount;
	}

	public void setExpectedCount(double expectedCount)
	{
		this.expectedCount = expectedCount;
	}

	public double getRealCount()
	{
		return realCount;
	}

	public void setRealCount(double realCount)
	{
		this.realCount = realCount;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public void setConfirmed(boolean confirmed)
	{
		this.confirmed = confirmed;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public Double getSoll()
	{
		return soll;
	}

	public void setSoll(Double soll)
	{
		this.soll = soll;
	}

	public Integer getChargen()
	{
		return chargen;
	}

	public void setChargen(Integer chargen)
	{
		this.chargen = chargen;
	}

	public String getCharge()
	{
		return charge;
	}

	public void setCharge(String charge)
	{
		this.charge = charge;
	}

	public String getExtBarcode()
	{
		return extBarcode;
	}

	public void setExtBarcode(String extBarcode)
	{
		this.extBarcode = extBarcode;
	}

	public Integer getVerwOrt()
	{
		return verwOrt;
	}

	public void setVerwOrt(Integer verwOrt)
	{
		this.verwOrt = verwOrt;
	}

	public String getAblaufDatum()
	{
		return ablaufDatum;
	}

	public void setAblaufDatum(String ablaufDatum)
	{
		this.ablaufDatum = ablaufDatum;
	}

	public boolean isGroupRecord()
	{
		return groupRecord;
	}

	public void setGroupRecord(boolean groupRecord)
	{
		this.groupRecord = groupRecord;
	}

	public boolean isExpired()
	{
		// A record without an expiry date is never expired. Otherwise a date on or before today
		// counts, so a record expiring today is already expired.
		return ablaufDatum != null ? DateUtils.isDateBeforeOrEqualsToday(ablaufDatum) : false;
	}

	public boolean isChargen()
	{
		// Only a chargen value of exactly 1 gives true; null, 0 or any other number gives false.
		// The null check runs first, so the unboxing in the comparison never throws.
		return chargen != null && chargen == 1;
	}

	public boolean hasCharge()
	{
		// An empty charge string counts the same as no charge.
		return charge != null && !charge.isEmpty();
	}
}
