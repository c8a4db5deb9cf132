/*
 * Carries one record of 99 values as a mutable Serializable bean. Every field is a String or an
 * int, and the accessors shown each return or overwrite one field with no checks or conversion.
 * Field declarations are spread through the class body: at the top, among the accessors and at the
 * end. Java allows this because a field's position does not limit where it can be used. Since
 * every field is a String or an int, default serialization covers the whole object without custom
 * hooks.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class's members. Adding,
 * removing or renaming a field or method changes it, and streams written before such a change then
 * fail to read back with InvalidClassException.
 */
public class PrStamm implements Serializable {
    /**
     * Fields have no initializers, so String fields start as null and int fields as 0. A fresh
     * instance therefore reads 0 for every numeric value, not a missing-value marker.
     */
    private String rfid;
    private String barcode;
    private String geraetenr;
    /**
     * art, modul and typ are plain ints; this class attaches no meaning or range to their values.
     */
    private int art;
    private int modul;
    private int typ;
    private String besitzer;
    private String besitzerNr;
    private String bearbeiter;
    private String ausgabeAn;
    private String koststelle;
    private String besitzerKa;
    private String eigentue;
    private String eigentueNr;
    private String herstell;
    private String herstellNr;
    /**
     * herstellD, lieferd and the other String fields ending in D are kept as text. Nothing here
     * parses them or checks their format, so any text, including an empty String, is stored as
     * given.
     */
    private String herstellD;
    private String lieferan;
    private String lieferanNr;
    private String lieferd;
    /**
     * anschKost, laufdKost and wiederbeschaffungswert are ints, so they hold whole numbers only,
     * between -2,147,483,648 and 2,147,483,647.
     */
    private int anschKost;
    private int laufdKost;
    private String garantie;
    private String qRevId;
    private String qRevTyp;
    private int lastAbnr;
    private String lastAbd;
    private String bemerkung;
    private String bild;
    private String abschreibungsd;
    private int wiederbeschaffungswert;
    private String abgenommen;
    private int aktstand;
    private String kennzeichen;
    /**
     * Location data comes as seven parallel pairs: standortNr with standortB, then standort2 to
     * standort7, each with its own B String. The int and String of a pair are set independently,
     * so nothing keeps them consistent.
     */
    private int standortNr;
    private String standortB;
    private int standort2;
    private String standort2B;
    private int standort3;
    private String standort3B;
    private int standort4;
    private String standort4B;
    private int standort5;
    private String standort5B;
    private int standort6;
    private String standort6B;
    private int standort7;
    private String standort7B;
    /**
     * verwZms, wiedervorlage and aktstand are ints with no range imposed here, so negative values
     * are stored as given.
     */
    private int verwZms;
    private String serienNr;
    private String zugriff;
    private String modiD;
    private String modiZ;
    private String anlagenstruktur;
    private String taArt;
    private String taTyp;
    /**
     * dsyncStatus and fktStatus are free Strings, not enums, so any spelling is accepted and
     * stored unchanged.
     */
    private String dsyncStatus;
    private String kReferenz;
    private int wiedervorlage;
    private String fktStatus;
    private String fabrikmark;
    private String inventarNr;
    private String amtpruefnr;
    private String konto;
    private int qGerId;
    private String fabrikNr;
    private int fwkLfdNr;
    private String fwk;
    private String indienst;

    /**
     * Getters return the field itself. For a String that is the same immutable instance, so a
     * caller holding it cannot change this object.
     */
    public String getBarcode() {
        return barcode;
    }

    /**
     * Setters accept null or any value without checks, and the last call wins.
     */
    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * rfid and barcode are separate Strings; setting one never fills or clears the other.
     */
    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getGeraetenr() {
        return geraetenr;
    }

