/*
 * Declares an empty class with no fields, methods or state.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities.operation;

public class OperationActivitiesDataManager {
}
