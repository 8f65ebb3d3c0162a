// Stand-in for React Native's BaseActivityEventListener: told of the results of activities started for a result.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public class BaseActivityEventListener {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
