/*
 * A mutable holder whose fields are public and written directly; a new item is in state NONE, not
 * pinned, with no file name and progress 0.
 */
package com.mivorio.dev759478.app844942;

/**
 * One entry of an AudioCacheMap: the track's cache state, whether its downloaded file is kept
 * (pinned), the bare name of that file in the cache directory, and the resume position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName;
    public int progress;

    /**
     * A neutral item for keys with no entry, so callers never get null.
     */
    public static CacheItem empty() {
        // A new instance on every call, so a caller that changes the returned item affects no
        // other caller.
        return new CacheItem();
    }
}
