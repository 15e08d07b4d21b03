/*
 * Keeps an in-memory AudioCacheMap of URL-keyed audio entries for one named cache file. It starts
 * helper services to download, save and load entries, and turns their local broadcasts back into
 * entry status changes and app-facing broadcasts. onCreate registers four receivers and onDestroy
 * unregisters them and flushes; in between, callers use the AudioCacheApi methods or start intents
 * handled by onStartCommand. startDownload enters the foreground, counts the request in
 * activeDownloads and records the URL in pendingUrls; the receivers' end-of-download handlers undo
 * both, and at zero they flush unsaved changes and leave the foreground. saverFileName and
 * loaderFileName each hold the one save or load in progress, and the static cacheRegistry shares
 * maps by file name.
 */
package com.velnovex.DiomedesDiazSongOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by forwarding to the current map in cache, answering with false, an
 * empty string or an empty item whenever that map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates.
     */
    private static final int DEFAULT_MAX_CACHE_SIZE = 1024;

    /**
     * Package-visible static accessor for that same 1024.
     */
    static int defaultCacheSize()
    {
        return DEFAULT_MAX_CACHE_SIZE;
    }

    /**
     * Result listener for AudioCacheSaver; kept in a field so onDestroy can unregister it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in progress, or "" when none. startSaver refuses a
     * second save of the same name, and the saver receiver acts only on broadcasts whose FILENAME
     * matches it.
     */
    private String saverFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in progress, or "". loadCache skips a load for this
     * name, and cancel and error results count only when they match it.
     */
    private String loaderFileName;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of showForeground calls not yet balanced by an end-of-download event. For example,
     * two started downloads give 2, the first DOWNLOADED brings it to 1 and the service stays in
     * the foreground, and the second brings it to 0, which flushes and stops the foreground.
     */
    private int activeDownloads;
    /**
     * URLs whose download has been started and has not ended. Every removal site sets it back to
     * null once it is empty, which is why isPending checks for null.
     */
    private Set<String> pendingUrls;

    /**
     * Receives results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Created lazily by notificationBuilder() and reused, so the progress updates and the
     * foreground notification are built from the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate; every broadcast this class sends goes through it, so only receivers in the
     * same process see them.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Optional outside listener; internalListener forwards each status change to it when it is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Name of the cache file the map in cache belongs to, "" until switchCache sets it. Downloads
     * are tagged with it, and loader and downloader results are matched against it.
     */
    String currentFileName = "";

    /**
     * Name of a load waiting for a save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that load.
     */
    private String pendingLoadName = "";
    /**
     * Milliseconds of the last status change, load or merge. Only the assignments in
     * internalListener and in the loader receiver set it, so only those events make flushCache
     * start a save.
     */
    private long lastChangeTime;
    /**
     * Milliseconds at which the last SAVED result arrived. With lastChangeTime at 1000 and this at
     * 900 a flush saves; once a save reports at 1200 it does not.
     */
    private long lastSaveTime;

    /**
     * Handed to every map the service creates or adopts. It turns the map's own file deletions
     * into a DELETED broadcast, or into an ERROR broadcast carrying the unable_to_delete_file
     * message with the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public final void onDelete(String url, String path, boolean result)
        {
            if (result)
                notifyDeleted(url, path);
            else
                notifyErrorMessage(url,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed; onCreate replaces it only if it is null or the
     * shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE,
            deleteCallback);

    /**
     * Installed on the map in use. Each status change stamps lastChangeTime, so the next flush
     * saves, and then broadcasts STATUS_CHANGE carrying the URL and the status.
     */
    private AudioCacheApi.StatusListener internalListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.DiomedesDiazSongOffline.extra.STATUS",
                status.name());
            intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILE", url);
            localBroadcast.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered below and before anything broadcasts.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);

        // From API 26 on, notifications must name a channel, so the "audio_cache" channel used by
        // notificationBuilder() is created here. It is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // replace a missing or shared empty map with a fresh one
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE,
                deleteCallback);
        }
        // The listener is wired even when the map was kept, so status changes on that map stamp
        // lastChangeTime and broadcast.
        cache.statusListener = internalListener;

        IntentFilter filter;

        // Each receiver is registered only while its field is null; onDestroy nulls each field
        // after unregistering it, so the two methods stay paired.
        if (downloaderReceiver == null) {
            filter = new IntentFilter(
                    "com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(
                downloaderReceiver,
                filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter(
                    "com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(
                saverReceiver,
                filter);
            // Starts with no save counted as in progress, so the first startSaver call is not
            // refused.
            saverFileName = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter(
                    "com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(
                loaderReceiver,
                filter);
            // Starts with no load counted as in progress, so the first loadCache call is not
            // refused.
            loaderFileName = "";
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter(
                    "com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(
                updaterReceiver,
                filter);
        }
    }

    /**
     * Handles results from AudioCacheSaver, and only for the file named in saverFileName. All
     * three outcomes clear saverFileName so the same file can be saved again, and all three start
     * a waiting pendingLoadName. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR
     * changedSinceSave stays true and the next flush retries the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    // Recording when the save finished is what makes changedSinceSave false until
                    // the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent reply = new Intent();
                    reply.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.example.DiomedesDiazSongOffline.extra.FILENAME",
                        filename);
                    localBroadcast.sendBroadcast(reply);
                    // Cleared before the waiting load starts, so a save requested during that load
                    // is not refused as a duplicate.
                    saverFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    notifyCancelled(filename);
                    saverFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    notifyError();
                    saverFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra marks a load whose file is
     * to be folded into the current cache and removed. Otherwise a result counts only for
     * currentFileName, or, for cancel and error, for loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra(
                            "com.example.DiomedesDiazSongOffline.extra.MERGE_AND_DELETE", false)) {
                        // mergeAndDelete returns false when the registry holds no map for that
                        // file, and in that case no LOADED broadcast is sent.
                        boolean merged = mergeAndDelete(filename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                        return;
                    }

                    // A load result for a file other than currentFileName is dropped and does not
                    // replace the map in use, but it still ends that load, so it can be started again.
                    if (filename.equals(currentFileName)) {
                        // With filename equal to currentFileName, switchCache adopts the map
                        // registered for it and merges the map in use into it. If none is
                        // registered, it makes an empty one and calls loadCache, which is skipped
                        // while loaderFileName still names this file. That is why loaderFileName
                        // is cleared only afterwards.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loaderFileName = "";
                    } else if (filename.equals(loaderFileName)) {
                        loaderFileName = "";
                    }
                }
                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");

                if (filename != null && filename.equals(loaderFileName)) {
                    notifyCancelled(filename);
                    loaderFileName = "";
                }

                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");

                // A missing file in a merge request is only recorded as not found in preferences;
                // no error is broadcast and loaderFileName is left alone.
                if (intent.getBooleanExtra(
                        "com.example.DiomedesDiazSongOffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this,
                            filename);
                    return;
                }

                if (filename != null && filename.equals(loaderFileName)) {
                    notifyError();
                    loaderFileName = "";
                }

                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FILENAME");
                // A failed merge load is dropped silently.
                if (intent.getBooleanExtra(
                        "com.example.DiomedesDiazSongOffline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loaderFileName)) {
                    notifyError();
                    loaderFileName = "";
                }

                return;
            }
        }
    }

    /**
     * Handles FileDownloader events. An event applies when its download was tagged with the
     * current cache file or when the current map tracks its URL. Finishing events release one
     * count of activeDownloads only for the current file or for a URL still in pendingUrls.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(
                    "com.example.DiomedesDiazSongOffline.extra.AUDIO_CACHE_FILENAME");
            // The tag was taken from currentFileName when startDownload ran. If the cache has
            // since switched from "a" to "b", an event tagged "a" gives false here, and it then
            // touches the map only if "b" tracks the URL.
            boolean isCurrentFile =
                    audioCacheFileName != null &&
                    audioCacheFileName.equals(currentFileName);

            if ("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cache.isTracked(url))) {
                    String path = intent.getStringExtra(
                            "com.example.DiomedesDiazSongOffline.extra.TO_PATH");
                    cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URL to pendingUrls but leaves activeDownloads alone, since only
                    // showForeground counts. The set ignores a URL that startDownload already
                    // added.
                    addPendingUrl(url);
                    Intent reply = new Intent();
                    reply.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.DOWNLOADING");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI",
                        url);
                    reply.putExtra("com.example.DiomedesDiazSongOffline.extra.TO_PATH",
                        path);
                    localBroadcast.sendBroadcast(reply);
                }
            } else if ("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    boolean changed = isCurrentFile || cache.isTracked(url);
                    if (changed) {
                        String path = intent.getStringExtra(
                                "com.example.DiomedesDiazSongOffline.extra.TO_PATH");
                        // The flag is set before the status changes, so listeners reacting to
                        // DOWNLOADED already see the entry marked as present.
                        cache.setItemFlag(url, true);
                        cache.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // A cancelled PendingIntent is ignored so that the rest of the completion
                        // handling still runs.
                        if (intent.getBooleanExtra(
                                "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY", false)) {
                            PendingIntent pintent = intent.getParcelableExtra(
                                    "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URL leaves pendingUrls, because isPending would
                        // return false after the removal below.
                        boolean releaseDownload = isCurrentFile || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        notifyDownloaded(url, path);
                        if (releaseDownload) {
                            activeDownloads--;
                            // Comparing with <= 0 and resetting to 0 keeps the count at zero even
                            // if end events outnumber starts.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saves the map if anything changed since the last save, then
                                // drops the foreground notification now that no download counts.
                                flushCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrentFile) {
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
                            String path = intent.getStringExtra(
                                    "com.example.DiomedesDiazSongOffline.extra.TO_PATH");
                            if (path != null && !path.isEmpty()) {
                                Intent i = new Intent(
                                        "com.example.DiomedesDiazSongOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        AudioCacheService.this.
                                            getApplicationContext(),
                                        AudioCacheUpdater.class);
                                i.putExtras(intent.getExtras());
                                i.putExtra(
                                    "com.example.DiomedesDiazSongOffline.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFileName);
                                i.putExtra(
                                    "com.example.DiomedesDiazSongOffline.extra.KEY", url);
                                i.putExtra(
                                    "com.example.DiomedesDiazSongOffline.extra.PATH", path);
                                ContextCompat.
                                    startForegroundService(
                                        AudioCacheService.this, i);
                            }
                        }
                    }
                }
            } else if ("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cache.isTracked(url))) {
                    long progress = intent.getLongExtra(
                            "com.example.DiomedesDiazSongOffline.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra(
                            "com.example.DiomedesDiazSongOffline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra(
                            "com.example.DiomedesDiazSongOffline.extra.TO_PATH");
                    // Takes the text after the last '/', or after the last '\\' if there is no
                    // '/'. For example, "/data/a/song.mp3" gives "song.mp3", "C:\\a\\b.mp3" gives
                    // "b.mp3", and "song.mp3" stays whole.
                    String name = "";
                    if (path != null) {
                        char sep = '/';
                        int index = path.lastIndexOf(sep);
                        if (index < 0) {
                            sep = '\\';
                            index = path.lastIndexOf(sep);
                        }
                        name = (index >= 0) ?
                                (path.substring(index + 1)) : (path);
                    }
                    // Uses the same builder and notification id as showForeground, so each update
                    // replaces the foreground notification in place. TOTAL_BYTES and
                    // PROGRESS_BYTES default to 0 when absent.
                    Notification notification = notificationBuilder().
                            setContentText(name).
                            setProgress((int)max, (int)progress, false).build();
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
            } else if ("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cache.isTracked(url))) {
                    // Only the status changes here; unlike DOWNLOADED, the flag and the app-facing
                    // broadcasts are left alone.
                    cache.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (isCurrentFile || cache.isTracked(url))) {
                    cache.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra(
                            "com.example.DiomedesDiazSongOffline.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the URL; otherwise the generic ERROR
                    // broadcast goes out with an empty FILE.
                    if (error != null && error.length() > 0) {
                        notifyErrorMessage(url, error);
                    } else {
                        notifyError();
                    }

                    if (isCurrentFile || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which are keyed by URL in KEY. A result releases one
     * count of activeDownloads only when that URL is still in pendingUrls. SAVED broadcasts
     * DOWNLOADED in both cases, and CANCELLED and ERROR broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.example.DiomedesDiazSongOffline.extra.PATH");
                    // Same autoplay handling as in the downloader's DOWNLOADED branch; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra(
                            "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = intent.getParcelableExtra(
                                "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            } else if ("com.example.DiomedesDiazSongOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static map from cache file name to its map, shared by every instance of this service in the
     * process. registerCache creates it lazily, so it is null until the first registration and
     * every reader checks for that.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    // merges a loaded cache file into the current cache, then deletes that file
    private boolean mergeAndDelete(String audioCacheFileName)
    {
        // Refuses an empty name and the current file's own name, since merging the current map
        // into itself and deleting its file would lose it.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
            !audioCacheFileName.equals(currentFileName)) {
            AudioCacheMap dstCache = findCache(audioCacheFileName);
            if (dstCache != null) {
                dstCache.deleteCallback = deleteCallback;
                dstCache.statusListener = internalListener;
                if (dstCache != cache && cache != null) {
                    // The entries of the map in use are merged into the loaded map, which then
                    // becomes the map in use. For example, with current "main" and loaded "old",
                    // the map loaded for "old" takes in main's entries and is registered under
                    // "main", while "old" is deleted, marked not found and dropped from the
                    // registry.
                    dstCache.merge(cache);
                }
                cache = dstCache;
                registerCache(currentFileName, cache);

                File file = getFileStreamPath(audioCacheFileName);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs in the background and its result is ignored; the file is
                    // marked not found below either way.
                    new FileDeleteTask(
                            new FileDeleteTask.ResultCallback() {
                                @Override
                                public final void onResult(boolean result)
                                {
                                }
                            }
                        ).execute(path);
                }

                AudioCacheService.markNotFound(AudioCacheService.this,
                        audioCacheFileName);

                if (cacheRegistry != null) {
                    cacheRegistry.remove(audioCacheFileName);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no late broadcast reaches the map while it is being
        // detached.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The flush has to come before cache is nulled, because startSaver skips a null map.
        flushCache();

        if (cache != null) {
            // The map may still be held in cacheRegistry, so it is unhooked from this service's
            // listener and callback.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.START")) {
        } else if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFileName = intent.getStringExtra(
                    "com.example.DiomedesDiazSongOffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If both are empty,
            // startSaver receives "" and does nothing.
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                audioCacheFileName = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
            // last completed save.
            if (intent.getBooleanExtra(
                    "com.example.DiomedesDiazSongOffline.extra.ONLY_IF_CHANGED", false) &&
                    !changedSinceSave()) {
                return START_NOT_STICKY;
            }

            saveCache(audioCacheFileName);
        } else if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName = intent.getStringExtra(
                    "com.example.DiomedesDiazSongOffline.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                audioCacheFileName = currentFileName;
            }
            // With no usable name, loadCache receives null or "" and does nothing.
            loadCache(audioCacheFileName);
        } else if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be absent; startDownload then passes nothing on to the
            // downloader.
            startDownload(
                    intent.getStringExtra(
                        "com.example.DiomedesDiazSongOffline.extra.FROM_URI"),
                    intent.getBooleanExtra(
                        "com.example.DiomedesDiazSongOffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra(
                        "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                        "com.example.DiomedesDiazSongOffline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.DiomedesDiazSongOffline.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * An empty or null key is ignored; a null map removes the key. For example,
     * registerCache("main", m) maps "main" to m, and registerCache("main", null) removes it.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(key, cache);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the key in the private "AudioCacheService" preferences.
     * apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves under currentFileName only when a change came after the last completed save;
     * startSaver further skips an empty name or a save already running for that name.
     */
    private void flushCache()
    {
        if (changedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * If the registry has no map for the name, an empty map is created, registered and filled by a
     * background load, and mergeExisting has no effect. Otherwise the registered map is adopted
     * and rewired to this service, and the map in use is merged into it if asked. currentFileName
     * is set last, after the load request, and the LOADED result is later matched against it.
     */
    final void switchCache(String audioCacheFileName, boolean mergeExisting)
    {
        AudioCacheMap srcCache = findCache(audioCacheFileName);
        if (srcCache == null) {
            cache = new AudioCacheMap(DEFAULT_MAX_CACHE_SIZE,
                deleteCallback);
            cache.statusListener = internalListener;
            registerCache(audioCacheFileName, cache);
            loadCache(audioCacheFileName);
        } else {
            srcCache.deleteCallback = deleteCallback;
            srcCache.statusListener = internalListener;
            if (mergeExisting && cache != null && srcCache != cache) {
                srcCache.merge(cache);
            }
            cache = srcCache;
        }
        currentFileName = audioCacheFileName;
    }

    /**
     * Returns null for an empty key or before any map has been registered.
     */
    public static AudioCacheMap findCache(String key)
    {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    private NotificationCompat.Builder notificationBuilder()
    {
        // Built once with the "audio_cache" channel created in onCreate; ongoing and alerting
        // once, so repeated progress updates neither sound nor can be swiped away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");
            notificationBuilder
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean changedSinceSave()
    {
        // Strictly greater, so a change stamped in the same millisecond as the save counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves without looking at the change times; startSaver's guards still apply.
     */
    final void saveCache(String audioCacheFileName)
    {
        startSaver(audioCacheFileName, cache);
    }

    /**
     * A set, so a URL added by both startDownload and the DOWNLOADING broadcast is held once.
     */
    private void addPendingUrl(String url)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    @Override
    public final void setItemValue(String url, int value)
    {
        if (cache != null) {
            cache.setItemValue(url, value);
        }
    }

    @Override
    public final void setItemValue(String url, int value, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setItemValue(url, value, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setItemStatus(url, status);
        }
    }

    @Override
    public final boolean download(String url)
    {
        // Never overwrites an existing cached file and never autoplays.
        return startDownload(url, false, false, null);
    }

    @Override
    public final boolean deleteCached(final String url)
    {
        // Needs a map, a non-empty URL and a connection, otherwise false.
        if (cache != null && url != null && url.length() > 0 &&
                ConnectivityChecker.isConnected()) {
            // Returns true for any cached URL, even when its path is empty. In that case nothing
            // is deleted and the entry is left unchanged.
            if (cache.isCached(url)) {
                final String path = cache.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The file is deleted in the background. On success the entry is
                        // unflagged, reset to READY and DELETED is broadcast; on failure ERROR is
                        // broadcast with the path.
                        new FileDeleteTask(
                               new FileDeleteTask.ResultCallback() {
                                    @Override
                                    public final void onResult(boolean result)
                                    {
                                        if (result) {
                                            cache.setItemFlag(url, false);
                                            cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                                            notifyDeleted(url, path);
                                        } else {
                                            notifyErrorMessage(url,
                                                getString(R.string.unable_to_delete_file, path));
                                        }
                                    }

                                }
                            ).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no broadcast
                        // is sent.
                        cache.setItemFlag(url, false);
                        cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url)
    {
        if (cache != null) {
            return cache.getCacheItem(url);
        }
        // With no map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay,
            PendingIntent intent)
    {
        // A URL already downloading returns true without starting a second download or counting
        // another foreground request.
        if (isPending(url)) {
            return true;
        }
        // Only a call that starts the downloader adds one to activeDownloads. Only the
        // end-of-download handlers in the receivers bring the count back down and leave the
        // foreground.
        if (cache != null && url != null && url.length() > 0) {
            // Without overwrite, a cached entry whose file still exists short-circuits: the status
            // becomes READY, ALREADY_IN_CACHE is broadcast and true is returned. A cached entry
            // whose file is missing falls through and downloads again.
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                    notifyAlreadyCached(url, path);
                    return true;
                }
            }
            // Offline, nothing is queued and false is returned, the same as for a null map or an
            // empty URL.
            if (ConnectivityChecker.isConnected()) {
                cache.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // The file name is assigned before getPath is read below, so the path handed to
                // the downloader uses the new name.
                String filename = cache.makeFileName(url);
                cache.setFileName(url, filename);

                Intent intentStart = new Intent(this,
                        FileDownloader.class);
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI",
                        url);
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.TO_PATH",
                        cache.getPath(url));
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.ACCEPT_HEADER",
                        "audio/*");
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.AUTOPLAY",
                        autoplay);
                // The tag lets the downloader receiver tell later whether the cache file has
                // changed since this download started.
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (intent != null) {
                    intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.AUTOPLAY_INTENT",
                            intent);
                }
                intentStart.putExtra("com.example.DiomedesDiazSongOffline.extra.OVERWRITE",
                        overwrite);
                // Lists text/html as an unacceptable content type for the downloader.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intentStart.putStringArrayListExtra(
                        "com.example.DiomedesDiazSongOffline.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                // Counting and entering the foreground happen before the downloader starts, so its
                // first events find activeDownloads already raised.
                showForeground(notificationBuilder().
                        setContentText("").
                        build());
                startService(intentStart);
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String cacheDirectory()
    {
        // With no map the directory is "", so callers must not build paths from it.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final void setItemFlag(String url, boolean success)
    {
        if (cache != null) {
            cache.setItemFlag(url, success);
        }
    }

    @Override
    public final boolean isTracked(String url)
    {
        // Reports false with no map, the same as an untracked URL.
        if (cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url)
    {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    @Override
    public final String getCachePath(String url)
    {
        // With no map the path is "", not null.
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    @Override
    public final String getCacheFileName(String url)
    {
        // With no map the file name is "", not null.
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    final void loadCache(String audioCacheFileName)
    {
        // Refuses an empty name, and a name already being loaded, so repeated requests start only
        // one AudioCacheLoader.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
            !audioCacheFileName.equals(loaderFileName)) {
            Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILENAME",
                        audioCacheFileName);
            // Set before the service starts, so a repeat call for this name is refused while the
            // load runs.
            loaderFileName = audioCacheFileName;
            startService(intent);
            // Starting the load that was waiting for a save satisfies that request.
            if (audioCacheFileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Tells app receivers that the named cache file is now the map in use, or has been merged into
     * it.
     */
    final void notifyLoaded(String audioCacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILENAME",
                audioCacheFileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named file was cancelled.
     */
    final void notifyCancelled(String audioCacheFileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILENAME",
                audioCacheFileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic failure broadcast carrying no message and an empty FILE.
     */
    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as notifyError, plus the message and the URL or path it concerns.
     */
    final void notifyErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    final void notifyDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI", url);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Broadcast for every completed download, whether or not it was counted in activeDownloads.
     */
    final void notifyDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI", url);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * False for a null URL and whenever no download is pending.
     */
    final boolean isPending(String url)
    {
        return pendingUrls != null && url != null &&
                pendingUrls.contains(url);
    }

    /**
     * Answers a download request that was already satisfied by an existing file.
     */
    private void notifyAlreadyCached(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.DiomedesDiazSongOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FROM_URI", url);
        intent.putExtra("com.example.DiomedesDiazSongOffline.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void startSaver(String audioCacheFileName, AudioCacheMap cache)
    {
        // Refuses an empty name, a null map, and a save already running for that name. For
        // example, two flushes during a save of "main" start one saver. Saving a different name
        // replaces saverFileName, so the earlier save's result no longer matches and is ignored.
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                cache != null &&
                !audioCacheFileName.equals(saverFileName)) {
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            // Registering first makes findCache return this map under the file name while the save
            // runs.
            registerCache(audioCacheFileName, cache);
            intent.putExtra("com.example.DiomedesDiazSongOffline.extra.FILENAME",
                    audioCacheFileName);
            saverFileName = audioCacheFileName;
            ContextCompat.startForegroundService(AudioCacheService.this,
                    intent);
        }
    }

    // counts the foreground request; released when a download ends
    private void showForeground(Notification notification)
    {
        ++activeDownloads;
        // Uses the same notification id as the progress updates, so they edit this foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }
}
