/*
 * Track-info lookup callback tied to one Audio380108 and one item. It closes dialog 3, resets the
 * blink, writes the track fields, refreshes the views, raises showingTrackInfo and hides the
 * progress, then opens dialog 2.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fills owner's track info fields, then shows dialog 2 in place of dialog 3.
 */
final class Audio380108TrackInfoListener implements TrackInfoListener {
    final Audio380108 owner;
    final AudioItem item;

    Audio380108TrackInfoListener(final Audio380108 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	@SuppressWarnings("boxing")
	public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetBlink();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year blank rather than stale from the last
        // track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blanked; title and description always come from item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated before showDialog(2) so it opens with the new values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Progress is hidden here only after the fields and views are set, while the fallback
        // runnable hides it before setting them.
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
