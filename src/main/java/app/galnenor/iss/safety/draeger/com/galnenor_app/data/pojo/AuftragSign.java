/*
 * Serializable holder for one sign record, with its own lfdNr, a parentlfdNr link, the raw sign
 * bytes and a bearbeiter string.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class AuftragSign implements Serializable {

	private int lfdNr;
	private int parentlfdNr;
	private byte[] sign;
	private String bearbeiter;

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	public int getParentlfdNr() {
		return parentlfdNr;
	}

	public void setParentlfdNr(int parentlfdNr) {
		this.parentlfdNr = parentlfdNr;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up in this object.
	 */
	public byte[] getSign() {
		return sign;
	}

	public void setSign(byte[] sign) {
		this.sign = sign;
	}

	public String getBearbeiter() {
		return bearbeiter;
	}

	public void setBearbeiter(String bearbeiter) {
		this.bearbeiter = bearbeiter;
	}
}
