/*
 * Links a live-stream metadata fetch to one Audio380095 screen and one item. Results go straight
 * to the owner's showTrackInfo with that item; an error can only ever set the owner's lastBadUri.
 */
package com.mivorio.dev759478.app844942;

final class Audio380095ResultListener implements MetadataFetchTask.ResultListener {
    
    final Audio380095 outer;
    final AudioItem item;
    
    Audio380095ResultListener(Audio380095 owner, 
            AudioItem item) {
        outer = owner;
        this.item = item;
    }
    /**
     * Only error ids -3 and -1 keep the stream's uri on the outer object; all other errors are
     * ignored.
     */
    @Override
    public final void onError(String uri, int errorId) {
        if (errorId == MetadataFetchTask.ERROR_HTTP 
            || errorId == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            outer.lastBadUri = uri;
        }
    }
    @Override
    public final void onResult(TrackMetadata result) {
        outer.showTrackInfo(item, result);
    }
}
