/*
 * Receives a scheme deep link, logs its parts, forwards the same Uri to the class of the main
 * activity that ActivityHelper holds, then finishes immediately.
 */
package com.yang.androidaar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * SchemeActivity 类
 * 作用：作为scheme跳转的中间Activity，处理深度链接
 * 用途：
 * 1. 接收外部scheme跳转
 * 2. 读取Uri参数
 * 3. 将参数传递给主Activity
 * 4. 启动主Activity
 */
public class SchemeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.debug("--- SchemeActivity onCreate");

        // 获取Intent中的Uri数据
        Uri uri = getIntent().getData();

        // 如果Uri不为null，打印调试信息
        if (uri != null) {
            LogUtil.debug("--- uri 222, host = " + uri.getHost() + " path = " + uri.getPath() + " query = " + uri.getQuery());
        }

        // 创建跳转Intent，指向主Activity
        // 注意：这里使用ActivityHelper获取主Activity的类
        Intent intent = new Intent(this, ActivityHelper.getInstance().getMainActivity().getClass());

        // 将Uri数据设置到新Intent中
        intent.setData(uri);

        // 启动主Activity
        startActivity(intent);

        // 立即关闭SchemeActivity
        LogUtil.debug("--- SchemeActivity finish");
        // Finishing right after startActivity keeps this pass-through activity off the back stack.
        finish();
    }

}
