/*
 * Starts Facebook and Google login and logout through their manager singletons and turns each
 * asynchronous result into a report via ReportUtil.reportResult, keyed by the result's provider.
 * Login results are sent as a JSON object with code, id and idToken, while logout results send the
 * fixed text "logout ok". The shared instance is created lazily by getInstance.
 */
package com.yang.androidaar;

import com.yang.androidaar.login.SocialLoginBase;
import com.yang.androidaar.share.FacebookManager;
import com.yang.androidaar.share.GoogleManager;

import org.json.JSONObject;

public class AuthHelper {
    private static AuthHelper instance = null;

    /**
     * Creates the single shared instance on the first call; later calls return that same object.
     */
    public static AuthHelper getInstance() {
        if(instance == null){
            instance = new AuthHelper();
        }

        return instance;
    }

    private void onFacebookResult(SocialLoginBase.LoginResult loginResult){
        sendAuthResult(loginResult);
    }

    private void onGoogleResult(SocialLoginBase.LoginResult loginResult){
        sendAuthResult(loginResult);
    }

    public void logoutFacebook(String callbackFuncTag) {
        FacebookManager.getInstance().logout(callbackFuncTag, (loginResult) -> {
            ReportUtil.reportResult(loginResult.provider, "logout ok");
        });
    }

    public void logoutGoogle(String callbackFuncTag) {
        GoogleManager.getInstance().logout(callbackFuncTag, (loginResult) -> {
            ReportUtil.reportResult(loginResult.provider, "logout ok");
        });
    }

    /**
     * Packs the three result fields into JSON; if building the JSON throws, the stack trace is
     * printed and no report is sent for that result.
     */
    public void sendAuthResult(SocialLoginBase.LoginResult loginResult){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", loginResult.code);
            jsonObject.put("id", loginResult.id);
            jsonObject.put("idToken", loginResult.idToken);

            ReportUtil.reportResult(loginResult.provider, jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The callback tag is passed to the manager unchanged; the result comes back later through the
     * lambda, not as a return value.
     */
    public void loginFacebook(String callbackFuncTag) {
        FacebookManager.getInstance().login(callbackFuncTag, (loginResult) -> {
            onFacebookResult(loginResult);
        });
    }

    public void loginGoogle(String callbackFuncTag) {
        GoogleManager.getInstance().login(callbackFuncTag, (loginResult) -> {
            onGoogleResult(loginResult);
        });
    }
}
