/*
 * Caches the logged-in user's module rights as a map from module id to the set of ModuleRightEnum
 * flags granted there. Either constructor builds the map at once through initRights, and the
 * second one takes a DAO from the caller instead of creating one. The checks come in two kinds:
 * hasRightOnModulAndRight and hasRightAtLeastOnOneModule require the MODUL flag as a gate besides
 * the requested right, while both hasRight overloads test the requested right alone. A module id
 * with no row is treated as having no rights.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.ModuleRightDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRight;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.ModuleRightEnum;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRightsController {

    private final GalnenorApp app;
    private final ModuleRightDAO moduleRightDAO;

    //map containing ModuleRight-Enums to each modul_id
    private HashMap<Integer, EnumSet<ModuleRightEnum>> rightsMap;

    public ModuleRightsController(GalnenorApp app) {
        this.app = app;
        this.moduleRightDAO = new ModuleRightDAO(app);
        initRights();
    }

    public ModuleRightsController(GalnenorApp app, ModuleRightDAO moduleRightDAO) {
        this.app = app;
        this.moduleRightDAO = moduleRightDAO;
        initRights();
    }

    public void initRights() {
        rightsMap = new HashMap<>();
        List<ModuleRight> moduleRights = moduleRightDAO.findByUser((int) app.getSystemInfo().getLoggedUserId());
        // If two rows share a module id, the later put replaces the earlier row's flags instead of
        // merging them.
        for (ModuleRight right : moduleRights) {
            rightsMap.put(right.getModul(), getRightEnums(right));
        }
    }

    /*Fills EnumSet with the rights whose value is 1*/
    private EnumSet<ModuleRightEnum> getRightEnums(ModuleRight right) {
        // Only flags equal to exactly 1 are added. A row with every flag 0 still gets an empty
        // set, so its module is present in the map but grants nothing.
        EnumSet rightSet = EnumSet.noneOf(ModuleRightEnum.class);

        if (right.getModuleRight() == 1) {
            rightSet.add(ModuleRightEnum.MODUL);
        }
        if (right.getRead() == 1) {
            rightSet.add(ModuleRightEnum.READ);
        }
        if (right.getCreate() == 1) {
            rightSet.add(ModuleRightEnum.CREATE);
        }
        if (right.getChange() == 1) {
            rightSet.add(ModuleRightEnum.CHANGE);
        }
        if (right.getCollectiveChange() == 1) {
            rightSet.add(ModuleRightEnum.COLLECTIVE_CHANGE);
        }
        if (right.getLocationSwap() == 1) {
            rightSet.add(ModuleRightEnum.LOCATION_SWAP);
        }
        if (right.getTest() == 1) {
            rightSet.add(ModuleRightEnum.TEST);
        }
        if (right.getStandort() == 1) {
            rightSet.add(ModuleRightEnum.PLACE);
        }
        if (right.getStandortChange() == 1) {
            rightSet.add(ModuleRightEnum.PLACE_CHANGE);
        }
        if (right.getMangelRead() == 1) {
            rightSet.add(ModuleRightEnum.MANGEL_READ);
        }
        if (right.getMangelCreate() == 1) {
            rightSet.add(ModuleRightEnum.MANGEL_CREATE);
        }
        if (right.getMangelChange() == 1) {
            rightSet.add(ModuleRightEnum.MANGEL_CHANGE);
        }
        if (right.getAusgabe() == 1) {
            rightSet.add(ModuleRightEnum.AUSGABE);
        }
        if (right.getRuckgabe() == 1) {
            rightSet.add(ModuleRightEnum.RUCKGABE);
        }
        if (right.getAusmusterung() == 1) {
            rightSet.add(ModuleRightEnum.AUSMUSTERN);
        }
        if (right.getAdmin() == 1) {
            rightSet.add(ModuleRightEnum.ADMIN);
        }
        if (right.getInventory() == 1) {
            rightSet.add(ModuleRightEnum.INVENTORY);
        }
        if (right.getFlaschenfullung() == 1){
            rightSet.add(ModuleRightEnum.FLASCHENFULLUNG);
        }
        if (right.getStandortCreate() == 1){
            rightSet.add(ModuleRightEnum.PLACE_CREATE);
        }
        if (right.getArtikelRead() == 1){
            rightSet.add(ModuleRightEnum.ARTIKEL_READ);
        }
        if(right.getArtikelCreate() == 1){
            rightSet.add(ModuleRightEnum.ARTIKEL_CREATE);
        }
        if(right.getArtikelChange() == 1){
            rightSet.add(ModuleRightEnum.ARTIKEL_CHANGE);
        }
        if(right.getTragezeiten() == 1){
            rightSet.add(ModuleRightEnum.TRAGEZEITEN);
        }

        return rightSet;
    }

    public boolean hasRightOnModulAndRight(int modul_id, ModuleRightEnum right) {
        EnumSet<ModuleRightEnum> moduleRightsSet = rightsMap.get(modul_id);
        // The MODUL flag gates every other right here. Example: the set {MODUL, READ} gives true
        // for READ, while {READ} alone gives false here but true from hasRight.
        return moduleRightsSet != null && moduleRightsSet.contains(ModuleRightEnum.MODUL) && moduleRightsSet.contains(right);
    }

    public boolean hasRight(int modul_id, ModuleRightEnum right) {
        EnumSet<ModuleRightEnum> moduleRightsSet = rightsMap.get(modul_id);
        // An unknown module id returns false instead of throwing.
        if (moduleRightsSet != null) {
            return moduleRightsSet.contains(right);
        }
        return false;
    }

    public boolean hasRightAtLeastOnOneModule(ModuleRightEnum right) {
        // Scans all modules and stops at the first one that holds both MODUL and the requested
        // right; an empty map returns false.
        for (Map.Entry<Integer, EnumSet<ModuleRightEnum>> entry : rightsMap.entrySet()) {
            EnumSet<ModuleRightEnum> moduleRightsSet = entry.getValue();
            if(moduleRightsSet.contains(ModuleRightEnum.MODUL) && moduleRightsSet.contains(right)){
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasRightAtLeastOnOneModule but without the MODUL gate.
     */
    public boolean hasRight(ModuleRightEnum right) {
        for (Map.Entry<Integer, EnumSet<ModuleRightEnum>> entry : rightsMap.entrySet()) {
            EnumSet<ModuleRightEnum> moduleRightsSet = entry.getValue();
            if(moduleRightsSet.contains(right)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, so changes made by callers affect every later check until initRights
     * replaces it.
     */
    public HashMap<Integer, EnumSet<ModuleRightEnum>> getRightsMap() {
        return rightsMap;
    }
}
