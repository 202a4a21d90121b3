package com.mivorio.dev759478.app844942;

/**
 * Passes fetched metadata to the activity, and keeps the stream's uri only for some error codes.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio380099 activity;
    private final AudioItem item;

    TrackInfoResultListener(Audio380099 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only ERROR_HTTP and ERROR_NO_STATUS_PAGE keep the uri in lastBadUri; other codes are
        // dropped.
        if (code != MetadataFetchTask.ERROR_HTTP
                && code != MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            return;
        }
        this.activity.lastBadUri = uri;
    }
}
