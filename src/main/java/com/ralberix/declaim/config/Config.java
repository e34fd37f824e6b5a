package com.ralberix.declaim.config;

/**
 * The scoring engine's account settings, used by ChooseLocalFile.
 */
public class Config {

    public static final String appKey = "YOUR_APP_KEY";

    public static final String secretKey = "YOUR_SECRET_KEY";

    public static final String userId = "KTNW_Android";
}
