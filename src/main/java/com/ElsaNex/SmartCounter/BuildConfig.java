package com.ElsaNex.SmartCounter;

/**
 * Build configuration of the application module.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ElsaNex.SmartCounter";
  /** Target build type, e.g. "debug" or "release" */
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.14";
  // Field from default config.
  public static final int VERSION_CODE = 14;
}
