// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service FCM delivers messages and new
// registration tokens to. No FCM server is reached here; whoever plays FCM calls these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
