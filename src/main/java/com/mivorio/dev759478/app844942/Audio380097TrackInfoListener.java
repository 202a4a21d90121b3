/*
 * Writes a lookup result into the activity's track fields for the item bound at construction.
 * Title and description always come from the item, while artist, album and year come from the
 * lookup.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fills the track info fields from a lookup result and then replaces dialog 3 with dialog 2.
 */
final class Audio380097TrackInfoListener
    implements TrackInfoListener
{
    final Audio380097 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetBlink();
        activity.trackTitle = item.title;
        // A null result blanks the tag fields so dialog 2 never shows values left from an earlier
        // track.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Blanked on both paths, so a lookup result never fills the shoutcast field here.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        // Flagged before showDialog so the dialog is built from these fields.
        activity.showingTrackInfo = true;
        // The lookup is cleared only after the fields are set, whereas the fallback runnable
        // clears it before setting them.
        activity.clearTrackInfoLookup();
        activity.showDialog(2);
    }

    Audio380097TrackInfoListener(Audio380097 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
