package com.orange.njumobile.utils;

public final class GlobalSettingsManager {
    public static final boolean ENABLE_FAKE_XMLS = false;  // forces fake xml file (for debug purposes only)
    public static final boolean FORCE_FAKE_XMLS = false;  // forces fake xml files even if response has been correctly received (for debug purposes only)
    public static final boolean ALLOW_DEBUG_LOGIN_DATA = false; // allows hardcode login and password to application forms in debug mode
    public static final boolean USE_CUSTOM_EXECUTOR = true;
    private static final boolean CAN_START_MULTIPLE_DOWNLOADERS = true;

    /**
     * A response counts as valid when its code lies in 200..299, both ends included.
     */
    public static final int HTTP_MIN_VALID_CODE = 200;// lowest valid http code
    public static final int HTTP_MAX_VALID_CODE = 299;// highest valid http code

    public static final long DATA_REFRESH_TIME = 1800;// this value (in seconds) defines data refresh interval 1800=30min
    /**
     * Minutes, while DATA_REFRESH_TIME is in seconds; convert before comparing the two.
     */
    public static final long MAX_USER_INACTIVITY = 15;// this value (in minutes) defines maximum user inactivity interval

    public static final boolean LOGGING_ENABLED = true;

    public static final OAuthMode OAUTH_MODE = OAuthMode.OAUTH1_REST;

    public static final boolean ENDPOINT_CHOOSER_ENABLED = false; // enables endpoints change button in account view (for debug purposes only)

    public static final boolean SMOOTH_ACTIONBAR_COLORS_ANIM = false; // enables animation of ActionBar when changing tabs.

    private static final boolean LOGGING_DB_CONTENT_ON_ACCESS = true;

    private static final boolean IGNORE_SSL_ERRORS = false;

    /**
     * DEV_MODE and the flags above are compile-time constants, so changing them needs a rebuild.
     */
    public static final boolean DEV_MODE = true;

    private GlobalSettingsManager() {}

    /**
     * Returns CAN_START_MULTIPLE_DOWNLOADERS unchanged.
     */
    public static boolean CanStartMultipleDownloaders() {
        if (CAN_START_MULTIPLE_DOWNLOADERS) {
            return true;
        }
        return false;
    }

    /**
     * Both flags must be on. With LOGGING_ENABLED off, DB content is never logged, whatever
     * LOGGING_DB_CONTENT_ON_ACCESS says.
     */
    public static boolean LoggingDBContentOnAccess() {
        if (LOGGING_ENABLED && LOGGING_DB_CONTENT_ON_ACCESS) {
            return true;
        }
        return false;
    }

    public static boolean IgnoreSSLCertificates() {
        // should be always false in release version
        return IGNORE_SSL_ERRORS;
    }

    public enum OAuthMode {
        OAUTH1,
        OAUTH2,
        OAUTH1_REST
    }

}
