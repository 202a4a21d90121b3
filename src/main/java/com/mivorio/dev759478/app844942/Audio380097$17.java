package com.mivorio.dev759478.app844942;

/**
 * Fills the track info fields from a lookup result and then replaces dialog 3 with dialog 2.
 */
final class Audio380097$17
    implements TrackInfoListener
{
    final Audio380097 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio380097.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks the tag fields so dialog 2 never shows values left from an earlier
        // track.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio380097.access$5100(activity);
        // Flagged before showDialog so the dialog is built from these fields.
        activity.trackInfoUpdated = true;
        Audio380097.access$5500(activity);
        activity.showDialog(2);
    }

    Audio380097$17(Audio380097 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
