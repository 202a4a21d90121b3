package com.mivorio.dev759478.app844942;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast saying track info couldn't be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio380099 activity;

    TrackInfoErrorRunnable(Audio380099 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio380099.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
