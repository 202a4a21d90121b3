package com.mivorio.dev759478.app844942;

/**
 * Passes fetched metadata to the activity, and keeps the response text only for some error codes.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio380099 activity;
    private final AudioItem item;

    TrackInfoResultListener(Audio380099 audio380099, AudioItem audioItem) {
        this.activity = audio380099;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String response, int code) {
        // Only error codes -3 and -1 keep the response in lastBadHtml; other codes are dropped.
        if (code != -3 && code != -1) {
            return;
        }
        this.activity.lastBadHtml = response;
    }
}
