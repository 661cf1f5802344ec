package com.obreza.mobile;

public final class BuildConfig {
   public static final String ALLOWED_HOST = "panel.mobileapp.example";
   public static final String APPLICATION_ID = "com.example.mobile";
   public static final String BASE_URL = "https://panel.mobileapp.example";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final boolean IS_DEBUG_BUILD = false;
   public static final String LOGIN_PATH = "/login";
   public static final int VERSION_CODE = 1;
   public static final String VERSION_NAME = "1.0.0";
}
