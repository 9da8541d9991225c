/*
 * Base for integrations that act after a login. It holds one login handler and one pending
 * callback. login and logout get a new handler from createLoginInstance, init it with params and
 * this as listener, then start it. Results come back through onLoginResult or onLogoutResult,
 * which pass them to the pending callback once and drop both references. Only one request is
 * tracked, so a new call replaces the pending callback.
 */
package com.yang.androidaar.share;

import android.util.Log;

import com.yang.androidaar.login.SocialLoginBase;
import com.yang.androidaar.login.SocialLoginBase.LoginListener;
import com.yang.androidaar.login.SocialLoginBase.ResultCallback;

public class ShareBase implements LoginListener {

    String tag = "--- ActionBase";
    private SocialLoginBase socialLogin;
    /**
     * Callback of the most recent login or logout; cleared after it runs, so a second result for
     * the same request reaches no one.
     */
    private ResultCallback callback = null;

    private void startLogin(String params, ResultCallback callback)
    {
        this.callback = callback;
        // A new handler for each attempt, so no state carries over from an earlier one.
        this.socialLogin = createLoginInstance();
        this.socialLogin.init(params, this);
        this.socialLogin.login();
    }

    @Override
    public void onLoginResult(SocialLoginBase.LoginResult result) {
        if (callback != null)
        {
            callback.onResult(result);
            callback = null;
        }
        socialLogin = null;
    }

    @Override
    public void onLogoutResult(SocialLoginBase.LoginResult result)
    {
        if (callback != null)
        {
            callback.onResult(result);
            callback = null;
        }
        socialLogin = null;
    }

    public void login(String params, ResultCallback callback)
    {
        startLogin(params, callback);
    }

    public void logout(String params, ResultCallback callback)
    {
        this.callback = callback;
        this.socialLogin = createLoginInstance();
        this.socialLogin.init(params, this);
        this.socialLogin.logout();
    }

    // Subclasses provide the concrete login implementation
    public SocialLoginBase createLoginInstance(){
        // The base returns null, so init in startLogin or logout would throw; each subclass must
        // override this.
        Log.e(tag, "createLoginIns assert false");
        return null;
    }
}
