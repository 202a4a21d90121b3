/*
 * Runs one HTTP GET on a worker thread against the status page beside a stream, turns its
 * comma-separated reply into a TrackMetadata and delivers it on the main thread. doInBackground
 * returns either metadata or null with errorCode set; onPostExecute turns null into an onError
 * call plus an empty result. read caps the text and parse checks it, so a reply that is not a
 * status page ends as ERROR_NO_STATUS_PAGE.
 */
package com.mivorio.dev759478.app844942;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Fetches a live stream's server status from the SHOUTcast v1 page /7.html on the stream's host
 * and port. Run with execute(streamUri).
 */
final class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> implements CancelableMetadataTask {

    /**
     * Called on the main thread, never after cancel. A failed fetch calls onError first, then
     * onResult with TrackMetadata.empty(), so the progress dialog still closes.
     */
    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * uri is the stream uri the task was run with. Codes -1 (the reply is no status page) and
         * -3 (an HTTP error status or a malformed uri) will not change on a retry; -2 (the
         * connection failed or timed out) may.
         */
        void onError(String uri, int code);
    }

    static final int ERROR_NO_STATUS_PAGE = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_HTTP = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    // The page is a single short line; this bounds the read when a server sends audio instead.
    private static final int MAX_PAGE_CHARS = 8192;

    private final ResultListener listener;
    /**
     * uri and errorCode are written in doInBackground and read in onPostExecute; AsyncTask makes
     * the worker's writes visible to the main-thread callback.
     */
    private String uri;
    private int errorCode;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A v1 server sends its stream rather than the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            // getResponseCode gives -1 when the status line is not valid HTTP.
            if (status == -1) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_NO_STATUS_PAGE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_HTTP;
        } catch (ProtocolException e) {
            // A reply that is not HTTP, such as the stream's own "ICY 200 OK".
            errorCode = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            // Any other I/O failure lands here, including a SocketTimeoutException from either 10
            // s timeout.
            errorCode = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(uri, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            // read can return fewer chars than asked, so it loops until the buffer is full or the
            // stream ends; anything past 8192 chars is left unread.
            while (length < page.length && (count = reader.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            return new String(page, 0, length);
        } finally {
            reader.close();
        }
    }

    /**
     * The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE, where the song title may hold commas or be missing. Null when it is not.
     */
    private static TrackMetadata parse(String page) {
        // Tags are stripped and the split is capped at 7, so commas stay inside the title:
        // "<body>12,1,40,100,9,128,Song, Live</body>" gives the title "Song, Live". Six numbers
        // alone give the title "", and fewer than six fields give null.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 6) {
            return null;
        }
        try {
            // The title is kept as sent, without trimming; any count that is not an integer gives
            // null.
            return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
                    values.length > 6 ? values[6] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
