/*
 * Handles Firebase Cloud Messaging callbacks. For a message that has a notification part, it packs
 * the title, body, image URL and data payload into JSON and forwards it as a "FirebasePush" event
 * through ReportUtil. Refreshed tokens are passed to the FirebaseInit singleton, which stores
 * them.
 */
package com.yang.androidaar.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.ReportUtil;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    private final String tag = "--- MessagingService";

    /**
     * Produces {"title","body","imageURL","data"}, where the data map becomes a nested object and
     * is omitted when null; a JSON error is printed and the partly filled object is still
     * returned.
     */
    private JSONObject buildMessageJson(RemoteMessage.Notification n, Map<String, String> data)
    {
        JSONObject message = new JSONObject();
        try {
            message.put("title", n.getTitle());
            message.put("body", n.getBody());
            message.put("imageURL", n.getImageUrl());
            if (data != null) {
                message.put("data", new JSONObject(data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.logDebug(tag, "--- From: " + remoteMessage.getFrom());
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages, which have no notification part, are logged by sender but not
        // forwarded.
        if (notification != null)
        {
            JSONObject message = buildMessageJson(notification, remoteMessage.getData());
            LogUtil.logDebug(tag, "--- Receive From Firebase: " + message.toString());
            ReportUtil.sendEvent("FirebasePush", message.toString());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FirebaseInit.getInstance().saveToken(token);
    }
}
