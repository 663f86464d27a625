package com.dalravex.warpvrcb;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalravex.warpvrcb";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.1.10";
  public static final int VERSION_CODE = 798;
}
