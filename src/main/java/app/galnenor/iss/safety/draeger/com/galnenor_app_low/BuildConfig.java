package app.galnenor.iss.safety.draeger.com.galnenor_app_low;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.galnenor.iss.safety.draeger.com.galnenor_app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "api19";
  public static final int VERSION_CODE = 1032022;
  public static final String VERSION_NAME = "10.3.2-Patch";
}
