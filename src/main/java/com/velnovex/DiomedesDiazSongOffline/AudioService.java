package com.velnovex.DiomedesDiazSongOffline;

/**
 * The player side that the playlist manager informs. It keeps the playlist it was last handed as
 * the one to play.
 */
class AudioService {

    /**
     * Volatile because the playlist manager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
