/*
 * Handles Firebase messaging callbacks. Each incoming data message is serialized to JSON, saved as
 * the latest payload in private shared preferences, and sent to JavaScript as a "PayloadReceived"
 * event when the app is visible. It is then shown as a notification that opens MainActivity. New
 * registration tokens are handed to NotificationUtility for storage.
 */
package com.sollatia.mobile.wallet.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollatia.mobile.wallet.MainActivity;
import com.sollatia.mobile.wallet.constants.NotificationConstants;
import com.sollatia.mobile.wallet.utilities.EventEmitterUtility;
import com.sollatia.mobile.wallet.utilities.LifecycleUtility;
import com.sollatia.mobile.wallet.utilities.NotificationUtility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.sentry.core.Sentry;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingService extends FirebaseMessagingService {

    private static final Logger log = LoggerFactory.getLogger(MessagingService.class);
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log.info("Starting to process message being received");

        Sentry.addBreadcrumb("Starting to process message being received");
        Map<String, String> data = remoteMessage.getData();
        // Messages with no data entries stop here, so they produce no stored payload, event or
        // notification.
        if (data.size() == 0) {
            return;
        }

        Context context = getApplicationContext();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String payload = objectMapper.writeValueAsString(data);
            SharedPreferences sharedPreferences = context.getSharedPreferences(NotificationConstants.SHARED_PREFERENCE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Each message overwrites the previous payload under this one key, and apply writes to
            // disk asynchronously.
            editor.putString("authenticationPayload", payload);
            editor.apply();
            // When the app is not visible, the payload is only kept in preferences for later
            // reading.
            if(LifecycleUtility.isVisible()) {
                EventEmitterUtility.sendEvent("PayloadReceived", payload);
            }
            log.info("Push data received");
        } catch (JsonProcessingException e) {
            log.error("Unable to parse push data");
        }

        // The notification is still shown if JSON serialization failed, and a missing "message"
        // entry gives an empty body.
        String message = data.getOrDefault("message", "");

        Intent intent = new Intent(context, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationUtility.showNotification(context, "Sample Wallet", message, intent);
    }

    @Override
    public void onNewToken(String token) {
        log.info("Registration token received");
        Sentry.addBreadcrumb("Starting process for new token creation");
        Context context = this.getApplicationContext();
        NotificationUtility.storeRegistrationId(context, token);
    }
}
