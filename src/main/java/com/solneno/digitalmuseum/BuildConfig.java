package com.solneno.digitalmuseum;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solneno.digitalmuseum";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250;
  public static final String VERSION_NAME = "2.3.5";
  public static final String UTSVersion = "31334436413130";
  public static final String OAK = "YOUR_OAK_PLACEHOLDER";
}
