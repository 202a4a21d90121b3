/*
 * Passes a metadata fetch result back to the activity, which shows it as track info for the
 * captured item, while an HTTP or no-status-page error records the failing uri in the activity's
 * lastBadUri field.
 */
package com.mivorio.dev759478.app844942;

final class Audio380110ResultListener implements MetadataFetchTask.ResultListener {
    final Audio380110 audio;
    final AudioItem item;

    Audio380110ResultListener(Audio380110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int responseCode) {
        // Only response codes -3 and -1 keep the uri in lastBadUri. Every other code is
        // ignored.
        switch (responseCode) {
            case MetadataFetchTask.ERROR_HTTP:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE: {
                audio.lastBadUri = uri;
                break;
            }
        }

    }

}
