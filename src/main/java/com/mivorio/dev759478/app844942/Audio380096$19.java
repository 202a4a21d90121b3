package com.mivorio.dev759478.app844942;

import android.widget.Toast;

final class Audio380096$19 implements Runnable
{
  final Audio380096 this$0;

  Audio380096$19(Audio380096 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 without opening dialog 2.
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
