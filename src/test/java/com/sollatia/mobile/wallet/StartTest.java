/*
 * Checks what launching the app sets up. Each native module is registered under the name
 * JavaScript uses, the default notification channel exists, the window is marked secure, and
 * resuming the activity clears notifications that were posted.
 */
package com.sollatia.mobile.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.WindowManager;

import com.sollatia.mobile.wallet.api.DebugModule;
import com.sollatia.mobile.wallet.api.HealthModule;
import com.sollatia.mobile.wallet.api.JwtModule;
import com.sollatia.mobile.wallet.api.LoggerModule;
import com.sollatia.mobile.wallet.api.NotificationModule;
import com.sollatia.mobile.wallet.api.OTPModule;
import com.sollatia.mobile.wallet.api.SecurityModule;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startRegistersModulesAndChannelSecuresWindowAndResumeClearsNotifications() {
        assertEquals("Security", module(SecurityModule.class).getName());
        assertEquals("OTP", module(OTPModule.class).getName());
        assertEquals("JWT", module(JwtModule.class).getName());
        assertEquals("Notification", module(NotificationModule.class).getName());
        assertEquals("Debugger", module(DebugModule.class).getName());
        assertEquals("Health", module(HealthModule.class).getName());
        assertEquals("Logger", module(LoggerModule.class).getName());

        MainActivity activity = app.get();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("default"));
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; a nonzero AND
        // shows the flag is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Posted under the same id 100 that the push service uses. Pausing and resuming then runs
        // the activity's resume path, which is expected to cancel it.
        notifications.notify(100, new Notification.Builder(activity, "default").build());
        app.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
    }
}
