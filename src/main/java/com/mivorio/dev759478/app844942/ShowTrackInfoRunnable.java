package com.mivorio.dev759478.app844942;

/**
 * Shows dialog 2 with only the item's title and description; every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio380099 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio380099 audio380099, AudioItem audioItem) {
        this.activity = audio380099;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio380099.clearTrackInfoFields(this.activity);
        // Unlike TrackInfoLoadedListener, this refreshes the display before the new fields are
        // set.
        Audio380099.refreshTrackInfoDisplay(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio380099.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
