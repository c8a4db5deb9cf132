/*
 * Groups the right names the app checks against: access rights per module, rights of the ET kind,
 * and person and department rights. RightsRegistry maps each constant to stored right rows; the
 * names themselves carry no row data.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.rights;

public class RightsEnums {

    private RightsEnums() {}

    //Module (Zugangsrechte)
    public enum ModuleRight {
        /**
         * Order has no meaning for lookups, which go through an EnumMap keyed by constant.
         */
        READ,
        CREATE,
        CHANGE,
        AUSMUSTERN,
        COLLECTIVE_CHANGE,
        LOCATION_SWAP,
        TEST,
        STO_MENU,
        PLACE_CHANGE,
        MANGEL_READ,
        MANGEL_CREATE,
        MANGEL_CHANGE,
        AUSGABE,
        RUCKGABE,
        INVENTORY,
        FLASCHENFULLUNG,
        STO_CREATE,
        TRAGEZEITEN,
        ADMIN,
        MODUL,
    }

    //ET
    public enum EtRight {
        READ, CREATE, CHANGE
    }

    //Personal Abteilungsrecht
    public enum PersonRight {
        PERSON_READ,
        PERSON_CREATE,
        PERSON_CHANGE,
        PERSON_DELETE,

        DEPARTMENT_READ,
        DEPARTMENT_CREATE,
        DEPARTMENT_CHANGE,
        DEPARTMENT_DELETE,

        TRAINING_READ,
        TRAINING_CREATE,
        TRAINING_CHANGE,
        TRAINING_DELETE,

        QUALIFICATION_READ,
        QUALIFICATION_CREATE,
        QUALIFICATION_CHANGE,
        QUALIFICATION_DELETE,

        GROUP_READ,
        GROUP_CREATE,
        GROUP_CHANGE,
        GROUP_DELETE,

        EQUIPMENT_READ,
        EQUIPMENT_CHANGE,

        /**
         * Maps to art "98" with recht ABTEILUNG, the same modul, art and typ used for department
         * rows.
         */
        DEPARTMENT,
    }

    //Used to represent permission to see all departements
    public static final String ALL_DEPARTMENTS = "-ALL-";
}
