/*
 * Every public method goes to toUnity or toThirdSdk, which pass the payload to one static
 * listener. With none set, messages are logged and dropped, not queued. Several public methods are
 * plain aliases of each other; replyIntString and sendLifecycle first wrap their text as
 * {"code","msg"} JSON.
 */
package com.yang.androidaar;

import android.util.Log;

import org.json.JSONObject;

/**
 * Sends answers to Unity through the listener MainActivity sets: one-shot answers keyed by their
 * callback id, events to the persistent target.
 */
public class ReportUtil {
    private static final String tag = "--- ReportUtil";
    /**
     * Null until setUnityListener; a later call replaces it.
     */
    private static AppConstants.UnityMessageListener unityListener = null;

    public static void setUnityListener(AppConstants.UnityMessageListener listener) {
        unityListener = listener;
    }

    public static String buildMessage(String method, String param) {
        return pair("method", method, "param", param);
    }

    private static String codeMessage(int code, String msg) {
        return pair("code", code, "msg", msg);
    }

    /**
     * Example: pair("code", 0, "msg", "ok") gives {"code":0,"msg":"ok"}. A null value makes
     * org.json remove the key, so it is left out. "" on failure.
     */
    private static String pair(String key1, Object value1, String key2, Object value2) {
        try {
            JSONObject json = new JSONObject();
            json.put(key1, value1);
            json.put(key2, value2);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void toUnity(String callbackId, String payload) {
        if (unityListener == null) {
            Log.w(tag, "no listener, dropped: " + callbackId + " " + payload);
            return;
        }
        unityListener.onUnityMessage(callbackId, payload);
    }

    private static void toThirdSdk(String name, String payload) {
        if (unityListener == null) {
            Log.w(tag, "no listener, dropped: " + name + " " + payload);
            return;
        }
        unityListener.onThirdSdkMessage(name, payload);
    }

    public static void sendCallback(String callbackId, String json) {
        toUnity(callbackId, json);
    }

    public static void sendMessage(String callbackId, String json) {
        toUnity(callbackId, json);
    }

    public static void replyString(String callbackId, String s) {
        toUnity(callbackId, s);
    }

    public static void reportResult(String callbackId, String s) {
        toUnity(callbackId, s);
    }

    /**
     * The code comes before the callback id here, unlike the other reply methods.
     */
    public static void replyIntString(int code, String callbackId, String msg) {
        toUnity(callbackId, codeMessage(code, msg));
    }

    public static void sendEvent(String name, String json) {
        toThirdSdk(name, json);
    }

    public static void report(String name, String msg) {
        toThirdSdk(name, msg);
    }

    /**
     * params is carried in the "msg" field next to the code.
     */
    public static void sendLifecycle(int code, String name, String params) {
        toThirdSdk(name, codeMessage(code, params));
    }
}
