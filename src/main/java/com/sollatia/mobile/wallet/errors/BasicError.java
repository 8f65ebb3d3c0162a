/*
 * Carries an error message and, through the two-argument constructor, a string code that callers
 * read from the public field.
 */
package com.sollatia.mobile.wallet.errors;

/**
 * Checked because it extends Exception. code stays null unless it is passed in.
 */
public class BasicError extends Exception {

    public String code;
    public BasicError(String message) {
        super(message);
    }
    public BasicError(String code, String message) {
        super(message);
        this.code = code;
    }
}
