package com.tencent.bugly.nativecrashreport;

// 资源类 - 定义字符串资源
public final class R {
    private R() {
    }

    // 字符串资源类
    public static final class string {
        private string() {
        }

        public static final int app_name = 2131558450;  // 应用名称资源ID
    }
}
