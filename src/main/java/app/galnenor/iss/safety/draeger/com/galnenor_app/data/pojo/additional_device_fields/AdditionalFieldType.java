/*
 * Lists the kinds of value an additional field can hold.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.additional_device_fields;

public enum AdditionalFieldType {
    STRING,
    NUMBER,
    DATE,
    BOOLEAN,
    MEMO,
}
