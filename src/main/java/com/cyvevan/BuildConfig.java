package com.cyvevan;

/**
 * Build-time constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.cyvevan";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.5.30";
    public static final int VERSION_CODE = 37;
    public static final String API_BASE_URL = "https://backend.example";
    public static final String UPDATE_MANIFEST_URL = "https://backend.example/files/manifest.json";
}
