/*
 * Generates TOTP and HOTP codes for JavaScript through the "OTP" module, from keys held in
 * AndroidKeyStore under an alias. On a device with a secure lock, both requests first need the
 * device credential screen unless Keyguard already reports authentication. In that case the
 * arguments, the promise and a token type of "TOTP" or "HOTP" are parked in fields, and the screen
 * is started with request code OTP_AUTH. The activity-result listener then marks Keyguard
 * authenticated and dispatches on the token type to the matching generator, or rejects with
 * E_CANCELLED. Both requests share one set of fields, so a second call made before the result
 * arrives replaces the first.
 */
package com.sollatia.mobile.wallet.api;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.sollatia.mobile.wallet.errors.Codes;
import com.sollatia.mobile.wallet.errors.SecurityError;
import com.sollatia.mobile.wallet.utilities.Keyguard;
import com.sollatia.mobile.wallet.utilities.OTPUtility;
import com.sollatia.mobile.wallet.utilities.SecurityUtility;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OTPModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(OTPModule.class);

    /**
     * Differs from JwtModule's JWT_SIGN, so each module's listener dispatches only on results from
     * its own credential screen.
     */
    private static final int OTP_AUTH = 1;

    private OTPUtility otpUtility = new OTPUtility();
    private Keyguard keyguard = Keyguard.getInstance();

    /**
     * Pending-request state: amount and period apply only to TOTP, counter applies only to HOTP,
     * and tokenType picks which set the listener uses.
     */
    private Promise promise;
    private String alias;
    private int amount;
    private int period;
    private String algorithm;
    private int digits;
    private int counter;
    private String tokenType;

    public OTPModule(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (promise == null) {
                    log.error("Empty promise");
                    return;
                }

                switch (requestCode) {
                    case OTP_AUTH:
                        if (resultCode == Activity.RESULT_OK) {
                            keyguard.setAuthenticated(true);
                            // An exact-case match against the strings stored by generateTOTP and
                            // generateHOTP.
                            if (tokenType.equals("TOTP")) {
                                processGenerateTOTPs(alias,
                                    amount,
                                    period,
                                    algorithm,
                                    digits,
                                    promise);
                            } else if (tokenType.equals("HOTP")) {
                                processGenerateHOTP(alias,
                                    counter,
                                    algorithm,
                                    digits,
                                    promise);
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            displayCancel(promise);
                        }
                        break;
                }
            }
        });
    }

    @NonNull
    @Override
    public String getName() {
        return "OTP";
    }

    @ReactMethod
    public void generateTOTP(@NonNull final String alias, final int amount, final int period, final String algorithm, final int digits, final Promise promise) {
        // The activity is required before the keyguard check, so a null activity rejects with
        // E_UNKNOWN even on a device without a secure lock.
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("E_UNKNOWN", "Unable to initiate keyguard action");
            return;
        }

        KeyguardManager km = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock, or once Keyguard is authenticated, codes are generated
        // immediately and nothing is stored.
        if (km.isDeviceSecure()) {
            if (!keyguard.authenticated) {
                this.promise = promise;
                this.alias = alias;
                this.amount = amount;
                this.period = period;
                this.algorithm = algorithm;
                this.digits = digits;
                this.tokenType = "TOTP";
                // The listener in the constructor resumes with processGenerateTOTPs, using the
                // fields set above.
                currentActivity.startActivityForResult(km.createConfirmDeviceCredentialIntent("Axiad ID", "Use device authentication to continue"), OTP_AUTH);
                return;
            }
        }

        processGenerateTOTPs(alias,
            amount,
            period,
            algorithm,
            digits,
            promise);
    }

    @ReactMethod
    public void generateHOTP(@NonNull final String alias, final int counter, final String algorithm, final int digits, final Promise promise) {
        // Same flow as generateTOTP, except that a counter is stored instead of amount and period,
        // and the request is tagged "HOTP".
        Activity currentActivity = getReactApplicationContext().getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("E_UNKNOWN", "Unable to initiate keyguard action");
            return;
        }

        KeyguardManager km = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (km.isDeviceSecure()) {
            if (!keyguard.authenticated) {
                this.promise = promise;
                this.alias = alias;
                this.counter = counter;
                this.algorithm = algorithm;
                this.digits = digits;
                this.tokenType = "HOTP";
                currentActivity.startActivityForResult(km.createConfirmDeviceCredentialIntent("Axiad ID", "Use device authentication to continue"), OTP_AUTH);
                return;
            }
        }

        // Called here only when no credential screen is needed; otherwise the listener calls it
        // with the stored fields.
        processGenerateHOTP(alias,
            counter,
            algorithm,
            digits,
            promise);
    }

    /**
     * Every listed error maps to 0107.
     */
    private void processGenerateHOTP(@NonNull final String alias, final int counter, final String algorithm, final int digits, final Promise promise) {
        try {
            // A new SecurityUtility over the "AndroidKeyStore" provider is built on each call, and
            // the key is looked up by alias.
            Key key = new SecurityUtility("AndroidKeyStore").getKey(alias);
            promise.resolve(otpUtility.generateHOTP(key, counter, algorithm, digits));
        } catch (SecurityError | InvalidKeyException | NoSuchAlgorithmException e) {
            log.error("Unable to generate HOTP", e);
            promise.reject(Codes.BAD_OTP_CREATE, "Unknown Generate OTPs");
        }
    }

    /**
     * Resets every pending-request field: strings become "", numbers become 0, and promise becomes
     * null so the listener sees nothing pending.
     */
    private void cleanup() {
        alias = "";
        amount = 0;
        period = 0;
        counter = 0;
        algorithm = "";
        digits = 0;
        promise = null;
        tokenType = "";
    }

    /**
     * Called either directly or from the listener. The finally block clears the pending fields
     * whichever way the promise settles, which is safe because the parameters keep their own
     * references.
     */
    private void processGenerateTOTPs(@NonNull final String alias, final int amount, final int period, final String algorithm, final int digits, final Promise promise) {
        try {
            Key key = new SecurityUtility("AndroidKeyStore").getKey(alias);
            // The generated collection is sent as its toString text, so JavaScript receives a
            // single string.
            promise.resolve(otpUtility.generateTOTPs(key, amount, period, algorithm, digits).toString());
        } catch (SecurityError e) {
            log.error("Unable to generate TOTPs", e);
            promise.reject(Codes.BAD_OTP_CREATE, "Unknown Generate OTPs");
        } finally {
            cleanup();
        }
    }

    private void displayCancel(Promise promise) {
        // cleanup runs first; the promise parameter still holds its reference, so the rejection
        // reaches the original caller.
        cleanup();
        promise.reject("E_CANCELLED", "Cancelled Request");
    }
}
