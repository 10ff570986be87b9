package gs.text.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gs.text.app";
  public static final String BUILD_TYPE = "debug";
  public static final String ONESIGNAL_APP_ID = "5e1f0a52-7c3d-4b8e-9a61-2f4d8c0b7e93";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-test";
}
