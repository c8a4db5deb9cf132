/*
 * Declares the rights a module can grant as 23 enum constants, giving ordinals 0 to 22.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo;

public enum ModuleRightEnum {

    /**
     * The trailing numbers below equal each constant's ordinal, so inserting or moving a constant
     * shifts every later ordinal.
     */
    MODUL,
    READ,
    CREATE,
    CHANGE,
    COLLECTIVE_CHANGE,
    LOCATION_SWAP,
    TEST,
    PLACE,                  // 7
    PLACE_CHANGE,           // 8
    MANGEL_READ,            // 9
    MANGEL_CREATE,          // 10
    MANGEL_CHANGE,          // 11
    AUSGABE,                // 12
    RUCKGABE,               // 13
    AUSMUSTERN,             // 14
    INVENTORY,              // 15
    FLASCHENFULLUNG,        // 16
    ADMIN,                  // 17
    PLACE_CREATE,           // 18
    ARTIKEL_READ,           // 19
    ARTIKEL_CREATE,         // 20
    ARTIKEL_CHANGE,          // 21
    TRAGEZEITEN,             // 22
}
