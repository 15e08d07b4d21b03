package com.velnovex.DiomedesDiazSongOffline;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A playlist: track i is the i-th entry of names, files, titles and trackTypes.
 */
class Playlist {

    final String id;
    final String title;
    final String[] names;
    final String[] files;
    final String[] titles;
    final String[] trackTypes;

    Playlist(PlaylistStorage storage, Context context)
    {
        // The storage arrays are taken as they are, not copied.
        this(storage.id, storage.title, storage.names, storage.files, storage.titles, storage.trackTypes);
    }

    private Playlist(String id, String title, String[] names, String[] files, String[] titles,
            String[] trackTypes)
    {
        this.id = id;
        this.title = title;
        this.names = names;
        this.files = files;
        this.titles = titles;
        this.trackTypes = trackTypes;
    }

    /**
     * Reads and writes a playlist as a properties file in the app's files dir: the save time, the
     * id, the title, the track count, and four keys for each track.
     */
    static class PlaylistStorage {

        enum StorageState { IDLE, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile because the manager sets CANCELLED from the main thread while load runs on the
         * worker thread.
         */
        volatile StorageState state = StorageState.IDLE;
        /**
         * load sets it from the file, and save sets it to the time the save started.
         */
        volatile long timestamp;

        private String id;
        private String title;
        private String[] names;
        private String[] files;
        private String[] titles;
        private String[] trackTypes;

        PlaylistStorage()
        {
        }

        PlaylistStorage(Playlist playlist)
        {
            id = playlist.id;
            title = playlist.title;
            // Shares the playlist's arrays. save only reads them.
            names = playlist.names;
            files = playlist.files;
            titles = playlist.titles;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        /**
         * A missing or unreadable file throws IOException and ends FAILED. A malformed file or a
         * missing key ends FAILED without an exception. A cancel returns and leaves the fields as
         * they were.
         */
        void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
            {
                return;
            }
            state = StorageState.RUNNING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename))
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                end(StorageState.FAILED);
                throw e;
            }
            catch (IllegalArgumentException e)
            {
                end(StorageState.FAILED);
                return;
            }
            try
            {
                // A count that is not a number throws NumberFormatException, an
                // IllegalArgumentException, and ends FAILED.
                int count = Integer.parseInt(required(properties, "tracks"));
                String[] readNames = new String[count];
                String[] readFiles = new String[count];
                String[] readTitles = new String[count];
                String[] readTypes = new String[count];
                for (int i = 0; i < count; i++)
                {
                    // A cancel during the read returns without calling end, so the state stays
                    // CANCELLED.
                    if (isCancelled())
                    {
                        return;
                    }
                    readNames[i] = required(properties, "name." + i);
                    readFiles[i] = required(properties, "file." + i);
                    readTitles[i] = required(properties, "title." + i);
                    readTypes[i] = required(properties, "type." + i);
                }
                // The fields are set only after every key is read, so a failed or cancelled load
                // leaves the previous values.
                timestamp = Long.parseLong(required(properties, "timestamp"));
                id = required(properties, "id");
                title = required(properties, "title");
                names = readNames;
                files = readFiles;
                titles = readTitles;
                trackTypes = readTypes;
                end(StorageState.FINISHED);
            }
            catch (IllegalArgumentException e)
            {
                end(StorageState.FAILED);
            }
        }

        void save(Context context, String filename) throws IOException
        {
            state = StorageState.RUNNING;
            // This stored time is what loadPlaylist measures the age against.
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", Long.toString(timestamp));
            properties.setProperty("id", id);
            properties.setProperty("title", title);
            // Null files give zero tracks. Otherwise the other three arrays must be at least as
            // long as files.
            int count = files == null ? 0 : files.length;
            properties.setProperty("tracks", Integer.toString(count));
            for (int i = 0; i < count; i++)
            {
                properties.setProperty("name." + i, names[i]);
                properties.setProperty("file." + i, files[i]);
                properties.setProperty("title." + i, titles[i]);
                properties.setProperty("type." + i, trackTypes[i]);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // store also writes a date comment line, which load skips.
                properties.store(out, null);
                end(StorageState.FINISHED);
            }
            catch (IOException e)
            {
                end(StorageState.FAILED);
                throw e;
            }
        }

        /**
         * A cancel that arrived meanwhile stays.
         */
        private synchronized void end(StorageState endState)
        {
            if (state != StorageState.CANCELLED)
            {
                state = endState;
            }
        }

        private static String required(Properties properties, String key)
        {
            String value = properties.getProperty(key);
            if (value == null)
            {
                // load turns this into FAILED instead of passing it on.
                throw new IllegalArgumentException("The playlist has no " + key);
            }
            return value;
        }
    }

    /**
     * Makes a playlist by appending tracks to the arrays it starts from.
     */
    static class PlaylistBuilder {

        enum BuilderState { IDLE, RUNNING, FINISHED, CANCELLED }

        volatile BuilderState state = BuilderState.IDLE;

        String[] names;
        String[] files;
        String[] titles;
        String[] trackTypes;

        private final String id;
        private final String title;

        PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            // A cancelled builder takes no more tracks.
            if (!isCancelled())
            {
                state = BuilderState.RUNNING;
                // The descriptions become the track names.
                this.names = append(this.names, descriptions);
                this.files = append(this.files, files);
                this.titles = append(this.titles, titles);
                this.trackTypes = append(this.trackTypes, trackTypes);
            }
            return this;
        }

        Playlist build()
        {
            if (isCancelled())
            {
                return null;
            }
            state = BuilderState.FINISHED;
            // append(null, x) copies each array, so the playlist shares none with the builder. A
            // null array becomes an empty one.
            return new Playlist(id, title, append(null, names), append(null, files),
                    append(null, titles), append(null, trackTypes));
        }

        void cancel()
        {
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == BuilderState.CANCELLED;
        }

        /**
         * ["a"] and ["b", "c"] give ["a", "b", "c"]. A null array counts as empty, and the result
         * is always a new array.
         */
        private static String[] append(String[] first, String[] second)
        {
            int firstLength = first == null ? 0 : first.length;
            int secondLength = second == null ? 0 : second.length;
            String[] result = new String[firstLength + secondLength];
            if (first != null)
            {
                System.arraycopy(first, 0, result, 0, firstLength);
            }
            if (second != null)
            {
                System.arraycopy(second, 0, result, firstLength, secondLength);
            }
            return result;
        }
    }
}