    public void setGeraetenr(String geraetenr) {
        this.geraetenr = geraetenr;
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

    public String getBesitzer() {
        return besitzer;
    }

    public void setBesitzer(String besitzer) {
        this.besitzer = besitzer;
    }

    public String getBesitzerNr() {
        return besitzerNr;
    }

    public void setBesitzerNr(String besitzerNr) {
        this.besitzerNr = besitzerNr;
    }

    public String getKoststelle() {
        return koststelle;
    }

    public void setKoststelle(String koststelle) {
        this.koststelle = koststelle;
    }

    public String getBesitzerKa() {
        return besitzerKa;
    }

    public void setBesitzerKa(String besitzerKa) {
        this.besitzerKa = besitzerKa;
    }

    public String getEigentue() {
        return eigentue;
    }

    public void setEigentue(String eigentue) {
        this.eigentue = eigentue;
    }

    public String getEigentueNr() {
        return eigentueNr;
    }

    public void setEigentueNr(String eigentueNr) {
        this.eigentueNr = eigentueNr;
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

    /**
     * pvLfdNr and pvFwk are declared below these accessors. Java resolves field names across the
     * whole class body, so this order compiles.
     */
    public int getPvLfdNr() {
        return pvLfdNr;
    }

    public void setPvLfdNr(int pvLfdNr) {
        this.pvLfdNr = pvLfdNr;
    }

    public String getPvFwk() {
        return pvFwk;
    }

    public void setPvFwk(String pvFwk) {
        this.pvFwk = pvFwk;
    }

    /**
     * These three fields sit between accessors rather than in the top block; the accessors for
     * pvFwkNr appear much further down.
     */
    private int pvLfdNr;
    private String pvFwk;
    private int pvFwkNr;

    public String getFabrikmark() {
        return fabrikmark;
    }

    public void setFabrikmark(String fabrikmark) {
        this.fabrikmark = fabrikmark;
    }

    public String getAmtpruefnr() {
        return amtpruefnr;
    }

    public void setAmtpruefnr(String amtpruefnr) {
        this.amtpruefnr = amtpruefnr;
    }

    public String getLieferan() {
        return lieferan;
    }

    public void setLieferan(String lieferan) {
        this.lieferan = lieferan;
    }

    public String getLieferanNr() {
        return lieferanNr;
    }

    public void setLieferanNr(String lieferanNr) {
        this.lieferanNr = lieferanNr;
    }

    public String getHerstellD() {
        return herstellD;
    }

    public void setHerstellD(String herstellD) {
        this.herstellD = herstellD;
    }

    public String getLieferd() {
        return lieferd;
    }

    public void setLieferd(String lieferd) {
        this.lieferd = lieferd;
    }

    public int getAnschKost() {
        return anschKost;
    }

    public void setAnschKost(int anschKost) {
        this.anschKost = anschKost;
    }

    public int getLaufdKost() {
        return laufdKost;
    }

    public void setLaufdKost(int laufdKost) {
        this.laufdKost = laufdKost;
    }

    public String getAbgenommen() {
        return abgenommen;
    }

    public void setAbgenommen(String abgenommen) {
        this.abgenommen = abgenommen;
    }

    public String getIndienst() {
        return indienst;
    }

    public void setIndienst(String indienst) {
        this.indienst = indienst;
    }

    public String getGarantie() {
        return garantie;
    }

    public void setGarantie(String garantie) {
        this.garantie = garantie;
    }

    public String getAusgemust() {
        return ausgemust;
    }

    public void setAusgemust(String ausgemust) {
        this.ausgemust = ausgemust;
    }

    public String getAusgegrund() {
        return ausgegrund;
    }

    public void setAusgegrund(String ausgegrund) {
        this.ausgegrund = ausgegrund;
    }

    /**
     * Declared after their accessors, which the language allows. They are part of the serialized
     * state like every other field.
     */
    private String ausgemust;
    private String ausgegrund;

    /**
     * The accessors for qGerId, qRevId, qRevTyp and kReferenz keep the field's lowercase first
     * letter after get or set, as in getqGerId and setkReferenz. Renaming either the field or an
     * accessor breaks that one-to-one spelling.
     */
    public int getqGerId() {
        return qGerId;
    }

    public void setqGerId(int qGerId) {
        this.qGerId = qGerId;
    }

    public String getqRevId() {
        return qRevId;
    }

    public void setqRevId(String qRevId) {
        this.qRevId = qRevId;
    }

    public String getqRevTyp() {
        return qRevTyp;
    }

    public void setqRevTyp(String qRevTyp) {
        this.qRevTyp = qRevTyp;
    }

    public int getLastAbnr() {
        return lastAbnr;
    }

    public void setLastAbnr(int lastAbnr) {
        this.lastAbnr = lastAbnr;
    }

    public String getLastAbd() {
        return lastAbd;
    }

    public void setLastAbd(String lastAbd) {
        this.lastAbd = lastAbd;
    }

    /**
     * funktion is declared in the block at the end of the class, together with the other fields
     * used by many of the accessors from here on.
     */
    public int getFunktion() {
        return funktion;
    }

    public void setFunktion(int funktion) {
        this.funktion = funktion;
    }

    public int getAktstand() {
        return aktstand;
    }

    public void setAktstand(int aktstand) {
        this.aktstand = aktstand;
    }

    /**
     * standortNr pairs with standortB, and levels 2 to 7 below repeat the same int-plus-String
     * pattern. Adding a level means a new field pair and four accessors.
     */
    public int getStandortNr() {
        return standortNr;
    }

    public void setStandortNr(int standortNr) {
        this.standortNr = standortNr;
    }

    public String getStandortB() {
        return standortB;
    }

    public void setStandortB(String standortB) {
        this.standortB = standortB;
    }

    public int getStandort2() {
        return standort2;
    }

    public void setStandort2(int standort2) {
        this.standort2 = standort2;
    }

    public String getStandort2B() {
        return standort2B;
    }

    public void setStandort2B(String standort2B) {
        this.standort2B = standort2B;
    }

    public int getStandort3() {
        return standort3;
    }

    public void setStandort3(int standort3) {
        this.standort3 = standort3;
    }

    public String getStandort3B() {
        return standort3B;
    }

    public void setStandort3B(String standort3B) {
        this.standort3B = standort3B;
    }

    public int getStandort4() {
        return standort4;
    }

    public void setStandort4(int standort4) {
        this.standort4 = standort4;
    }

    public String getStandort4B() {
        return standort4B;
    }

    public void setStandort4B(String standort4B) {
        this.standort4B = standort4B;
    }

    public int getStandort5() {
        return standort5;
    }

    public void setStandort5(int standort5) {
        this.standort5 = standort5;
    }

    public String getStandort5B() {
        return standort5B;
    }

    public void setStandort5B(String standort5B) {
        this.standort5B = standort5B;
    }

    public int getStandort6() {
        return standort6;
    }

    public void setStandort6(int standort6) {
        this.standort6 = standort6;
    }

    public String getStandort6B() {
        return standort6B;
    }

    public void setStandort6B(String standort6B) {
        this.standort6B = standort6B;
    }

    public int getStandort7() {
        return standort7;
    }

    public void setStandort7(int standort7) {
        this.standort7 = standort7;
    }

    public String getStandort7B() {
        return standort7B;
    }

    public void setStandort7B(String standort7B) {
        this.standort7B = standort7B;
    }

    public String getBemerkung() {
        return bemerkung;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public String getSonderei() {
        return sonderei;
    }

    public void setSonderei(String sonderei) {
        this.sonderei = sonderei;
    }

    public String getKateinheit() {
        return kateinheit;
    }

    public void setKateinheit(String kateinheit) {
        this.kateinheit = kateinheit;
    }

    /**
     * aktKm and aktBetrH are ints, so values above 2,147,483,647 cannot be stored. The setter
     * takes any int it is given, including negatives.
     */
    public int getAktKm() {
        return aktKm;
    }

    public void setAktKm(int aktKm) {
        this.aktKm = aktKm;
    }

    public int getAktBetrH() {
        return aktBetrH;
    }

    public void setAktBetrH(int aktBetrH) {
        this.aktBetrH = aktBetrH;
    }

    /**
     * statistik1, statistik2 and selektion1 to selektion6 are independent Strings with no shared
     * logic; each accessor pair touches only its own field.
     */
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

    public String getSelektion1() {
        return selektion1;
    }

    public void setSelektion1(String selektion1) {
        this.selektion1 = selektion1;
    }

    public String getSelektion2() {
        return selektion2;
    }

    public void setSelektion2(String selektion2) {
        this.selektion2 = selektion2;
    }

    public String getSelektion3() {
        return selektion3;
    }

    public void setSelektion3(String selektion3) {
        this.selektion3 = selektion3;
    }

    public String getSelektion4() {
        return selektion4;
    }

    public void setSelektion4(String selektion4) {
        this.selektion4 = selektion4;
    }

    public String getSelektion5() {
        return selektion5;
    }

    public void setSelektion5(String selektion5) {
        this.selektion5 = selektion5;
    }

    public String getSelektion6() {
        return selektion6;
    }

    public void setSelektion6(String selektion6) {
        this.selektion6 = selektion6;
    }

    public String getErreichB() {
        return erreichB;
    }

    public void setErreichB(String erreichB) {
        this.erreichB = erreichB;
    }

    public int getErreichNr() {
        return erreichNr;
    }

    public void setErreichNr(int erreichNr) {
        this.erreichNr = erreichNr;
    }

    public String getInventarNr() {
        return inventarNr;
    }

    public void setInventarNr(String inventarNr) {
        this.inventarNr = inventarNr;
    }

    public int getAnzhal() {
        return anzhal;
    }

    public void setAnzhal(int anzhal) {
        this.anzhal = anzhal;
    }

    /**
     * String-typed fields such as serienNr, fabrikNr and inventarNr keep leading zeros and letters
     * as given. In an int field such as erreichNr, by contrast, a value written as 007 reads back
     * as 7.
     */
    public String getSerienNr() {
        return serienNr;
    }

    public void setSerienNr(String serienNr) {
        this.serienNr = serienNr;
    }

    public String getCeNr() {
        return ceNr;
    }

    public void setCeNr(String ceNr) {
        this.ceNr = ceNr;
    }

    public String getZugriff() {
        return zugriff;
    }

    public void setZugriff(String zugriff) {
        this.zugriff = zugriff;
    }

    /**
     * modiD and modiZ are two independent Strings; setting one leaves the other as it was.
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

    public String getArchiv() {
        return archiv;
    }

    public void setArchiv(String archiv) {
        this.archiv = archiv;
    }

    /**
     * fwkLfdNr with fwk, and pvLfdNr with pvFwk, form two separate int-plus-String sets; updating
     * one set leaves the other untouched.
     */
    public int getFwkLfdNr() {
        return fwkLfdNr;
    }

    public void setFwkLfdNr(int fwkLfdNr) {
        this.fwkLfdNr = fwkLfdNr;
    }

    public String getFwk() {
        return fwk;
    }

    public void setFwk(String fwk) {
        this.fwk = fwk;
    }

    public String getLauflD() {
        return lauflD;
    }

    public void setLauflD(String lauflD) {
        this.lauflD = lauflD;
    }

    public String getAnlagenstruktur() {
        return anlagenstruktur;
    }

    public void setAnlagenstruktur(String anlagenstruktur) {
        this.anlagenstruktur = anlagenstruktur;
    }

    public String getFabrikNr() {
        return fabrikNr;
    }

    public void setFabrikNr(String fabrikNr) {
        this.fabrikNr = fabrikNr;
    }

    public int getVerwZms() {
        return verwZms;
    }

    public void setVerwZms(int verwZms) {
        this.verwZms = verwZms;
    }

    public int getWiederbeschaffungswert() {
        return wiederbeschaffungswert;
    }

    public void setWiederbeschaffungswert(int wiederbeschaffungswert) {
        this.wiederbeschaffungswert = wiederbeschaffungswert;
    }

    public String getKonto() {
        return konto;
    }

    public void setKonto(String konto) {
        this.konto = konto;
    }

    public String getAbschreibungsd() {
        return abschreibungsd;
    }

    public void setAbschreibungsd(String abschreibungsd) {
        this.abschreibungsd = abschreibungsd;
    }

    public String getTaArt() {
        return taArt;
    }

    public void setTaArt(String taArt) {
        this.taArt = taArt;
    }

    public String getTaTyp() {
        return taTyp;
    }

    public void setTaTyp(String taTyp) {
        this.taTyp = taTyp;
    }

    /**
     * pvFwkNr is declared next to pvLfdNr and pvFwk, far from these accessors.
     */
    public int getPvFwkNr() {
        return pvFwkNr;
    }

    public void setPvFwkNr(int pvFwkNr) {
        this.pvFwkNr = pvFwkNr;
    }

    public String getGschlussel() {
        return gschlussel;
    }

    public void setGschlussel(String gschlussel) {
        this.gschlussel = gschlussel;
    }

    /**
     * taModul and taLfdNr are ints while taArt and taTyp are Strings, so the ta fields mix types.
     * An unset int among them reads 0 and an unset String reads null.
     */
    public int getTaModul() {
        return taModul;
    }

    public void setTaModul(int taModul) {
        this.taModul = taModul;
    }

    public int getTaLfdNr() {
        return taLfdNr;
    }

    public void setTaLfdNr(int taLfdNr) {
        this.taLfdNr = taLfdNr;
    }

    public int getMmaterhstufe() {
        return mmaterhstufe;
    }

    public void setMmaterhstufe(int mmaterhstufe) {
        this.mmaterhstufe = mmaterhstufe;
    }

    public String getFktStatus() {
        return fktStatus;
    }

    public void setFktStatus(String fktStatus) {
        this.fktStatus = fktStatus;
    }

    /**
     * fkPrTypEigensch and fkKklager are plain ints. An unset one reads 0, so a stored 0 cannot be
     * told apart from a value that was never set.
     */
    public int getFkPrTypEigensch() {
        return fkPrTypEigensch;
    }

    public void setFkPrTypEigensch(int fkPrTypEigensch) {
        this.fkPrTypEigensch = fkPrTypEigensch;
    }

    public int getFkKklager() {
        return fkKklager;
    }

    public void setFkKklager(int fkKklager) {
        this.fkKklager = fkKklager;
    }

    public int getWiedervorlage() {
        return wiedervorlage;
    }

    public void setWiedervorlage(int wiedervorlage) {
        this.wiedervorlage = wiedervorlage;
    }

    /**
     * Spelled getkReferenz with a lowercase k to match the field, the same pattern as the qGerId
     * accessors.
     */
    public String getkReferenz() {
        return kReferenz;
    }

    public void setkReferenz(String kReferenz) {
        this.kReferenz = kReferenz;
    }

    public String getDsyncStatus() {
        return dsyncStatus;
    }

    public void setDsyncStatus(String dsyncStatus) {
        this.dsyncStatus = dsyncStatus;
    }

    /**
     * bild is held as a String like the other text fields. This class does not read, decode or
     * size-check its contents.
     */
    public String getBild() {
        return bild;
    }

    public void setBild(String bild) {
        this.bild = bild;
    }

    public String getAusgabeAn() {
        return ausgabeAn;
    }

    public void setAusgabeAn(String ausgabeAn) {
        this.ausgabeAn = ausgabeAn;
    }

    public String getKennzeichen() {
        return kennzeichen;
    }

    public void setKennzeichen(String kennzeichen) {
        this.kennzeichen = kennzeichen;
    }

    /**
     * These fields back the late accessors, starting with getFunktion. Like the earlier fields,
     * none has an initializer, so the ints default to 0 and the Strings to null.
     */
    private int funktion;
    private int anzhal;
    private int erreichNr;
    private String archiv;
    private String erreichB;
    private String lauflD;
    private String selektion1;
    private String selektion2;
    private String selektion3;
    private String selektion4;
    private String selektion5;
    private String selektion6;
    private String statistik1;
    private String statistik2;
    private String sonderei;
    private String kateinheit;
    private int aktKm;
    private int aktBetrH;
    /**
     * Like every String field here, ceNr stays null until set, so reading it then returns null
     * rather than an empty String.
     */
    private String ceNr;
    private int taModul;
    private int taLfdNr;
    private String gschlussel;
    private int fkPrTypEigensch;
    private int fkKklager;
    /**
     * Last field of the class. A field added here takes part in default serialization
     * automatically and changes the derived serialVersionUID.
     */
    private int mmaterhstufe;
}
