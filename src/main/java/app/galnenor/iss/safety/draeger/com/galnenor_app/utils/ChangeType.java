/*
 * Four kinds of logged change; toString returns the lower-case text written as the change type,
 * with SOEXCHANGE as "so-exchange".
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public enum ChangeType {
    INSERT, UPDATE, DELETE, SOEXCHANGE;

    @Override
    public String toString() {
        String value;
        switch (this) {
            case INSERT:
                value = "insert";
                break;
            case UPDATE:
                value = "update";
                break;
            case DELETE:
                value = "delete";
                break;
            case SOEXCHANGE:
                value = "so-exchange";
                break;
            default:
                // Each of the four constants has its own case, so this branch is reached only by a
                // constant added without one.
                throw new IllegalArgumentException();
        }
        return value;
    }
}
