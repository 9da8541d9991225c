/*
 * Adds Facebook actions on top of ShareBase, with FacebookLoginHandler doing the login. Each
 * public action logs in first, and on success either runs a Graph "me" request with caller-given
 * parameters or opens the MessageDialog or ShareDialog with link content. Every outcome goes to
 * ReportUtil.sendCallback as {"code","msg"}, with the caller's message string as the event name.
 * Codes used here are 0 success, 1 cancel, 6 JSON parse error, 7 friend share error, 8 timeline
 * share error and 9 null Graph response. Login failures pass on their own code with idToken as
 * msg.
 */
package com.yang.androidaar.share;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;
import com.yang.androidaar.ReportUtil;
import com.yang.androidaar.login.FacebookLoginHandler;
import com.yang.androidaar.login.SocialLoginBase;
import com.yang.androidaar.login.SocialLoginBase.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager extends ShareBase {
    //region 单例模式
    static String tag = "--- ActionFacebook";
    static FacebookManager instance;

    public static FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }
    //endregion

    final void sendResult(int code, String eventName, String message)
    {
        // Any error while building or sending the result is only printed, so the caller gets no
        // callback in that case.
        try{
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", message);
            ReportUtil.sendCallback(eventName, result.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    final ShareContent createShareContent(String eventName, String params)
    {
        try{
            // Reads {"url","quote"}; a missing key falls back to the literal key name, so
            // {"quote":"hi"} yields URL "url" and quote "hi".
            JSONObject data = new JSONObject(params);
            String url = data.optString("url", "url");
            String quote = data.optString("quote", "quote");
            return new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setQuote(quote)
                    .build();
        }
        catch (Exception e)
        {
            // On a parse failure, code 6 goes to eventName and null is returned; the share methods
            // then skip showing the dialog.
            e.printStackTrace();
            sendResult(6, eventName, String.format("--- createShareContent, parse json error\n%s", e.getMessage()));
            LogUtil.logDebug(tag, "createShareContent return null");
        }
        return null;
    }

    @Override
    public SocialLoginBase createLoginInstance() {
        // ShareBase calls this for each login or logout to get a new handler.
        return new FacebookLoginHandler();
    }

    public void getUserInfo(String keys, String message)
    {
        // message serves both as the login params and as the event name for every later result.
        login(message, new ResultCallback() {
            @Override
            public void onResult(SocialLoginBase.LoginResult result) {
                if (result.code == 0)
                {
                    // The request is built first but runs only after the keys are parsed, so a bad
                    // keys string sends code 6 and no Graph call is made.
                    GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    if (response != null)
                                    {
                                        try {
                                            // The raw Graph JSON is sent as msg; any exception
                                            // while reading it becomes code 6.
                                            JSONObject data =  response.getJSONObject();
                                            sendResult(0, message, data.toString());
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            sendResult(6, message, String.format("--- getUserInfo.onCompleted, parse json error\n%s", e.getMessage()));
                                        }
                                    }
                                    else
                                    {
                                        sendResult(9, message, "--- getUserInfo, response is null");
                                    }
                                }
                            });

                    try{
                        Bundle parameters = new Bundle();
                        // Each top-level key of keys becomes a string request parameter, e.g.
                        // {"fields":"id,name"} becomes fields=id,name.
                        JSONObject jsonObject = new JSONObject(keys);
                        JSONArray names = jsonObject.names();
                        for (int i = 0; i < names.length(); i++)
                        {
                            String key = names.getString(i);
                            String data = jsonObject.getString(key);
                            LogUtil.logDebug(tag, String.format("--- getUserInfo, key:%s, value:%s", key, data));
                            parameters.putString(key, data);
                        }

                        request.setParameters(parameters);
                        request.executeAsync();

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        sendResult(6, message, String.format("--- getUserInfo, parse json error\n%s", e.getMessage()));
                    }
                }
                else
                    sendResult(result.code, message, result.idToken);
            }
        });
    }

    /**
     * Created once, lazily, and shared by both share dialogs.
     */
    CallbackManager callbackManager;
    void initCallbackManager()
    {
        if (callbackManager == null)
        {
            // 创建监听回调
            callbackManager = CallbackManager.Factory.create();
        }
    }

    public void shareToFriend(String params, String message)
    {
        login(message, new ResultCallback() {
            @Override
            public void onResult(SocialLoginBase.LoginResult result) {
                if (result.code == 0)
                {
                    initCallbackManager();
                    FacebookDialogBase shareDialog = new MessageDialog(MainActivity.currentActivity);
                    // Activity results for this dialog's request code are routed through
                    // ActivityHelper into callbackManager, which delivers them to the
                    // FacebookCallback registered next; without this route those callbacks would
                    // not run.
                    ActivityHelper.getInstance().registerCallback(shareDialog.getRequestCode(), r -> callbackManager.onActivityResult(r.requestCode, r.resultCode, r.data));
                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onCancel() {
                            sendResult(1, message, "");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            sendResult(7, message, "shareToFriend fail:" + error.toString());
                        }

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            sendResult(0, message, "");
                        }
                    });
                    // Built after the callbacks are registered; if parsing fails, code 6 has
                    // already been sent and no dialog opens.
                    ShareContent content = createShareContent(message, params);
                    if (content != null) shareDialog.show(content);
                }
                else
                    sendResult(result.code, message, result.idToken);
            }
        });
    }

    public void shareToTimeline(String params, String message)
    {
        login(message, new ResultCallback() {
            @Override
            public void onResult(SocialLoginBase.LoginResult result) {
                if (result.code == 0)
                {
                    initCallbackManager();
                    // Same flow as shareToFriend, except it uses ShareDialog and reports errors as
                    // code 8.
                    FacebookDialogBase shareDialog = new ShareDialog(MainActivity.currentActivity);
                    ActivityHelper.getInstance().registerCallback(shareDialog.getRequestCode(), r -> callbackManager.onActivityResult(r.requestCode, r.resultCode, r.data));
                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onCancel() {
                            sendResult(1, message, "");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            sendResult(8, message, "shareToTimeline fail:" + error.toString());
                        }

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            sendResult(0, message, "");
                        }
                    });
                    ShareContent content = createShareContent(message, params);
                    if (content != null) shareDialog.show(content);
                }
                else
                    sendResult(result.code, message, result.idToken);
            }
        });
    }
}
