package com.elronix.softphonelib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amibacom.phone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "amibacom_commercial";
  public static final int VERSION_CODE = 3786;
  public static final String VERSION_NAME = "3.7.8.6";
}
