// Stand-in for the Facebook SDK's CallbackManager (obfuscated name d0).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class d0 {
    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    /** Used by the login manager and dialogs: handler gets (resultCode, data). */
    public void register(int requestCode, BiConsumer<Integer, Intent> handler) {
        handlers.put(requestCode, handler);
    }

    public boolean a(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> h = handlers.get(requestCode);
        if (h == null) return false;
        h.accept(resultCode, data);
        return true;
    }

    public static class a_2 {
        public static d0 a() { return new CallbackManager(); }
    }
}
