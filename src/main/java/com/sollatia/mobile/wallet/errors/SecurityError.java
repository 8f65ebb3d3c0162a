/*
 * Unchecked error carrying an optional code; because it extends Error, catch clauses for Exception
 * do not catch it.
 */
package com.sollatia.mobile.wallet.errors;

public class SecurityError extends Error {

    /**
     * Null when built with the message-only constructor.
     */
    public String code;
    public SecurityError(String message) {
        super(message);
    }
    public SecurityError(String code, String message) {
        super(message);
        this.code = code;
    }
}
