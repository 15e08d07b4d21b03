/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. A LOAD intent reads a stored playlist and checks its age.
 * EXPAND adds tracks from string-array resources to the current playlist and may then save it, and
 * SAVE writes the current playlist to a file. CANCEL marks the running storage or builder as
 * cancelled from onStartCommand. Every status change goes both into a field and into shared
 * preferences, so the static query helpers can report progress from any component.
 */
package com.velnovex.DiomedesDiazSongOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Shared prefix of the preference file name and of every action and broadcast string;
     * getActionPrefix exposes it with a trailing dot.
     */
    private static final String PACKAGE_NAME = "com.velnovex.DiomedesDiazSongOffline.Audioplayer_1595714863_ec5be87a2a.PlaylistManager";
    private static final String PREFERENCES_FILE_NAME = PACKAGE_NAME;
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String BROADCAST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    private static final String BROADCAST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_IDENTIFIER = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnovex.DiomedesDiazSongOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by static callers. It is set after a successful load or expand,
     * and EXPAND and SAVE read it as their input.
     */
    static private Playlist currentPlaylist;

    /**
     * Mirrors the last status written to preferences. broadcastError sends its name, so it must be
     * set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    private LocalBroadcastManager broadcaster;


    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;


    /**
     * The storage and builder of the current job are kept here so that onStartCommand and
     * onDestroy can mark them cancelled from another thread.
     */
    private volatile Playlist.PlaylistStorage storage;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable stored copy is
     * used. Without this extra, onHandleIntent would default to one day.
     */
    static Intent buildLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load was cancelled, the storage ended FAILED, the copy was too old, or
     * the file was missing or unreadable. Only a cancelled load leaves the caller's LOADING status
     * as it was; a FAILED read ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;

        storage = new Playlist.PlaylistStorage();
        try
        {
            final long startedAt = System.currentTimeMillis();
            storage.load(this, filename);
            if (!storage.isCancelled())
            {
                boolean isFailed = storage.state == Playlist.PlaylistStorage.StorageState.FAILED;
                if (isFailed)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // startedAt is taken before load(), so the time spent reading is not counted
                    // in the age.
                    long age = startedAt - storage.timestamp;
                    boolean tooOld = false;

                    // A maxAge of 0 or less means there is no age limit. Example: started at
                    // 10,000 ms with a stored timestamp of 4,000 gives an age of 6,000; with a
                    // maxAge of 5,000 that is too old and ends STALE. A timestamp later than
                    // startedAt gives a negative age, which is also treated as too old.
                    if (maxAge > 0)
                    {
                        tooOld = age < 0 || age > maxAge;
                    }
                    if (!tooOld)
                    {
                        // The stored playlist is recent enough to be used.
                        result = new Playlist(storage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told here, before onHandleIntent checks for
                        // cancellation, so it may receive a playlist whose load then ends
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file gets its own status rather than ERROR_LOADING, so receivers of the
            // not-loaded broadcast can tell the two cases apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status persisted by writeStatus and gives UNKNOWN when the key was never written.
     * A stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREFERENCE_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }




    /**
     * Every action and broadcast name starts with this, so a receiver can recognise this service's
     * intents by prefix.
     */
    final static public String getActionPrefix()
    {
        return PACKAGE_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED plus a saved broadcast. It ends in ERROR_SAVING plus an error broadcast when
     * the playlist is null, the filename is null or empty, or the write throws IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the storage is created, so onDestroy, which skips cancelling
            // while the status is SAVING, leaves an active save running.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            try
            {
                storage.save(this, filename);

                error = false;

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are updated: the field for broadcasts from this instance, and preferences for
     * the static helpers.
     */
    private void setStatus(PlaylistStatus newValue)
    {
        this.status = newValue;
        writeStatus(PREFERENCE_STATUS, newValue);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the reason, so callers set the failing status first. The filename
     * and id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String id)
    {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These status queries read preferences rather than the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public PlaylistManager()
    {
        super("PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or expand whose storage or builder is still IDLE or RUNNING is marked cancelled,
     * while a save in progress is left alone.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && storage != null)
        {
            if (storage.state == Playlist.PlaylistStorage.StorageState.IDLE ||
                    storage.state == Playlist.PlaylistStorage.StorageState.RUNNING)
            {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (builder != null && (builder.state == Playlist.PlaylistBuilder.BuilderState.IDLE ||
                builder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename check, so even a request with an empty
                // filename passes briefly through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Any cancel source overrides the outcome. Even a playlist that loaded is
                    // dropped, and neither LOADED nor NOT_LOADED is sent.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // The playlist has been loaded, now for the broadcast:
                    Intent bcast = new Intent();
                    bcast.setAction(PlaylistManager.BROADCAST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_IDENTIFIER, playlist.id);
                    broadcaster.sendBroadcast(bcast);
                }
                else
                {
                    Intent bcast = new Intent();
                    bcast.setAction(PlaylistManager.BROADCAST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, this.status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = PlaylistManager.currentPlaylist;

                if (playlist != null)
                {
                    String id = playlist.id;
                    // Each resource id must name a string array. The default 0 names no resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string check, so with the save flag on it
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Build the expanded playlist
                    Playlist result = null;

                    // Expansion is skipped if a cancel request has already arrived
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The builder starts from the current playlist's names, files, titles
                            // and track types, and addTracks receives the arrays read from
                            // resources.
                            builder.names = playlist.names;
                            builder.files = playlist.files;
                            builder.titles = playlist.titles;
                            builder.trackTypes = playlist.trackTypes;
                            result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after build because onStartCommand can cancel the builder while
                    // addTracks runs on this thread.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

                        Intent bcast = new Intent();
                        bcast.setAction(PlaylistManager.BROADCAST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        bcast.putExtra(EXTRA_PLAYLIST_IDENTIFIER, result.id);
                        broadcaster.sendBroadcast(bcast);

                        // Saving happens only after EXPANDED is set and the expanded broadcast is
                        // sent. A failed save therefore leaves the expansion in place and reports
                        // ERROR_SAVING on its own.
                        if (save)
                        {
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // Expanding needs a loaded playlist; without one there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and turns a missing playlist or filename into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
     * takes effect while an earlier job is still inside onHandleIntent. The intent is still passed
     * to super, so it later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
