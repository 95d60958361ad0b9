package com.lorrevan.iface_demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorrevan.iface_demo";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "iFace_1.0.0_211028";
  public static final int VERSION_CODE = 1202109150;
}
