package com.ralberix.declaim.config;

/**
 * The app's backend: the stub server in stubs/server listens there on this machine.
 */
public class UrlConfig {

    public static final String serverAddress = "http://localhost";

    /** the recording upload endpoint */
    public static final String Url = serverAddress + "/v0.1/record/upload";
}
