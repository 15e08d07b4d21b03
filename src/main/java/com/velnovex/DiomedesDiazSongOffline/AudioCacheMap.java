package com.velnovex.DiomedesDiazSongOffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The urls of an audio cache and their items, at most maxSize of them. Past that the least
 * recently used entry is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDelete(String url, String path, boolean result);
    }

    /**
     * With maxSize 0, every put is evicted at once, since a size of 1 already exceeds 0. So EMPTY
     * never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, and read once into a local before the call, so another thread can swap it at any
     * time.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile CacheDeleteCallback deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used. containsKey does not count as a use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after each put. With maxSize 2, tracking a third url drops the first one,
                // unless the first was used since.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // Only a downloaded entry has a file to delete. The entry is dropped even when the
                // delete fails.
                if (eldest.getValue().downloaded) {
                    String path = pathOf(eldest.getValue());
                    boolean deleted = new File(path).delete();
                    // The callback runs inside this map's lock, on whichever call made the put.
                    CacheDeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The map is made before its service has a Context, so the cache lives in a folder named
     * after the package in the public Music directory.
     */
    public String getDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, AudioCacheMap.class.getPackage().getName()).getAbsolutePath();
    }

    public synchronized boolean isTracked(String url)
    {
        return url != null && items.containsKey(url);
    }

    public synchronized boolean isCached(String url)
    {
        // The get counts as a use and makes this url the most recently used.
        CacheItem item = url == null ? null : items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getCacheItem(String url)
    {
        CacheItem item = url == null ? null : items.get(url);
        // An untracked url gets the shared empty item, which callers must not change.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String url)
    {
        return getCacheItem(url).fileName;
    }

    /**
     * The directory and the file name, or "" while the url has no file name.
     */
    public synchronized String getPath(String url)
    {
        CacheItem item = getCacheItem(url);
        return item.fileName.length() > 0 ? pathOf(item) : "";
    }

    public synchronized void setFileName(String url, String fileName)
    {
        // Tracks the url if it was not tracked yet, which can evict the eldest entry.
        item(url).fileName = fileName;
    }

    public synchronized void setItemFlag(String url, boolean flag)
    {
        item(url).downloaded = flag;
    }

    public synchronized void setItemValue(String url, int value)
    {
        item(url).value = value;
    }

    /**
     * The two steps take the lock separately, so another thread can act between them.
     */
    public void setItemValue(String url, int value, CacheItem.CacheStatus status)
    {
        setItemValue(url, value);
        setItemStatus(url, status);
    }

    /**
     * Tells statusListener when the status really changes.
     */
    public void setItemStatus(String url, CacheItem.CacheStatus status)
    {
        // The lock is let go before the listener is told, so the listener never runs while this
        // map is locked.
        synchronized (this) {
            CacheItem item = item(url);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * A name from the url's last path segment that no file in the directory and no other entry
     * has yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String makeFileName(String url)
    {
        String segment = Uri.parse(url).getLastPathSegment();
        // Uri decodes the segment first. Then every character other than a letter, digit, dot,
        // underscore or dash becomes "_", so "my%20song.mp3" gives "my_song.mp3".
        String name = segment == null || segment.isEmpty() ? "audio" :
                segment.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // With dot > 0, a leading dot stays in the base: ".mp3" has no extension, so the next name
        // tried is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        String candidate = name;
        // A name is free only if it is neither on disk nor held by any entry, including entries
        // not yet downloaded.
        for (int n = 1; new File(directory, candidate).exists() || isNameTaken(candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Other's entries go in, and replace the entries of the same urls.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The copy is made under other's lock, and this map's lock is taken only afterwards. The
        // two locks are never held at once, so a.merge(b) and b.merge(a) cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Each item is copied, so the two maps never share a CacheItem. Each put can evict
                // an entry and delete its file, as any other put can.
                items.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
    }

    /**
     * Writes one line an entry, least recently used first: the url, the file name, the flag, the
     * status and the value, separated by tabs.
     */
    synchronized void writeTo(File file) throws IOException
    {
        // Replaces whatever the file held before.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
                StandardCharsets.UTF_8)) {
            // Iteration follows access order, so readFrom's puts rebuild the same order, least to
            // most recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A tab or newline in the url or the file name makes readFrom reject the line.
                out.write(entry.getKey() + '\t' + item.fileName + '\t' + item.downloaded + '\t' +
                        item.status.name() + '\t' + item.value + '\n');
            }
        }
    }

    /**
     * Reads what writeTo wrote. A missing file throws FileNotFoundException, and a line that is
     * not an entry IOException.
     */
    synchronized void readFrom(File file) throws IOException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields, so an empty file name still gives
                // five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5 || fields[0].isEmpty()) {
                    throw new IOException("Not an audio cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                // Any text but "true", in any case, reads as false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    // NumberFormatException is an IllegalArgumentException, so the one catch
                    // covers both fields.
                    item.value = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Not an audio cache entry: " + line, e);
                }
                // Entries read before a bad line stay in the map when the exception is thrown.
                items.put(fields[0], item);
            }
        }
    }

    /**
     * Callers hold the lock. Adding the url can evict the eldest entry.
     */
    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * A linear scan over every entry. Callers hold the lock.
     */
    private boolean isNameTaken(String fileName)
    {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    private String pathOf(CacheItem item)
    {
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    /**
     * Copied field by field, so a change to either copy stays in its own map.
     */
    private static CacheItem copyOf(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.value = item.value;
        return copy;
    }
}
