/*
 * Plain serializable value object implementing MAT, holding lfdNr, bezeich, a Modul with its
 * separate modulId, and intNr. Besides the accessors it offers a copy constructor and setText, and
 * toString returns bezeich so a list of Art shows that text directly.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class Art  implements  MAT, Serializable {

	private int lfdNr;
	private String bezeich;

	private Modul modul;
	private int modulId;
	private String intNr;



	public Modul getModul() {
		return modul;
	}

	public void setModul(Modul modul) {
		this.modul = modul;
	}

	public Art() {
	}

	/**
	 * Copies field by field; the Modul reference itself is shared with the source Art, not
	 * duplicated.
	 */
	public Art(Art art){
		this.lfdNr = art.getLfdNr();
		this.bezeich = art.getBezeich() ;
		this.modul = art.getModul();
		this.modulId = art.getModulId();
		this.intNr = art.getIntNr();
	}

	@Override
	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	@Override
	public String getBezeich() {
		return bezeich;
	}

	public void setBezeich(String bezeich) {
		this.bezeich = bezeich;
	}


	public int getModulId() {
		return modulId;
	}

	public void setModulId(int modulId) {
		this.modulId = modulId;
	}

	public String getIntNr() {
		return intNr;
	}

	public void setIntNr(String intNr) {
		this.intNr = intNr;
	}

	/**
	 * Writes the same field as setBezeich, so either setter changes what toString returns.
	 */
	@Override
	public void setText(String bezeich) {
		this.bezeich = bezeich;
	}

	@Override
	public String toString() {
		return bezeich;
	}
}
