/*
 * Failure, progress and success callbacks that downloadResZip reports from OkHttp's background
 * thread.
 */
package com.veldetix.lib;

public interface IDownloadListener {
    void onDownloadFailed();
    void onDownloading(int progress);
    void onDownloadSuccess(String savePath);
}
