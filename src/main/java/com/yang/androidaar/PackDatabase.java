/*
 * Opens pack.db lazily through PackDbOpener and keeps the result in a static field for the rest of
 * the process. Readiness means that database exists and reports status 3.
 */
package com.yang.androidaar;

import android.content.Context;

/**
 * 数据库包工具类
 * 功能:管理应用中的包数据库
 */
public class PackDatabase {
    /**
     * 缓存的数据库对象
     */
    private static com.yang.androidaar.analytics.PackDbOpener.PackDb cachedDatabase;

    /**
     * 获取数据库对象
     * @param context 应用上下文
     * @return 数据库对象
     */
    public static com.yang.androidaar.analytics.PackDbOpener.PackDb getPackDatabase(Context context) {
        // Nothing is cached when the path is empty or the open returns null, so the next call
        // tries again. Once an open succeeds, later calls reuse it whatever context they pass.
        if (cachedDatabase == null) {
            // 获取数据库文件路径
            String dbPath = AndroidUtils.getFilePath(context, "pack.db");
            if (!AndroidUtils.isNullOrEmpty(dbPath)) {
                // 打开数据库
                cachedDatabase = com.yang.androidaar.analytics.PackDbOpener.open(dbPath);
            }
        }
        return cachedDatabase;
    }

    /**
     * 检查数据库是否准备就绪
     * @param context 应用上下文
     * @return 是否准备就绪
     */
    public static boolean isPackReady(Context context) {
        com.yang.androidaar.analytics.PackDbOpener.PackDb db = getPackDatabase(context);
        // Only status 3 counts as ready; a null database or any other status gives false.
        return db != null && db.status == 3;
    }
}
