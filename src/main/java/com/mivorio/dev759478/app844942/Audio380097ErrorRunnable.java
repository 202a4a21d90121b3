/*
 * When run, closes dialog 3 on the held activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.mivorio.dev759478.app844942;

import android.widget.Toast;

final class Audio380097ErrorRunnable
    implements Runnable
{
    final Audio380097 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio380097ErrorRunnable(Audio380097 activity)
    {
        this.activity = activity;
    }
}
