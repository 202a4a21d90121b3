/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then refreshes the views, sets showingTrackInfo and shows dialog 2 after removing
 * dialog 3 and stopping the title blink.
 */
package com.mivorio.dev759478.app844942;

final class Audio380110ShowTrackInfoRunnable implements Runnable {
    final Audio380110 audio;
    final AudioItem item;

    Audio380110ShowTrackInfoRunnable(Audio380110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();

        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
