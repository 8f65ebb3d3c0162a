/*
 * Lets JavaScript write to the native log through the "Logger" module. The arguments are joined
 * into one message, handed to LoggerUtility with the level string, and the promise then resolves
 * with OK.
 */
package com.sollatia.mobile.wallet.api;

import androidx.annotation.NonNull;

import com.sollatia.mobile.wallet.constants.GenericConstants;
import com.sollatia.mobile.wallet.utilities.LoggerUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.Objects;
import java.util.stream.Collectors;

public class LoggerModule extends ReactContextBaseJavaModule {
    public LoggerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "Logger";
    }

    @ReactMethod
    public void log(String logLevel, ReadableArray args, Promise promise) {

        // Each element passes through Objects.toString(o, null), so a null stays null and
        // String.join writes it as "null". For example, ["user", null, "ok"] becomes "user null
        // ok", and an empty array becomes an empty message.
        String payload = String.join(" ", args.toArrayList()
            .stream()
            .map(o -> Objects.toString(o, null))
            .collect(Collectors.toList()));

        LoggerUtility.log(payload, logLevel);

        promise.resolve(GenericConstants.OK);
    }
}
