/*
 * Reads an asset's media tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range, builds a TrackInfo, and in every case releases the retriever and
 * closes the descriptor. onPostExecute then hands the result, possibly null, to the listener on
 * the main thread.
 */
package com.mivorio.dev759478.app844942;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset. Run with execute(getAssets().openFd(path)); the descriptor
 * is closed when done. The listener gets null when the asset cannot be read.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancelableMetadataTask {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor asset = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can cover a slice of
            // the packaged file rather than a whole file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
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
