/*
 * Stand-in for the JPush push client, which no registry serves: init only logs that the push
 * service would start; no push server is reached.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void init(Context context) {
        Log.i("JPushInterface", "push initialised for " + context.getPackageName());
    }
}
