/*
 * Fetches the Firebase Instance ID token and keeps the latest one. requestTokenWithCallback first
 * checks Google Play Services. If they are present, it asks FirebaseInstanceId asynchronously, and
 * onTokenReceived saves the token and hands it to the caller. If not, it shows an alert on
 * MainActivity.currentActivity and hands the caller null. saveToken stores the token in this
 * shared singleton and writes non-null values to firebaseId.txt. MessagingService also calls it
 * when Firebase issues a new token.
 */
package com.yang.androidaar.firebase;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.yang.androidaar.AndroidUtils;
import com.yang.androidaar.AppConstants;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.analytics.PackDbOpener;

public class FirebaseInit {
    private final String tag = "--- FirebaseHelper";
    private String token = "";

    //region 单例模式
    static FirebaseInit instance;
    /**
     * Creates the instance on the first call and returns that same object afterwards, so the token
     * field is shared by every caller.
     */
    public static FirebaseInit getInstance() {
        if (instance == null) {
            instance = new FirebaseInit();
        }
        return instance;
    }
    //endregion

    private void onTokenReceived(AppConstants.StringCallback callback,
                                 Task<InstanceIdResult> task)
    {
        // On failure the callback receives null instead of a token.
        if (!task.isSuccessful())
        {
            Log.w(tag, "--- getInstanceId failed", task.getException());
            if (callback != null)
                callback.onString(null);
            return;
        }

        // Get new Instance ID token
        String tokenId = task.getResult().getToken();
        // The token is saved before the callback runs, so the field and file already hold it when
        // the caller reacts.
        saveToken(tokenId);
        if (callback != null)
            callback.onString(tokenId);
    }

    public void requestToken()
    {
        // A variant where no one is notified; the result only reaches saveToken.
        requestTokenWithCallback(null);
    }

    public void requestTokenWithCallback(AppConstants.StringCallback callback)
    {
        if (AndroidUtils.isGooglePlayServicesAvailable()) {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(task -> onTokenReceived(callback, task));
        }
        else
        {
            // Without Play Services no token can be fetched, so the user is told, and the callback
            // still gets null so a caller waiting on it gets an answer.
            PackDbOpener.DialogParams dialogParams = new PackDbOpener.DialogParams();
            dialogParams.title = "Tips";
            dialogParams.message = "Device don't support Google Service so that can't receive notification.";
            dialogParams.buttonText = "Ok";
            AndroidUtils.showAlertDialog(MainActivity.currentActivity, dialogParams, null);

            if (callback != null)
                callback.onString(null);
        }
    }

    public void saveToken(final String id)
    {
        LogUtil.logDebug(tag, "--- token, firebase:\nidToken: " + id);
        // The field takes the new value even when it is null; only the file write below is
        // conditional.
        token = id;
        if (token != null && token != "")
            AndroidUtils.writeTextFile(MainActivity.currentActivity, "firebaseId.txt", id);
    }
}
