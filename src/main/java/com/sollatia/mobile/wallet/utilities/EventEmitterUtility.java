/*
 * Pushes a named event with an optional string payload to the JavaScript side through React
 * Native's device event emitter, using the React context that MainActivity holds.
 */
package com.sollatia.mobile.wallet.utilities;

import com.sollatia.mobile.wallet.MainActivity;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class EventEmitterUtility {

    public static void sendEvent(String eventName, @Nullable String data) {
        MainActivity
                .getReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, data);
    }
}
