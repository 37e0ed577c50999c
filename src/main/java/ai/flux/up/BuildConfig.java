package ai.flux.up;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ai.flux.preview";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "3.1.0-preview";
  public static final boolean PLAY_STORE = false;
  public static final boolean RUSTORE = false;
}
