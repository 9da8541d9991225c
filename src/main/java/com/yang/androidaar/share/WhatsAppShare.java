/*
 * Shares text to WhatsApp with ACTION_SEND limited to the com.whatsapp package. params must be
 * JSON with "title", "content" and "noInstalled". When WhatsApp is not installed, the noInstalled
 * text is shown as a short toast. Parsing errors are only logged.
 */
package com.yang.androidaar.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.yang.androidaar.AndroidUtils;
import com.yang.androidaar.LogUtil;

import org.json.JSONObject;

public class WhatsAppShare extends ShareBase {

    //region 单例模式
    static String tag = "--- ActionWhatApp";
    static WhatsAppShare instance;
    public static WhatsAppShare getInstance() {
        if (instance == null) {
            instance = new WhatsAppShare();
        }
        return instance;
    }
    //endregion

    public void shareToWhatApp(Activity context, String params)
    {
        LogUtil.logDebug(tag, "--- shareToWhatApp");
        try{
            JSONObject data = new JSONObject(params);
            String title = data.getString("title");
            String content = data.getString("content");
            // All three keys are required even when WhatsApp is installed; a missing one throws
            // here and the share does not happen.
            String noInstalled = data.getString("noInstalled");

            boolean installed = AndroidUtils.isAppInstalled(context, "com.whatsapp");
            if (installed) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/*");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                // setPackage limits the targets to WhatsApp's activities, so the chooser lists
                // only those.
                sendIntent.setPackage("com.whatsapp");
                context.startActivity(Intent.createChooser(sendIntent, title));
            } else {
                Toast.makeText(context, noInstalled, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(tag, "--- shareToWhatApp, error:" + e.getMessage());
        }
    }
}
