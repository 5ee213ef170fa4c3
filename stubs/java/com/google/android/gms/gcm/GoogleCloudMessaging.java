// Stand-in for Google Cloud Messaging (not served here): reads the message type of a delivered push.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    /** A push without a "message_type" extra is a plain message. */
    public String getMessageType(Intent intent) {
        // Any intent counts; GCM gives null unless the action is a receive.
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
