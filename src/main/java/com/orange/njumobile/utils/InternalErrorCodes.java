/*
 * Numeric status codes: 0 means success, and failures take consecutive values from 1000 to 1013.
 * The private constructor prevents instances.
 */
package com.orange.njumobile.utils;

public final class InternalErrorCodes {
    public static final int NO_ERROR = 0;
    public static final int HTTP_CODE_ERROR = 1000;
    public static final int HTTP_PARSING_EXCEPTION = 1001;
    public static final int HTTP_IO_EXCEPTION = 1002;
    public static final int XPATH_EXCEPTION = 1003;
    public static final int DATABASE_ERROR = 1004;
    public static final int NULL_RESPONSE = 1005;
    public static final int NULL_OBJECT = 1006;
    public static final int SEND_ENCODING_EXCEPTION = 1007;
    public static final int SEND_PROTOCOL_EXCEPTION = 1008;
    public static final int SEND_IO_EXCEPTION = 1009;
    public static final int SEND_OTHER_EXCEPTION = 1010;
    public static final int FIREWALL_RESPONSE = 1011;
    public static final int SSL_EXCEPTION = 1012;
    public static final int LOCAL_STORAGE_ERROR = 1013;

    private InternalErrorCodes() {

    }
}
