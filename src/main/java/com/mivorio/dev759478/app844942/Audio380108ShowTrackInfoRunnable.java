/*
 * Runnable that fills owner's track fields from the bound item when no fetched info is used, then
 * opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fallback that shows dialog 2 with only item's title and description.
 */
final class Audio380108ShowTrackInfoRunnable implements Runnable {
    final Audio380108 owner;
    final AudioItem item;

    Audio380108ShowTrackInfoRunnable(final Audio380108 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // Cleared so nothing from an earlier track remains in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after every field is written, so the views are given the new values before the
        // dialog opens.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
