/*
 * Exposes push-notification state to JavaScript as the "Notification" module. Stored
 * authentication payloads are read and cleared through NotificationUtility, the Firebase
 * instance-ID token is fetched asynchronously as the notification address, and registration
 * removal is delegated to NotificationUtility. Caught failures reject with Codes.FAILURE and a
 * fixed message rather than the error's own text.
 */
package com.sollatia.mobile.wallet.api;

import androidx.annotation.NonNull;

import com.sollatia.mobile.wallet.constants.GenericConstants;
import com.sollatia.mobile.wallet.errors.ApnError;
import com.sollatia.mobile.wallet.errors.BasicError;
import com.sollatia.mobile.wallet.errors.Codes;
import com.sollatia.mobile.wallet.utilities.NotificationUtility;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationModule extends ReactContextBaseJavaModule {

    private static final Logger log = LoggerFactory.getLogger(NotificationModule.class);

    public NotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Notification";
    }

    @ReactMethod
    public void cleanAuthenticationPayload(Promise promise) {
        try {
            NotificationUtility.cleanAuthenticationPayload(getReactApplicationContext());

            promise.resolve(GenericConstants.OK);
        } catch (ApnError e) {
            log.error("Missing authentication payload");
            promise.reject(Codes.FAILURE, "Missing authentication payload");
        }
    }

    @ReactMethod
    public void getAuthenticationPayload(Promise promise) {
        String authenticationPayload = NotificationUtility.getAuthenticationPayload(getReactApplicationContext());
        // isEmpty needs a non-null result from getAuthenticationPayload. An empty payload resolves
        // as "" and anything else resolves as itself.
        if (authenticationPayload.isEmpty()) {
            promise.resolve("");
        } else {
            promise.resolve(authenticationPayload);
        }
    }

    @ReactMethod
    public void getNotificationAddress(Promise promise) {
        // The token arrives on a listener after this method returns, so the promise is settled
        // inside onComplete, not here.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    try {
                        // getResult throws when the task failed, so a failed task and a null
                        // result both land in the catch and reject with a fixed message.
                        String token = task.getResult().getToken();
                        promise.resolve(token);
                    } catch (Exception e) {
                        log.error("Unable to retrieve notification address", e);
                        promise.reject(Codes.FAILURE, "Unable to get notification address");
                    }
                }
            });
    }

    @ReactMethod
    public void removeNotificationAddress(Promise promise) {
        try {
            NotificationUtility.removeRegistrationId();

            promise.resolve(GenericConstants.OK);
        } catch (BasicError e) {
            // The BasicError's message is dropped in favour of a fixed text.
            promise.reject(Codes.FAILURE, "Unable to remove notification address");
        }
    }
}
