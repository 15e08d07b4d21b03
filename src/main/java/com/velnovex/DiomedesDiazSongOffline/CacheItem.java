package com.velnovex.DiomedesDiazSongOffline;

/**
 * One url tracked by an AudioCacheMap: the name of its file in the cache directory, whether that
 * file is downloaded, its status and a value the app keeps with it.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Shared by every untracked url, so nothing may write to it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new item has no file name, is not downloaded, is READY and has value 0.
     */
    String fileName = "";
    boolean downloaded;
    CacheStatus status = CacheStatus.READY;
    int value;

    /**
     * The one item answered for a url that is not tracked. It is never changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
