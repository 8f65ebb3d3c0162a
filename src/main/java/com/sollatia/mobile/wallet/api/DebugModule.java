/*
 * Exposes debugging controls to JavaScript as the "Debugger" native module, and each method
 * settles the promise it is given. Toggling and log copying delegate to DebugUtility; a BasicError
 * from either becomes a rejection with Codes.FAILURE and the error's message. isDebug resolves
 * with DebugUtility's current flag and never rejects.
 */
package com.sollatia.mobile.wallet.api;

import android.os.Environment;

import com.sollatia.mobile.wallet.constants.GenericConstants;
import com.sollatia.mobile.wallet.errors.BasicError;
import com.sollatia.mobile.wallet.errors.Codes;
import com.sollatia.mobile.wallet.utilities.DebugUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(NotificationModule.class);

    public DebugModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Debugger";
    }

    @ReactMethod
    public void toggleDebugging(Promise promise) {
        try {
            // Only BasicError is caught, so the promise resolves with OK once the toggle returns
            // normally.
            DebugUtility.toggleDebugging();

            promise.resolve(GenericConstants.OK);
        } catch (BasicError e) {
            promise.reject(Codes.FAILURE, e.getMessage());
        }
    }

    @ReactMethod
    public void isDebug(Promise promise) {
        promise.resolve(DebugUtility.isDebug());
    }

    @ReactMethod
    public void copyLogs(Promise promise) {
        try {
            DebugUtility.copyLogs();
            // The path is computed here rather than returned by copyLogs. If copyLogs throws, this
            // line is skipped and no path is resolved.
            String path = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
            promise.resolve(path);

        } catch (BasicError e) {
            e.printStackTrace();
            promise.reject(Codes.FAILURE, e.getMessage());
        }
    }
}
