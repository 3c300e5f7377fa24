package com.caldavia.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.caldavia.app";
  public static final String BUILD_TYPE = "release";
  public static final String CAST_APP_ID = "${cast.app.id}";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "2.0.0";
  public static final int VERSION_CODE = 9;
}
