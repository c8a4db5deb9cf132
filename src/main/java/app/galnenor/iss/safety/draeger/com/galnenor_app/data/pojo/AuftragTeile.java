/*
 * Serializable value object with plain accessors for lfdNr, auftragN, bmTeile, sparePartName and a
 * soll/ist pair.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class AuftragTeile implements Serializable {

	private int lfdNr;
	private int auftragN;
	private int bmTeile;
	/**
	 * soll is a boxed Double and may be null, while ist is a primitive that defaults to 0.0. Check
	 * soll for null before comparing the two.
	 */
	private Double soll;
	private double ist;
	private String sparePartName;

	public String getSparePartName() {
		return sparePartName;
	}

	public void setSparePartName(String sparePartName) {
		this.sparePartName = sparePartName;
	}

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	public int getBmTeile() {
		return bmTeile;
	}

	public void setBmTeile(int bmTeile) {
		this.bmTeile = bmTeile;
	}

	public Double getSoll() {
		return soll;
	}

	public void setSoll(Double soll) {
		this.soll = soll;
	}

	public double getIst() {
		return ist;
	}

	public void setIst(double ist) {
		this.ist = ist;
	}

	public int getAuftragN() {
		return auftragN;
	}

	public void setAuftragN(int auftragN) {
		this.auftragN = auftragN;
	}
}
