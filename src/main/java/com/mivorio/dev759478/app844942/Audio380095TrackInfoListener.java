/*
 * Turns the tags read for one Audio380095 item into that screen's track-info dialog. First the
 * progress dialog goes and the blink stops. Then all six trackInfo fields are written, the scroll
 * is reset and showingTrackInfo is set. clearTrackInfoTask runs only after that, just before
 * DIALOG_TRACK_INFO is shown; the runnable variant does the reverse and clears before filling.
 */
package com.mivorio.dev759478.app844942;

final class Audio380095TrackInfoListener implements TrackInfoListener {
    
    final Audio380095 outer;
    final AudioItem item;
    
    Audio380095TrackInfoListener(final Audio380095 owner, 
            final AudioItem itemToFetchInfoFor) {
        outer = owner;
        item = itemToFetchInfoFor;
    }
    /**
     * A null trackInfo sets artist, album and year to empty strings, not nulls. Title and
     * description always come from the item, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio380095.DIALOG_GETTING_TRACK_INFO);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoTask();
        outer.showDialog(Audio380095.DIALOG_TRACK_INFO);
    }
}
