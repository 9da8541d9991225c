// Stand-in for the Facebook SDK's AccessToken (obfuscated name u).
package com.facebook;

public class u {
    private final String token;
    private final String userId;
    private final boolean expired;

    u(String token, String userId, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.expired = expired;
    }

    public static u d() { return AccessToken.current; }

    public String n() { return userId; }

    public String m() { return token; }

    public boolean o() { return expired; }
}
