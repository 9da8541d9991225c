// Stand-in for the Facebook SDK's LoginResult (obfuscated name login.f0).
package com.facebook.login;

import com.facebook.u;

public class f0 {
    private final u token;

    f0(u token) { this.token = token; }

    public u a() { return token; }
}
