/*
 * Three consumer goods categories as a plain enum with no fields or methods.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

public enum ConsumerGoodsType {
    SPARE_PART,
    MEDICATION,
    CLOTHES
}
