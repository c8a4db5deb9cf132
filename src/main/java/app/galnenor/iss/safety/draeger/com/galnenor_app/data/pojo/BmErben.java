/*
 * Plain mutable holder of six int values with one getter and one setter each. Nothing is
 * validated, a new instance reads 0 for every value, and no method touches any other field.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class BmErben {
	private int lfdNr, fkBmXx, tableTyp, modul, art, typ;

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
	}

	public int getFkBmXx() {
		return fkBmXx;
	}

	public void setFkBmXx(int fkBmXx) {
		this.fkBmXx = fkBmXx;
	}

	public int getTableTyp() {
		return tableTyp;
	}

	public void setTableTyp(int tableTyp) {
		this.tableTyp = tableTyp;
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
