/*
 * Track-info lookup callback for Audio380098, bound to one item. It closes the waiting dialog,
 * copies the lookup's artist, album and year plus the item's title and description into outer's
 * fields, and opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev759478.app844942;

final class Audio380098TrackInfoListener implements TrackInfoListener {
	final Audio380098 outer;
final AudioItem item;

	Audio380098TrackInfoListener(Audio380098 audio380098, AudioItem audioitem) {
		outer = audio380098;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			// Missing track info blanks artist, album and year, so values from an earlier item are
			// never shown. showingTrackInfo is set before showDialog.
			outer.removeDialog(Audio380098.DIALOG_GETTING_TRACK_INFO);
			outer.clearTrackInfoLookup();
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
			// Blinking stops only after every field is set, whereas the fallback runnable stops it
			// before setting them.
			outer.stopBlinking();
			outer.showDialog(Audio380098.DIALOG_TRACK_INFO);
		}
};
