package com.velnovex.DiomedesDiazSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the audio cache map saved in FILENAME and registers it under that name. Its broadcasts
 * carry FILENAME and MERGE_AND_DELETE as it was given them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.DiomedesDiazSongOffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.DiomedesDiazSongOffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The name is resolved in the app's files dir, the same place AudioCacheSaver writes to.
        File file = getFileStreamPath(filename);
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            // This map has no delete callback. If the file holds more entries than
            // defaultCacheSize, the eldest are dropped while it is read, and their downloaded
            // files are deleted without notice.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                cache.readFrom(file);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Passed on unchanged, and false when absent. This service neither merges nor deletes.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
