package com.velnovex.DiomedesDiazSongOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one intent at a time. Every broadcast it
 * sends carries the extras it was started with.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.DiomedesDiazSongOffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.DiomedesDiazSongOffline.extra.";
    /**
     * Progress broadcasts go out at most once every 250 ms, plus one final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before any check, so every job broadcasts DOWNLOADING and then either DOWNLOADED or
        // ERROR.
        broadcast(intent, "DOWNLOADING");
        // Without OVERWRITE, an existing file is left as it is.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcastError(intent, "The file already exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only codes 200 to 299 count as success. Anything else, including a redirect that was
            // not followed, ends in ERROR.
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must be lower
                // case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType + ": " + from);
                    return;
                }
            }
            copy(intent, connection, file);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Deletes whatever is at TO_PATH, so a failed copy leaves no partial file. With
            // OVERWRITE, the earlier file there is gone too.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void copy(Intent intent, HttpURLConnection connection, File file) throws IOException
    {
        // -1 when the server sends no length.
        long total = connection.getContentLengthLong();
        long progress = 0;
        // Starting at 0 makes the first chunk report at once.
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                progress += read;
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    broadcastProgress(intent, progress, total);
                }
            }
        }
        // The final report always goes out. With an unknown length, total is set to progress, so
        // the report reads as complete.
        broadcastProgress(intent, progress, total > 0 ? total : progress);
    }

    private void broadcastProgress(Intent intent, long progress, long total)
    {
        Intent progressIntent = newBroadcast(intent, "PROGRESS");
        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
    }

    private void broadcastError(Intent intent, String message)
    {
        Intent error = newBroadcast(intent, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void broadcast(Intent intent, String word)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(intent, word));
    }

    private static Intent newBroadcast(Intent intent, String word)
    {
        Intent broadcast = new Intent(BROADCAST + word);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the extras of the job.
        broadcast.putExtras(intent);
        return broadcast;
    }
}
