/*
 * Gives a screen one type through which to stop whichever of the three lookup tasks it started.
 */
package com.mivorio.dev759478.app844942;

/**
 * The track-info lookup a screen keeps while progress dialog 3 shows: MetadataFetchTask,
 * AssetMetadataTask or RemoteTrackInfoTask. Each is an AsyncTask, whose cancel(boolean) this
 * declares, so a cancelled lookup delivers nothing.
 */
interface CancelableMetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
