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
    /** Set the system properties cyvevan.apiBaseUrl / cyvevan.updateManifestUrl to point the app at another server. */
    public static final String API_BASE_URL = System.getProperty("cyvevan.apiBaseUrl", "https://backend.example");
    public static final String UPDATE_MANIFEST_URL =
            System.getProperty("cyvevan.updateManifestUrl", API_BASE_URL + "/files/manifest.json");
}
