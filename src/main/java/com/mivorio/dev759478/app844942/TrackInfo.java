/*
 * Holds four tags copied from a retriever once, at construction. The fields are final strings, so
 * the object stays valid after the retriever is released.
 */
package com.mivorio.dev759478.app844942;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not hold is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The year stays as the raw string the file holds; it is not parsed.
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
