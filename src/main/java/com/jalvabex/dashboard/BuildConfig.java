package com.jalvabex.dashboard;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalvabex.dashboard";
    public static final String BUILD_TYPE = "release";
    public static final boolean TEST_APP = false;
    public static final String VERSION_NAME = "1.96";
    public static final int VERSION_CODE = 97;
}
