package com.meltaza.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meltaza.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1000000134;
    public static final String VERSION_NAME = "3.6.0";
    public static final String BACKEND_URL = "https://backend.example:10443";
    public static final String CHAT_URL = "wss://backend.example:10443/messaging/centrifuge";
}
