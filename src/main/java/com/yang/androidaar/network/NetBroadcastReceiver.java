/*
 * Receives connectivity broadcasts. On CONNECTIVITY_ACTION it reads the current network type from
 * SignalStrengthMonitor and passes it to its listener, which defaults to the NetworkChecker
 * singleton.
 */
package com.yang.androidaar.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.yang.androidaar.LogUtil;
import com.yang.androidaar.signal.SignalStrengthMonitor;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "NetBroadcastReceiver";

    /**
     * The default listener is the NetworkChecker singleton, which ignores unchanged types and
     * sends the report.
     */
    public NetChangeListener listener = NetworkChecker.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.logDebug(TAG, "NetBroadcastReceiver changed");

        // Other actions are ignored; the type is read fresh from SignalStrengthMonitor rather than
        // taken from the intent.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            int type = SignalStrengthMonitor.getInstance().getNetworkType();
            if (listener != null)
            {
                listener.onNetworkChanged(type);
            }
        }
    }

    public interface NetChangeListener
    {
        void onNetworkChanged(int type);
    }
}
