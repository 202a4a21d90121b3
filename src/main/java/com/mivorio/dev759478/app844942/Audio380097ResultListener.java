/*
 * Callback of a metadata fetch for one item. A result goes straight to the activity's
 * showTrackInfo together with the item bound at construction, while an error can only record the
 * failing uri in the activity's lastBadUri.
 */
package com.mivorio.dev759478.app844942;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class Audio380097ResultListener
    implements MetadataFetchTask.ResultListener
{
    final Audio380097 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only codes -3 and -1 keep their uri; other failures are ignored.
        if(code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_NO_STATUS_PAGE)
            activity.lastBadUri = uri;
    }

    Audio380097ResultListener(Audio380097 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
