// Stand-in for React Native's ReactInstanceManager: the running instance, its context holding every package's
// native modules. No JavaScript engine runs here; JavaScript's calls come from whoever holds the context.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(ReactApplicationContext reactContext, List<ReactPackage> packages) {
        this.reactContext = reactContext;
        for (ReactPackage reactPackage : packages) {
            reactContext.registerNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    /**
     * Never null here; React Native returns null until creating its context in the background has
     * finished.
     */
    public ReactContext getCurrentReactContext() {
        return reactContext;
    }
}
