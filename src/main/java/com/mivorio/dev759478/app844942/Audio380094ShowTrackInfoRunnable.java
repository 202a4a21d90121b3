/*
 * Runnable that replaces an Audio380094 screen's progress dialog with its DIALOG_TRACK_INFO when
 * no tags are available. It stops the title blink, ends the lookup, fills the owner's trackInfo
 * fields from the item, refreshes the views, and sets showingTrackInfo before calling showDialog.
 */
package com.mivorio.dev759478.app844942;

/**
 * Shows track info built only from the item, with no metadata. Title and description come from the
 * item; the rest is emptied.
 */
final class Audio380094ShowTrackInfoRunnable implements Runnable {
	final Audio380094 owner;

	final AudioItem item;

	Audio380094ShowTrackInfoRunnable(Audio380094 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio380094.DIALOG_GETTING_TRACK_INFO);
		this.owner.stopBlink();
		// Clears before the fields are filled, so updateTrackInfoViews sees only the values set
		// below.
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio380094.DIALOG_TRACK_INFO);
	}
}
