/*
 * Serializable holder of five int values with one getter and one setter each. Being Serializable
 * lets Java serialization write all five fields, and any value never set reads back as 0.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

public class MatSetErben implements Serializable {
	private int art, typ, modul, matSet, lfdNr;

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	public int getMatSet() {
		return matSet;
	}

	public void setMatSet(int matSet) {
		this.matSet = matSet;
	}

	public int getModul() {
		return modul;
	}

	public void setModul(int modul) {
		this.modul = modul;
	}

	public int getArt() {
		return art;
	}

	public void setArt(int art) {
		this.art = art;
	}

	public int getTyp() {
		return typ;
	}

	public void setTyp(int typ) {
		this.typ = typ;
	}
}
