/*
 * Holds stateless, static device checks that need no instance: whether the system clock follows
 * the network, and whether the device shows signs of root access.
 */
package com.sollatia.mobile.wallet.utilities;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

public class HealthUtility {

    private static final String[] SU_PATHS = {
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    /**
     * Whether the device takes its time from the network (Settings.Global.AUTO_TIME).
     */
    public static boolean isAutoTimeOn(Context context) {
        // A missing setting reads as the default 0, so only an explicit 1 counts as on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * A build signed with test keys, or an su binary on one of the usual paths, marks a rooted device.
     */
    public static boolean isCompromised() {
        // The tag check runs first, so the file system is touched only when the build has no
        // test-keys tag; contains also finds the tag inside a comma-separated tag list.
        if (Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Returns at the first path that exists, so later paths are not checked.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
