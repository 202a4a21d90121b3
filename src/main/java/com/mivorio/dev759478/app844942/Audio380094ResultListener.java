/*
 * Links a live-stream metadata fetch back to one Audio380094 screen. The item is fixed at
 * construction, so the metadata is always shown for the track that was asked about.
 */
package com.mivorio.dev759478.app844942;

/**
 * Forwards fetched metadata to the owner. On error, only codes -3 and -1 keep the uri; all
 * other codes are ignored.
 */
final class Audio380094ResultListener implements MetadataFetchTask.ResultListener {
	final Audio380094 owner;

	final AudioItem item;

	Audio380094ResultListener(Audio380094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String uri, int code) {
		if ((code == MetadataFetchTask.ERROR_HTTP) || (code == MetadataFetchTask.ERROR_NO_STATUS_PAGE))
			this.owner.lastBadUri = uri;
	}
}
