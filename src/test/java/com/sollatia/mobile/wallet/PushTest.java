/*
 * Drives MessagingService directly with RemoteMessage data and checks where a push ends up. In the
 * background, it is stored in the wallet_firebase preferences and shown as notification 100. While
 * an activity is started, it is stored and sent to JavaScript as a PayloadReceived event.
 * Visibility comes from LifecycleUtility, so background tests stop the activity before pushing.
 * The tests also cover token storage and the NotificationModule calls that read and clear what the
 * service stored, and that create and remove the notification address.
 */
package com.sollatia.mobile.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.sollatia.mobile.wallet.api.NotificationModule;
import com.sollatia.mobile.wallet.notifications.MessagingService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /**
     * Map.of is immutable. It is compared as a map after the JSON round trip, so key order does
     * not matter.
     */
    private final Map<String, String> data = Map.of("message", "Approve sign-in?", "session", "42");

    private MessagingService push(Map<String, String> data) {
        // create() runs the service's onCreate before the message is delivered.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        // Called directly on the test thread, so its effects can be checked as soon as push
        // returns.
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    /**
     * The preferences file that both MessagingService and NotificationModule read in these tests.
     */
    private SharedPreferences prefs() {
        return app.get().getSharedPreferences("wallet_firebase", Context.MODE_PRIVATE);
    }

    private NotificationManager notifications() {
        return app.get().getSystemService(NotificationManager.class);
    }

    @Test
    public void pushInBackgroundIsStoredAndNotified() throws Exception {
        // Pausing and then stopping brings LifecycleUtility's count to zero, so the service treats
        // the app as not visible.
        app.pause().stop();
        push(data);

        String payload = prefs().getString("authenticationPayload", "");
        // The stored payload is the push data as JSON; reading it back as a Map shows that every
        // key and value survived.
        assertEquals(data, new ObjectMapper().readValue(payload, Map.class));
        // 100 is the id the service posts push notifications under; StartTest expects resume to
        // clear the same id.
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals("default", notification.getChannelId());
        assertEquals("Approve sign-in?", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.contentIntent.isImmutable());
        // jsCalls records events sent to JavaScript. None may be sent while the app is in the
        // background.
        assertTrue(MainActivity.getReactContext().jsCalls.isEmpty());
    }

    @Test
    public void pushWhileVisibleReachesJavaScriptOnly() {
        // The activity from setup is still started, so the service counts the app as visible.
        push(data);

        String payload = prefs().getString("authenticationPayload", "");
        assertEquals(1, MainActivity.getReactContext().jsCalls.size());
        // The event carries the same JSON string that was stored, so a visible push is both kept
        // and sent.
        assertArrayEquals(new Object[] {"PayloadReceived", payload}, MainActivity.getReactContext().jsCalls.get(0));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void pushWithEmptyDataIsIgnored() {
        app.pause().stop();
        // Empty data must leave no payload and post nothing, even in the background, where a push
        // is otherwise notified.
        push(Collections.emptyMap());

        assertFalse(prefs().contains("authenticationPayload"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenIsStoredWithItsDate() {
        // Pushing empty data only creates the service, and onNewToken is then called on that
        // instance.
        push(Collections.emptyMap()).onNewToken("token-1");

        assertEquals("token-1", prefs().getString("registrationId", null));
        // The date is stored as yyyyMMdd in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), prefs().getString("registrationDate", null));
    }

    @Test
    public void authenticationPayloadIsReadAndCleaned() {
        NotificationModule notification = module(NotificationModule.class);
        Result none = new Result();
        // Before any push, the getter resolves an empty string rather than rejecting.
        notification.getAuthenticationPayload(none);
        assertEquals("", none.value);

        push(data);
        Result stored = new Result();
        notification.getAuthenticationPayload(stored);
        assertEquals(prefs().getString("authenticationPayload", null), stored.value);

        Result cleaned = new Result();
        // Cleaning removes the key. A second clean finds nothing and rejects with 9999 instead of
        // resolving OK again.
        notification.cleanAuthenticationPayload(cleaned);
        assertEquals("OK", cleaned.value);
        assertFalse(prefs().contains("authenticationPayload"));
        Result again = new Result();
        notification.cleanAuthenticationPayload(again);
        assertEquals("9999", again.code);
    }

    @Test
    public void notificationAddressIsKeptUntilRemoved() {
        NotificationModule notification = module(NotificationModule.class);
        Result first = new Result();
        // The address is created on first request and then kept, so a second request returns the
        // same value.
        notification.getNotificationAddress(first);
        Result same = new Result();
        notification.getNotificationAddress(same);
        assertNotNull(first.value);
        assertEquals(first.value, same.value);

        Result removed = new Result();
        // Removing the address makes the next request produce a new and different one.
        notification.removeNotificationAddress(removed);
        assertEquals("OK", removed.value);
        Result next = new Result();
        notification.getNotificationAddress(next);
        assertNotEquals(first.value, next.value);
    }
}
