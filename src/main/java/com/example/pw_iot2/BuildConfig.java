package com.example.pw_iot2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.BLFAPP_CH57X";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1066;
  public static final String VERSION_NAME = "1.066";
}
