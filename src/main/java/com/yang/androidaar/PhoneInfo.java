/*
 * Builds a JSON summary of SDK version, feature flags, third-party SDK flag, package name, app
 * version name, default language and time zone id. If a put fails, the remaining keys are skipped
 * and the partial object is returned.
 */
package com.yang.androidaar;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhoneInfo {
    /**
     * Static and set from outside; read each time the summary is built, and 0 until written.
     */
    public static int thirdSdkFlag;

    static String getPhoneInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdkVersion", AppConstants.sdkVersion);
            json.put("flags", FeatureFlags.combi());
            json.put("thirdSdk", thirdSdkFlag);
            json.put("package", context.getPackageName());
            json.put("appVersion", getAppVersion(context));
            json.put("language", Locale.getDefault().getLanguage());
            json.put("timeZone", TimeZone.getDefault().getID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * "" when the version name is null or the lookup throws.
     */
    private static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
