package com.taldelor.api;

/**
 * Progress of a resource download, chunk by chunk, then its end code (0 on success).
 */
public interface TaldelorProgressListener {
    void onProgressUpdate(String appKey, String username, String type, String key, long total, long current,
            byte[] data, int offset, int length);

    void onDownloadRes(String appKey, String username, String type, String key, int code);
}
