/*
 * Tests the audio cache service's binder calls, its SAVE_CACHE, LOAD_CACHE and merge steps run by
 * the saver and loader services, and, on its own, the least-recently-used dropping in
 * AudioCacheMap. ACTION, BROADCAST and EXTRA are prefixes that AudioCacheDownloadTest imports as
 * well. Each test starts and binds the service through AppHost in setUp, then calls the binder or
 * delivers intents. It runs the started services before it reads the broadcasts the host recorded.
 */
package com.velnovex.DiomedesDiazSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Intent actions are this prefix plus a word such as START or SAVE_CACHE; BROADCAST and EXTRA
     * are combined the same way.
     */
    static final String ACTION = "com.example.DiomedesDiazSongOffline.AudioCache.action.";
    static final String BROADCAST = "com.example.DiomedesDiazSongOffline.AudioCache.broadcast.";
    static final String EXTRA = "com.example.DiomedesDiazSongOffline.extra.";
    private static final String SONG = "http://example.com/song.mp3";
    private static final String OTHER_SONG = "http://example.com/other.mp3";

    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(false);
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp()
    {
        // Only these broadcast actions are recorded, so last() gives the latest of them.
        host.receive(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR");
        host.deliver(cacheIntent("START"));
        service = ((LocalBinder<AudioCacheService>) host.bind(cacheIntent("START"))).getService();
    }

    @After
    public void tearDown()
    {
        host.destroyServices();
    }

    private Intent cacheIntent(String action)
    {
        return new Intent(application, AudioCacheService.class).setAction(ACTION + action);
    }

    private Intent last()
    {
        return host.received.get(host.received.size() - 1);
    }

    @Test
    public void queriesAndSettersThroughTheBinder()
    {
        // Setting value and status in one call is expected to produce a STATUS_CHANGE broadcast
        // naming the status and the URL once the services run.
        service.setItemValue(SONG, 7, CacheItem.CacheStatus.QUEUED);
        host.runStartedServices();

        assertEquals(BROADCAST + "STATUS_CHANGE", last().getAction());
        assertEquals("QUEUED", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, last().getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isTracked(SONG));
        assertFalse(service.isCached(SONG));
        assertEquals(7, service.getCacheItem(SONG).value);

        // With the flag set and status DOWNLOADED, isCached answers true; no file name was ever
        // set, so name and path come back as empty strings.
        service.setItemFlag(SONG, true);
        service.setItemStatus(SONG, CacheItem.CacheStatus.DOWNLOADED);
        service.setItemValue(SONG, 8);
        assertTrue(service.isCached(SONG));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);
        assertEquals(8, service.getCacheItem(SONG).value);
        assertEquals("", service.getCacheFileName(SONG));
        assertEquals("", service.getCachePath(SONG));

        assertFalse(service.isTracked(OTHER_SONG));
        // assertSame: an untracked URL gets the one shared empty item, not a new object.
        assertSame(CacheItem.empty(), service.getCacheItem(OTHER_SONG));
        // The cache directory ends in Music followed by the application's package name.
        assertTrue(service.cacheDirectory().endsWith("Music/com.velnovex.DiomedesDiazSongOffline"));
    }

    @Test
    public void savedCacheIsAnsweredAgainAfterSwitchingToIt() throws Exception
    {
        service.setItemValue(SONG, 3, CacheItem.CacheStatus.DOWNLOADED);
        service.setItemFlag(SONG, true);
        // A file name with SAVE_CACHE starts a saver, and the SAVED broadcast repeats that name.
        host.deliver(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        host.runStartedServices();
        assertEquals(BROADCAST + "SAVED", last().getAction());
        assertEquals("saved.cache", last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("saved.cache").isFile());

        // Nothing changed since that save: ONLY_IF_CHANGED starts no saver.
        host.deliver(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(application).getNextStartedService());

        // A fresh registry, as in a new process: the map comes back from the file.
        AudioCacheService.registerCache("saved.cache", null);
        // Straight after the switch nothing is tracked yet; the map is filled only once the
        // started loader runs and sends LOADED.
        service.switchCache("saved.cache", false);
        assertFalse(service.isTracked(SONG));
        host.runStartedServices();

        assertEquals(BROADCAST + "LOADED", last().getAction());
        assertTrue(service.isCached(SONG));
        assertEquals(3, service.getCacheItem(SONG).value);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);

        // After a short pause and a status change, ONLY_IF_CHANGED with no file name does save,
        // and to saved.cache, the file now current.
        Thread.sleep(2);
        service.setItemStatus(SONG, CacheItem.CacheStatus.READY);
        host.deliver(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runStartedServices();
        assertEquals(BROADCAST + "SAVED", last().getAction());
        assertEquals("saved.cache", last().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache()
    {
        service.switchCache("current.cache", false);
        service.setItemValue(SONG, 1);
        // A separate map with the default size and no delete listener, holding only OTHER_SONG.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemValue(OTHER_SONG, 2);
        // Registered under other.cache so the saver started next writes this map; afterwards the
        // registration is dropped, so the loader must read it back from disk.
        AudioCacheService.registerCache("other.cache", other);
        host.deliver(new Intent(application, AudioCacheSaver.class)
                .putExtra(EXTRA + "FILENAME", "other.cache"));
        host.runStartedServices();
        AudioCacheService.registerCache("other.cache", null);
        File otherFile = application.getFileStreamPath("other.cache");
        assertTrue(otherFile.isFile());

        // With MERGE_AND_DELETE the loaded entries join the current cache, the file is removed and
        // no map remains registered under its name.
        host.deliver(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runStartedServices();

        assertEquals(BROADCAST + "LOADED", last().getAction());
        assertEquals("other.cache", last().getStringExtra(EXTRA + "FILENAME"));
        // The current cache keeps its own entry with value 1 next to the merged one with value 2.
        assertEquals(1, service.getCacheItem(SONG).value);
        assertEquals(2, service.getCacheItem(OTHER_SONG).value);
        assertFalse(otherFile.exists());
        assertNull(AudioCacheService.findCache("other.cache"));
    }

    @Test
    public void loadingAMissingFileIsAnError()
    {
        // Loading a file that does not exist ends with an ERROR broadcast.
        host.deliver(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        host.runStartedServices();

        assertEquals(BROADCAST + "ERROR", last().getAction());
    }

    @Test
    public void loadOfAFileOtherThanTheCurrentOneCanBeStartedAgain() throws Exception
    {
        // An empty file, so the load has something to open.
        application.openFileOutput("other.cache", 0).close();
        host.deliver(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        host.runStartedServices();
        assertFalse(service.isTracked(SONG));

        // A second LOAD of the same file, which is not the current one, starts the loader again
        // instead of being dropped.
        host.deliver(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        assertEquals(AudioCacheLoader.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void leastRecentlyUsedEntryIsDroppedWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the URL and result each time a dropped entry's file is
        // deleted.
        AudioCacheMap cache = new AudioCacheMap(2, (url, path, result) -> deleted.add(url + " " + result));
        new File(cache.getDirectory()).mkdirs();
        // Only SONG gets a file name, a flag and a real file; OTHER_SONG has none of these.
        cache.setFileName(SONG, cache.makeFileName(SONG));
        cache.setItemFlag(SONG, true);
        File file = new File(cache.getPath(SONG));
        assertTrue(file.createNewFile());
        cache.setItemValue(OTHER_SONG, 1);

        // Reading SONG makes it the most recent, so adding a third entry drops OTHER_SONG; with no
        // file, the listener is not called.
        cache.getCacheItem(SONG);
        cache.setItemValue("http://example.com/third.mp3", 1);
        assertTrue(deleted.isEmpty());
        assertFalse(cache.isTracked(OTHER_SONG));

        // The fourth entry now drops SONG, the least recently used; its file is deleted and the
        // listener gets "true".
        cache.setItemValue("http://example.com/fourth.mp3", 1);
        assertEquals(List.of(SONG + " true"), deleted);
        assertFalse(file.exists());
    }
}
