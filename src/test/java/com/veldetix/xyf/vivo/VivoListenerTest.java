/*
 * Checks VivoListener by calling MainActivity's GameNative bridge object directly, as the game's
 * JavaScript would. The activity is launched with no game server, so the update gives up and a
 * page still loads. A proxy over the activity's IWXAPI records every WeChat request before passing
 * it on, and QQ shares show up as started activities. What the game is told is read from the
 * WebView's last evaluated script, and choose() picks one of the share popup's three targets: QQ,
 * WeChat friends or WeChat moments.
 */
package com.veldetix.xyf.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameUpdateTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** VivoListener's calls, asked by the game through MainActivity's JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class VivoListenerTest {
    /**
     * getShareUrl's format for stage "3" and channel "vivo" under gameHome, which the app's
     * game_url and game_name resources build.
     */
    private static final String LINK = "http://127.0.0.1:8765/xiaoyifei_game/share.html?stage=3&channel=vivo";
    private MainActivity activity;
    private WebView web;
    private GameActivity.GameBridge game;
    private final List<BaseReq> wechat = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        activity = (MainActivity) GameUpdateTest.launch();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The same object the WebView received from addJavascriptInterface, so each call goes
        // through GameBridge's runOnUiThread hand-off.
        game = (GameActivity.GameBridge) shadowOf(web).getJavascriptInterface("GameNative");
        GameUpdateTest.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null); // no game server: the update gives up
        IWXAPI real = activity.mWxApi;
        // Replaced after launch, so the proxy only sees requests if the listener reads mWxApi when
        // it shares; every call still reaches the real API.
        activity.mWxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendReq")) wechat.add((BaseReq) args[0]);
            return method.invoke(real, args);
        });
    }

    private void choose(int item) {
        // Idling first runs the bridge's posted runnable, which opens the popup.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        // The popup holds exactly three wrapper views, and clicking the first child of one picks
        // that target and has to dismiss the popup.
        assertEquals(3, items.getChildCount());
        ((ViewGroup) items.getChildAt(item)).getChildAt(0).performClick();
        assertFalse(popup.isShowing());
    }

    private String toldGame() {
        // Advances the main looper by one second, so results posted with a delay reach
        // evaluateJavascript before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void shareSendsTheLinkToQqOrWechatAndTellsTheGame() {
        game.Share("desc", "3", "name");
        choose(0);
        Bundle qq = shadowOf(activity).getNextStartedActivity().getExtras();
        // A link share has to carry the default type, name as title, desc as summary, LINK as
        // target and the app's name.
        assertEquals(QQShare.SHARE_TO_QQ_TYPE_DEFAULT, qq.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE));
        assertEquals("name", qq.getString(QQShare.SHARE_TO_QQ_TITLE));
        assertEquals("desc", qq.getString(QQShare.SHARE_TO_QQ_SUMMARY));
        assertEquals(LINK, qq.getString(QQShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals(activity.getString(R.string.app_name), qq.getString(QQShare.SHARE_TO_QQ_APP_NAME));
        assertTrue(toldGame().contains("onShareResult(true)"));

        game.Share("desc", "3", "name");
        choose(1);
        game.Share("desc", "3", "name");
        choose(2);
        SendMessageToWX.Req friends = (SendMessageToWX.Req) wechat.get(0), moments = (SendMessageToWX.Req) wechat.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friends.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(LINK, ((WXWebpageObject) friends.message.mediaObject).webpageUrl);
        assertEquals("name", friends.message.title);
        assertEquals("desc", friends.message.description);
    }

    /**
     * Builds an all-white JPEG of the given size as Base64 without line breaks; picShare is fed it
     * with and without a "data:" prefix.
     */
    private static String jpeg(int width, int height) {
        Bitmap white = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void picShareAddsTheQrCodeAndSharesThePicture() throws Exception {
        // A 720×1280 picture keeps its width. A dark red channel at (620,1180) means a QR code was
        // drawn near the bottom-right corner, while (710,1270) stays white as a margin and
        // (100,100) keeps the original picture.
        game.picShare("data:image/jpeg;base64," + jpeg(720, 1280));
        shadowOf(Looper.getMainLooper()).idle();
        File pic = new File(activity.getExternalCacheDir(), "pic.jpg");
        Bitmap shared = decode(pic);
        assertEquals(720, shared.getWidth());
        assertTrue("QR code drawn", Color.red(shared.getPixel(620, 1180)) < 0x60);
        assertTrue("corner margin", Color.red(shared.getPixel(710, 1270)) > 0xE0);
        assertTrue("picture kept", Color.red(shared.getPixel(100, 100)) > 0xE0);
        choose(0);
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals(QQShare.SHARE_TO_QQ_TYPE_IMAGE, qq.getIntExtra(QQShare.SHARE_TO_QQ_KEY_TYPE, 0));
        assertEquals(pic.getPath(), qq.getStringExtra(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL));
        assertTrue(toldGame().contains("onShareResult(true)"));

        // Deleting pic.jpg lets the 300-pixel width below prove that picShare wrote the file
        // again.
        pic.delete();
        game.picShare(jpeg(300, 400));
        choose(2);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) wechat.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(pic.getPath(), ((WXImageObject) moments.message.mediaObject).imagePath);
        assertEquals(300, decode(pic).getWidth());
        assertTrue(toldGame().contains("onShareResult(true)"));

        // "A" is not valid Base64 and the second string decodes to bytes that are no image; either
        // way the game must be told onShareResult(false).
        for (String bad : new String[]{"A", Base64.encodeToString("not a picture".getBytes(), Base64.NO_WRAP)}) {
            // Clears the last evaluated script, so an earlier true result cannot satisfy the check
            // below.
            web.evaluateJavascript("", null);
            game.picShare(bad);
            assertTrue(toldGame().contains("onShareResult(false)"));
        }
    }

    @Test
    public void payIsUnrealizedAndTheChannelIsVivo() {
        // Pay only toasts the "unrealized" string, and the two ad calls and onHandler must start
        // no activity.
        game.Pay("gold", "order");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unrealized), ShadowToast.getTextOfLatestToast());
        assertEquals("vivo", game.channel());
        game.showRewardedAd("ad");
        game.showInsertAd("ad");
        game.onHandler("call", "a,b");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
