package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

/**
 * Defines a single right condition that must be matched for a specific permission.
 * <p>A right is described by a combination of <b>module</b>, <b>category (art)</b>,
 * <b>right type (typ)</b> and a specific <b>right (recht)</b>.
 *
 * @param <E> enum type representing the permission category (e.g. ModuleRight, EtRight, PersonRight)
 *
 * <p><b>Wildcard / dynamic right definitions:</b>
 * <ul>
 *   <li><code>*</code> (asterisk) — wildcard placeholder for <b>art</b> (see {@link RightsStore#hasRaw})</li>
 *   <li><code>MODUL</code> — dynamic module category: the actual <b>art</b> value is resolved at <b>runtime</b> from the module id</li>
 *   <li><code>MODUL_MET</code> — dynamic medication module: the actual <b>art</b> value is resolved at <b>runtime</b> from the medication module id</li>
 *   <li><code>MODUL_ET</code> — dynamic ET check: the actual <b>art</b> value is resolved at <b>runtime</b> from the ET module id</li>
 * </ul>
 */
public class RightDefinition<E extends Enum<E>> {

    /**
     * The enum value this row belongs to; RightsRegistry files rows by it, and several rows for
     * one value are alternatives.
     */
    public final E appRight;
    public final String modul;
    /**
     * Either a concrete number, "*", or one of the placeholders MODUL, MODUL_ET and MODUL_MET,
     * which RightsChecker replaces before lookup.
     */
    public final String art;
    public final String typ;
    public final String recht;

    /**
     * Values are kept as given; nulls become "" only once a RightKey is built from them.
     */
    public RightDefinition(E appRight, String modul, String art, String typ, String recht) {
        this.appRight = appRight;
        this.modul = modul;
        this.art = art;
        this.typ = typ;
        this.recht = recht;
    }
}
