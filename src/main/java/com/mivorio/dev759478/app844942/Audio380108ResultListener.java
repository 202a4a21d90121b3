/*
 * Metadata-fetch callback tied to one Audio380108 and one item. A result is handed with that item
 * to owner.showTrackInfo, and the error path's only effect is recording the uri in
 * owner.lastBadUri.
 */
package com.mivorio.dev759478.app844942;

/**
 * Routes fetched metadata back to owner; errors are mostly dropped.
 */
final class Audio380108ResultListener implements MetadataFetchTask.ResultListener {
    final Audio380108 owner;
    final AudioItem item;

    Audio380108ResultListener(final Audio380108 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onResult(final TrackMetadata itemResult) {
        owner.showTrackInfo(item, itemResult);
    }

    @Override
	public final void onError(final String uri, final int errorCode) {
        // Only these two codes keep the stream's uri on owner; all other errors are ignored.
        if (errorCode == MetadataFetchTask.ERROR_NO_STATUS_PAGE
                || errorCode == MetadataFetchTask.ERROR_HTTP) {
            // Overwrites any uri stored by an earlier error.
            owner.lastBadUri = uri;
        }
    }
}
