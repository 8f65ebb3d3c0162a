/*
 * Signs and decrypts JWTs for JavaScript through the "JWT" module, using keys named by label.
 * Signing with an "ec" key type on a device with a secure lock first needs the device credential
 * screen, unless Keyguard already reports authentication. In that case the label, key type,
 * payload and promise are parked in fields, the credential activity is started with request code
 * JWT_SIGN, and the activity-result listener either resumes signing or rejects with E_CANCELLED.
 * Only one request can be parked at a time, because a second one overwrites the fields.
 */
package com.sollatia.mobile.wallet.api;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.sollatia.mobile.wallet.errors.Codes;
import com.sollatia.mobile.wallet.errors.SecurityError;
import com.sollatia.mobile.wallet.utilities.JwtUtility;
import com.sollatia.mobile.wallet.utilities.Keyguard;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.KeyStoreException;

import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(JwtModule.class);

    /**
     * Request code matched in onActivityResult to recognise the credential screen started by sign.
     */
    private static final int JWT_SIGN = 2;

    private JwtUtility jwtUtility = new JwtUtility();
    private Keyguard keyguard = Keyguard.getInstance();

    /**
     * These four fields hold a single pending sign request across the credential screen; a null
     * promise means nothing is pending.
     */
    private Promise promise;
    private String label;
    private String keyType;
    private String tbs;

    public JwtModule(ReactApplicationContext reactContext) {
        super(reactContext);

        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Checked before the request code, so any activity result that arrives while
                // nothing is pending is logged and dropped.
                if (promise == null) {
                    log.error("Empty promise");
                    return;
                }

                switch (requestCode) {
                    case JWT_SIGN:
                        if (resultCode == Activity.RESULT_OK) {
                            // Marks Keyguard authenticated, so later requests that check
                            // keyguard.authenticated skip the credential screen.
                            keyguard.setAuthenticated(true);
                            processSign(label,
                                keyType,
                                tbs,
                                promise);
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
        return "JWT";
    }

    @ReactMethod
    public void decrypt(@NonNull final String label, final String keyType, final String tbs, final Promise promise) {
        try {
            // keyType is ignored and no device authentication is asked for. Key store failures map
            // to BAD_KEY_GET; JOSE and security errors map to BAD_DEC_OP.
            promise.resolve(jwtUtility.decrypt(label, tbs));
        } catch (JoseException e) {
            log.error("Code: {}", Codes.BAD_DEC_OP, e);
            promise.reject(Codes.BAD_DEC_OP, e);
        } catch (KeyStoreException e) {
            log.error("Code: {}", Codes.BAD_KEY_GET, e);
            promise.reject(Codes.BAD_KEY_GET, e);
        } catch (SecurityError e) {
            log.error("Code: {}", Codes.BAD_DEC_OP, e);
            promise.reject(Codes.BAD_DEC_OP, e);
        }
    }

    @ReactMethod
    public void sign(@NonNull final String label, final String keyType, final String tbs, final Promise promise) {
        // EC keys require device authentication before signing
        if (keyType.equalsIgnoreCase("ec")) {
            // Any key type other than "ec" (case ignored), for example "RSA", skips this block and
            // signs at once.
            Activity currentActivity = getReactApplicationContext().getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("E_UNKNOWN", "Unable to initiate keyguard action");
                return;
            }

            KeyguardManager km = (KeyguardManager) getReactApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            // Without a secure lock there is no credential to confirm, so signing proceeds
            // directly.
            if (km.isDeviceSecure()) {
                if (!keyguard.authenticated) {
                    // Overwrites any request already parked, whose promise is then no longer
                    // reachable from here.
                    this.promise = promise;
                    this.label = label;
                    this.keyType = keyType;
                    this.tbs = tbs;
                    // The result comes back through the listener registered in the constructor,
                    // which calls processSign with these stored values.
                    currentActivity.startActivityForResult(km.createConfirmDeviceCredentialIntent("Axiad ID", "Use device authentication to continue"), JWT_SIGN);
                    return;
                }
            }
        }

        processSign(label,
            keyType,
            tbs,
            promise);
    }

    private void cleanup() {
        promise = null;
        label = null;
        keyType = null;
        tbs = null;
    }

    private void processSign(@NonNull final String label, final String keyType, final String payload, final Promise promise) {
        // Clearing the fields is safe even when the listener passed the fields themselves, because
        // the parameters keep their own references. The finally block clears them again whichever
        // way the promise settles.
        cleanup();
        try {
            // The key type is mapped to an algorithm name by JwtUtility before signing.
            String translatedAlgorithm = jwtUtility.translateAlgorithm(keyType);
            promise.resolve(jwtUtility.sign(label, translatedAlgorithm, payload));
        } catch (JoseException e) {
            log.error("Code: {}", Codes.BAD_JWT_SIGN, e);
            promise.reject(Codes.BAD_JWT_SIGN, e);
        } catch (KeyStoreException e) {
            log.error("Code: {}", Codes.BAD_KEY_GET, e);
            promise.reject(Codes.BAD_KEY_GET, e);
        } catch (SecurityError e) {
            log.error("Code: {}", Codes.BAD_JWT_SIGN, e);
            promise.reject(Codes.BAD_JWT_SIGN, e);
        } finally {
            cleanup();
        }
    }

    private void displayCancel(Promise promise) {
        cleanup();
        promise.reject("E_CANCELLED", "Cancelled Request");
    }
}
