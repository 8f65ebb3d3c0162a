/*
 * Lists the seven native modules that React makes available to JavaScript, each constructed with
 * the same React application context.
 */
package com.sollatia.mobile.wallet.api;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules, as React hands them to JavaScript.
 */
public class WalletPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call constructs new module instances rather than reusing earlier ones, and
        // Arrays.asList gives a fixed-size list.
        return Arrays.asList(
            new DebugModule(reactContext),
            new HealthModule(reactContext),
            new JwtModule(reactContext),
            new LoggerModule(reactContext),
            new NotificationModule(reactContext),
            new OTPModule(reactContext),
            new SecurityModule(reactContext));
    }
}
