package app.galnenor.iss.safety.draeger.com.galnenor_app_high;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.galnenor.iss.safety.draeger.com.galnenor_app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 1041018;
  public static final String VERSION_NAME = "10.4.1-REL";
}
