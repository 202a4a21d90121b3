/*
 * Runnable that swaps an Audio380095 screen's progress dialog for its track-info dialog using only
 * the stored item. Before filling the fields it closes DIALOG_GETTING_TRACK_INFO, stops the
 * blinking and calls clearTrackInfoTask. After that it resets the info scroll and sets
 * showingTrackInfo, then shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev759478.app844942;

final class Audio380095ShowTrackInfoRunnable implements Runnable {
    
    final Audio380095 outer;
    final AudioItem item;
    
    Audio380095ShowTrackInfoRunnable(final Audio380095 owner, 
            final AudioItem itemToFetchInfoFor) {
        outer = owner;
        item = itemToFetchInfoFor;
    }
    
    /**
     * Shows the info dialog with only the item's title and description; every other track field is
     * set to an empty string first.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio380095.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlinking();
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio380095.DIALOG_TRACK_INFO);
    }
}
