/*
 * Implements the "vivo" channel of GameListener: its ad hooks and onHandler do nothing, Pay only
 * shows a toast, and the rest handles sharing to QQ and WeChat. picShare turns a base64 JPEG into
 * a file with a resource image stamped in its bottom-right corner, then opens a bottom popup whose
 * three buttons share that file. Share opens the same popup but shares a stage link instead. Every
 * share helper casts the activity to MainActivity for its mTencet or mWxApi, and calls
 * onShareResult(true) after a fixed one-second delay rather than waiting for the other app.
 */
package com.veldetix.xyf.vivo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.veldetix.lib.GameActivity;
import com.veldetix.lib.GameListener;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;

public class VivoListener extends GameListener {
	public static String GID = "";
	public static String ORDER = "";
	static OkHttpClient client;
	int paySerial = 1;

	@Override
	public void onHandler(String callName, String[] data) {
		if ("".equals(callName)) {
		} else if ("".equals(callName)) {
		}
	}
	
	@Override
	public String channel(){
		return "vivo";
	};

	@Override
	public void showRewardedAd(Activity activity, String id) {

	}

	@Override
	public void showInsertAd(Activity activity, String id) {
	}

	@Override
	public void Pay(Activity activity, String productId, String custom) {
		// No purchase is started and no payment result is reported; the caller only sees the toast
		// text from R.string.unrealized.
		Toast.makeText(activity,activity.getResources().getString(R.string.unrealized), Toast.LENGTH_SHORT).show();
	}
	@Override
	public void picShare(final Activity activity, String content) {
		Log.i("TAG", content);
		// Only the prefix text is stripped. Input without it is decoded as is. Bad base64 is
		// reported as onShareResult(false) too.
		try {
			byte[] decodedString = Base64.decode(content.replace("data:image/jpeg;base64", ""), Base64.DEFAULT);
			// If the bytes are not a decodable image, decodeByteArray returns null, getWidth then
			// throws, and the catch below reports onShareResult(false).
			final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

			// The decoded bitmap is immutable, and a Canvas can only draw into a mutable bitmap,
			// so the image is first copied into a fresh ARGB_8888 bitmap.
			Bitmap newb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(newb);
			cv.drawBitmap(bitmap, 0f, 0f, null);
			Bitmap erWei = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.er);
			Rect erSrc = new Rect(0, 0,erWei.getWidth(),erWei.getHeight()); 
			// The stamp box is 153 px square and inset 20 px from the right and bottom edges; for
			// a 720x1280 image it spans (547,1107) to (700,1260), and the whole resource is scaled
			// into it.
			Rect erDst = new Rect(bitmap.getWidth()-173, bitmap.getHeight()-173,bitmap.getWidth()-20,bitmap.getHeight()-20); 
			
			cv.drawBitmap(erWei, erSrc, erDst, null);
			cv.save();
			cv.restore();

			// The fixed name means each call overwrites the last image, and sharePicQQ and
			// sharePicWechat rebuild this same path with String.format, so the name must stay the
			// same in all three places.
			final File bitmapFile = new File(activity.getExternalCacheDir(), "pic.jpg");
			OutputStream bos = new BufferedOutputStream(new FileOutputStream(bitmapFile));
			newb.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// Closing flushes the buffered stream, so the whole JPEG is on disk before a share
			// button can be pressed.
			bos.close();

			LayoutInflater inflater = LayoutInflater.from(activity);
			View v = inflater.inflate(R.layout.share_layout, null);
			final PopupWindow popupWindow = new PopupWindow(v, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			// A background is set because on older Android versions PopupWindow only closes on
			// outside touches when it has one.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Press feedback: the button grows from 90% to full size about its own centre
					// over 100 ms.
					Animation animation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(100);
					view.startAnimation(animation);
					// Tags come from the child index set in the loop below, so the order of
					// children in share_layout decides the target: 0 is QQ, 1 is a WeChat chat, 2
					// is the WeChat timeline, and any other index only closes the popup.
					switch ((Integer) view.getTag()) {
					case 0:
						sharePicQQ(activity);
						break;
					case 1:
						sharePicWechat(activity, true);
						break;
					case 2:
						sharePicWechat(activity, false);
						break;
					}
					popupWindow.dismiss();
				}
			};
			// The layout root must be a ViewGroup whose every child is a ViewGroup with an
			// ImageView first; any other shape throws here and, inside this try, is reported as a
			// failed share.
			ViewGroup bg = (ViewGroup) v;
			for (int i = 0; i < bg.getChildCount(); i++) {
				ViewGroup c = (ViewGroup) bg.getChildAt(i);
				ImageView imageView = (ImageView) c.getChildAt(0);
				imageView.setTag(i);
				imageView.setOnClickListener(listener);
			}
		} catch (Exception ex) {
			((MainActivity) activity).onShareResult(false);
		}
	}

	private void sharePicQQ(Activity activity) {
		Tencent mTencet = ((MainActivity) activity).mTencet;

		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
		// Reads the file picShare wrote; it must have been created before this button is pressed.
		String path = String.format("%s/pic.jpg", activity.getExternalCacheDir());
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
		// No listener is passed, so the QQ result is never seen; success is reported by the
		// delayed task below instead.
		mTencet.shareToQQ(activity, params, null);
		// new Handler() binds to the calling thread's looper, here the UI thread of the click, so
		// onShareResult runs there one second later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((MainActivity) activity).onShareResult(true);
			}
		}, 1000);
	}

	private void sharePicWechat(Activity activity, boolean session) {
		WXImageObject imageObject = new WXImageObject();
		imageObject.setImagePath(String.format("%s/pic.jpg", activity.getExternalCacheDir()));
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true sends to a single chat, false posts to the timeline.
		req.scene = session ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		((MainActivity) activity).mWxApi.sendReq(req);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((MainActivity) activity).onShareResult(true);
			}
		}, 1000);
	}

	@Override
	public void Share(final Activity activity, final String desc, final String stageIdx, final String name) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View v = inflater.inflate(R.layout.share_layout, null);
		final PopupWindow popupWindow = new PopupWindow(v, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Animation animation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(100);
				view.startAnimation(animation);
				// Same index mapping as in picShare; the QQ call passes true as the last argument
				// in every case.
				switch ((Integer) view.getTag()) {
				case 0:
					onShareQQ(activity, desc, stageIdx, name, true);
					break;
				case 1:
					onShareWechat(activity, desc, stageIdx, name, true);
					break;
				case 2:
					onShareWechat(activity, desc, stageIdx, name, false);
					break;
				}
				popupWindow.dismiss();
			}
		};
		ViewGroup bg = (ViewGroup) v;
		for (int i = 0; i < bg.getChildCount(); i++) {
			ViewGroup c = (ViewGroup) bg.getChildAt(i);
			ImageView imageView = (ImageView) c.getChildAt(0);
			imageView.setTag(i);
			imageView.setOnClickListener(listener);
		}
	}

	public static void onShareQQ(final Activity activity, String desc, String stageName, String name, boolean sum) {
		Tencent mTencet = ((MainActivity) activity).mTencet;
		// The link is built from the stage value and the literal channel "vivo", so each stage
		// gets its own target page.
		String url = GameActivity.getShareUrl(stageName, "vivo");
		Bundle params = new Bundle();
		// The default type shares a link card made of title, summary, target page and thumbnail.
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, name);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
		// The thumbnail is a fixed remote image, the same for every stage.
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, "http://games1.studio.example/avgq/6811856_s100.png");
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, activity.getString(R.string.app_name));
		mTencet.shareToQQ(activity, params, null);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((MainActivity) activity).onShareResult(true);
			}
		}, 1000);
	}

	public static void onShareWechat(final Activity activity, String desc, String stageName, String name, boolean session) {
		String url = GameActivity.getShareUrl(stageName, "vivo");
		// The WeChat message is a web page card whose title and description come from the name and
		// desc arguments; no thumbnail is set.
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = name;
		msg.description = desc;

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = session ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		((MainActivity) activity).mWxApi.sendReq(req);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((MainActivity) activity).onShareResult(true);
			}
		}, 1000);
	}

}
