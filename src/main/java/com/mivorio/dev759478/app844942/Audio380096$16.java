package com.mivorio.dev759478.app844942;

final class Audio380096$16 implements MetadataFetchTask.ResultListener
{
  final Audio380096 this$0;
  final AudioItem val$item;

  Audio380096$16(Audio380096 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 store the message. Any other code leaves lastBadHtml unchanged.
    switch (code) { default:
      break;
    case -1:
    case -3:
      this.this$0.lastBadHtml = message;
    }
  }

  @Override
  public final void onResult(TrackMetadata metadata)
  {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }
}
