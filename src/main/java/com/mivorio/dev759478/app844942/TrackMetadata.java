/*
 * Holds one immutable snapshot of a stream's listener counts, status, bitrate and current song
 * title.
 */
package com.mivorio.dev759478.app844942;

/**
 * A live stream's server status, in the order of a SHOUTcast v1 status page (/7.html).
 * streamStatus 0 means offline. empty() is the one shared "no data" instance; screens compare
 * with it by identity.
 */
final class TrackMetadata {
    /**
     * All zeros, so its streamStatus reads as offline. Because screens compare by identity, code
     * reporting "no data" must return empty(); a new all-zero object would not match.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Kept private behind a getter that guarantees a non-null value, unlike the public int fields.
     */
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which is what lets getSongTitle promise never to return
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when the server sends no title. */
    String getSongTitle() {
        return songTitle;
    }
}
