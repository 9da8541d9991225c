/*
 * Tracks the current network type and reports changes as events. startListening stores the event
 * name, registers a NetBroadcastReceiver on API 24 and above, and calls refresh so the present
 * state is checked at once. The receiver and refresh both end in onNetworkChanged, which sends an
 * event only when the type differs from the last one seen. stopListening unregisters the receiver
 * and clears the event name and stored type. Code 1 means wifi, 2 means mobile, and anything else
 * counts as no connection.
 */
package com.yang.androidaar.network;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.ReportUtil;
import com.yang.androidaar.signal.SignalStrengthMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChecker implements NetBroadcastReceiver.NetChangeListener {

    //region 单例模式
    private static NetworkChecker instance;
    public static NetworkChecker getInstance() {
        if (instance == null) {
            instance = new NetworkChecker();
        }
        return instance;
    }
    //endregion

    private final String tag = "NetworkHelper";
    /**
     * Last type seen; it is 0 at first and after stopListening, so a first report of 1 or 2 counts
     * as a change.
     */
    private int networkType;
    private String eventName;
    NetBroadcastReceiver receiver;

    @Override
    public void onNetworkChanged(int type) {
        LogUtil.logDebug(tag, "onChangeListener: " + type);
        // Example: with 1 stored, receiving 1 does nothing; receiving 2 stores 2 and sends
        // {"net_connect":true,"type":"Mobile"} if an event name is set.
        if(this.networkType != type)
        {
            Log.w(tag, String.format("network change from %d to %d", this.networkType, type));
            // Stored before the payload is built, because isConnected and getNetworkTypeName read
            // this field rather than the argument.
            this.networkType = type;
            // 发送监听的网络状态
            if (this.eventName != null)
            {
                // Reached only while an event name is set; before startListening or after
                // stopListening, the type is still tracked but nothing is sent.
                try {
                    JSONObject data = new JSONObject();
                    data.put("net_connect", isConnected());
                    data.put("type", getNetworkTypeName());

                    ReportUtil.sendEvent(eventName, data.toString());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.e(tag, "onChangeListener Json 数据构建失败：" + e.toString());
                }
            }
        }
    }

    public void refresh()
    {
        // Reads the type directly instead of waiting for a broadcast, so the same change filter
        // applies.
        onNetworkChanged(SignalStrengthMonitor.getInstance().getNetworkType());
    }

    public void startListening(String eventName)
    {
        LogUtil.logDebug(tag, "StartNetChangeListener");
        this.eventName = eventName;

        // 添加监听网络状态的广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The receiver is registered only on API 24 (N) and above, once until stopListening.
            // Below that, the type changes only through refresh.
            if (receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                receiver = new NetBroadcastReceiver();
                MainActivity.currentActivity.registerReceiver(receiver, filter);
            }
        }
        // Reports the starting state right away whenever the current type differs from the stored
        // one.
        refresh();
    }

    public void stopListening()
    {
        LogUtil.logDebug(tag, "StopNetChangeListener");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (receiver != null)
            {
                try{
                    // The field is cleared only if unregistering succeeds; on an exception it
                    // keeps the receiver.
                    MainActivity.currentActivity.unregisterReceiver(receiver);
                    receiver = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Clearing eventName stops reports. networkType is reset, so the next start reports the
        // current type.
        this.eventName = null;
        this.networkType = 0;
    }

    // 2: mobile, 1: wifi
    public String getNetworkTypeName()
    {
        // Example: 2 gives "Mobile", 1 gives "Wifi", and 0 or any other value gives "None".
        String strType = "None";
        if (this.networkType == 2)
            strType = "Mobile";
        else if (this.networkType == 1)
            strType = "Wifi";
        return strType;
    }

    public boolean isConnected()
    {
        // True exactly when getNetworkTypeName returns something other than "None".
        if (this.networkType == 2 ||
                this.networkType == 1)
            return true;
        return false;
    }
}
