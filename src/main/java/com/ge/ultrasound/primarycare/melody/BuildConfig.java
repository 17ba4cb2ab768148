package com.ge.ultrasound.primarycare.melody;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ge.ultrasound.primarycare.melody";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.20";
  public static final int VERSION_CODE = 19625;
}
