/*
 * Handles track info for an item: it closes dialog 3, stops the title blink and copies the item's
 * title and description plus the info's artist, album and year into the activity, with empty
 * strings when info is null. It then updates the views, calls clearTrackInfo and shows dialog 2.
 */
package com.mivorio.dev759478.app844942;

final class Audio380110TrackInfoListener implements TrackInfoListener {
    final Audio380110 audio;
    final AudioItem item;

    Audio380110TrackInfoListener(Audio380110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.stopTitleBlink();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.clearTrackInfo();

        audio.showDialog(2);
    }

}
