/*
 * Checks a remote version manifest and brings three parts of the game cache up to date: an
 * optional resource zip, the engine script, and the code files together with a role animation
 * index. checkGame fetches the manifest with OkHttp and compares each version with the one stored
 * in the "setting" preferences. It then starts only the downloads that are needed. Each part sets
 * its static ready flag on GameActivity and calls checkReady when it finishes or is skipped, while
 * checkGameFail sets the flags of failed parts and shows a toast. A stored version is written only
 * after its part succeeds. The zip download and the code download share one ProgressDialog and its
 * Handler. init must set the activity before checkGame runs, since checkGame uses it without a
 * null check.
 */
package com.veldetix.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.veldetix.game.avg.R;
import com.veldetix.lib.h5sdk.H5Sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameUpdate{
    //單例
    private static GameUpdate gInstance = null;

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static GameUpdate getInstance(){
        if(gInstance == null) gInstance = new GameUpdate();
        return gInstance;
    }

    //当前activit
    GameActivity activity;
    /**
     * Name of the preferences file that holds gmx.version, gmc.version and zip.version.
     */
    private static String SETTING = "setting";
    /**
     * The dialog and the handler are created together on the UI thread, and both are set back to
     * null when a what=0 message dismisses the dialog; while the handler is null, progress and
     * dismiss messages are simply not sent.
     */
    private ProgressDialog progressDialog;
    private android.os.Handler handler;

    /**
     * Created on first use in checkGame; downloadResZip uses it without creating it, so checkGame
     * must have run first.
     */
    OkHttpClient client;

    private GameUpdate(){}

    /**
     * Returns this, so the calls can be chained as getInstance().init(a).checkGame().
     */
    public GameUpdate init(GameActivity activity){
        this.activity = activity;
        return this;
    }


    /**
     * Runs on the UI thread because it shows a toast and calls checkReady. A true argument sets
     * the matching flag to true, and a false one leaves that flag as it was, so an earlier success
     * is never cleared; for example, (msg, false, true, false) changes only gamecode.
     */
    private void checkGameFail(final String msg, final boolean errGmx, final boolean errCode, final boolean errZip){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showToastTips(msg);
                GameActivity.newgmx = errGmx?true:GameActivity.newgmx;
                GameActivity.gamecode = errCode?true:GameActivity.gamecode;
                GameActivity.appzip = errZip?true:GameActivity.appzip;
                GameUpdate.getInstance().activity.checkReady();
            }
        });
    }

    //更新游戏
    public void checkGame(){
        if(client == null)
            client = new OkHttpClient();


        // A stored engine version with no engine file in the cache means the cache was wiped.
        // Removing both gmx.version and gmc.version makes the comparisons below read the default
        // 0, so the engine and the code download again whenever the server reports a nonzero
        // version.
        if(activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE)
                .getInt("gmx.version", 0) != 0 && !(new File(String.format("%s/xiaoyifei_game/newgmx.min.js", H5Sdk.shared().getCachePath())).exists())){
            activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE).edit().remove("gmx.version")
                    .remove("gmc.version").apply();
            activity.showToastTips("游戏资源被清理，重新更新中...");
        }


        final String gameUrl = getMetaData(R.string.game_url);
        final String gameName = getMetaData(R.string.game_name);
        // The millisecond timestamp query makes each request URL distinct, so no HTTP cache can
        // return an older manifest.
        Request request = new Request.Builder().url(String.format("%s/%s/gameVersion.js?%d", gameUrl, gameName, new Date().getTime())).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure marks all three parts as settled so that checkReady can go on.
                checkGameFail("检测游戏更新失败!", true, true, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject data = null;
                try {
                    // The manifest must hold the integers newgmx and gamecode and the double zip.
                    // It also needs a files array when the code version changes; any missing key
                    // throws JSONException and is handled at the catch below.
                    data = new JSONObject(response.body().string());
                    Log.i("GameUpdate", "Version:"+data);
                    GameActivity.gameVersion = data;
                    final int gmx = data.getInt("newgmx");
                    final int gmc = data.getInt("gamecode");
                    final double zip = data.getDouble("zip");


                    final String gameUrl = getMetaData(R.string.game_url);
                    // The zip is fetched only when the activity wants one and the server version
                    // differs from the stored float, which defaults to 1.0f. A server zip of 1.0
                    // with nothing stored therefore downloads nothing. Both sides are compared as
                    // float because preferences keep the value as a float.
                    if(activity.isAppzip() && (float)zip != activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE)
                            .getFloat("zip.version", 1.0f)){
                        // A zip value of 1.2 gives ".../appzip/res.1.2.zip"; the file is saved as
                        // res.zip in the app's cache directory.
                        downloadResZip(String.format("%s/%s/appzip/res.%s.zip", gameUrl, gameName, String.valueOf(zip)), activity.getCacheDir().getPath(), new IDownloadListener() {
                            @Override
                            public void onDownloadFailed() {
                                Log.i("TAG", "onDownloadFailed");
                                // what=0 dismisses the dialog before the failure toast.
                                if(handler != null)handler.obtainMessage(0).sendToTarget();
                                checkGameFail("下载资源包异常！!", false, false, true);
                            }

                            @Override
                            public void onDownloading(int progress) {
                                // Sends percentages 0 to 100 as what=1, matching the dialog max of
                                // 100 set in downloadResZip.
                                if(handler != null)handler.obtainMessage(1, progress).sendToTarget();
                            }

                            @Override
                            public void onDownloadSuccess(String savePath) {
                                Log.i("TAG", "onDownloadSuccess:");
                                if(handler != null)handler.obtainMessage(0).sendToTarget();
                                // The version is stored only after the file is complete, so an
                                // interrupted download is tried again on the next check.
                                activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE).edit().putFloat("zip.version", (float)zip).apply();
                                H5Sdk.shared().addCacheZip(savePath);
                                GameActivity.appzip = true;
                                GameUpdate.getInstance().activity.checkReady();
                            }
                        });
                    }else{
                        // No zip is needed, so the zip part counts as ready straight away.
                        GameActivity.appzip = true;
                        GameUpdate.getInstance().activity.checkReady();
                    }

                    //去找找新的文件
                    if(gmx != activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE)
                            .getInt("gmx.version", 0)){

                        Log.d("GameUpdate", "caching:newgmx");
                        H5Sdk.shared().cacheResource(
                                String.format("%s/%s/newgmx.min.js?v=%d", gameUrl,
                                        gameName, (new Date()).getTime())
                                ,
                                "xiaoyifei_game/newgmx.min.js",
                                new H5Sdk.ICacheResult() {
                                    @Override
                                    public void OnFaild(String filePath) {
                                        Log.i("GameUpdate", "cache:newgmx:failed");
                                        checkGameFail("更新引擎出现异常!", true, false, false);
                                    }

                                    @Override
                                    public void OnSuceess(String filePath) {
                                        Log.d("GameUpdate", "cache:newgmx:success");
                                        activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE).edit().putInt("gmx.version", gmx).apply();
                                        GameActivity.newgmx = true;
                                        GameUpdate.getInstance().activity.checkReady();
                                    }
                                });
                    }else{
                        // No checkReady call here; the code branch below calls it, and at that
                        // point it sees this flag.
                        GameActivity.newgmx = true;
                    }

                    if(gmc != activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE)
                            .getInt("gmc.version", 0)){
                        // Relative paths of the code files, each saved under xiaoyifei_game in the
                        // cache.
                        final JSONArray files =  data.getJSONArray("files");

                        // One callback is shared by every code file and by roleInfo.js, and num
                        // counts their successes. With 3 files, completion comes at num == 4. Each
                        // progress message carries num before it is incremented. After any
                        // failure, num can no longer reach the total, so gamecode is left to
                        // checkGameFail.
                        H5Sdk.ICacheResult iCacheResult = new H5Sdk.ICacheResult() {
                            int num = 0;
                            @Override
                            public void OnFaild(String filePath) {
                                if(handler != null)handler.obtainMessage(0).sendToTarget();
                                Log.i("GameUpdate", "cache:"+filePath+":Faild");
                                checkGameFail("更新代码出现异常!", false, true, false);
                            }

                            @Override
                            public void OnSuceess(String filePath) {
                                Log.d("GameUpdate", "cache:"+filePath+":Suceess,loaded:"+(num+1));
                                if(handler != null)handler.obtainMessage(1, num).sendToTarget();
                                num ++;
                                if(num == files.length()+1){
                                    Log.d("GameUpdate", "cache:gamecode:Suceess,loaded:"+num);
                                    if(handler != null)handler.obtainMessage(0).sendToTarget();
                                    activity.getSharedPreferences(GameUpdate.SETTING, Context.MODE_PRIVATE).edit().putInt("gmc.version", gmc).apply();
                                    GameActivity.gamecode = true;
                                    GameUpdate.getInstance().activity.checkReady();
                                }
                            }
                        };

                        //初始化弹框
                        if(progressDialog == null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog = new ProgressDialog(activity);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setMessage("下载游戏资源:");
                                    progressDialog.setCancelable(false);
                                    // files plus one, for the role animation index downloaded
                                    // after the loop.
                                    progressDialog.setMax(files.length() + 1);
                                    handler = new android.os.Handler() {
                                        @Override
                                        public void handleMessage(android.os.Message msg) {
                                            if (progressDialog == null) return; // a message left after the dialog closed
                                            // what=0 clears both fields so the next download
                                            // builds a fresh dialog. what=1 sets the progress and
                                            // shows the dialog on the first update.
                                            switch (msg.what) {
                                                case 0:
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                    handler = null;
                                                    break;
                                                case 1:
                                                    progressDialog.setProgress((int) msg.obj);
                                                    if (!progressDialog.isShowing()) {
                                                        progressDialog.show();
                                                    }
                                                    break;
                                            }
                                        }
                                    };
                                }
                            });

                        // Starts every code file download without waiting for the others;
                        // roleInfo.js is queued last with the same callback.
                        for(int i = 0; i < files.length(); i++){
                            String file = files.getString(i);
                            // An entry that resolves outside the game folder, such as "../x.js",
                            // is reported as failed and never downloaded.
                            if(!isInsideDir(String.format("%s/xiaoyifei_game", H5Sdk.shared().getCachePath()), file)){
                                iCacheResult.OnFaild(file);
                                continue;
                            }
                            Log.d("GameUpdate", "caching:"+file);

                            H5Sdk.shared().cacheResource(
                                    String.format("%s/%s/%s?%s", gameUrl,
                                            gameName, file, (new Date()).getTime())
                                    ,
                                    String.format("xiaoyifei_game/%s", file),
                                    iCacheResult);
                        }
                        //开始动画下载
                        H5Sdk.shared().cacheResource(
                                String.format("%s/veldetix/xyf_roleanim/packed/roleInfo.js?v=%s",
                                        gameUrl, (new Date()).getTime())
                                ,
                                "veldetix/xyf_roleanim/packed/roleInfo.js",
                                iCacheResult);

                    }else{
                        // The code is already current, so only the flag and the readiness check
                        // are needed.
                        GameActivity.gamecode = true;
                        GameUpdate.getInstance().activity.checkReady();
                    }
                } catch (JSONException e) {
                    // A bad manifest marks the engine and the code but leaves the zip flag as it
                    // was.
                    checkGameFail("检测游戏更新失败!", true, true, false);
                }
            }
        });
    }



    /**
     * Streams the response body to savePath/res.zip and reports a percentage after each 2048-byte
     * chunk. listener must be non-null, because onResponse calls it without a check. The dialog
     * max of 100 matches those percentages.
     */
    public void downloadResZip(String url, String savePath, final IDownloadListener listener){

        //初始化弹框
        if(progressDialog == null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage("下载游戏资源:");
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(100);
                    handler = new android.os.Handler() {
                        @Override
                        public void handleMessage(android.os.Message msg) {
                            if (progressDialog == null) return; // a message left after the dialog closed
                            switch (msg.what) {
                                case 0:
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    handler = null;
                                    break;
                                case 1:
                                    progressDialog.setProgress((int) msg.obj);
                                    if (!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    break;
                            }
                        }
                    };
                }
            });


        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(listener != null){
                    listener.onDownloadFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // Turning a non-2xx status into an exception sends it to the same failure path
                    // as read errors.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    is = response.body().byteStream();
                    final long total = response.body().contentLength();
                    // The fixed name means each download overwrites the previous res.zip.
                    File file = new File(savePath, "res.zip");
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // With total 4096, the first 2048-byte chunk gives 2048 / 4096 × 100 = 50.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file.getPath());
                } catch (Exception e) {
                    // 下载失败
                    listener.onDownloadFailed();
                } finally {
                    // Close errors are ignored; the listener has already been told the outcome.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });

    }

    /**
     * Returns the text after the last slash: ".../res.1.2.zip" gives "res.1.2.zip", and a string
     * with no slash is returned whole because lastIndexOf gives -1.
     */
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * keeps a sibling such as "xiaoyifei_game2" from matching, and the base folder itself does not
     * count as inside. An IOException counts as outside.
     */
    private boolean isInsideDir(String base, String relative) {
        try {
            File dir = new File(base).getCanonicalFile();
            File target = new File(dir, relative).getCanonicalFile();
            return target.getPath().startsWith(dir.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an empty string when no activity is set, which would produce malformed URLs.
     */
    public String getMetaData(int resid){
        if(activity != null)
            return activity.getResources().getString(resid);
        return "";
    }

}
