package com.mivorio.dev759478.app844942;

/**
 * Forwards fetched metadata for one item to the activity.
 */
final class Audio380097$16
    implements MetadataFetchTask.ResultListener
{
    final Audio380097 activity;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(TrackMetadata trackmetadata)
    {
        Audio380097.access$3300(activity, item, trackmetadata);
    }

    @Override
    public final void onFetchFailed(String message, int code)
    {
        // Only codes -3 and -1 keep their message; other failures are ignored.
        if(code == -3 || code == -1)
            activity.lastFetchError = message;
    }

    Audio380097$16(Audio380097 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
