// Stand-in for the Facebook SDK's FacebookDialogBase.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private final Activity activity;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public int getRequestCode() { return requestCode; }

    @SuppressWarnings("unchecked")
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        callbackManager.register(requestCode, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                String postId = data == null ? null : data.getStringExtra("post_id");
                callback.onSuccess((RESULT) new Sharer.Result(postId == null ? "" : postId));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(CONTENT content) {
        if (content == null) {
            Log.w("FacebookDialogBase", "show: no content, nothing to share");
            return;
        }
        // This always starts an activity for this action, unlike the SDK, which picks a native or
        // web dialog mode.
        Intent intent = new Intent("com.facebook.stub.SHARE");
        // Only link content adds extras; other content starts the intent without any.
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            if (link.getContentUrl() != null) intent.putExtra("url", link.getContentUrl().toString());
            intent.putExtra("quote", link.getQuote());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
