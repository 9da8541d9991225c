/*
 * Runs a Google sign-in through ShareBase, with GenericLogin as the handler. authenticate logs in
 * and reports {"code","msg"} under the message event name. On success msg is the login result as
 * JSON; on failure it is the idToken text.
 */
package com.yang.androidaar.share;

import com.yang.androidaar.ReportUtil;
import com.yang.androidaar.login.GenericLogin;
import com.yang.androidaar.login.SocialLoginBase;

import org.json.JSONObject;

public class GoogleManager extends ShareBase {

    //region 单例模式
    static GoogleManager instance;

    public static GoogleManager getInstance() {
        if (instance == null) {
            instance = new GoogleManager();
        }
        return instance;
    }
    //endregion

    private void handleResult(final String message, SocialLoginBase.LoginResult result)
    {
        String msg;
        // Example: code 0 sends result.toJson() as msg; any other code sends result.idToken.
        if (result.code == 0)
            msg = result.toJson();
        else
            msg = result.idToken;

        sendResult(result.code, message, msg);
    }

    @Override
    public SocialLoginBase createLoginInstance() {
        return new GenericLogin();
    }

    public void authenticate(String params, final String message)
    {
        // message is passed both as the login params and as the callback event name.
        login(message, result -> handleResult(message, result));
    }

    /**
     * Same shape as FacebookManager.sendResult; errors while building the JSON are only printed.
     */
    protected void sendResult(int code, String eventName, String message)
    {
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
}
