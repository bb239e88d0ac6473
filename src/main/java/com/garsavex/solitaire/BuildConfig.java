package com.garsavex.solitaire;

/**
 * Automatic class gathering all build data: application id, build version, build name and
 * build type
 */

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garsavex.solitaire";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "3.4.0";
}
