/*
 * Parcelable value object whose identity is its bezeich text alone: equals, hashCode and toString
 * all read only that field. The Parcel constructor and writeToParcel must move fields in the same
 * order: lfdNr, sprachId, modul, art, typ, bezeich, ablaufText, koststelle, sign. If the order
 * differs, values land in the wrong fields after passing between components.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class Prufanlass implements Parcelable {

    private int lfdNr;
    private int modul;
    private int art;
    private int typ;
    private String bezeich;
    private String note;
    private String ablaufText;
    private String koststelle;
    private int sprachId;
    private int sign;
    /**
     * Leaves the ints at 0 and the strings at null.
     */
    public Prufanlass() {
    }
    public int getSign() {
        return sign;
    }

    public void setSign(int sign) {
        this.sign = sign;
    }


    /**
     * Sets only bezeich. That is enough for equals and hashCode, so this instance matches any
     * other Prufanlass with the same bezeich whatever its lfdNr.
     */
    public Prufanlass(String bezeich) {
        this.bezeich = bezeich;
    }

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

    public String getBezeich() {
        return bezeich;
    }

    public void setBezeich(String bezeich) {
        this.bezeich = bezeich;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns bezeich, so widgets that render items through toString show that text; when bezeich
     * is null, this returns null.
     */
    @Override
    public String toString() {
        return bezeich;
    }

    @Override
    public boolean equals(Object obj) {
        // Because getClass is compared, a subclass instance never equals a Prufanlass, even with
        // the same bezeich.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Prufanlass pos = (Prufanlass) obj;
        // Two null bezeich values count as equal. For example, objects with lfdNr 3 and lfdNr 7
        // are equal when both have bezeich "X".
        return bezeich == null ? pos.bezeich == null : bezeich.equals(pos.bezeich);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal objects get equal hash codes; a null bezeich
        // maps to 0.
        return bezeich == null ? 0 : bezeich.hashCode();
    }



    /**
     * Reads in exactly the order writeToParcel writes, so a new field needs the same position in
     * both methods.
     */
    protected Prufanlass(Parcel in) {
        lfdNr = in.readInt();
        sprachId = in.readInt();
        modul = in.readInt();
        art = in.readInt();
        typ = in.readInt();
        bezeich = in.readString();
        ablaufText = in.readString();
        koststelle = in.readString();
        sign = in.readInt();
    }

    public static final Creator<Prufanlass> CREATOR = new Creator<Prufanlass>() {
        @Override
        public Prufanlass createFromParcel(Parcel in) {
            return new Prufanlass(in);
        }

        @Override
        public Prufanlass[] newArray(int size) {
            return new Prufanlass[size];
        }
    };

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(lfdNr);
        dest.writeInt(sprachId);
        dest.writeInt(modul);
        dest.writeInt(art);
        dest.writeInt(typ);
        dest.writeString(bezeich);
        dest.writeString(ablaufText);
        dest.writeString(koststelle);
        dest.writeInt(sign);
    }
}
