/*
 * Keeps a process-wide count of started activities from the lifecycle callbacks, so any code can
 * ask through a static method whether the app is in the foreground; only start and stop events
 * change anything.
 */
package com.sollatia.mobile.wallet.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; MainApplication registers it.
 */
public class LifecycleUtility implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so isVisible needs no instance; each start adds one and each stop removes one, so the
     * count is back at zero once every started activity has stopped.
     */
    private static int startedActivities = 0;

    /**
     * True while an activity of the app is started, that is on screen.
     */
    public static boolean isVisible() {
        // When activity A opens activity B, B starts before A stops, so the count goes 1, 2, 1 and
        // never reaches zero during the switch.
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
