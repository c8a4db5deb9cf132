/*
 * Mutable record of one item, holding int, String, double and byte-array values. Each value has
 * its own getter and setter pair, and no other method reads or writes it. The setters store
 * whatever they are given without checks, so negative numbers, null strings or a null array pass
 * through unchanged. Fields that were never set keep Java defaults: 0 for the ints, 0.0 for the
 * doubles, and null for the strings and the array.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public class Kkstamm {
	/**
	 * Ten int values. Any value the caller never set reads back as 0, so a stored 0 cannot be told
	 * apart from an unset value.
	 */
	private int lfdNr, modul, art, typ, sortid, abschreibMonate, maxBestellVorgabe, toStamm, toGebraucht, punkteVorgabe;
	/**
	 * Twenty-one String values, each null until set. Their getters return null, not an empty
	 * string, for any field left unset.
	 */
	private String gruppe, bezeich, barcode, schluessel, rfid, einheit, statistik1, statistik2, herstell, herstellNr,
			lieferant, lieferantNr, fabrikmark, fabrikNr, koststelle, amtpruefNr, ceNr, modiD, modiZ, bearbeiter, groessensystem;
	/**
	 * Five double values, kept exactly as passed; no rounding or scale is applied here.
	 */
	private double ePreis, ekPreis, vpe, losgroesse, mwst;
	/**
	 * The byte array is kept as a reference, not a copy. The setter stores the caller's array and
	 * the getter hands out that same array, so changing its bytes afterwards changes what this
	 * object holds.
	 */
	private byte[] bemerkung;

	public int getLfdNr() {
		return lfdNr;
	}

	public void setLfdNr(int lfdNr) {
		this.lfdNr = lfdNr;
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

	public String getGruppe() {
		return gruppe;
	}

	public void setGruppe(String gruppe) {
		this.gruppe = gruppe;
	}

	public String getBezeich() {
		return bezeich;
	}

	public void setBezeich(String bezeich) {
		this.bezeich = bezeich;
	}

	public String getBarcode() {
		return barcode;
	}

	/**
	 * Stored verbatim with no trimming or case folding, so two values that differ only in spaces
	 * or letter case stay distinct.
	 */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getSchluessel() {
		return schluessel;
	}

	public void setSchluessel(String schluessel) {
		this.schluessel = schluessel;
	}

	public String getRfid() {
		return rfid;
	}

	public void setRfid(String rfid) {
		this.rfid = rfid;
	}

	public String getEinheit() {
		return einheit;
	}

	public void setEinheit(String einheit) {
		this.einheit = einheit;
	}

	public double getEkPreis() {
		return ekPreis;
	}

	public void setEkPreis(double ekPreis) {
		this.ekPreis = ekPreis;
	}

	public double getePreis() {
		return ePreis;
	}

	public void setePreis(double ePreis) {
		this.ePreis = ePreis;
	}

	public double getMwst() {
		return mwst;
	}

	public void setMwst(double mwst) {
		this.mwst = mwst;
	}

	public int getSortid() {
		return sortid;
	}

	public void setSortid(int sortid) {
		this.sortid = sortid;
	}

	public double getVpe() {
		return vpe;
	}

	public void setVpe(double vpe) {
		this.vpe = vpe;
	}

	public double getLosgroesse() {
		return losgroesse;
	}

	public void setLosgroesse(double losgroesse) {
		this.losgroesse = losgroesse;
	}

	public String getStatistik1() {
		return statistik1;
	}

	public void setStatistik1(String statistik1) {
		this.statistik1 = statistik1;
	}

	public String getStatistik2() {
		return statistik2;
	}

	public void setStatistik2(String statistik2) {
		this.statistik2 = statistik2;
	}

	public String getHerstell() {
		return herstell;
	}

	public void setHerstell(String herstell) {
		this.herstell = herstell;
	}

	public String getHerstellNr() {
		return herstellNr;
	}

	public void setHerstellNr(String herstellNr) {
		this.herstellNr = herstellNr;
	}

	public String getLieferant() {
		return lieferant;
	}

	public void setLieferant(String lieferant) {
		this.lieferant = lieferant;
	}

	public String getLieferantNr() {
		return lieferantNr;
	}

	public void setLieferantNr(String lieferantNr) {
		this.lieferantNr = lieferantNr;
	}

	public String getFabrikmark() {
		return fabrikmark;
	}

	public void setFabrikmark(String fabrikmark) {
		this.fabrikmark = fabrikmark;
	}

	public String getFabrikNr() {
		return fabrikNr;
	}

	public void setFabrikNr(String fabrikNr) {
		this.fabrikNr = fabrikNr;
	}

	public String getKoststelle() {
		return koststelle;
	}

	public void setKoststelle(String koststelle) {
		this.koststelle = koststelle;
	}

	public String getAmtpruefNr() {
		return amtpruefNr;
	}

	public void setAmtpruefNr(String amtpruefNr) {
		this.amtpruefNr = amtpruefNr;
	}

	public String getCeNr() {
		return ceNr;
	}

	public void setCeNr(String ceNr) {
		this.ceNr = ceNr;
	}

	/**
	 * Returns the stored array itself, or null if none was set.
	 */
	public byte[] getBemerkung() {
		return bemerkung;
	}

	/**
	 * Keeps the passed reference, and a null argument clears the value.
	 */
	public void setBemerkung(byte[] bemerkung) {
		this.bemerkung = bemerkung;
	}

	/**
	 * Returned as stored text; nothing here parses or checks its format, and the same holds for
	 * modiZ.
	 */
	public String getModiD() {
		return modiD;
	}

	public void setModiD(String modiD) {
		this.modiD = modiD;
	}

	public String getModiZ() {
		return modiZ;
	}

	public void setModiZ(String modiZ) {
		this.modiZ = modiZ;
	}

	public String getBearbeiter() {
		return bearbeiter;
	}

	public void setBearbeiter(String bearbeiter) {
		this.bearbeiter = bearbeiter;
	}

	public int getToStamm() {
		return toStamm;
	}

	public void setToStamm(int toStamm) {
		this.toStamm = toStamm;
	}

	public int getToGebraucht() {
		return toGebraucht;
	}

	public void setToGebraucht(int toGebraucht) {
		this.toGebraucht = toGebraucht;
	}

	public int getPunkteVorgabe() {
		return punkteVorgabe;
	}

	public void setPunkteVorgabe(int punkteVorgabe) {
		this.punkteVorgabe = punkteVorgabe;
	}

	public int getAbschreibMonate() {
		return abschreibMonate;
	}

	public void setAbschreibMonate(int abschreibMonate) {
		this.abschreibMonate = abschreibMonate;
	}

	public int getMaxBestellVorgabe() {
		return maxBestellVorgabe;
	}

	public void setMaxBestellVorgabe(int maxBestellVorgabe) {
		this.maxBestellVorgabe = maxBestellVorgabe;
	}

	public String getGroessensystem() {
		return groessensystem;
	}

	/**
	 * Like every setter here, this replaces the value outright, with no change tracking or
	 * notification.
	 */
	public void setGroessensystem(String groessensystem) {
		this.groessensystem = groessensystem;
	}
}
