package com.mivorio.dev759478.app844942;

/**
 * How remote audio is to be played, a user preference (see PodcastPreferences).
 */
public enum AudioType {
    /** Played from its remote uri as it arrives. */
    STREAM
}
