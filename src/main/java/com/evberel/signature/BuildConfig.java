package com.evberel.signature;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.13.0";
  public static final int VERSION_CODE = 4211;
}
