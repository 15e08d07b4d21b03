package com.velnovex.DiomedesDiazSongOffline;

import android.app.PendingIntent;

/**
 * What the audio cache offers to the classes bound to it.
 */
public interface AudioCacheApi {

    /**
     * Told of a url's new status. AudioCacheMap calls it only when the status really changes, and
     * only after it has let go of its lock.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    void setItemValue(String url, int value);

    void setItemValue(String url, int value, CacheItem.CacheStatus status);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemFlag(String url, boolean success);

    boolean download(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean deleteCached(String url);

    CacheItem getCacheItem(String url);

    String cacheDirectory();

    boolean isTracked(String url);

    boolean isCached(String url);

    String getCachePath(String url);

    String getCacheFileName(String url);
}
