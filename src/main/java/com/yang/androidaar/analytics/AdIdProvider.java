package com.yang.androidaar.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdProvider {
    /**
     * Blocks while the id is read, so it is called off the main thread; null on failure.
     */
    public static String getAdId(Context context) {
        try {
            // Any failure, such as missing Play services or a main-thread call, prints a trace and
            // yields null.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
