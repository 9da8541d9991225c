// Stand-in for the Facebook SDK's AccessToken (readable name over u).
package com.facebook;

public class AccessToken extends u {
    static AccessToken current;

    public AccessToken(String token, String userId, boolean expired) {
        super(token, userId, expired);
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }
}
