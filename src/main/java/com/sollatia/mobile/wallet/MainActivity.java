/*
 * Hosts the React Native screen and prepares notification handling. On creation it registers a
 * notification channel, logs the registration id, and keeps the React host in a static field so
 * that other code can reach the live React context through getReactContext. The window is marked
 * secure, and notifications are cleared each time the activity resumes.
 */
package com.sollatia.mobile.wallet;

import android.os.Bundle;
import android.view.WindowManager;

import com.sollatia.mobile.wallet.utilities.NotificationUtility;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends ReactActivity {

    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationUtility.registerChannel(getApplicationContext());

        String registrationId = NotificationUtility.getRegistrationId(getApplicationContext());
        log.info("Registration Token: {}", registrationId);

        // Stored statically so getReactContext can work without an activity instance. The field is
        // null until this line runs, so onCreate must come before any getReactContext call.
        reactNativeHost = getReactNativeHost();

        // FLAG_SECURE is passed as both the value and the mask, so only that one window flag
        // changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
    }

    private static ReactNativeHost reactNativeHost;

    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "IDWallet";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only on the first start.
        NotificationUtility.clearNotifications(getApplicationContext());
    }

    public static ReactContext getReactContext() {
        // Depends on reactNativeHost having been set in onCreate.
        return reactNativeHost.getReactInstanceManager().getCurrentReactContext();
    }
}
