package com.yang.androidaar.login;

import com.facebook.d0;
import com.facebook.f0;
import com.facebook.h0;
import com.facebook.internal.v;
import com.facebook.o0;
import com.facebook.r0;
import com.facebook.s0;
import com.facebook.u;
import com.yang.androidaar.ActivityHelper;
import com.yang.androidaar.LogUtil;
import com.yang.androidaar.MainActivity;

import java.util.Arrays;

public class FacebookLoginHandler extends SocialLoginBase {
    private static final String TAG = "--- LoginFacebook";

    com.facebook.d0 callbackManager = null;

    private void storeToken(u accessToken) {
        result.code = 0;
        result.id = accessToken.n();
        result.idToken = accessToken.m();

        LogUtil.logDebug(TAG, String.format("--- token, facebook:\nid: %s", result.id));
    }  //storeToken


    private void initFacebook() {
        LogUtil.logDebug(TAG, "--- initFacebook");

        // A fresh callback manager is created on every login that needs the dialog, replacing the
        // one used by onActivityResult.
        callbackManager  = d0.a_2.a();

        com.facebook.login.d0.g().q(callbackManager, new f0<com.facebook.login.f0>() {
            @Override
            public void a() {
                result.code = 1;
                result.idToken = "Cancel";
                listener.onLoginResult(result);
            } //onCancel

            @Override
            public void c(h0 facebookException) {
                result.code = 2;
                result.idToken = "LoginError:" + facebookException.toString();
                listener.onLoginResult(result);
            } //onError

            @Override
            public void b(final com.facebook.login.f0 loginResult) {
                LogUtil.logDebug(TAG, "--- 登录成功");

                final u accessToken = loginResult.a();

                // A success callback can still carry no usable token; that case is reported as
                // failure (code 2), not success.
                if(accessToken==null || accessToken.o()) {
                    result.code = 2;
                    result.idToken = "facebook accessToken is null or expired";
                } else {
                    storeToken(accessToken);
                }

                listener.onLoginResult(result);
            }
        });

    } //initFacebook

    private void onActivityResult(ActivityHelper.ActivityResultData actRunnable) {
        // Activity results that arrive before initFacebook has run are ignored.
        if(callbackManager!=null) {
            LogUtil.logDebug(TAG, "--- on fb  ActRunnable: " + actRunnable);
            callbackManager.a(actRunnable.requestCode, actRunnable.resultCode, actRunnable.data);
        }
    }

    //------------------------------ interface ------------------------

    @Override
    public void login()
    {
        try {
            LogUtil.logDebug(TAG, "--- FacebookSign");

            final u oldAccessToken = u.d();
            // A still-valid cached token skips the login dialog entirely and is reported straight
            // away as success.
            if(oldAccessToken==null || oldAccessToken.o()) {
                initFacebook();

                // The callback is keyed by the SDK's Login request code so ActivityHelper routes
                // that activity result back here.
                int id = v.c_2.Login.b();
                ActivityHelper.ActivityResultCallback fun = (ActivityHelper.ActivityResultData actRunnable) -> {
                    onActivityResult(actRunnable);
                };
                ActivityHelper.getInstance().registerCallback(id, fun);

                com.facebook.login.d0.g().l(
                        MainActivity.currentActivity,
                        Arrays.asList("public_profile"));
            } else {
                //使用舊的 access token
                storeToken(oldAccessToken);
                listener.onLoginResult(result);
            }
        }catch (Exception e) {
            // Any exception while starting login becomes a failure result, so the listener always
            // hears back.
            result.code = 2;
            result.idToken = "--- login Facebook fail:" + e.getMessage();
            listener.onLoginResult(result);
        }
    } //login

    @Override
    public void logout()
    {
        final u oldAccessToken = u.d();

        // With no valid token there is nothing to revoke on the server, so only the local session
        // is cleared.
        if(oldAccessToken==null || oldAccessToken.o()) {
            com.facebook.login.d0.g().m();
            listener.onLogoutResult(result);

        } else {
            String path = String.format("/%s/permissions/", oldAccessToken.n());
            // Deleting the permissions revokes the app's access; the local logout and listener
            // call wait for the response, whatever it contains.
            o0 request = new o0(u.d(), path, null, s0.DELETE, new o0.b_2() {
                @Override
                public void a(r0 response) {
                    com.facebook.login.d0.g().m();
                    listener.onLogoutResult(result);
                }
            });

            LogUtil.logDebug(TAG, "--- Executing revoke permissions with graph path" + request.q());
            request.k();
        }

    } //logout
}
