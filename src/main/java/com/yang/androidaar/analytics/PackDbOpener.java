/*
 * Reads pack.db by decrypting the whole file and copying five keys into PackDb; missing keys
 * become 0 or "". Also holds plain data classes for report requests, timeouts, locations, events
 * and dialogs, with small JSON converters for some of them.
 */
package com.yang.androidaar.analytics;

import com.yang.androidaar.AppConstants;
import com.yang.androidaar.CryptoUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

/**
 * Data holders and their JSON helpers. pack.db is a JSON object encrypted with
 * CryptoUtils.encryptAes and AppConstants.packDbKey.
 */
public class PackDbOpener {
    public static class PackDb {
        public int status;
        public int packId;
        public String channel;
        public String subChannel;
        public String host;
    }

    public static class ReportExtra {
        public String installDate;
        public String installSource;
        public String referrer;
    }

    public static class ReportRequest {
        public int packId;
        public String channel;
        public String subChannel;
        public String deviceInfo;
        public String phoneInfo;
        public String remark;
        public String installDate;
        public String installSource;
        public String referrer;
    }

    public static class TimeoutConfig {
        /**
         * The same 10 seconds is used by parseConfig whenever parsing fails.
         */
        public int seconds = 10;
    }

    public static class LocationData {
        public double latitude;
        public double longitude;
        public String type;
    }

    public static class EventData {
        public String name;
        public Map<String, Object> params;
        public double valueToSum;
    }

    public static class DialogParams {
        public String title;
        public String message;
        public String buttonText;
    }

    /**
     * Returns null when the file can't be read, decrypted or parsed.
     */
    public static PackDb open(String path) {
        try {
            // A missing file, wrong key or corrupt data all land in the catch and give null.
            byte[] plain = CryptoUtils.decryptAes(Files.readAllBytes(new File(path).toPath()), AppConstants.packDbKey);
            JSONObject json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            PackDb db = new PackDb();
            // optInt and optString give 0 and "" for absent keys, so an empty object still opens.
            db.status = json.optInt("status");
            db.packId = json.optInt("packId");
            db.channel = json.optString("channel");
            db.subChannel = json.optString("subChannel");
            db.host = json.optString("host");
            return db;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null string fields are left out of the output, since org.json removes a key put with null.
     */
    public static String buildJson(ReportRequest req) throws Exception {
        JSONObject json = new JSONObject();
        json.put("packId", req.packId);
        json.put("channel", req.channel);
        json.put("subChannel", req.subChannel);
        json.put("deviceInfo", req.deviceInfo);
        json.put("phoneInfo", req.phoneInfo);
        json.put("remark", req.remark);
        json.put("installDate", req.installDate);
        json.put("installSource", req.installSource);
        json.put("referrer", req.referrer);
        return json.toString();
    }

    public static TimeoutConfig parseConfig(String json) {
        TimeoutConfig config = new TimeoutConfig();
        try {
            // Example: {"timeout":30} gives 30; {}, a non-numeric timeout or unreadable text gives
            // 10.
            config.seconds = new JSONObject(json).getInt("timeout");
        } catch (Exception e) {
            config.seconds = 10;
        }
        return config;
    }

    /**
     * NaN or infinite coordinates make put throw, leaving the keys after it unset.
     */
    public static JSONObject locationToJson(LocationData data) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", data.latitude);
            json.put("longitude", data.longitude);
            json.put("type", data.type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * params stays null and valueToSum 0 until the caller fills them.
     */
    public static EventData createEvent(String name) {
        EventData event = new EventData();
        event.name = name;
        return event;
    }
}
