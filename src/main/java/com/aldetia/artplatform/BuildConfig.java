package com.aldetia.artplatform;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.aldetia.artplatform";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean IS_DEBUG = false;
    public static final boolean ISCHEAT = false;
}
