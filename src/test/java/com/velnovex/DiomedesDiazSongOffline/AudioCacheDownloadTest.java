/*
 * Exercises the audio cache service's download, delete and cache-file paths against a local HTTP
 * server that serves a fixed song, an HTML page and a 404. Each test starts the service through
 * AppHost and binds to it for direct calls. It then alternates delivering intents with
 * runStartedServices, so the downloads, savers and loaders the service starts have finished before
 * the broadcasts recorded in host.received are checked. setUp registers the receivers before the
 * START intent, so broadcasts from the start onward are recorded; tearDown destroys the services
 * and unregisters the receivers, because the local broadcast manager outlives a test.
 */
package com.velnovex.DiomedesDiazSongOffline;

import static com.velnovex.DiomedesDiazSongOffline.AudioCacheServiceTest.ACTION;
import static com.velnovex.DiomedesDiazSongOffline.AudioCacheServiceTest.BROADCAST;
import static com.velnovex.DiomedesDiazSongOffline.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(false);
    /**
     * setUp fills these 100,000 bytes from a Random seeded with 1, so every run serves the same
     * content and the byte-for-byte comparisons repeat exactly.
     */
    private final byte[] song = new byte[100_000];
    private HttpServer server;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException
    {
        new Random(1).nextBytes(song);
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first answer is audio; the other two, an HTML page sent with status 200 and a 404,
        // are the failures htmlAnswerOrHttpErrorLeavesNoFile expects.
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", song));
        server.createContext("/page.html", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", "not found".getBytes("UTF-8")));
        server.start();
        // Only these actions end up in host.received, which is all that last() and received() look
        // at.
        host.receive(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED");
        Intent start = cacheIntent("START");
        // The first intent creates the service and runs onStartCommand; bind then reaches that
        // same instance, because AppHost keeps one service per class.
        host.deliver(start);
        service = ((LocalBinder<AudioCacheService>) host.bind(start)).getService();
    }

    @After
    public void tearDown()
    {
        host.destroyServices();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body, so the client reads a fixed-length body; the 404
        // still carries its text.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action)
    {
        return new Intent(application, AudioCacheService.class).setAction(ACTION + action);
    }

    private Intent download(String url)
    {
        // runStartedServices repeats until nothing is left to start, so the intent returned is the
        // last broadcast of the whole chain, such as ERROR or ALREADY_IN_CACHE.
        host.deliver(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        host.runStartedServices();
        return last();
    }

    private Intent last()
    {
        return host.received.get(host.received.size() - 1);
    }

    private boolean received(String word)
    {
        // Searches the whole history, so this is true if the action came at any point in the test,
        // not only last.
        for (Intent intent : host.received) {
            if (intent.getAction().equals(BROADCAST + word)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadFillsTheCacheAndSavesItsFile() throws IOException
    {
        String url = url("/song.mp3");
        // Switching first makes songs.cache the current file, so the download is recorded there
        // and the SAVED broadcast at the end names it.
        service.switchCache("songs.cache", false);
        host.runStartedServices();
        Notification[] progress = new Notification[1];
        // The receiver copies the notification at each PROGRESS broadcast, so afterwards it holds
        // the one from the last broadcast, which the test expects to show the full 100,000 bytes
        // as both progress and maximum.
        IntentFilter progressFilter = new IntentFilter("com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                progress[0] = shadowOf(application.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }, progressFilter);
        // When the download ends, the test expects this intent's "play" broadcast to be the first
        // broadcast intent the application sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);

        host.deliver(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Checked before the started services run: handling the DOWNLOAD intent alone is expected
        // to put the service in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.runStartedServices();

        assertTrue(received("DOWNLOADING"));
        // Second to last because the SAVED broadcast for songs.cache follows DOWNLOADED.
        Intent downloaded = host.received.get(host.received.size() - 2);
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The file takes the last segment of the URL's path as its name, inside cacheDirectory().
        assertEquals(new File(service.cacheDirectory(), "song.mp3"), file);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertEquals(song.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(song.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertEquals(BROADCAST + "SAVED", last().getAction());
        assertEquals("songs.cache", last().getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("songs.cache").isFile());

        // A second request for the same URL answers ALREADY_IN_CACHE, and the service is not left
        // in the foreground.
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", download(url).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Called through the binder with these arguments, the same URL is fetched again; the test
        // expects the path to become song-1.mp3 next to the existing song.mp3, holding the same
        // bytes.
        assertTrue(service.startDownload(url, true, false, null));
        host.runStartedServices();
        assertEquals(new File(service.cacheDirectory(), "song-1.mp3").getPath(),
                service.getCachePath(url));
        assertArrayEquals(song, Files.readAllBytes(new File(service.getCachePath(url)).toPath()));
    }

    @Test
    public void htmlAnswerOrHttpErrorLeavesNoFile()
    {
        // An HTML answer with status 200 must fail the same way as a 404.
        for (String url : new String[] {url("/page.html"), url("/missing.mp3")}) {
            Intent error = download(url);

            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(url));
            // getCachePath still gives a path for the failed URL; no file may exist there.
            assertFalse(new File(service.getCachePath(url)).exists());
            assertFalse(service.isCached(url));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String url = url("/song.mp3");
        // The helper runs every started service, so the file exists before the delete.
        download(url);
        File file = new File(service.getCachePath(url));
        assertTrue(file.isFile());

        host.deliver(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.runStartedServices();

        assertEquals(BROADCAST + "DELETED", last().getAction());
        // DELETED carries the path of the file that was removed.
        assertEquals(file.getPath(), last().getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Once the entry is gone, a second delete reports false.
        assertFalse(service.deleteCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile()
    {
        String url = url("/song.mp3");
        // The download is queued while first.cache is current, and the switch to second.cache
        // comes before the started services run.
        service.switchCache("first.cache", false);
        host.runStartedServices();
        host.deliver(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        service.switchCache("second.cache", false);
        host.runStartedServices();

        // The download still finishes, but the test expects it absent from second.cache.
        assertTrue(received("DOWNLOADED"));
        assertFalse(service.isTracked(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Registering null drops the map held under first.cache, so the switch back must read it
        // from the saved file; this shows the download was recorded in the file that was current
        // when it was queued.
        AudioCacheService.registerCache("first.cache", null);
        service.switchCache("first.cache", false);
        host.runStartedServices();
        assertTrue(service.isCached(url));
        assertEquals("song.mp3", service.getCacheFileName(url));
        // No saver or loader is left waiting once the switch has run.
        assertNull(shadowOf(application).getNextStartedService());
    }
}
