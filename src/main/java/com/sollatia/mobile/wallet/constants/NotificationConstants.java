/*
 * Channel identifiers and display names, notification ids, a topic name, and the shared
 * preferences file name under which MessagingService keeps the latest push payload.
 */
package com.sollatia.mobile.wallet.constants;

public class NotificationConstants {

    public static final String CHANNEL_ID = "com.sollatia.channel";
    public static final String CHANNEL_PRIMARY = "default";
    public static final String CHANNEL_SECONDARY = "secondary";
    public static final String CHANNEL_PRIMARY_NAME = "Sample Wallet Primary Channel";
    public static final String CHANNEL_SECONDARY_NAME = "Sample Wallet Secondary Channel";
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    public static final String TOPIC_GLOBAL = "global";
    public static final String SHARED_PREFERENCE = "wallet_firebase";
}
