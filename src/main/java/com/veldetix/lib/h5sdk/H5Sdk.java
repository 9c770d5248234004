/*
 * Keeps the game's files in a folder under the app's cache directory, filled from HTTP downloads
 * and from zip archives, with paths given relative to that folder. shared() hands out one lazily
 * made instance, and init() has to run before the other calls because it sets the folder that
 * every path is resolved against. cacheResource reports back through ICacheResult on OkHttp's
 * callback threads, not on the UI thread.
 */
package com.veldetix.lib.h5sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The game's local cache: a folder that mirrors the game server's tree, filled by downloads and
 * by the resource zip.
 */
public class H5Sdk {
    /**
     * Receives the relative path that was asked for; a cacheResource call ends in one of these two
     * methods.
     */
    public interface ICacheResult {
        void OnFaild(String filePath);

        void OnSuceess(String filePath);
    }

    private static H5Sdk sInstance;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null until init runs; every relative path, whether downloaded or unzipped, is resolved
     * against it.
     */
    private String cachePath;

    public static synchronized H5Sdk shared() {
        if (sInstance == null) sInstance = new H5Sdk();
        return sInstance;
    }

    public void init(Context context) {
        cachePath = new File(context.getCacheDir(), "h5cache").getPath();
    }

    public String getCachePath() {
        return cachePath;
    }

    /** Downloads url to path (relative to the cache path); a failure leaves no file behind. */
    public void cacheResource(String url, final String path, final ICacheResult result) {
        // enqueue runs the request on OkHttp's dispatcher threads, so both callbacks below run off
        // the UI thread.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("H5Sdk", "cache " + path + " failed: " + e);
                result.OnFaild(path);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File target = new File(cachePath, path);
                // The body goes to a sibling ".part" file and is renamed only once it has fully
                // arrived, so a path like js/main.js never holds a half download; a dropped
                // connection leaves main.js.part, which the catch then deletes.
                File part = new File(target.getPath() + ".part");
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    target.getParentFile().mkdirs();
                    save(r.body().byteStream(), part);
                    if (!part.renameTo(target)) throw new IOException("cannot write " + target);
                } catch (IOException e) {
                    part.delete();
                    // A non-2xx status is turned into an IOException above, so it takes the same
                    // log-and-OnFaild path as a network error.
                    onFailure(call, e);
                    return;
                }
                result.OnSuceess(path);
            }
        });
    }

    /** Adds the zip's files to the cache under their paths in the zip. */
    public void addCacheZip(String zipPath) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            // save is handed the zip stream itself: read returns -1 at the end of the current
            // entry, so each call copies one entry and leaves the stream open for the next.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                File file = new File(cachePath, entry.getName());
                file.getParentFile().mkdirs();
                save(zip, file);
            }
        } catch (IOException e) {
            // A failing entry stops the extraction, files already written stay in the cache, and
            // the caller is not told: the failure is only logged.
            Log.e("H5Sdk", "addCacheZip " + zipPath + " failed", e);
        }
    }

    private static void save(InputStream in, File file) throws IOException {
        // Copies in 8 KB chunks and closes only the output; the input stays the caller's to close.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        }
    }
}
