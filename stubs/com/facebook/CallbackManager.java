// Stand-in for the Facebook SDK's CallbackManager (readable name over d0).
package com.facebook;

import android.content.Intent;

public class CallbackManager extends d0 {
    CallbackManager() {}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return a(requestCode, resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
