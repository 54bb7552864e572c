package com.lanbevo.citypizza.CityPizza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanbevo.citypizza.CityPizza.kytchenapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kytchenapp";
  public static final int VERSION_CODE = 102;
  public static final String VERSION_NAME = "1.3";
}
