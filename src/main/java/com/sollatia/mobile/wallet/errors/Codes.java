/*
 * String codes passed as the first argument of promise.reject so JavaScript can tell failures
 * apart; SecurityModule uses the values from 0101 through 0106.
 */
package com.sollatia.mobile.wallet.errors;

public class Codes {
    public static final String SUCCESS = "0000"; // Status successfully
    public static final String BAD_KEY_CREATE = "0101";
    public static final String BAD_KEY_DELETE = "0102";
    public static final String BAD_KEY_GET = "0103";
    public static final String BAD_KEY_PUT = "0104";
    public static final String BAD_ENC_OP = "0105";
    public static final String BAD_DEC_OP = "0106";
    public static final String BAD_OTP_CREATE = "0107";
    public static final String BAD_ALGO_OP = "0108";
    public static final String BAD_JWT_SIGN = "0109";
    public static final String FAILURE = "9999";
}
