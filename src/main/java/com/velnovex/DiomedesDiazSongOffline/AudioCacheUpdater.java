package com.velnovex.DiomedesDiazSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: KEY is marked
 * downloaded to the file of PATH in the map of AUDIO_CACHE_FILENAME, and that file is written. It
 * is started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.example.DiomedesDiazSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.example.DiomedesDiazSongOffline.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // Uses its own notification id, so it does not replace the saver's notification while both
        // run.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so holders of that map see the change.
            // Otherwise the file is read into a fresh map.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file starts an empty map, and writeTo then creates the file.
                if (file.isFile()) {
                    cache.readFrom(file);
                }
            }
            // Only the last path segment is kept, because pathOf joins the name to the cache
            // directory.
            cache.setFileName(key, new File(path).getName());
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the starting extras go back out, so receivers can match the result to the request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
