// Stand-in for Firebase's FirebaseInstanceId: the device's instance token, made on the device and kept until
// deleteInstanceId drops it. No Firebase server is reached here.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        String current = token;
        return new Task<>(() -> current);
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
