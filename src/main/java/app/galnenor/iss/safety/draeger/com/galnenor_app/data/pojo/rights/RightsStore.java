/*
 * Keeps one user's right rows in a hash set for exact lookups, plus an index of modul|typ|recht
 * strings for checks that ignore art. fromDb builds both once and also sets the admin flag; admins
 * pass every lookup.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RightsStore {

    private final boolean admin;
    private final HashSet<RightKey> rights;
    private final HashSet<String> anyArtIndex;

    private RightsStore(boolean admin, HashSet<RightKey> rights, HashSet<String> anyArtIndex) {
        this.admin = admin;
        this.rights = rights;
        this.anyArtIndex = anyArtIndex;
    }

    public static RightsStore fromDb(int userId, String displayName, List<RightKey> dbRights) {
        // Sized at twice the row count to limit rehashing while loading; duplicate rows collapse
        // into one entry.
        HashSet<RightKey> set = new HashSet<>(dbRights.size() * 2);
        HashSet<String> anyIdx = new HashSet<>(dbRights.size() * 2);

        for (int i = 0; i < dbRights.size(); i++) {
            RightKey k = dbRights.get(i);
            set.add(k);
            anyIdx.add(keyAnyArt(k.modul, k.typ, k.recht));
        }

        // Admin by the built-in user id 10 or by holding the ADMIN row.
        boolean isAdmin =
                userId == 10 || set.contains(new RightKey("0", "0", "0", "9"));
        return new RightsStore(isAdmin, set, anyIdx);
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean hasRaw(String modul, String art, String typ, String recht) {
        if (admin) {
            return true;
        }

        // RightKey turns null parts into empty strings, so null arguments match rows with empty
        // fields.
        RightKey k = new RightKey(modul, art, typ, recht);
        if (rights.contains(k)) {
            return true;
        }

        // Fallback: a stored row with art "*" grants the same modul, typ and recht for any art.
        // For example, ("99","*","500","504") covers art "12".
        return rights.contains(new RightKey(modul, "*", typ, recht));
    }

    public boolean hasAnyArt(String modul, String typ, String recht) {
        if (admin) {
            return true;
        }
        return anyArtIndex.contains(keyAnyArt(modul, typ, recht));
    }

    private static String keyAnyArt(String modul, String typ, String recht) {
        return modul + "|" + typ + "|" + recht;
    }

    /**
     * Returns all departments this user is authorised to access.
     */
    public Set<String> getAllowedDepartments() {
        // Scans all rows and ignores the admin flag, so an admin without department rows gets an
        // empty set here; RightsChecker handles admins separately.
        HashSet<String> departments = new HashSet<>();
        for (RightKey key : rights) {
            if ("9000".equals(key.modul)
                    && "98".equals(key.art)
                    && "0".equals(key.typ)) {
                departments.add(key.recht);
            }
        }
        return departments;
    }

}
