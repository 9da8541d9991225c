package com.yang.androidaar;

import android.net.Uri;

/**
 * 应用常量类
 * 功能:定义应用中使用的各种常量
 */
public class AppConstants {
    /**
     * SDK版本号
     */
    public static String sdkVersion = "0.0.1";
    /**
     * Public and not final like the other fields here, so it can be reassigned at runtime.
     * Anything computed from this string, such as a digest or a derived cipher key, changes with
     * it.
     */
    public static String packDbKey = "YOUR_SECRET_KEY";

    /**
     * 日志级别键
     */
    public static String logLevelKey = "its_loglevel";
    /**
     * 第三方SDK键
     */
    public static String thirdSdkKey = "its_thirdsdk";

    /**
     * Unity消息监听器接口
     */
    public interface UnityMessageListener {
        /**
         * 处理Unity消息
         * @param type 消息类型
         * @param data 消息数据
         */
        void onUnityMessage(String type, String data);

        /**
         * 处理持久回调消息
         * @param type 消息类型
         * @param data 消息数据
         */
        void onThirdSdkMessage(String type, String data);
    }

    /**
     * 字符串回调接口
     */
    public interface StringCallback {
        /**
         * 处理字符串结果
         * @param result 结果字符串
         */
        void onString(String result);
    }

    /**
     * 整型字符串回调接口
     */
    public interface IntStringCallback {
        /**
         * 处理整型和字符串结果
         * @param code 状态码
         * @param result 结果字符串
         */
        void onIntString(int code, String result);
    }

    /**
     * 布尔值回调接口
     */
    public interface BooleanCallback {
        /**
         * 处理布尔值结果
         * @param result 布尔值结果
         */
        void onBoolean(boolean result);
    }

    /**
     * URI结果回调接口
     */
    public interface UriResultCallback {
        /**
         * 处理URI结果
         * @param code 状态码
         * @param uri URI对象
         */
        void onUriResult(int code, Uri uri);
    }
}
