// Stand-in for the Facebook SDK's CallbackManagerImpl.
package com.facebook.internal;

public final class CallbackManagerImpl {
    private CallbackManagerImpl() {}

    public enum RequestCodeOffset {
        Login, Share, Message;

        public int toRequestCode() { return 0xface + ordinal(); }
    }
}
