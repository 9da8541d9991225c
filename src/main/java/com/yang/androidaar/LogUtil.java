/*
 * Wraps android.util.Log with one global level threshold. Debug output appears only when logLevel
 * is at most 1, errors and assertions only when it is at most 3, so raising the level hides debug
 * first. The untagged helpers use a fixed tag.
 */
package com.yang.androidaar;

import android.util.Log;

public class LogUtil {
    private static int logLevel = 1;

    public static void assertLog(boolean condition, String format, Object ...args)
    {
        LogUtil.assertWithTag("--- LogUtil", condition, format, args);
    }

    public static void debug(String format, Object ...args)
    {
        LogUtil.logDebug("--- LogUtil", format, args);
    }

    public static void error(String format, Object ...args)
    {
        LogUtil.logError("--- LogUtil", format, args);
    }

    public static void setLogLevel(int logLevel){
        LogUtil.logLevel = logLevel;
    }

    public static void initLogLevel(String levelStr){
        // Null text gives level 3, which keeps errors and assertions but hides debug; 3 is also
        // passed as the default to AndroidUtils.parseInt.
        int logLevel = levelStr != null ? AndroidUtils.parseInt(levelStr, 3) : 3;
        LogUtil.setLogLevel(logLevel);
    }

    public static void assertWithTag(String tag, boolean condition, String format, Object ...args)
    {
        if(3 < LogUtil.logLevel){
            return;
        }

        if(!condition) {
            // Throws only when the level is at most 3 and the condition is false.
            throw new AssertionError(String.format(tag + " : " +  format, args));
        }
    }

    public static void logDebug(String tag, String format, Object ...args)
    {
        if(1 < LogUtil.logLevel){
            return;
        }

        // With no args the format is logged as it stands, so a message containing % is never run
        // through String.format.
        Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void logError(String tag, String format, Object ...args)
    {
        if(3 < LogUtil.logLevel){
            return;
        }

        // Unlike logDebug, this always formats, even with no args.
        Log.e(tag, String.format(format, args));
    }
}
