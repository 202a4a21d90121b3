package com.mivorio.dev759478.app844942;

/**
 * Fills the activity's track info fields from a TrackInfo, closes dialog 3 and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio380099 activity;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio380099 audio380099, AudioItem audioItem) {
        this.activity = audio380099;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio380099.clearTrackInfoFields(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blank.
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
        this.activity.showDialog(2);
    }
}
