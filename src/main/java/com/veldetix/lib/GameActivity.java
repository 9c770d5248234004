package com.veldetix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import org.json.JSONObject;

/**
 * Runs the cached game in a WebView once GameUpdate has brought the engine, the code and the
 * resource zip up to date, and hands the channel's GameListener to the game.
 */
public class GameActivity extends Activity {
    public static boolean newgmx, gamecode, appzip;
    public static JSONObject gameVersion;
    private static String gameHome;

    protected GameListener gameListener;
    protected WebView webView;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameHome = getString(R.string.game_url) + "/" + getString(R.string.game_name);
        H5Sdk.shared().init(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new GameBridge(), "GameNative");
        setContentView(webView);

        newgmx = gamecode = appzip = false;
        GameUpdate.getInstance().init(this).checkGame();
    }

    public void showToastTips(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public boolean isAppzip() {
        return true;
    }

    /** Starts the cached game once the engine, the code and the resource zip are ready. */
    public void checkReady() {
        runOnUiThread(() -> {
            if (newgmx && gamecode && appzip)
                webView.loadUrl("file://" + H5Sdk.shared().getCachePath() + "/xiaoyifei_game/index.html");
        });
    }

    public static String getShareUrl(String stage, String channel) {
        return String.format("%s/share.html?stage=%s&channel=%s", gameHome, stage, channel);
    }

    /** The game's native calls; each runs on the UI thread with this activity. */
    public class GameBridge {
        @JavascriptInterface
        public String channel() {
            return gameListener.channel();
        }

        /** data: the call's arguments, comma-separated */
        @JavascriptInterface
        public void onHandler(String callName, String data) {
            runOnUiThread(() -> gameListener.onHandler(callName, data.split(",")));
        }

        @JavascriptInterface
        public void showRewardedAd(String id) {
            runOnUiThread(() -> gameListener.showRewardedAd(GameActivity.this, id));
        }

        @JavascriptInterface
        public void showInsertAd(String id) {
            runOnUiThread(() -> gameListener.showInsertAd(GameActivity.this, id));
        }

        @JavascriptInterface
        public void Pay(String productId, String custom) {
            runOnUiThread(() -> gameListener.Pay(GameActivity.this, productId, custom));
        }

        @JavascriptInterface
        public void picShare(String content) {
            runOnUiThread(() -> gameListener.picShare(GameActivity.this, content));
        }

        @JavascriptInterface
        public void Share(String desc, String stageIdx, String name) {
            runOnUiThread(() -> gameListener.Share(GameActivity.this, desc, stageIdx, name));
        }
    }
}
