/*
 * Answers permission questions for one user by turning right enums into stored right rows and
 * asking the store whether the user holds them. load fetches the user's rows through the DAO once
 * and wraps them in a RightsStore, so later checks see only that snapshot. Each check returns true
 * for admins first. It then walks the definitions the registry lists for the enum, puts in a
 * module id for placeholder arts where one is known, and returns true on the first matching row.
 * Article and department checks also read system flags to choose which rows count.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.RightsDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Artikel;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Modul;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.ConsumerGoodsType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RightsChecker {

    private final RightsStore store;
    private final GalnenorApp app;

    private RightsChecker(RightsStore store, GalnenorApp app) {
        this.store = store;
        this.app = app;
    }

    /**
     * Builds a new checker; call it again after the user's rows change, because the store is never
     * reloaded.
     */
    public static RightsChecker load(GalnenorApp app, int userId, String userName) {
        List<RightKey> keys = new RightsDAO(app).findByUser(userId);
        RightsStore store = RightsStore.fromDb(userId, userName, keys);
        return new RightsChecker(store, app);
    }

    /**
     * Checks whether the user has a certain right on at least one module / category.
     * The specific module is possibly not known...
     */
    public boolean hasRightOnAtLeastOneModule(RightsEnums.ModuleRight applicationRight) {
        if (store.isAdmin()) {  //user is admin
            return true;
        }

        List<RightDefinition<RightsEnums.ModuleRight>> rights =
                RightsRegistry.get(applicationRight);
        // Example: READ gives ("99","MODUL","500","504"). A user row ("99","12","500","504") fails
        // the raw check but passes hasAnyArt, because the any-art index holds "99|500|504"
        // whatever the art.
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.ModuleRight> r = rights.get(i);
            //Daten-DB: 'art' is concrete number
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }

            //Daten-DB: 'art' is placeholder, check whether user has right on any category
            if ("MODUL".equals(r.art) && store.hasAnyArt(r.modul, r.typ, r.recht)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRightOnAtLeastOneSparePart(RightsEnums.EtRight applicationRight) {
        if (store.isAdmin()) {  //user is admin
            return true;
        }

        List<RightDefinition<RightsEnums.EtRight>> rights = RightsRegistry.get(applicationRight);
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.EtRight> r = rights.get(i);
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }
            // Unlike the module variant, MODUL_ET and MODUL_MET definitions also accept any art
            // here, so a row for any module with the same typ and recht is enough.
            if (isAnyArtPlaceholder(r.art) && store.hasAnyArt(r.modul, r.typ, r.recht)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRight(RightsEnums.ModuleRight applicationRight) {
        if (store.isAdmin()) {  //user is admin
            return true;
        }

        List<RightDefinition<RightsEnums.ModuleRight>> rights =
                RightsRegistry.get(applicationRight);
        // With no module id the placeholder stays literal: art MODUL matches a stored row whose
        // art is the text MODUL, or a row with art "*". Fixed arts such as "598" match as usual.
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.ModuleRight> r = rights.get(i);

            //Daten-DB: 'art' is concrete number
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }

            //Daten-DB: 'art' is wildcard, check whether user has right on any category
            if ("MODUL".equals(r.art) && store.hasRaw(r.modul, "*", r.typ, r.recht)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the user has a certain right on a specific module
     */
    public boolean hasRight(int moduleId, RightsEnums.ModuleRight applicationRight) {
        if (store.isAdmin()) {  //user is admin
            return true;
        }

        List<RightDefinition<RightsEnums.ModuleRight>> rights =
                RightsRegistry.get(applicationRight);
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.ModuleRight> r = rights.get(i);
            // Only art MODUL is replaced; fixed arts like "599" ignore moduleId. Example: moduleId
            // 12 with READ looks up ("99","12","500","504"), and the store falls back to
            // ("99","*","500","504").
            String resolved = resolve(r.art, moduleId);
            if (store.hasRaw(r.modul, resolved, r.typ, r.recht)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRight(Artikel artikel, RightsEnums.EtRight applicationRight) {
        if (store.isAdmin()) {  //user is admin
            return true;
        }

        List<RightDefinition<RightsEnums.EtRight>> rights =
                RightsRegistry.get(applicationRight);

        // Medication articles are decided only by the medication module. Only MODUL_MET
        // definitions get that id; the others are tested with their literal art.
        if (artikel.getType() == ConsumerGoodsType.MEDICATION) {
            //drug?
            return hasEtRightForModul(rights, Modul.MEDICATIONS_MODUL_NR, true);
        }

        // With per-module rights, only articles with a positive module id can pass. An id of zero
        // or less reaches the final false.
        if (app.getSystemInfo().isEtRightsProModul()) {
            if (artikel.getModulId() > 0) {
                return hasEtRightForArtikelModul(rights, artikel.getModulId());
            }
        } else {
            //Check central ET rights of (module 900)
            if (hasEtRightForModul(rights, Modul.SPARE_PARTS_MODUL_NR, false)) {
                return true;
            }

            // Fallback: a matching right on any module, found through raw rows or the any-art
            // index.
            return hasEtRightOnAnyModul(rights);
        }

        return false;
    }

    /**
     * Check for a specific departement right ("Abteilungsberechtigung")
     */
    public boolean hasRight(RightsEnums.PersonRight applicationRight, List<String> departements) {
        if (store.isAdmin()) {
            return true;
        }

        // When department rights are switched on, at least one listed department must be allowed
        // first. An empty list then gives false, and the list must not be null.
        if (app.getSystemInfo().isPvAbtRights()) {
            boolean hasAtLeastOneDepartement = false;
            for (String aDepartement : departements) {
                // The flag is overwritten on each pass, so the loop must stop at the first true to
                // keep it.
                hasAtLeastOneDepartement = hasDepartmentRight(aDepartement);
                if (hasAtLeastOneDepartement) {
                    break;
                }
            }

            if (!hasAtLeastOneDepartement) {
                return false;
            }
        }

        List<RightDefinition<RightsEnums.PersonRight>> rights =
                RightsRegistry.get(applicationRight);
        // The person right is checked with its fixed art. Departments only gate this check and do
        // not change the row that is looked up.
        for (RightDefinition<RightsEnums.PersonRight> r : rights) {
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check for any required person right (regardless of modul)
     */
    public boolean hasRight(RightsEnums.PersonRight applicationRight) {
        if (store.isAdmin()) {
            return true;
        }

        List<RightDefinition<RightsEnums.PersonRight>> rights =
                RightsRegistry.get(applicationRight);
        for (RightDefinition<RightsEnums.PersonRight> r : rights) {
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Admins get the single ALL_DEPARTMENTS marker instead of real names, and callers must read it
     * as every department.
     */
    public Set<String> getAllowedDepartments() {
        if (store.isAdmin()) {
            return Collections.singleton(RightsEnums.ALL_DEPARTMENTS);
        }
        return store.getAllowedDepartments();
    }

    /**
     * Checks whether the user has the right on the given department
     */
    public boolean hasDepartmentRight(String abteilungGroupName) {
        if (store.isAdmin()) {
            return true; //Admin sees all departements
        }

        // Department rights are rows ("9000","98","0",NAME). The name is upper-cased first, so
        // only rows stored in upper case can match.
        return store.hasRaw("9000", "98", "0", abteilungGroupName.toUpperCase());
    }

    /**
     * Replaces MODUL_MET or MODUL_ET with defaultModulId, depending on isMed. Every other art,
     * including MODUL, is looked up as written.
     */
    private boolean hasEtRightForModul(List<RightDefinition<RightsEnums.EtRight>> rights,
            int defaultModulId, boolean isMed) {
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.EtRight> r = rights.get(i);
            String resolved = resolveEtArt(r.art, defaultModulId, isMed);
            if (store.hasRaw(r.modul, resolved, r.typ, r.recht)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves only MODUL to the article's module. Example: module 12 turns
     * ("99","MODUL","550","554") into ("99","12","550","554"), while MODUL_ET and MODUL_MET stay
     * literal.
     */
    private boolean hasEtRightForArtikelModul(
            List<RightDefinition<RightsEnums.EtRight>> rights, int articelModulId) {
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.EtRight> r = rights.get(i);
            String resolved = resolve(r.art, articelModulId);
            if (store.hasRaw(r.modul, resolved, r.typ, r.recht)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasEtRightOnAnyModul(List<RightDefinition<RightsEnums.EtRight>> rights) {
        for (int i = 0; i < rights.size(); i++) {
            RightDefinition<RightsEnums.EtRight> r = rights.get(i);
            if (store.hasRaw(r.modul, r.art, r.typ, r.recht)) {
                return true;
            }
            if (isAnyArtPlaceholder(r.art) && store.hasAnyArt(r.modul, r.typ, r.recht)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnyArtPlaceholder(String art) {
        return "MODUL".equals(art) || "MODUL_ET".equals(art) || "MODUL_MET".equals(art);
    }

    /**
     * Example: isMet true with art MODUL_MET and moduleId 12 gives "12". The same art with isMet
     * false comes back unchanged.
     */
    private static String resolveEtArt(String art, int moduleId, boolean isMet) {
        if (isMet && "MODUL_MET".equals(art)) return String.valueOf(moduleId);
        if (!isMet && "MODUL_ET".equals(art)) return String.valueOf(moduleId);
        return art;
    }

    private static String resolve(String art, int moduleId) {
        if ("MODUL".equals(art)) {
            return String.valueOf(moduleId);
        }
        return art;
    }

    /**
     * Exposes the store's flag, which is set by the user id or by the ADMIN row.
     */
    public boolean isAdmin() {
        return store.isAdmin();
    }
}
