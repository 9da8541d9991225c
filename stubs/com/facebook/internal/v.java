// Stand-in for the Facebook SDK's CallbackManagerImpl (obfuscated name internal.v).
package com.facebook.internal;

public final class v {
    private v() {}

    // Stand-in for CallbackManagerImpl.RequestCodeOffset.
    public enum c_2 {
        Login, Share, Message;

        public int b() { return 0xface + ordinal(); }
    }
}
