/*
 * Application subclass that starts the JPush service once, when the app process is created.
 */
package com.veldetix.lib;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class JPushApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        JPushInterface.init(this);            // 初始化 JPush
    }

}
