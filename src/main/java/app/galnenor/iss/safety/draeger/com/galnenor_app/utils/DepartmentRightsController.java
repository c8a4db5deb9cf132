/*
 * Builds, for the logged-in user, a lookup from each DepartmentRightEnum to the set of department
 * strings where that right is granted. The constructor creates the DAO and runs initRights, which
 * discards the old map and rebuilds it from the user's DepartmentRight rows, so it can be called
 * again to refresh the rights. After that the queries only read the map: getDepartmentsWithRight
 * hands out a set, and hasRightAtLeastOnOneDepartmentFromList tests membership, with a wildcard
 * entry.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DepartmentRightDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DepartmentRight;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.DepartmentRightEnum;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DepartmentRightsController {

    private final GalnenorApp app;
    private final DepartmentRightDAO rightDAO;

    //map containing department for each right
    private Map<DepartmentRightEnum, HashSet<String>> rightsMap;

    public DepartmentRightsController(GalnenorApp app) {
        this.app = app;
        rightDAO = new DepartmentRightDAO(app);
        initRights();
    }

    public void initRights() {
        rightsMap = new EnumMap<>(DepartmentRightEnum.class);
        // Rows are fetched for the current logged-in user id, cast to int for the DAO.
        List<DepartmentRight> dRights = rightDAO.findByUser((int) app.getSystemInfo().getLoggedUserId());
        //add empty list for each right
        for (DepartmentRightEnum drEnum : DepartmentRightEnum.values()) {
            rightsMap.put(drEnum, new HashSet<String>());
        }
        //fill rights map
        fillRights(dRights);
    }

    /*Fills the right map with respective right/department combinations*/
    private void fillRights(List<DepartmentRight> dRights) {
        // Each row adds its getAbteilung value to the set of every right whose flag equals exactly
        // 1, and any other value grants nothing. Example: a row for department "D1" with
        // PermPersRead 1 and PermPersChange 0 puts "D1" only under PERM_PERS_READ. Several rows
        // for the same department collapse into one set entry.
        for (DepartmentRight right : dRights) {
            if (right.getPermPersRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_PERS_READ).add(right.getAbteilung());
            }
            if (right.getPermPersChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_PERS_CHANGE).add(right.getAbteilung());
            }
            if (right.getPermPersCreate() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_PERS_CREATE).add(right.getAbteilung());
            }
            if (right.getPermPersDelete() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_PERS_DELETE).add(right.getAbteilung());
            }
            if (right.getPermAbtRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_ABT_READ).add(right.getAbteilung());
            }
            if (right.getPermAbtChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_ABT_CHANGE).add(right.getAbteilung());
            }
            if (right.getPermAbtCreate() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_ABT_CREATE).add(right.getAbteilung());
            }
            if (right.getPermAbtDelete() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_ABT_DELETE).add(right.getAbteilung());
            }
            if (right.getPermAusbRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSB_READ).add(right.getAbteilung());
            }
            if (right.getPermAusbChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSB_CHANGE).add(right.getAbteilung());
            }
            if (right.getPermAusbCreate() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSB_CREATE).add(right.getAbteilung());
            }
            if (right.getPermAusbDelete() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSB_DELETE).add(right.getAbteilung());
            }
            if (right.getPermUntsuRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_UNTSU_READ).add(right.getAbteilung());
            }
            if (right.getPermUntsuChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_UNTSU_CHANGE).add(right.getAbteilung());
            }
            if (right.getPermUntsuCreate() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_UNTSU_CREATE).add(right.getAbteilung());
            }
            if (right.getPermUntsuDelete() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_UNTSU_DELETE).add(right.getAbteilung());
            }
            if (right.getPermGruppRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_GRUPP_READ).add(right.getAbteilung());
            }
            if (right.getPermGruppChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_GRUPP_CHANGE).add(right.getAbteilung());
            }
            if (right.getPermGruppCreate() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_GRUPP_CREATE).add(right.getAbteilung());
            }
            if (right.getPermGruppDelete() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_GRUPP_DELETE).add(right.getAbteilung());
            }
            if (right.getPermAusrRead() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSR_READ).add(right.getAbteilung());
            }
            if (right.getPermAusrChange() == 1) {
                rightsMap.get(DepartmentRightEnum.PERM_AUSR_CHANGE).add(right.getAbteilung());
            }
        }
    }

    /**
     * Returns the controller's own set, not a copy, so a caller that modifies it changes later
     * checks until the next initRights.
     */
    public Set<String> getDepartmentsWithRight(DepartmentRightEnum right) {
        return rightsMap.get(right);
    }

    //"-ALL-" grants the right on every department
    public boolean hasRightAtLeastOnOneDepartmentFromList(DepartmentRightEnum right, List<String> departments) {
        Set<String> departmentRightSet = rightsMap.get(right);
        if (departmentRightSet.contains("-ALL-")) {
            return true;
        }
        // With no wildcard, the first listed department found in the right's set returns true.
        // Example: the set {"A","B"} and the list ["C","B"] return true on "B", and an empty list
        // returns false.
        for (String dep : departments) {
            if (departmentRightSet.contains(dep)) {
                return true;
            }
        }
        return false;
    }
}
