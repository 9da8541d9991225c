/*
 * Signs a user in with Facebook, fills the result object inherited from SocialLoginBase and
 * reports it through the listener. login reuses a current unexpired access token when there is
 * one. Otherwise it registers a FacebookCallback, has ActivityHelper route activity results for
 * Facebook's login request code into the CallbackManager, and starts a read-permission login for
 * public_profile. logout either logs out at once or first sends a Graph DELETE on the user's
 * permissions and logs out when that completes. The base init must run first so that listener and
 * result are set.
 */
package com.yang.androidaar.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;

import java.util.Arrays;

public class FacebookLoginHandler extends SocialLoginBase {
    private static final String TAG = "--- LoginFacebook";

    CallbackManager callbackManager = null;

    /**
     * Marks the result as success (code 0) and copies the user id and token string into it; every
     * callback reuses this same result object.
     */
    private void storeToken(AccessToken accessToken) {
        result.code = 0;
        result.id = accessToken.getUserId();
        result.idToken = accessToken.getToken();

        LogUtil.logDebug(TAG, String.format("--- token, facebook:\nid: %s", result.id));
    }  //storeToken


    private void initFacebook() {
        LogUtil.logDebug(TAG, "--- initFacebook");

        // A fresh CallbackManager is made on each call, and onActivityResult forwards into
        // whichever one was made last.
        callbackManager  = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onCancel() {
                result.code = 1;
                result.idToken = "Cancel";
                listener.onLoginResult(result);
            }

            @Override
            public void onError(FacebookException facebookException) {
                result.code = 2;
                result.idToken = "LoginError:" + facebookException.toString();
                listener.onLoginResult(result);
            }

            @Override
            public void onSuccess(final com.facebook.login.LoginResult loginResult) {
                LogUtil.logDebug(TAG, "--- 登录成功");

                final AccessToken accessToken = loginResult.getAccessToken();

                // A success callback still yields failure code 2 when the token is missing or
                // already expired.
                if(accessToken==null || accessToken.isExpired()) {
                    result.code = 2;
                    result.idToken = "facebook accessToken is null or expired";
                } else {
                    storeToken(accessToken);
                }

                listener.onLoginResult(result);
            }
        });

    } //initFacebook

    /**
     * Does nothing until initFacebook has created callbackManager.
     */
    private void onActivityResult(ActivityHelper.ActivityResultData activityResult) {
        if(callbackManager!=null) {
            LogUtil.logDebug(TAG, "--- on fb  ActRunnable: " + activityResult);
            callbackManager.onActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
        }
    }

    //------------------------------ interface ------------------------

    @Override
    public void login()
    {
        try {
            LogUtil.logDebug(TAG, "--- FacebookSign");

            final AccessToken oldAccessToken = AccessToken.getCurrentAccessToken();
            if(oldAccessToken==null || oldAccessToken.isExpired()) {
                initFacebook();

                // Registering under the SDK's login request code lets ActivityHelper hand the
                // login activity's result back here; the CallbackManager needs that result before
                // any FacebookCallback method fires.
                int id = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
                ActivityHelper.ActivityResultCallback resultCallback = (ActivityHelper.ActivityResultData activityResult) -> {
                    onActivityResult(activityResult);
                };
                ActivityHelper.getInstance().registerCallback(id, resultCallback);

                LoginManager.getInstance().logInWithReadPermissions(
                        MainActivity.currentActivity,
                        Arrays.asList("public_profile"));
            } else {
                //使用舊的 access token
                storeToken(oldAccessToken);
                listener.onLoginResult(result);
            }
        }catch (Exception e) {
            // Any exception while starting login is reported as failure code 2, with the exception
            // message placed in idToken.
            result.code = 2;
            result.idToken = "--- login Facebook fail:" + e.getMessage();
            listener.onLoginResult(result);
        }
    } //login

    @Override
    public void logout()
    {
        final AccessToken oldAccessToken = AccessToken.getCurrentAccessToken();

        // With no valid token there is nothing to revoke, so it logs out locally and reports
        // straight away.
        if(oldAccessToken==null || oldAccessToken.isExpired()) {
            LoginManager.getInstance().logOut();
            listener.onLogoutResult(result);

        } else {
            // For user id 123 the path is /123/permissions/. The DELETE revokes the app's
            // permissions before the local logout, and the listener hears back only once the
            // request completes, whatever the response.
            String path = String.format("/%s/permissions/", oldAccessToken.getUserId());
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    LoginManager.getInstance().logOut();
                    listener.onLogoutResult(result);
                }
            });

            LogUtil.logDebug(TAG, "--- Executing revoke permissions with graph path" + request.getGraphPath());
            request.executeAsync();
        }

    } //logout
}
