/*
 * Holds the shared state and listener contract for social login providers. init stores the
 * listener and creates a fresh LoginResult tagged with the provider name, which subclasses fill in
 * and hand back through LoginListener.
 */
package com.yang.androidaar.login;

import org.json.JSONObject;

public class SocialLoginBase {

    protected LoginListener listener;
    protected LoginResult result = null;

    /**
     * Subclasses must override login and logout, since the base versions only throw.
     */
    public void login() {
        throw new NullPointerException();
    }

    public void logout() {
        throw new NullPointerException();
    }

    public void init(String provider, LoginListener listener) {
        this.listener = listener;

        result = new LoginResult();
        result.provider = provider;
    }

    public static class LoginResult {
        public int code = 2;  // 0 成功, 1取消登入， 2登入失敗
        public String id = "";
        public String idToken = "";
        public String provider = "";
        public String otherInfo = "";

        /**
         * Serialises code, id, idToken and otherInfo but leaves out provider; if building the JSON
         * throws, an empty string is returned.
         */
        public String toJson(){
            String s = "";
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("code", code);
                resultJson.put("id", id);
                resultJson.put("idToken", idToken);
                resultJson.put("otherInfo", otherInfo);
                s = resultJson.toString();
            } catch(Exception e) {
            }

            return s;
        }

    } //LoginResult


    //--------------------------------------------------------------
    public interface ResultCallback {
        void onResult(LoginResult result);
    } //ResultCallback

    public interface LoginListener {
        void onLoginResult(LoginResult result);
        void onLogoutResult(LoginResult result);
    } //LoginListener

}
