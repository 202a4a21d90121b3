/*
 * Receives the tags read for one Audio380094 item. Title and description come from the stored
 * item, artist, album and year come from the tags, and the shoutcast text is always emptied. Every
 * owner field is written before updateTrackInfoViews runs.
 */
package com.mivorio.dev759478.app844942;

/**
 * Fills the owner's track-info fields from a lookup, then swaps the progress dialog for the
 * track-info dialog.
 */
final class Audio380094TrackInfoListener implements TrackInfoListener {
	final Audio380094 owner;

	final AudioItem item;

	Audio380094TrackInfoListener(Audio380094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(Audio380094.DIALOG_GETTING_TRACK_INFO);
		this.owner.stopBlink();
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves empty strings instead of nulls for artist, album and year.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is shared with live-stream lookups, so it is emptied here to keep an
		// earlier stream's status out of this track's dialog.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Runs after the views are updated and the flag is set. This is the reverse of the
		// Runnable variant, which clears first.
		this.owner.clearTrackInfo();
		this.owner.showDialog(Audio380094.DIALOG_TRACK_INFO);
	}
}
