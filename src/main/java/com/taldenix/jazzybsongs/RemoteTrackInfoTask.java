/*
 * Fetches a live stream's SHOUTcast status page in the background and turns its comma-separated
 * body into a ShoutcastInfo for the loader's callback. The stream URL in params[0] gives the
 * protocol, host and port of the status page. A non-200 reply, any I/O or runtime failure, or a
 * body that does not parse all give ShoutcastInfo.empty(), so a finished task always hands the
 * callback a value.
 */
package com.taldenix.jazzybsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port, whose
 * body is "current listeners,status,peak,max,unique,bitrate,song title".
 */
class RemoteTrackInfoTask extends TrackInfoLoader<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast v1 serves the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // isCancelled is checked before each read, so a cancelled task stops pulling the body
            // after at most one more 1024-byte chunk.
            for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // disconnect runs on every exit path, including the early returns and the caught
                // failures.
                connection.disconnect();
            }
        }
    }

    /** The info on a status page, or empty() when the page does not hold seven values. */
    static ShoutcastInfo parse(String page) {
        // HTML tags are stripped first, then a split limit of 7 keeps any commas in the song title
        // inside the last value, e.g. "<body>12,1,30,100,25,128,Me, Myself</body>" gives the title
        // "Me, Myself".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
