// Stand-in for the Facebook SDK's CallbackManager.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * A class in this stub; in the SDK, CallbackManager is an interface.
 */
public class CallbackManager {
    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    CallbackManager() {}

    /** Used by the login manager and dialogs: handler gets (resultCode, data). */
    public void register(int requestCode, BiConsumer<Integer, Intent> handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> h = handlers.get(requestCode);
        if (h == null) return false;
        h.accept(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
