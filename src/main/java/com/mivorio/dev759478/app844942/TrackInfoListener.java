/*
 * The single callback the track-info tasks make when their lookup ends.
 */
package com.mivorio.dev759478.app844942;

/**
 * Receives the tags read by AssetMetadataTask or RemoteTrackInfoTask, on the main thread. The
 * TrackInfo is null when the file could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
