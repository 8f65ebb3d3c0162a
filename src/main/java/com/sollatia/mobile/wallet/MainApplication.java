/*
 * Sets up the application process. It owns one React host whose only package is WalletPackage. On
 * creation it registers a LifecycleUtility, so every activity start and stop in the app is counted
 * from the first activity on.
 */
package com.sollatia.mobile.wallet;

import android.app.Application;

import com.sollatia.mobile.wallet.api.WalletPackage;
import com.sollatia.mobile.wallet.utilities.LifecycleUtility;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built with the application and kept for its lifetime; getReactNativeHost always returns this
     * same instance.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new WalletPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MessagingService asks it whether the app is on screen.
        registerActivityLifecycleCallbacks(new LifecycleUtility());
    }
}
