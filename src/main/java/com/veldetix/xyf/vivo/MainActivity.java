package com.veldetix.xyf.vivo;

import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.veldetix.lib.GameActivity;

/**
 * The vivo channel's launcher activity: the game with VivoListener's native calls, QQ and WeChat.
 */
public class MainActivity extends GameActivity {
    public Tencent mTencet;
    public IWXAPI mWxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        gameListener = new VivoListener();
        mTencet = Tencent.createInstance(getString(R.string.qq_app_id), getApplicationContext());
        mWxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
        mWxApi.registerApp(getString(R.string.wx_app_id));
        super.onCreate(savedInstanceState);
    }

    /** Tells the game how a share ended. */
    public void onShareResult(boolean success) {
        webView.evaluateJavascript("window.onShareResult && onShareResult(" + success + ")", null);
    }
}
