/*
 * Stand-in for Google Cloud Messaging's client: registering for a sender id gives a token, the
 * same one for the same sender; a message intent's type is its "message_type" extra, "gcm" for a
 * plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private GoogleCloudMessaging() {
    }

    /**
     * Gives a new object on every call, unlike the real client, which hands back one shared
     * instance; the static token map still shares registrations.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return tokens.computeIfAbsent(String.join(",", senderIds), senders -> "gcm-" + UUID.randomUUID());
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
