/*
 * Opens the system share chooser with plain text. params must be JSON with "title", used as the
 * chooser title, and "content", the shared text. Bad JSON or a missing key is logged and nothing
 * opens.
 */
package com.yang.androidaar.share;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class SystemShare {

    static String tag = "--- ActionWhatApp";
    static SystemShare instance;
    public static SystemShare getInstance()
    {
        if (instance == null)
            instance = new SystemShare();
        return instance;
    }

    public void shareToOther(Activity context, String params)
    {
        try{
            JSONObject data = new JSONObject(params);
            String title = data.getString("title");
            String content = data.getString("content");

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            // Wrapping the intent in a chooser makes the app picker appear on each share, titled
            // with title.
            context.startActivity(Intent.createChooser(intent, title));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(tag, "--- shareToOther, error:" + e.getMessage());
        }
    }
}
