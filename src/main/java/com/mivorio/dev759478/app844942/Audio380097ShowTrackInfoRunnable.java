/*
 * Runnable that loads the activity's track fields from the bound item alone and then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fallback used when no track info is available: only the item's own title and description are
 * shown.
 */
final class Audio380097ShowTrackInfoRunnable
    implements Runnable
{
    final Audio380097 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // The waiting dialog, blink and lookup are cleared before any field is written, and
        // showingTrackInfo is raised just before showDialog(2).
        activity.removeDialog(3);
        activity.resetBlink();
        activity.clearTrackInfoLookup();
        activity.trackTitle = item.title;
        // Cleared so values from an earlier track are not carried into dialog 2.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio380097ShowTrackInfoRunnable(Audio380097 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
