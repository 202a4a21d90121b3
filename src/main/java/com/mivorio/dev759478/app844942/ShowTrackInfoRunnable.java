/*
 * Swaps the progress dialog for the track info dialog using only what the item itself holds: old
 * fields are cleared and the display refreshed, then the title and description are copied in and
 * the views updated before the dialog opens.
 */
package com.mivorio.dev759478.app844942;

/**
 * Shows DIALOG_TRACK_INFO with only the item's title and description; every other field is blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio380099 activity;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio380099 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio380099.DIALOG_GETTING_TRACK_INFO);
        Audio380099.clearTrackInfoFields(this.activity);
        Audio380099.refreshTrackInfoDisplay(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are updated only after all six fields are set, so the dialog opens with these
        // values.
        Audio380099.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio380099.DIALOG_TRACK_INFO);
    }
}
