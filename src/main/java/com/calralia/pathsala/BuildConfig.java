package com.calralia.pathsala;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.calralia.pathsala.owner";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "unified";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.16";
  public static final String ROLE = "";
}
