/*
 * Holds the fixed table from app rights to stored right rows, built once when the class loads and
 * only read after that. Each enum constant maps to a list of RightDefinitions in registration
 * order. RightsChecker walks that list and stops at the first row the user holds, so order changes
 * which row is tried first, not the answer. RightsChecker resolves the art placeholders MODUL,
 * MODUL_ET and MODUL_MET, while RightsStore matches "*" in art through its fallback.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class RightsRegistry {

    public static final String MODUL_ET = "MODUL_ET"; //Required right defined on modul of the ET-Artikel
    public static final String MODUL_MET = "MODUL_MET"; //Required right defined on modul of the medication
    private static final String MODUL = "MODUL";

    private static final Map<RightsEnums.ModuleRight, List<RightDefinition<RightsEnums.ModuleRight>>>
            MODULE_RIGHTS = new EnumMap<>(
            RightsEnums.ModuleRight.class);

    private static final Map<RightsEnums.EtRight, List<RightDefinition<RightsEnums.EtRight>>> ET_RIGHTS =
            new EnumMap<>(RightsEnums.EtRight.class);

    private static final Map<RightsEnums.PersonRight, List<RightDefinition<RightsEnums.PersonRight>>>
            PERSON_RIGHTS = new EnumMap<>(
            RightsEnums.PersonRight.class);


    static {
        // The init methods only fill their own maps and do not read each other, so their order
        // does not matter.
        initModuleRights();
        initEtRights();
        initPersonRights();
    }

    private RightsRegistry() {}

    private static void initModuleRights() {
        // Every module right here uses modul "99". Only art MODUL is swapped for a module id, so
        // rows with a fixed art such as "598" or "599" apply whatever module is asked about.
        add(RightsEnums.ModuleRight.READ, "99", MODUL, "500", "504");
        add(RightsEnums.ModuleRight.CREATE, "99", MODUL, "500", "1");
        add(RightsEnums.ModuleRight.CHANGE, "99", MODUL, "500", "2");
        add(RightsEnums.ModuleRight.AUSMUSTERN, "99", MODUL, "500", "505");
        add(RightsEnums.ModuleRight.COLLECTIVE_CHANGE, "99", MODUL, "0", "25");
        add(RightsEnums.ModuleRight.LOCATION_SWAP, "99", MODUL, "0", "26");
        add(RightsEnums.ModuleRight.TEST, "99", MODUL, "600", "6");
        add(RightsEnums.ModuleRight.STO_MENU, "99", "598", "0", "51");
        add(RightsEnums.ModuleRight.PLACE_CHANGE, "99", MODUL, "0", "85");
        add(RightsEnums.ModuleRight.MANGEL_READ, "99", MODUL, "400", "404");
        add(RightsEnums.ModuleRight.MANGEL_CREATE, "99", MODUL, "400", "40");
        add(RightsEnums.ModuleRight.MANGEL_CHANGE, "99", MODUL, "400", "41");
        add(RightsEnums.ModuleRight.AUSGABE,"99", "599","0", "45");
        add(RightsEnums.ModuleRight.RUCKGABE, "99", "599", "0", "46");
        add(RightsEnums.ModuleRight.INVENTORY, "99", "599", "0", "48");
        add(RightsEnums.ModuleRight.FLASCHENFULLUNG, "99", MODUL, "0", "650");
        add(RightsEnums.ModuleRight.STO_CREATE, "99", "599", "0", "2100");
        add(RightsEnums.ModuleRight.TRAGEZEITEN, "99", "83", "0", "2");
        // This is the same key RightsStore tests to grant admin status, so a user holding ADMIN
        // passes every check anyway.
        add(RightsEnums.ModuleRight.ADMIN, "0", "0", "0", "9");
        // RightsStore treats "*" as a wildcard only in art, so typ and recht "*" here must match
        // rows that hold a literal "*".
        add(RightsEnums.ModuleRight.MODUL, "99", MODUL, "*", "*");
    }

    private static void initEtRights() {
        // Each ET right gets four definitions: medication module, central ET module, per module
        // and art "*". The RightsChecker path decides which placeholder is replaced; placeholders
        // left unresolved are looked up as literal text.
        addEt(RightsEnums.EtRight.READ, MODUL_MET, "500", "504");  //Medication
        addEt(RightsEnums.EtRight.CREATE, MODUL_MET, "500", "1");  //Medication
        addEt(RightsEnums.EtRight.CHANGE, MODUL_MET, "500", "2");  //Medication

        addEt(RightsEnums.EtRight.READ, MODUL_ET, "500", "504");
        addEt(RightsEnums.EtRight.CREATE, MODUL_ET, "500", "1");
        addEt(RightsEnums.EtRight.CHANGE, MODUL_ET, "500", "2");

        //Separate ET rights per module
        addEt(RightsEnums.EtRight.READ, MODUL, "550", "554");
        addEt(RightsEnums.EtRight.CREATE, MODUL, "550", "551");
        addEt(RightsEnums.EtRight.CHANGE, MODUL, "550", "552");

        //Wildcard equivalents
        addEt(RightsEnums.EtRight.READ, "*", "550", "554");
        addEt(RightsEnums.EtRight.CREATE, "*", "550", "551");
        addEt(RightsEnums.EtRight.CHANGE, "*", "550", "552");
    }

    private static void initPersonRights() {
        // Person rights share modul "9000" and typ "0", set by addPerson. The art picks the
        // subject; for every subject READ uses recht "30", CREATE "10", CHANGE "20" and DELETE
        // "40".
        addPerson(RightsEnums.PersonRight.PERSON_READ, "1000", "30");
        addPerson(RightsEnums.PersonRight.PERSON_CREATE, "1000", "10");
        addPerson(RightsEnums.PersonRight.PERSON_CHANGE, "1000", "20");
        addPerson(RightsEnums.PersonRight.PERSON_DELETE, "1000", "40");

        addPerson(RightsEnums.PersonRight.DEPARTMENT_READ, "140", "30");
        addPerson(RightsEnums.PersonRight.DEPARTMENT_CREATE, "140", "10");
        addPerson(RightsEnums.PersonRight.DEPARTMENT_CHANGE, "140", "20");
        addPerson(RightsEnums.PersonRight.DEPARTMENT_DELETE, "140", "40");

        addPerson(RightsEnums.PersonRight.TRAINING_READ, "150", "30");
        addPerson(RightsEnums.PersonRight.TRAINING_CREATE, "150", "10");
        addPerson(RightsEnums.PersonRight.TRAINING_CHANGE, "150", "20");
        addPerson(RightsEnums.PersonRight.TRAINING_DELETE, "150", "40");

        addPerson(RightsEnums.PersonRight.QUALIFICATION_READ, "340", "30");
        addPerson(RightsEnums.PersonRight.QUALIFICATION_CREATE, "340", "10");
        addPerson(RightsEnums.PersonRight.QUALIFICATION_CHANGE, "340", "20");
        addPerson(RightsEnums.PersonRight.QUALIFICATION_DELETE, "340", "40");

        addPerson(RightsEnums.PersonRight.GROUP_READ, "370", "30");
        addPerson(RightsEnums.PersonRight.GROUP_CREATE, "370", "10");
        addPerson(RightsEnums.PersonRight.GROUP_CHANGE, "370", "20");
        addPerson(RightsEnums.PersonRight.GROUP_DELETE, "370", "40");

        addPerson(RightsEnums.PersonRight.EQUIPMENT_READ, "390", "30");
        addPerson(RightsEnums.PersonRight.EQUIPMENT_CHANGE, "390", "20");

        // Uses art "98", the same art as department rows, so RightsStore.getAllowedDepartments
        // also returns ABTEILUNG if the user holds this row.
        addPerson(RightsEnums.PersonRight.DEPARTMENT, "98", "ABTEILUNG");
    }

    private static void add(RightsEnums.ModuleRight r, String modul, String art, String typ,
            String recht) {
        // computeIfAbsent creates the list on first use, so further add calls for one enum append
        // more alternatives.
        MODULE_RIGHTS.computeIfAbsent(r, k -> new ArrayList<>())
                .add(new RightDefinition<>(r, modul, art, typ, recht));
    }

    private static void addEt(RightsEnums.EtRight r, String art, String typ, String recht) {
        // ET rows always use modul "99"; the caller supplies the art, which may be a placeholder.
        ET_RIGHTS.computeIfAbsent(r, k -> new ArrayList<>())
                .add(new RightDefinition<>(r, "99", art, typ, recht));
    }

    private static void addPerson(RightsEnums.PersonRight r, String art, String recht) {
        PERSON_RIGHTS.computeIfAbsent(r, k -> new ArrayList<>())
                .add(new RightDefinition<>(r, "9000", art, "0", recht));
    }

    public static List<RightDefinition<RightsEnums.ModuleRight>> get(RightsEnums.ModuleRight r) {
        // Returns the registry's own list. A constant with no definitions gets an empty list, so
        // every check for it fails unless the user is admin.
        return MODULE_RIGHTS.getOrDefault(r, Collections.emptyList());
    }

    public static List<RightDefinition<RightsEnums.EtRight>> get(RightsEnums.EtRight r) {
        return ET_RIGHTS.getOrDefault(r, Collections.emptyList());
    }

    public static List<RightDefinition<RightsEnums.PersonRight>> get(RightsEnums.PersonRight r) {
        return PERSON_RIGHTS.getOrDefault(r, Collections.emptyList());
    }
}
