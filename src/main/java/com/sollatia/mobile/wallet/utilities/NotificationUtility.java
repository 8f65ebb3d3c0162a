/*
 * Manages push-notification state and display. A private SharedPreferences file holds the pending
 * authentication payload, the registration id and its date, and removeRegistrationId deletes the
 * Firebase instance id. registerChannel creates the channel with id "default" that
 * showNotification posts to, so that channel must exist before a notification is shown on Android
 * versions that use channels. showNotification stays silent while the app is visible and reuses
 * one notification id, so each new notification replaces the last one.
 */
package com.sollatia.mobile.wallet.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.sollatia.mobile.wallet.R;
import com.sollatia.mobile.wallet.constants.NotificationConstants;
import com.sollatia.mobile.wallet.errors.ApnError;
import com.sollatia.mobile.wallet.errors.BasicError;
import com.google.firebase.iid.FirebaseInstanceId;

import io.sentry.core.Sentry;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtility {
    private static final Logger log = LoggerFactory.getLogger(NotificationUtility.class);

    public static void cleanAuthenticationPayload(Context context) throws ApnError {
        log.info("Starting process to clean authentication payload");
        SharedPreferences preferences = context.getSharedPreferences(NotificationConstants.SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // An empty stored value counts as missing, the same as an absent key.
        String payload = preferences.getString("authenticationPayload", "");
        if (payload.isEmpty()) {
            log.error("Failed to clean authentication payload due to missing payload");
            throw new ApnError("Missing authentication payload");
        }
        // apply writes asynchronously, so the removal is visible in memory at once but may not be
        // on disk yet when this returns.
        preferences.edit().remove("authenticationPayload").apply();
    }

    public static String getAuthenticationPayload(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NotificationConstants.SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // Returns an empty string when no payload has been stored.
        return preferences.getString("authenticationPayload", "");
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NotificationConstants.SHARED_PREFERENCE, Context.MODE_PRIVATE);
        // Prefers the key written by storeRegistrationId and falls back to a regId key; returns an
        // empty string when neither exists.
        return preferences.contains("registrationId") ?
                preferences.getString("registrationId", "") :
                preferences.getString("regId", "");
    }

    public static void removeRegistrationId() throws BasicError {
        log.info("Starting process to remove registration id");
        try {
            // Resets the Firebase instance id, which revokes its tokens; the registrationId stored
            // locally in preferences is left untouched.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            log.error("Failed to remove registration id");
            throw new BasicError("Unable to remove registration id");
        }
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        log.info("Updating registration id");
        Sentry.addBreadcrumb("Storing registration id");
        SharedPreferences preferences = context.getSharedPreferences(NotificationConstants.SHARED_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The date is stored as eight digits, year then month then day, and is written in the same
        // apply as the id.
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        editor.putString("registrationDate", dateStr);
        editor.putString("registrationId", registrationId);
        editor.apply();
    }

    public static void registerChannel(Context context) {
        log.info("Starting process to create notification channel");
        String id = "default";
        String name = "Axiad ID Primary Channel";
        // The id must match the channel id used in showNotification; high importance lets
        // notifications appear as heads-up alerts.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // Public lockscreen visibility shows the full notification content on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public static void showNotification(Context context, String title, String text, Intent intent) {
        log.info("Starting process to show notification");
        // Nothing is posted while LifecycleUtility reports the app as visible.
        if(LifecycleUtility.isVisible()) {
            return;
        }
        Notification.Builder builder = new Notification.Builder(context, "default")
                                                .setContentTitle(title)
                                                .setContentText(text)
                                                .setSmallIcon(R.drawable.ic_stat_screen_lock_portrait)
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                                .setAutoCancel(true);
        // With request code 0 and no update flag, an existing PendingIntent whose intent matches
        // by Intent.filterEquals, which ignores extras, is returned as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses a fixed id, so a later call replaces the current notification instead of adding a
        // second one.
        notificationManager.notify(NotificationConstants.NOTIFICATION_ID, builder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only the one from showNotification.
        notificationManager.cancelAll();
    }
}
