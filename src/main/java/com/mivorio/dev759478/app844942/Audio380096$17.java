package com.mivorio.dev759478.app844942;

final class Audio380096$17 implements TrackInfoListener
{
  final Audio380096 this$0;
  final AudioItem val$item;

  Audio380096$17(Audio380096 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item, even when trackInfo is null.
    this.this$0.removeDialog(3);
    this.this$0.stopTitleBlink();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      // A null result still opens dialog 2, with artist, album and year left blank.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.clearTrackInfo();
    this.this$0.showDialog(2);
  }
}
