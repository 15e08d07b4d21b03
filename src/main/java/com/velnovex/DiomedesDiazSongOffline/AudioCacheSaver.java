package com.velnovex.DiomedesDiazSongOffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's files dir. It is
 * started with startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.example.DiomedesDiazSongOffline.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file, on the audio cache's channel.
     */
    static Notification savingNotification(Context context)
    {
        // The channel id is "audio_cache". AudioCacheUpdater shows this notification too, under
        // its own id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        // Called first, because a service started with startForegroundService must call
        // startForeground soon after it starts, or the system stops the app.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when no map is registered under the name or when the write throws.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                // writeTo holds the map's lock, so changes to the map wait until the file is
                // written.
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The notification is removed only after the result is broadcast.
        stopForeground(true);
    }
}
