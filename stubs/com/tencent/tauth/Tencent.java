/*
 * Stand-in for the QQ open SDK's entry point (served by no registry): a share is handed to the QQ
 * app as an intent that carries the share's parameters and the app id. No QQ server is reached.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("app_id", appId);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("Tencent", "QQ is not installed: " + e);
        }
    }
}
