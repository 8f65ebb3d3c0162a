/*
 * Reports device health checks to JavaScript through the "Health" module: whether auto time is on
 * and whether the device is compromised. Both methods pass the HealthUtility result through
 * unchanged and only ever resolve.
 */
package com.sollatia.mobile.wallet.api;

import androidx.annotation.NonNull;

import com.sollatia.mobile.wallet.utilities.HealthUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(NotificationModule.class);

    public HealthModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "Health";
    }

    @ReactMethod
    public void isAutoTimeOn(Promise promise) {
        // The application context is handed to this check, while isCompromised takes no arguments.
        promise.resolve(HealthUtility.isAutoTimeOn(getReactApplicationContext()));
    }

    @ReactMethod
    public void isCompromised(Promise promise) {
        promise.resolve(HealthUtility.isCompromised());
    }
}
