package com.alremex.common;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.alremex.providence";

  public static final String FLAVOR = "Providence";

  public static final int VERSION_CODE = 37;

  public static final String VERSION_NAME = "4.4.19";

}
