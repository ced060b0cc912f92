package com.solsarex.port;

public final class BuildConfig {
    public static final boolean SELO = true;
    public static final boolean DEBUG = false;
    public static final boolean PROFILE = false;
    public static final String APPLICATION_ID = "com.shadow.dbfznativo";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 83;
    public static final String VERSION_NAME = "ALPHA 0.2.48";
    public static final String GAME = "dbfzpc";
    public static final String ONLINE_SERVER = "203.0.113.10:8092";
}
