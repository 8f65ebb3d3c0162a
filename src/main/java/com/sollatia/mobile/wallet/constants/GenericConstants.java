/*
 * Shared status strings; OK is what successful security bridge calls resolve with.
 */
package com.sollatia.mobile.wallet.constants;

public class GenericConstants {

    public static final String OK = "OK";
    public static final String FAILED = "FAILED";
}
