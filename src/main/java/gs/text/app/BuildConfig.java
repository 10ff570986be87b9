package gs.text.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gs.text.app";
  public static final String BUILD_TYPE = "debug";
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-test";
}
