/*
 * Error type with no logic of its own; both constructors forward their arguments unchanged to
 * BasicError.
 */
package com.sollatia.mobile.wallet.errors;

public class ApnError extends BasicError {
    public ApnError(String message) {
        super(message);
    }

    public ApnError(String code, String message) {
        super(code, message);
    }
}
