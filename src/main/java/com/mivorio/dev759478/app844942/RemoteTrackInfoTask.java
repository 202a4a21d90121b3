/*
 * Reads a track's tags off the main thread. doInBackground opens the uri in a
 * MediaMetadataRetriever and builds a TrackInfo from it. onPostExecute then hands that result, or
 * null, to the listener on the main thread.
 */
package com.mivorio.dev759478.app844942;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an item's file from its uri, an http(s) url or a file path. Run with
 * execute(item.uri). The listener gets null when the file cannot be read.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancelableMetadataTask {
    private final TrackInfoListener listener;

    RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so no extra request headers are sent for an http(s) url. A
            // source that cannot be opened throws a RuntimeException, which becomes the null
            // result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs in finally so the retriever is freed whether or not reading worked; release()
            // declares IOException in the SDK this builds against.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
