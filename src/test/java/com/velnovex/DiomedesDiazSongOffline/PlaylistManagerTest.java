/*
 * Drives PlaylistManager through AppHost with LOAD, SAVE, EXPAND and CANCEL intents, then checks
 * the last broadcast of each run, its STATUS extra, the status the manager stores and the current
 * playlist. setUp clears the current playlist and AudioService.playlist, both static, so a
 * playlist from one test does not carry into the next. tearDown destroys the services and
 * unregisters the receivers.
 */
package com.velnovex.DiomedesDiazSongOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action." and a word, broadcasts the prefix plus "broadcast."
     * and a word.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(false);

    @Before
    public void setUp()
    {
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        host.receive(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED");
    }

    @After
    public void tearDown()
    {
        host.destroyServices();
    }

    private Intent intent(String action, String filename)
    {
        // No data URI; the class argument names the manager as the service to start.
        Intent intent = new Intent(PREFIX + "action." + action, null, application,
                PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the manager with the intent and gives the last broadcast it sent. */
    private Intent run(Intent intent)
    {
        host.deliver(intent);
        host.runStartedServices();
        return host.received.get(host.received.size() - 1);
    }

    private Intent expand(String filename)
    {
        // Points the manager at the bundled resource arrays; SAVE_AFTER_EXPANDING makes the run
        // end with a save to the same file.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.bundled_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.bundled_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.bundled_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.bundled_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static void assertBroadcast(String word, String status, Intent broadcast)
    {
        assertEquals(PREFIX + "broadcast." + word, broadcast.getAction());
        // Successful broadcasts carry no STATUS, so callers pass null for them.
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndTheSavedPlaylistLoads()
    {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("favourites", "Favourites").build());

        // The run is expected to broadcast PLAYLIST_EXPANDED first and PLAYLIST_SAVED second, with
        // the two bundled files put into AudioService.playlist.
        run(expand("favourites.playlist"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", host.received.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", null, host.received.get(1));
        assertArrayEquals(new String[] {"track_01.mp3", "track_02.mp3"}, AudioService.playlist.files);
        assertTrue(application.getFileStreamPath("favourites.playlist").isFile());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(application));

        PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared first, so anything found afterwards came from the file.
        Intent loaded = run(PlaylistManager.buildLoadIntent(application, "favourites.playlist"));

        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("favourites", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Titles come from the titles array and names from the descriptions array.
        assertArrayEquals(new String[] {"Track 1", "Track 2"}, playlist.titles);
        assertArrayEquals(new String[] {"The first bundled track", "The second bundled track"}, playlist.names);
        assertArrayEquals(new String[] {"audio", "audio"}, playlist.trackTypes);
        assertEquals(playlist, AudioService.playlist);
        // A fresh load leaves the stored status FRESH, replacing SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(application));
        assertFalse(PlaylistManager.isLoadingOrExpanding(application));
    }

    @Test
    public void failedLoadsSayWhy() throws Exception
    {
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
                run(PlaylistManager.buildLoadIntent(application, "missing")));

        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("old", "Old").build());
        assertBroadcast("PLAYLIST_SAVED", null, run(intent("SAVE", "old.playlist")));
        // After the pause the file is older than the 1 ms MAX_AGE_MILLISECS, so the load is
        // refused as STALE.
        Thread.sleep(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE",
                run(intent("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));

        // Text that is not a playlist ends in PLAYLIST_NOT_LOADED with ERROR_LOADING.
        try (FileOutputStream out = application.openFileOutput("broken.playlist", 0)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING",
                run(PlaylistManager.buildLoadIntent(application, "broken.playlist")));
        assertFalse(PlaylistManager.isLoadingOrExpanding(application));

        // An empty file name gives a general ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertBroadcast("ERROR", "ERROR_LOADING", run(intent("LOAD", "")));
    }

    @Test
    public void saveWithoutPlaylistOrNameFails()
    {
        // setUp left no current playlist, so there is nothing to save.
        assertBroadcast("ERROR", "ERROR_SAVING", run(intent("SAVE", "none.playlist")));
        assertFalse(PlaylistManager.isSavingOrExpanding(application));

        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("named", "Named").build());
        // A current playlist with an empty file name fails the same way, and the stored status
        // records it.
        assertBroadcast("ERROR", "ERROR_SAVING", run(intent("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(application));
    }

    @Test
    public void cancelStopsLoadingAndExpanding()
    {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("favourites", "Favourites").build());
        run(intent("SAVE", "favourites.playlist"));

        // CANCEL is only delivered, with no run of started services; the load and expand that
        // follow both end with their own cancelled status.
        host.deliver(intent("CANCEL", null));
        assertBroadcast("ERROR", "CANCELLED_LOADING",
                run(PlaylistManager.buildLoadIntent(application, "favourites.playlist")));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", run(expand("favourites.playlist")));
        // The cancelled expand leaves the current playlist with no files.
        assertEquals(0, PlaylistManager.getCurrentPlaylist().files.length);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(application));
        assertFalse(PlaylistManager.isExpanding(application));
    }
}
