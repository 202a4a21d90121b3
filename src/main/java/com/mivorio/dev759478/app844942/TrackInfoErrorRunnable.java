package com.mivorio.dev759478.app844942;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio380099 activity;

    TrackInfoErrorRunnable(Audio380099 audio380099) {
        this.activity = audio380099;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
