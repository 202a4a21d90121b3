/*
 * Fallback runnable for Audio380098 that opens DIALOG_TRACK_INFO from the bound item's title and
 * description when no fetched info is used.
 */
package com.mivorio.dev759478.app844942;

final class Audio380098ShowTrackInfoRunnable implements Runnable {
	final Audio380098 outer;
final AudioItem item;

	Audio380098ShowTrackInfoRunnable(Audio380098 audio380098, AudioItem audioitem) {
		outer = audio380098;
		item = audioitem;
	}
	
	@Override
	public final void run() {
				// Same dialog flow as when info is fetched, but with only title and description
				// filled; here stopBlinking runs before the fields are set.
				outer.removeDialog(Audio380098.DIALOG_GETTING_TRACK_INFO);
				outer.clearTrackInfoLookup();

				outer.stopBlinking();
				outer.trackInfoTitle = item.title;
				// Artist, album, year and shoutcast are blanked so the dialog shows nothing from
				// an earlier item.
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;
				outer.resetTrackInfoScroll();
				outer.showingTrackInfo = true;
				outer.showDialog(Audio380098.DIALOG_TRACK_INFO);
			}
};
