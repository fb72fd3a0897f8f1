package com.alremex.propertyforcecore;

/**
 * Build constants of the propertyforcecore module. The values are those of
 * com.alremex.common.BuildConfig, the app this module is built into.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "Providence";
}
