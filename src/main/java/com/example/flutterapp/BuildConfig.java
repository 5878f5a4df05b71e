package com.example.flutterapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "se.torletor.flutterapp.production";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forProd";
  public static final int VERSION_CODE = 1904;
  public static final String VERSION_NAME = "5.2.12";
  public static final String AUTH_LINK = "https://links.example/reflect";
}
