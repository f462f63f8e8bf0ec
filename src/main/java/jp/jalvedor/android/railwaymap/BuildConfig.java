package jp.jalvedor.android.railwaymap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.jalvedor.android.railwaymap";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "one";
  public static final int VERSION_CODE = 10189;
  public static final String VERSION_NAME = "7.7.1";
}
