/*
 * IntentService queues start intents and handles them one by one on a worker thread, but
 * onStartCommand runs on the main thread before queuing. That split lets a cancel set the shared
 * flag while the copy loop of the current download is running. Each download checks the HTTP
 * status and content type, streams into a .part file, and renames that file onto the target only
 * after a complete copy.
 */
package com.taldenix.jazzybsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, through a temporary file next to
 * it, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A CANCEL for the address
 * being downloaded stops it.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent must carry the same FROM_URI as the download that is running to have any
     * effect.
     */
    static final String ACTION_CANCEL = "com.taldenix.jazzybsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.taldenix.jazzybsongs.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.taldenix.jazzybsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.taldenix.jazzybsongs.extra.TO_PATH";

    /**
     * The address being downloaded and whether it was cancelled. Volatile because a cancel arrives
     * through onStartCommand on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile String downloading;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the download in progress can be cancelled. A cancel for an address that is still
        // queued, or already finished, does not match downloading and is dropped, so a queued
        // download still runs later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null && uri.equals(downloading)) {
                cancelled = true;
            }
        }
        // Cancel intents still reach the queue, where onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels already did their work in onStartCommand, so here they are skipped.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra("com.taldenix.jazzybsongs.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.taldenix.jazzybsongs.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", false);
        List<String> unacceptable = intent.getStringArrayListExtra("com.taldenix.jazzybsongs.extra.UNACCEPTABLE_MIME_TYPES");
        File target = new File(to);
        // Without OVERWRITE a file already at the target is kept and counts as the download.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(from, to, autoplay);
            return;
        }
        File temp = new File(AudioCacheMap.tempPathOf(to));
        // Set before connecting so a cancel that arrives while the connection opens is honoured at
        // the copy loop. The flag is reset so that a cancel aimed at an earlier download does not
        // carry over.
        downloading = from;
        cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. For example, 404 gives 404 / 100 = 4, and
            // the message reads HTTP 404 followed by the server's reason phrase.
            if (code / 100 != 2) {
                broadcastError(from, to, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped before comparing, so text/html; charset=utf-8 is checked as
            // text/html. A missing header gives an empty type, which matches only an empty entry
            // in the list.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        broadcastError(from, to, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            broadcast(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is checked before each read, so a cancel takes effect after the
                // current chunk of at most 8192 bytes is written; a blocking read must return
                // first.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // By here try-with-resources has closed both streams, so the temp file is complete
            // before it is deleted or renamed.
            if (cancelled) {
                temp.delete();
                broadcast(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to));
            } else if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError(from, to, "Unable to move the download to " + to);
            } else {
                broadcastDownloaded(from, to, autoplay);
            }
        } catch (IOException e) {
            // Covers connect, read and write failures, and also a bad address, since
            // MalformedURLException is an IOException. e.toString() puts the exception class into
            // the message.
            temp.delete();
            broadcastError(from, to, e.toString());
        } finally {
            // Cleared on every exit, including the early returns, so a later cancel for this
            // address is ignored.
            downloading = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(String from, String to, boolean autoplay) {
        // AUTOPLAY from the request is passed through unchanged, both after a real download and
        // when an existing file was kept.
        broadcast(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to)
            .putExtra("com.taldenix.jazzybsongs.extra.AUTOPLAY", autoplay));
    }

    private void broadcastError(String from, String to, String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to)
            .putExtra("com.taldenix.jazzybsongs.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast from this service carries CATEGORY_DEFAULT, so a receiver's intent
        // filter must list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
