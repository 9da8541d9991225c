// Stand-in for the Facebook SDK's AppEventsLogger.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }

    public void logEvent(String name, double valueToSum, Bundle params) {
        // Events are only written to logcat; the SDK queues them and uploads them.
        Log.i("AppEvents", name + " " + valueToSum + " " + params);
    }
}
