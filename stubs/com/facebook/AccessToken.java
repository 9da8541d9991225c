// Stand-in for the Facebook SDK's AccessToken.
package com.facebook;

public class AccessToken {
    static AccessToken current;

    private final String token;
    private final String userId;
    private final boolean expired;

    public AccessToken(String token, String userId, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.expired = expired;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public String getUserId() { return userId; }

    public String getToken() { return token; }

    /**
     * Expiry is a fixed flag here; the SDK compares the expiry date with the current time.
     */
    public boolean isExpired() { return expired; }
}
