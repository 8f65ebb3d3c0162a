/*
 * Each test runs against a new activity and React context. module looks a module up by class in
 * the context that launch's setup created. Result keeps only the resolved value or the rejection
 * code, never the message.
 */
package com.sollatia.mobile.wallet;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does (MainApplication from the manifest, MainActivity launched) on a device that has
 * its Android keystore, and calls the native modules as the React bridge does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> app;

    @Before
    public void launch() {
        // Added before the activity is built, so the provider is in place when modules first use
        // keys.
        Security.addProvider(new AndroidKeyStoreProvider());
        // setup() creates, starts, resumes and shows the activity, so LifecycleUtility counts it
        // as started.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() {
        app.close();
    }

    /** The module JavaScript reaches by its name, from the running app's React context. */
    protected static <T extends NativeModule> T module(Class<T> type) {
        return MainActivity.getReactContext().getNativeModule(type);
    }

    /** What JavaScript's promise got. */
    protected static class Result implements Promise {
        /**
         * Fields are only ever overwritten: a reused Result keeps an old code after a later
         * resolve, and an old value after a later reject.
         */
        public Object value;
        public String code;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            this.code = code;
        }
    }
}
