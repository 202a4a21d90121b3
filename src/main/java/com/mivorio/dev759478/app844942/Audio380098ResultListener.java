/*
 * Metadata-fetch callback for Audio380098, bound to one item. Results go unchanged to
 * outer.showTrackInfo together with that item, and the error path can only record the failing uri
 * on outer.lastBadUri.
 */
package com.mivorio.dev759478.app844942;

final class Audio380098ResultListener implements MetadataFetchTask.ResultListener {
	final Audio380098 outer;
final AudioItem item;

	Audio380098ResultListener(Audio380098 audio380098, AudioItem audioitem) {
		outer = audio380098;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetaData) {
			outer.showTrackInfo(item, trackMetaData);
		}

	@Override
	public final void onError(String uri, int responseCode) {
		// Only these two response codes keep the stream's uri
		if (responseCode != MetadataFetchTask.ERROR_HTTP && responseCode != MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			return;
		}
		// Overwrites any earlier uri; other codes leave the previous value in place.
		outer.lastBadUri = uri;
	}
};
