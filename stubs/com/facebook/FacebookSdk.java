// Stand-in for the Facebook SDK's FacebookSdk.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    static boolean debugEnabled;
    static final Set<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {}

    public static void setIsDebugEnabled(boolean enabled) { debugEnabled = enabled; }

    public static void addLoggingBehavior(LoggingBehavior behavior) { behaviors.add(behavior); }

    public static void removeLoggingBehavior(LoggingBehavior behavior) { behaviors.remove(behavior); }
}
