/*
 * Turns a fetched TrackInfo into the activity's track info dialog by writing the shared activity
 * fields, pushing them to the views, marking the dialog as showing and only then opening it, so
 * every field is filled before showDialog runs.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fills the activity's track info fields from a TrackInfo, closes DIALOG_GETTING_TRACK_INFO and
 * shows DIALOG_TRACK_INFO.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio380099 activity;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio380099 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(Audio380099.DIALOG_GETTING_TRACK_INFO);
        Audio380099.clearTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blank and the title and
        // description taken from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio380099.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio380099.refreshTrackInfoDisplay(this.activity);
        this.activity.showDialog(Audio380099.DIALOG_TRACK_INFO);
    }
}
