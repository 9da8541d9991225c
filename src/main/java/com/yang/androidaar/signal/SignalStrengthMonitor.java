/*
 * Tracks the signal level and network type, using MainActivity.currentActivity as its context.
 * resumeListening and pauseListening switch one shared PhoneStateListener on and off through the
 * TelephonyManager. The listener stores each reported level in lastLevel, and reportLevel replies
 * to a callback id with that level as text. The listening calls do nothing while no activity is
 * current.
 */
package com.yang.androidaar.signal;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.ReportUtil;

public class SignalStrengthMonitor {

    //region 单例模式
    private static SignalStrengthMonitor instance;
    public static SignalStrengthMonitor getInstance() {
        if (instance == null) {
            instance = new SignalStrengthMonitor();
        }
        return instance;
    }
    //endregion

    private final String tag = "--- SignalStrength";
    /**
     * volatile because the listener writes it on the UI thread while reportLevel may read it from
     * another thread. It stays 0 until the first signal callback.
     */
    private volatile int lastLevel = 0;
    private PhoneStateListener listener;

    // 0: none, 1: wifi, 2: mobile
    public int getNetworkType() {
        Activity activity = MainActivity.currentActivity;
        if (activity == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;
    }

    public void resumeListening() {
        listen(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void pauseListening() {
        listen(PhoneStateListener.LISTEN_NONE);
    }

    public void reportLevel(String callbackId) {
        ReportUtil.replyString(callbackId, "" + lastLevel);
    }

    // On the UI thread: PhoneStateListener needs a Looper when it is created.
    private void listen(final int events) {
        final Activity activity = MainActivity.currentActivity;
        if (activity == null) {
            return;
        }
        // The listener is created lazily here. A pause before any resume creates nothing and
        // returns. Later calls reuse the same object, so LISTEN_NONE unregisters exactly the
        // listener that was registered.
        activity.runOnUiThread(() -> {
            if (listener == null) {
                if (events == PhoneStateListener.LISTEN_NONE) {
                    return;
                }
                listener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        lastLevel = signalStrength.getLevel();
                        LogUtil.logDebug(tag, "level: %d", lastLevel);
                    }
                };
            }
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(listener, events);
            }
        });
    }
}
