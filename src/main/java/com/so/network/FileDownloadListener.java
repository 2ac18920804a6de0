package com.so.network;

/**
 * 下载文件的回调接口
 *
 * 一般通过 {@link SOHttp#downloadFile(Context, String, String, String, FileDownloadListener)} 使用
 */
public interface FileDownloadListener {

    /**
     * These callbacks run on the download worker thread, not the main thread.
     */
    void onDownloadDone(String filePath);
    /**
     * Both sizes are in bytes. totalSize is the response Content-Length and is always above 0 when
     * this is called.
     */
    void onProgress(int currentSize, int totalSize);
    void onError(String err);

}
