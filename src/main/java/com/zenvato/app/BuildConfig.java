package com.zenvato.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvato.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 1;

  /** REST API entry */
  public static final String API_BASE = "https://service.example/api/v1";

  /** Web base */
  public static final String SITE_URL = "https://service.example";

  /** Google Play billing switch */
  public static final boolean PLAY_BILLING = false;
}
