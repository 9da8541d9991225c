// Stand-in for the Facebook SDK's AppEventsLogger (obfuscated name d1.v).
package com.facebook.d1;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class v {
    private v() {}

    public static v d(Context context) { return new v(); }

    public void b(String name, double valueToSum, Bundle params) {
        Log.i("AppEvents", name + " " + valueToSum + " " + params);
    }
}
