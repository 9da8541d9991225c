// Stand-in for the Facebook SDK's FacebookSdk (obfuscated name l0).
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class l0 {
    static boolean debugEnabled;
    static final Set<u0> behaviors = EnumSet.noneOf(u0.class);

    private l0() {}

    public static void W(boolean enabled) { debugEnabled = enabled; }

    public static void a(u0 behavior) { behaviors.add(behavior); }

    public static void M(u0 behavior) { behaviors.remove(behavior); }
}
