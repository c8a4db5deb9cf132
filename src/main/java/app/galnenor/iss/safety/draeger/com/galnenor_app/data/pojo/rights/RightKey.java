/*
 * Immutable value key for one stored right row, compared field by field so it can sit in hash
 * sets. Null parts become empty strings, so a null part and an empty part give equal keys, and
 * equals and hashCode never meet a null.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

public class RightKey {

    public final String modul;
    public final String art;
    public final String typ;
    public final String recht;

    public RightKey(String modul, String art, String typ, String recht) {
        this.modul = modul == null ? "" : modul;
        this.art = art == null ? "" : art;
        this.typ = typ == null ? "" : typ;
        this.recht = recht == null ? "" : recht;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RightKey)) return false;
        RightKey k = (RightKey) o;
        return modul.equals(k.modul) && art.equals(k.art) && typ.equals(k.typ) && recht.equals(k.recht);
    }

    /**
     * Combines all four fields with the usual 31 multiplier, so keys that are equal also hash the
     * same.
     */
    @Override public int hashCode() {
        int h = modul.hashCode();
        h = 31 * h + art.hashCode();
        h = 31 * h + typ.hashCode();
        h = 31 * h + recht.hashCode();
        return h;
    }
}
