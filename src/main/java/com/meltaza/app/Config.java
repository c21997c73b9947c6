/*
 * App-wide constants: backend base address, the client version sent as a header, and a timeout.
 */
package com.meltaza.app;

public class Config {
    public static final String BACKEND_URL = BuildConfig.BACKEND_URL;
    public static final String CLIENT_VERSION = "1.0.0";
    public static final int API_TIMEOUT_MILLIS = 3000;
}
