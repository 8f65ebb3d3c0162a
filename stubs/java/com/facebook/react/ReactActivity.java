// Stand-in for React Native's ReactActivity: a plain Activity that starts the application's React instance,
// makes itself the current activity on resume and hands activity results to the modules' listeners.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

    protected abstract String getMainComponentName();

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only creates the instance, whereas React Native's ReactActivity also loads the main
        // component into a root view.
        getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext().onHostResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
            .onActivityResult(this, requestCode, resultCode, data);
    }
}
